package com.galvedor.gyro;

/**
 * The screen orientation of a client device, as the client reports it in the type of the
 * screen orientation (W3C Screen Orientation API).
 */
public enum ScreenOrientation {
    /**
     * Portrait, in the natural orientation of the device.
     */
    portrait_primary("portrait-primary", true),
    /**
     * Portrait, upside down.
     */
    portrait_secondary("portrait-secondary", true),
    /**
     * Landscape, in the natural landscape orientation of the device.
     */
    landscape_primary("landscape-primary", false),
    /**
     * Landscape, rotated the other way.
     */
    landscape_secondary("landscape-secondary", false),
    /**
     * The orientation is unknown, or the client does not report it.
     */
    unknown(null, false);

    /**
     * The orientation type as reported by the client, <code>null</code> for {@link #unknown}.
     */
    public final String clientOrientation;

    /**
     * <code>true</code> for a portrait orientation.
     */
    public final boolean isPortrait;

    private ScreenOrientation(String clientOrientation, boolean isPortrait) {
        this.clientOrientation = clientOrientation;
        this.isPortrait = isPortrait;
    }
}
