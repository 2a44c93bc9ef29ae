package com.galvedor.prop;

/**
 * A container whose participation depends on a selector: its child {@link SelectorReference} named
 * {@link Atom#SELECTOR}.
 */
public interface ISelectorOwner extends IPropCnr {

    /**
     * @return the selector reference, null if none
     */
    default SelectorReference getSelectorReference() {
        return getProp(Atom.SELECTOR, SelectorReference.class);
    }

    /**
     * Evaluates the selector for an environment.
     *
     * @param envProps the environment
     * @return true if there is no selector or it is selected
     */
    default boolean isSelectorSelected(final EnvProps envProps) {
        final SelectorReference selectorRef = getSelectorReference();
        return selectorRef == null || selectorRef.isSelectorSelected(envProps);
    }
}
