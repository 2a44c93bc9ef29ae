package com.galvedor.prop.ui;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;

import java.lang.reflect.Method;

/**
 * A UI component holding actions: it can have an <code>OnUIAction</code> method in the panel class, and it may be
 * connected to a VS action.
 */
public interface IUIActionHolder {

	/**
	 * @return the <code>OnUIAction</code> method of the panel class for this component or <code>null</code>
	 */
	Method getOnUIActionMethod();

	/**
	 * Checks a back reference of an annotation of the panel class to this component.
	 *
	 * @param annotation        the annotation type of the back reference
	 * @param referencePropName the name of the referencing property
	 * @param resolve           <code>true</code> to resolve the reference
	 * @return <code>null</code> if valid, otherwise the reason why not
	 */
	String isBackReferenceValid(AnnotationType annotation, String referencePropName, boolean resolve);

	/**
	 * @return the VS action triggered by the component or <code>null</code>; by default none
	 */
	default VSAction getVSAction() {
		return null;
	}

	/**
	 * @return the VS component that gets the focus when the action is triggered, or <code>null</code>; by default
	 *         none
	 */
	default VSComponent getVSFocusComponent() {
		return null;
	}
}
