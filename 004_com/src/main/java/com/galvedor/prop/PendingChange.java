package com.galvedor.prop;

/**
 * A change of the children of a communicating container that is not yet sent to the remote party.
 * <p>
 * Types: 0 add, 1 remove, 2 remove all, 3 rename, 4 reorder.
 */
public class PendingChange {

    /** The type of change: 0 add, 1 remove, 2 remove all, 3 rename, 4 reorder */
    public final int type;
    /** The index of the child */
    public int index;
    /** The child added, removed or renamed */
    public GProp<?> prop;
    /** The name of the child (the new name of a rename) */
    public Atom atom;
    /** The previous name of a renamed child */
    public Atom oldAtom;
    /** The new order of the children of a reorder */
    public Atom[] atoms;

    /**
     * @param type the type of change: 0 add, 1 remove, 2 remove all, 3 rename, 4 reorder
     */
    public PendingChange(final int type) {
        if (type < 0 || type > 4) {
            throw new IllegalArgumentException("Invalid pending change type: " + type);
        }
        this.type = type;
    }

    @Override
    public String toString() {
        return "PendingChange[type=" + type + ",index=" + index + ",atom=" + atom + (oldAtom != null ? ",oldAtom=" + oldAtom : "") + ']';
    }
}
