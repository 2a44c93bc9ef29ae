package com.galvedor.prop;

/**
 * The owner of the properties of a Module, i.e. the root of a Module project's property tree. It is passed to the
 * properties below it when they are prepared, to load the classes they refer to.
 */
public interface IModuleOwner {
}
