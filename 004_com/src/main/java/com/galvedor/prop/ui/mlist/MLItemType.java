package com.galvedor.prop.ui.mlist;

/**
 * The type of a multi-line list item. The {@link #type} value is stored in the <code>type</code>
 * property of the item (or of a group, for the default type of its items) and indexes the
 * per-type tables of {@link MLGroup}.
 */
public enum MLItemType {

    /** A simple item with texts and icons: {@link MLSimple}. */
    SIMPLE(0),

    /** A check box item: {@link MLCheckBox}. */
    CHECKBOX(1),

    /** A switch item: {@link MLSwitch}. */
    SWITCH(2),

    /** A radio button item: {@link MLRadioButton}. */
    RADIO_BUTTON(3),

    /** A combo box item: {@link MLComboBox}. */
    COMBOBOX(4),

    /** A text entry item: <code>MLText</code>. */
    TEXT_ENTRY(5),

    /** A numeric spinner item: {@link MLSpinner}. */
    NUMERIC_SPINNER(6),

    /** A date/time item: <code>MLDateTime</code>. */
    DATE_TIME(7),

    /** A slider item: {@link MLSlider}. */
    SLIDER(8);

    /** The value of the type in the <code>type</code> property. */
    public final int type;

    private MLItemType(int type) {
        this.type = type;
    }

    /**
     * Gets the item type of a <code>type</code> property value.
     *
     * @param type the value
     * @return the item type, {@link #SIMPLE} for an unknown value
     */
    public static MLItemType from(int type) {
        for (MLItemType t : values()) {
            if (t.type == type) {
                return t;
            }
        }
        return SIMPLE;
    }
}
