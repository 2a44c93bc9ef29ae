package com.galvedor.prop;

/**
 * Marks the root of a property tree, e.g. the server properties, an application or a Module project: references
 * are resolved relative to it.
 */
public interface IPropRoot {
}
