package com.galvedor.prop;

/**
 * Resolves the references of properties that can only be resolved at run time, in a client session.
 */
@FunctionalInterface
public interface IRuntimeResolver {

    /**
     * Resolves a reference to styles into the CSS class name used on the client.
     *
     * @param reference the styles reference
     * @return the CSS class name, or <code>null</code> if the reference is not resolved
     */
    String resolveStylesReference(String reference);
}
