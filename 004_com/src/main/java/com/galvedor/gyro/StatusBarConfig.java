package com.galvedor.gyro;

/**
 * Configuration of the status bar of a client device (native apps). Only the values that are set
 * are sent to the client; the other ones are left as they are.
 */
public class StatusBarConfig {
    private Style style;
    private int backgroundColor = -1;
    private int overlaysWebView = -1;
    private int visibility = -1;

    /**
     * Gets the style of the status bar.
     *
     * @return the style, <code>null</code> if not set
     */
    public Style getStyle() {
        return style;
    }

    /**
     * Gets the background color of the status bar.
     *
     * @return the RGB color (<code>0xRRGGBB</code>), <code>-1</code> if not set
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets whether the status bar overlays the web view of the application.
     *
     * @return <code>1</code> if it overlays, <code>0</code> if not, <code>-1</code> if not set
     */
    public int getOverlaysWebView() {
        return overlaysWebView;
    }

    /**
     * Gets the visibility of the status bar.
     *
     * @return <code>1</code> if shown, <code>0</code> if hidden, <code>-1</code> if not set
     */
    public int getVisibility() {
        return visibility;
    }

    /**
     * Shows or hides the status bar.
     *
     * @param visible <code>true</code> to show it
     */
    public void setVisible(boolean visible) {
        this.visibility = visible ? 1 : 0;
    }

    /**
     * The style of the status bar, sent to the client as its ordinal.
     */
    public enum Style {
        /**
         * Dark text, for light backgrounds.
         */
        DEFAULT,
        /**
         * Light text, for dark backgrounds.
         */
        LIGHT_CONTENT,
        /**
         * Black translucent status bar.
         */
        BLACK_TRANSLUCENT,
        /**
         * Black opaque status bar.
         */
        BLACK_OPAQUE;
    }
}
