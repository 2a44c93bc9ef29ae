package com.galvedor.prop;

/**
 * A UI component that has explicit bounds.
 */
public interface IUIBounds {

    /**
     * @return the bounds in pixels, or <code>null</code> if none are set
     */
    GRect getBounds();
}
