package com.galvedor.prop;

/**
 * A complex operation of an editor, e.g. an undoable edit: the property changes made through it are recorded and
 * can be undone together. The static methods make the change directly when no operation is given.
 */
public interface IComplexOperation {

    /**
     * Adds a property to a container.
     *
     * @param cnr  the container
     * @param prop the property
     */
    void addProp(PropCnr cnr, GProp<?> prop);

    /**
     * Inserts a property in a container.
     *
     * @param cnr   the container
     * @param prop  the property
     * @param index the index, -1 for the default position
     */
    void insertProp(PropCnr cnr, GProp<?> prop, int index);

    /**
     * Removes a property from its container.
     *
     * @param prop the property
     */
    void removeProp(GProp<?> prop);

    /**
     * Renames a property.
     *
     * @param prop    the property
     * @param newName the new name
     */
    void renameProp(GProp<?> prop, Atom newName);

    /**
     * Reorders the properties of a container.
     *
     * @param cnr   the container
     * @param order the names of the properties in their new order
     */
    void reorderProps(PropCnr cnr, Atom[] order);

    /**
     * Sets the value of a property.
     *
     * @param prop  the property
     * @param value the new value
     */
    void setPropValue(GProp<?> prop, Object value);

    /**
     * Removes an error item of a property.
     *
     * @param prop the property
     * @param id   the ID of the error item
     */
    void removePropError(GProp<?> prop, String id);

    /**
     * Adds a property to a container through the operation, or directly if there is none.
     *
     * @param operation the operation, null to add directly
     * @param cnr       the container
     * @param prop      the property
     * @throws PropException if the property can't be added
     */
    static void addProp(final IComplexOperation operation, final PropCnr cnr, final GProp<?> prop) throws PropException {
        if (operation != null) {
            operation.addProp(cnr, prop);
        } else {
            cnr.addProp(prop);
        }
    }

    /**
     * Inserts a property in a container through the operation, or directly if there is none.
     *
     * @param operation the operation, null to insert directly
     * @param cnr       the container
     * @param prop      the property
     * @param index     the index, -1 for the default position
     * @throws PropException if the property can't be inserted
     */
    static void insertProp(final IComplexOperation operation, final PropCnr cnr, final GProp<?> prop, final int index) throws PropException {
        if (operation != null) {
            operation.insertProp(cnr, prop, index);
        } else {
            cnr.insertProp(prop, index);
        }
    }

    /**
     * Sets the value of a property through the operation, or directly if there is none.
     *
     * @param operation the operation, null to set directly
     * @param prop      the property
     * @param value     the new value
     * @throws PropException if the value can't be set
     */
    static void setPropValue(final IComplexOperation operation, final GProp<?> prop, final Object value) throws PropException {
        if (operation != null) {
            operation.setPropValue(prop, value);
        } else {
            prop.setPropValue(value);
        }
    }
}
