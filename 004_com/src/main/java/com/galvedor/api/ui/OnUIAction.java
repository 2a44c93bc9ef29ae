package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(UIActionEvent event)</code> of a {@code @UI} class that is called when an
 * action component of the panel (e.g. a button) is triggered.
 * The annotation can be repeated (container {@link OnUIActions}) to bind one method to several components.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OnUIActions.class)
public @interface OnUIAction {

	/**
	 * @return the name of the UI component relative to the panel of the enclosing {@code @UI} scope, e.g.
	 * <code>"$components/body/$components/bags"</code>, or an empty string for the panel itself
	 */
	String name() default "";
}
