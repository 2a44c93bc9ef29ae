package com.galvedor.prop.ui.value;

/**
 * Marks a UI component whose value is a date, a time, a date and time or a time zone, e.g.
 * {@link com.galvedor.prop.ui.datetime.UIDateTime}.
 */
public interface IUIDateTimeComponent extends IUIValueComponent {
}
