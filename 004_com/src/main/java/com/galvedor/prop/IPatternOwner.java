package com.galvedor.prop;

/**
 * A property owning a pattern used to format and parse its value, e.g. a VS field.
 */
public interface IPatternOwner {

    /**
     * @return the pattern property, null if none
     */
    PatternProp getPatternProp();
}
