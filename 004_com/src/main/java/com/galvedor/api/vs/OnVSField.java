package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(VSFieldEvent event)</code> of a {@code @VS} class that handles the events of a
 * VS field, e.g. the conversion of its value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSField {

	/**
	 * @return the path of the VS field relative to the VirtualSpace of the enclosing {@code @VS} scope, e.g.
	 * <code>"group/field"</code>, or an empty string for the VirtualSpace itself
	 */
	String name() default "";
}
