package com.galvedor.prop.ui;

/**
 * Marks a UI component that supports a hint: a text displayed in the component while it has
 * no value.
 */
public interface IUIHint {
}
