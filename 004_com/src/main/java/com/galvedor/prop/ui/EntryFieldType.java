package com.galvedor.prop.ui;

/**
 * The type of an entry field, telling the client which kind of text is entered so that it can
 * show a suitable (virtual) keyboard and check the input. The ordinal is the value sent to the
 * client; {@link #NORMAL} is the default.
 */
public enum EntryFieldType {

    /** Any text. */
    NORMAL,

    /** A password: the characters are hidden. */
    PASSWORD,

    /** An e-mail address. */
    EMAIL,

    /** A number. */
    NUMBER,

    /** A telephone number. */
    TELEPHONE,

    /** A URL. */
    URL,

    /** A search text. */
    SEARCH;
}
