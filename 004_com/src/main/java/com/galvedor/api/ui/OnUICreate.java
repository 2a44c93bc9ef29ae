package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(UICreateEvent event)</code> of a {@code @UI} class that is called when the
 * panel or one of its components is created (virtualized).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUICreate {

	/**
	 * @return the name of the UI component relative to the panel of the enclosing {@code @UI} scope, e.g.
	 * <code>"$components/body/$components/center/$components/team"</code>, or an empty string for the panel itself
	 */
	String name() default "";
}
