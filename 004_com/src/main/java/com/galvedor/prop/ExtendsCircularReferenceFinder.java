package com.galvedor.prop;

import java.util.LinkedHashSet;

/**
 * Checks that the chain of extended containers of the Extends Framework has no loop: a container must not extend
 * itself, one of its parents or children, or a container that extends it back.
 */
public class ExtendsCircularReferenceFinder {

    private final String error;

    /**
     * Follows the extends references from a container.
     *
     * @param container the extending container
     */
    public ExtendsCircularReferenceFinder(final PropCnr container) {
        this.error = findError(container);
    }

    private static String findError(final PropCnr container) {
        final LinkedHashSet<PropCnr> chain = new LinkedHashSet<>();
        PropCnr cnr = container;
        while (cnr != null) {
            if (!chain.add(cnr)) {
                return "Circular extends reference: " + describe(chain, cnr);
            }
            final String name = cnr.getExtendsName();
            if (name == null) {
                return null;
            }
            final GProp<?> target = cnr.getPropFromReference(name);
            if (target == null) {
                // Not resolvable (yet): no loop can be found
                return null;
            }
            if (!(target instanceof final PropCnr targetCnr)) {
                return "Extends reference '" + name + "' of " + cnr.getReferencePropName() + " is not a container";
            }
            if (targetCnr.isChild(cnr)) {
                return "Container " + cnr.getReferencePropName() + " extends its parent '" + name + "'";
            }
            if (cnr.isChild(targetCnr)) {
                return "Container " + cnr.getReferencePropName() + " extends its child '" + name + "'";
            }
            cnr = targetCnr;
        }
        return null;
    }

    private static String describe(final LinkedHashSet<PropCnr> chain, final PropCnr loopStart) {
        final StringBuilder sb = new StringBuilder();
        boolean inLoop = false;
        for (final PropCnr cnr : chain) {
            inLoop |= cnr == loopStart;
            if (inLoop) {
                sb.append(cnr.getReferencePropName()).append(" -> ");
            }
        }
        return sb.append(loopStart.getReferencePropName()).toString();
    }

    /**
     * @return true if no loop was found
     */
    public boolean isValid() {
        return error == null;
    }

    /**
     * @return the description of the loop, null if valid
     */
    public String getError() {
        return error;
    }
}
