/*
 * Describes a device screen as a name, a pixel width and height, and whether it may be rotated,
 * with shared constants for phones, tablets and the zero-size browser and panel-part cases.
 * Instances are immutable. They are built directly, parsed from the comma-separated text of
 * dataToString, or read from a ReadTransaction in the field order that append writes.
 * changeOrientation returns a new instance with the sides swapped.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.StringTokenizer;

/**
 * A named device screen size with an optional orientation change.
 */

public class GSimpleDevice {

    /**
     * Used for browsers
     */
    public static final GSimpleDevice BROWSER = new GSimpleDevice("Browser", 0, 0, false);
    /**
     * Used for panel parts, size 0,0.
     **/
    public static final GSimpleDevice PANEL_PART = new GSimpleDevice("Panel part", 0, 0, false);
    /**
     * The screen pixel size of an iPhone 5 in landscape mode.
     */
    public static final GSimpleDevice IPHONE5_LANDSCAPE = new GSimpleDevice("iPhone 5", 568, 320, true);

    /**
     * The screen pixel size of an iPhone 5 in portrait mode.
     **/
    public static final GSimpleDevice IPHONE5_PORTRAIT = new GSimpleDevice("iPhone 5", 320, 568, true);
    /**
     * The screen pixel size of an iPad in landscape mode.
     */
    public static final GSimpleDevice IPAD_LANDSCAPE = new GSimpleDevice("iPad", 1024, 768, true);

    /**
     * The screen pixel size of an iPad in portrait mode.
     */
    public static final GSimpleDevice IPAD_PORTRAIT = new GSimpleDevice("iPad", 768, 1024, true);

    private final String name;
    private final int width;
    private final int height;
    private final boolean canChangeOrientation;

    /**
     * Compares all four fields, so any device named "Browser" with size 0,0 and no rotation counts
     * as the browser, not just this constant.
     */
    public boolean isBrowser() {
        return equals(BROWSER);
    }

    public boolean isPanelPart() {
        return equals(PANEL_PART);
    }


    /**
     * @param width  pixel count in x.
     * @param height pixel count in y.
     */
    public GSimpleDevice(final String name, final int width, final int height) {
        this(name, width, height, true);
    }

    public GSimpleDevice(final String name, final int width, final int height, boolean canChangeOrientation) {
        if (name == null)
            throw new NullPointerException("name is null");
        this.name = name;
        this.width = width;
        this.height = height;
        // Square sizes never count as rotatable, since swapping equal sides changes nothing; this
        // also makes both 0,0 constants non-rotatable.
        this.canChangeOrientation = canChangeOrientation && width != height;
        validate();
    }

    /***
     * @param data as returned by dataToString()
     */
    public GSimpleDevice(String data) {
        // Parses dataToString text such as "width=568,height=320,canChangeOrientation=true,iPhone
        // 5". A missing token makes nextToken throw NoSuchElementException. The name is the last
        // token, which is why validate rejects commas in names.
        final StringTokenizer st = new StringTokenizer(data, ",");

        final String ws = st.nextToken();
        if (!ws.startsWith("width="))
            throw new IllegalArgumentException("Expected 'width=': " + data);
        // 6 is the length of "width=", so only the digits after the prefix are parsed; the height
        // line below skips the 7 characters of "height=" the same way.
        this.width = Integer.parseInt(ws.substring(6));
        final String hs = st.nextToken();
        if (!hs.startsWith("height="))
            throw new IllegalArgumentException("Expected 'height=': " + data);
        this.height = Integer.parseInt(hs.substring(7));
        boolean cco;
        final String cs = st.nextToken();
        if (cs.equals("canChangeOrientation=true")) {
            cco = true;
        } else if (cs.equals("canChangeOrientation=false")) {
            cco = false;
        } else
            throw new IllegalArgumentException("Expected 'canChangeOrientation=[boolean]': " + data);
        // The flag is taken as written, without the square-size rule applied in the main
        // constructor.
        this.canChangeOrientation = cco;

        this.name = st.nextToken();
        validate();
    }

    private void validate() {
        // Accepts either the 0,0 size used by BROWSER and PANEL_PART or both sides within
        // 10..99999; for example 5,5 or 0,20 throws.
        if (!((this.width == 0 && this.height == 0) || (this.width >= 10 && this.height >= 10 && this.width <= 99999 && this.height <= 99999)))
            throw new IllegalArgumentException("Illegal pixel size range, must be 10-99999 or 0,0: size = " + width + ',' + height);
        if (this.name.indexOf(',') >= 0)
            throw new IllegalArgumentException("Name cannot contain ',': " + this.name);
    }

    /**
     * Reads width, height, flag and name in the same order that append writes them.
     */
    public GSimpleDevice(final ReadTransaction tr) {
        this.width = tr.readUnsigned();
        this.height = tr.readUnsigned();
        this.canChangeOrientation = tr.readBoolean();
        this.name = tr.readString();
    }

    public void append(final SendTransaction tr) {
        tr.appendUnsigned(width);
        tr.appendUnsigned(height);
        tr.appendBoolean(canChangeOrientation);
        tr.appendString(name);
    }

    public String getName() {
        return name;
    }

    public boolean isPortrait() {
        // A square size, including 0,0, is neither portrait nor landscape.
        return height > width;
    }


    public boolean isLandscape() {
        return width > height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object arg) {
        return arg == this || ((arg instanceof GSimpleDevice) &&
                (this.canChangeOrientation == ((GSimpleDevice) arg).canChangeOrientation &&
                        this.width == ((GSimpleDevice) arg).width && this.height == ((GSimpleDevice) arg).height &&
                        this.name.equals(((GSimpleDevice) arg).name)));
    }

    @Override
    public int hashCode() {
        // Mixes the name hash with the shifted sizes, then flips every bit for non-rotatable
        // devices so that the same sizes with different flags hash apart; it uses the same four
        // fields as equals.
        int rc = this.name.hashCode() ^ (width << 3) ^ (height << 9);
        if (!this.canChangeOrientation)
            rc ^= 0xFFFFFFFF;
        return rc;
    }

    public boolean equalsNoOrientation(GSimpleDevice c) {
        // Ignores the rotation flag and accepts swapped sides, so IPHONE5_LANDSCAPE and
        // IPHONE5_PORTRAIT match here but not in equals.
        return this.name.equals(c.name) && ((this.width == c.width && this.height == c.height) || (this.height == c.width && this.width == c.height));
    }

    public String dataToString() {
        return new StringBuilder().append("width=").append(this.width).append(",height=").append(this.height)
                .append(",canChangeOrientation=").append(this.canChangeOrientation).append(',').append(this.name).toString();
    }

    @Override
    public String toString() {
        return getClass().getName() + '[' + dataToString() + ']';
    }

    public boolean canChangeOrientation() {
        return canChangeOrientation;
    }

    public GSimpleDevice changeOrientation() {
        // Swaps width and height, so IPAD_LANDSCAPE at 1024x768 gives a device equal to
        // IPAD_PORTRAIT; non-rotatable devices return themselves unchanged.
        return this.canChangeOrientation ? new GSimpleDevice(this.name, this.height, this.width, true) : this;
    }
}
