package com.galvedor.prop;

/**
 * Marks a property whose referenced classes are instantiated when its references are resolved, rather than
 * on first use.
 */
public interface IClassInstantiationAtResolve {
}
