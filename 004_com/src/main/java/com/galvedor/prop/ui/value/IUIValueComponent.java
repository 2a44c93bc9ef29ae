package com.galvedor.prop.ui.value;

/**
 * Marks a UI component that holds a value: a change of its value property updates the VS field it is mapped to and
 * calls the panel's <code>OnUIValueChange</code> methods.
 */
public interface IUIValueComponent {
}
