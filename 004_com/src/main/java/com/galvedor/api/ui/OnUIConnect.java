package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(UIConnectEvent event)</code> of a {@code @UI} class that is called when a new
 * client session shows the panel as its first panel.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIConnect {

	/**
	 * @return the name of a panel relative to the panel of the enclosing {@code @UI} scope (only panels have this
	 * event), or an empty string for the panel of the scope itself
	 */
	String name() default "";
}
