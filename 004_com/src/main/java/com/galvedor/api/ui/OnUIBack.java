package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(UIBackEvent event)</code> of a {@code @UI} class that is called when the user
 * presses the back button of the device while the panel is shown.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIBack {

	/**
	 * @return the name of a panel relative to the panel of the enclosing {@code @UI} scope (only panels have this
	 * event), or an empty string for the panel of the scope itself
	 */
	String name() default "";
}
