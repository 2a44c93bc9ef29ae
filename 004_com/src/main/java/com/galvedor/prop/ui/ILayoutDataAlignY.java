package com.galvedor.prop.ui;

/**
 * Marks layout data that supports the vertical alignment of its component within the space
 * the layout gives it.
 */
public interface ILayoutDataAlignY {
}
