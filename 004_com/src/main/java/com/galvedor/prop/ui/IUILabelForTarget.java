package com.galvedor.prop.ui;

/**
 * Marks a UI component that a label can be attached to ("label for"): activating the label focuses or activates
 * the component.
 */
public interface IUILabelForTarget {
}
