package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.GProp;

/**
 * Copies the value of a property of the default item of a list group (e.g. "checkedValue") into the property of
 * an item; the property of the item is removed when the default item has no value.
 *
 * @param <T> the type of the value
 */
public class ItemPropUpdater<T> {

    private final String propName;
    private final Class<T> valueClass;
    private final Class<? extends GProp<T>> propClass;

    /**
     * @param propName   the name of the property
     * @param valueClass the class of the value
     * @param propClass  the class of the property, created in the item if missing
     */
    public ItemPropUpdater(final String propName, final Class<T> valueClass, final Class<? extends GProp<T>> propClass) {
        this.propName = propName;
        this.valueClass = valueClass;
        this.propClass = propClass;
    }

    /**
     * Copies the value of the default item into the item.
     *
     * @param defaultProp the default item of the group, may be null
     * @param prop        the item
     */
    public void update(final MLDefaultItemProp defaultProp, final MLItemProp prop) {
        final T value = defaultProp != null ? defaultProp.getPropValue(propName, valueClass) : null;
        prop.setPropValue(propName, value, propClass);
    }
}
