package com.galvedor.prop;

/**
 * The change of state of a property reference, told to the owner of the reference.
 */
public enum ReferenceChangeEvent {
    /** The referenced property is found. */
    FOUND,
    /** A property is found at the reference but it is not of the expected class. */
    FOUND_WRONG_CLASS,
    /** The referenced property is not found (any more). */
    BROKEN,
    /** The referenced property moved, the reference name is updated. */
    MOVED,
    /** The referenced property was renamed, the reference name is updated. */
    RENAMED,
    /** The referenced property is disposed. */
    DISPOSED
}
