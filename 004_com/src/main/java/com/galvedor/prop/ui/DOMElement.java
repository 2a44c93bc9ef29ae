package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Wrapper property of a DOM (document-object-model) element.
 */
public class DOMElement extends PropCnr {

    public static final DOMElement[] EMPTY = new DOMElement[0];

    public DOMElement() {
        this.setPropForEditor(true);    // keep these props in the editor tree
    }

    public DOMElement(Atom propName) {
        super(propName);
        this.setPropForEditor(true);    // keep these props in the editor tree
    }

    @Override
    protected boolean isPropPrivateAtCreation() {
        return true;
    }

    /**
     * Returns the DOM element children of this element.
     */
    public DOMElement[] getChildren() {
        // Counts first so the array is sized exactly, skipping children that are not DOMElement.
        // With none, the shared EMPTY array is returned instead of a new one.
        int count = 0;
        GProp[] children = this.getProps();
        for (GProp child : children) {
            if (child instanceof DOMElement) {
                count++;
            }
        }
        if (count == 0) {
            return EMPTY;
        }
        DOMElement[] elements = new DOMElement[count];
        int j = 0;
        for (GProp child : children) {
            if (child instanceof DOMElement) {
                elements[j++] = (DOMElement) child;
            }
        }
        return elements;
    }

    public String getName() {
        // A missing name gives an empty string. The result is upper-cased in the default locale.
        return getString("name", "").toUpperCase();
    }

    public String getClasses() {
        return getString("class");
    }
}
