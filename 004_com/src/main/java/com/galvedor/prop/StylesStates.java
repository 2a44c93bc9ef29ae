/*
 * Defines nine style-state bit flags, each with a display label.
 */
package com.galvedor.prop;

public enum StylesStates {
    RTL(0x01, "RTL"),
    DISABLE(0x02, "Disable"),
    PRESS(0x04, "Press"),
    SELECT(0x08, "Select"),
    FOCUS(0x10, "Focus"),
    HOVER(0x20, "Hover"),
    CAPTURE(0x40, "Capture"),
    READ_ONLY(0x80, "Read-only"),
    HYPERLINK(0x100, "Hyperlink");

    public final int bitValue;
    public final String description;

    StylesStates(int bitValue, String description) {
        this.bitValue = bitValue;
        this.description = description;
    }

    /**
     * Bits are cleared as they match and any leftover is shown in hex. A negative state gives
     * "Undefined" and zero gives "(none)". For example, 0x205 gives "RTL, Press - ERROR -
     * remaining mask value = 0x200".
     */
    public static String getDescription(int state) {
        String desc;
        if (state < 0)
            desc = "Undefined";
        else {
            StringBuilder sb = new StringBuilder();
            for (StylesStates ss : values()) {
                if ((state & ss.bitValue) != 0) {
                    state &= ~ss.bitValue;
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(ss.description);
                }
            }
            if (state != 0) {
                if (sb.length() > 0)
                    sb.append(" - ");
                sb.append("ERROR - remaining mask value = 0x")
                        .append(Integer.toHexString(state));
            } else if (sb.length() == 0)
                sb.append("(none)");
            desc = sb.toString();
        }
        return desc;
    }

    public static String getDescriptionNoHyperlink(int state) {
        // Negative states pass through unchanged so they still read "Undefined".
        return getDescription(state < 0 ? state : (state & ~HYPERLINK.bitValue));
    }
}
