package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(UIFocusEvent event)</code> of a {@code @UI} class that is called when the focus
 * moves to or from the panel or one of its focusable components.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIFocus {

	/**
	 * @return the name of the UI component relative to the panel of the enclosing {@code @UI} scope, or an empty
	 * string for the panel itself
	 */
	String name() default "";
}
