package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(UISelectionEvent event)</code> of a {@code @UI} class that is called when the
 * selection of a selection component of the panel (e.g. tabs or a list) changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUISelection {

	/**
	 * @return the name of the UI component relative to the panel of the enclosing {@code @UI} scope, e.g.
	 * <code>"$components/tabs"</code>, or an empty string for the panel itself
	 */
	String name() default "";
}
