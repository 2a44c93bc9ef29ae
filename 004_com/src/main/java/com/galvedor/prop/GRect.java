package com.galvedor.prop;

/**
 * A rectangle given by its position {@code x}, {@code y} and its size {@code cx} (width), {@code cy} (height).
 */
public final class GRect {

    private final int x, y, cx, cy;

    /**
     * Constructor.
     *
     * @param x The left position.
     * @param y The top position.
     * @param cx The width.
     * @param cy The height.
     */
    public GRect(int x, int y, int cx, int cy) {
        this.x = x;
        this.y = y;
        this.cx = cx;
        this.cy = cy;
    }

    /** @return The {@code cx} (width). */
    public int getCX() {
        return cx;
    }

    /** @return The {@code cy} (height). */
    public int getCY() {
        return cy;
    }

    /**
     * @return The rectangle as {@code "x,y,cx,cy"}.
     */
    @Override
    public String toString() {
        return new StringBuilder(48).append(x).append(',').append(y).append(',').append(cx).append(',').append(cy)
                .toString();
    }
}
