package com.galvedor.prop;

public class PropErrorItemOrigin {
    public final GProp<?> property;
    public final IPropErrorItem errorItem;
    /** Récupérer le string correspondant du property ci dessus*/
    public final String reference;
    /**
     * property must be non-null. Its reference name is read once here and is not refreshed
     * afterwards.
     */
    public PropErrorItemOrigin(GProp<?> property, IPropErrorItem errorItem) {
        this.property = property;
        this.errorItem = errorItem;
        /** Récupérer le string correspondant du property ci dessus*/
        reference = property.getReferencePropName();
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality uses the reference name and the error, not the property object. Equal errors on
        // properties with the same reference name therefore count as one.
        if (o instanceof PropErrorItemOrigin) {
            PropErrorItemOrigin p = (PropErrorItemOrigin) o;
            /** Prend en compte la prop affiché afin d'éviter des filtres abusifs*/
            return reference.equals(p.reference) && errorItem.equals(p.errorItem);
        }
        return false;
    }
    @Override
    public int hashCode() {
        return 31 * reference.hashCode() + errorItem.hashCode();
    }
    @Override
    public String toString() {
        return reference + ": " + errorItem + " in " + property;
    }
}
