package com.galvedor.prop.ui;

/**
 * The orientation of an image, as coded by the EXIF <code>Orientation</code> tag (1 to 8): the
 * transformation to apply to the stored image to display it upright.
 */
public enum ImageOrientation {

    /** Not a valid orientation value. */
    UNDEFINED,

    /** 1: the image is upright. */
    NORMAL,

    /** 2: the image is mirrored horizontally. */
    MIRROR_HORIZONTAL,

    /** 3: the image is rotated by 180 degrees. */
    ROTATE_180,

    /** 4: the image is mirrored vertically. */
    MIRROR_VERTICAL,

    /** 5: the image is mirrored horizontally and rotated by 270 degrees clockwise. */
    MIRROR_HORIZONTAL_ROTATE_270_CW,

    /** 6: the image is rotated by 90 degrees clockwise. */
    ROTATE_90_CW,

    /** 7: the image is mirrored horizontally and rotated by 90 degrees clockwise. */
    MIRROR_HORIZONTAL_ROTATE_90_CW,

    /** 8: the image is rotated by 270 degrees clockwise. */
    ROTATE_270_CW;

    /**
     * Gets the orientation of an EXIF orientation value.
     *
     * @param value the EXIF orientation value
     * @return the orientation, {@link #UNDEFINED} if the value is not 1 to 8
     */
    public static ImageOrientation from(int value) {
        ImageOrientation[] all = values();
        return (value > 0 && value < all.length) ? all[value] : UNDEFINED;
    }
}
