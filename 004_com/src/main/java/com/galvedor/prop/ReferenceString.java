package com.galvedor.prop;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value of a reference property: the reference text, with an object that the owning property attaches to
 * cache what it resolved from the reference (e.g. the found states of the references of a list, or the ID of the
 * referenced component). The attached object is not part of the value: it is not serialized and
 * {@link #equals(Object)} compares the reference text only.
 */
public final class ReferenceString implements Serializable {

    private static final long serialVersionUID = -6150932286433815218L;

    /** The reference text. */
    private final String reference;

    /** The object attached by the owning property, or null. */
    private transient Object object;

    /**
     * Constructs a reference value.
     *
     * @param reference the reference text, not <code>null</code>
     * @throws NullPointerException if <code>reference</code> is <code>null</code>
     */
    public ReferenceString(String reference) {
        this.reference = Objects.requireNonNull(reference, "reference is null");
    }

    /**
     * @return the attached object, or <code>null</code> if none
     */
    public Object getObject() {
        return object;
    }

    /**
     * @param object the object to attach, or <code>null</code> to remove it
     */
    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ReferenceString && reference.equals(((ReferenceString) o).reference);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    /**
     * @return the reference text
     */
    @Override
    public String toString() {
        return reference;
    }
}
