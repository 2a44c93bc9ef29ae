package com.galvedor.prop;

import org.w3c.dom.Element;

/**
 * A problem of a property, kept with the property and saved with it in XML.
 * <p>
 * The severity is 0 for information, 1 for a warning and 2 for an error.
 */
public interface IPropErrorItem extends Cloneable {

    /**
     * Loads this item from the XML element it was saved in by {@link #save(Element)}.
     *
     * @param e the element
     * @throws Exception if the element cannot be read
     */
    void load(Element e) throws Exception;

    /**
     * Saves this item as attributes of an XML element.
     *
     * @param e the element
     */
    void save(Element e);

    /**
     * @param index the index in the property value where the problem is located, -1 if none
     */
    void setIndex(int index);

    /**
     * @return the ID of the problem
     */
    String getID();

    /**
     * @return the description of the problem
     */
    String getMessage();

    /**
     * @return the index in the property value where the problem is located, -1 if none
     */
    int getIndex();

    /**
     * @return the element at fault, or <code>null</code> if not given
     */
    String getLocation();

    /**
     * @return the location if given, otherwise the name of the child property at fault, otherwise the ID
     */
    String getLocationOrName();

    /**
     * @return the possible quick fixes, or <code>null</code> if none
     */
    String[] getQuickFixes();

    /**
     * @return the severity: 0 information, 1 warning, 2 error
     */
    int getSeverity();

    /**
     * Gets the text of this item to display: the severity and the message.
     *
     * @param withID true to include the ID before the message
     * @return the text
     */
    String getText(boolean withID);

    /**
     * Gets the name of the missing or invalid child property that this item is about. Such an item is kept by the
     * parent container, its ID is <code>"com.galvedor.prop.verify.$-child-"</code> followed by the child's name.
     *
     * @return the child property name, or <code>null</code> if this item is not about a child property
     */
    default String getChildPropName() {
        final String prefix = "com.galvedor.prop.verify.$-child-";
        final String id = getID();
        return id != null && id.startsWith(prefix) ? id.substring(prefix.length()) : null;
    }

    /**
     * @return a copy of this item
     */
    IPropErrorItem clone();
}
