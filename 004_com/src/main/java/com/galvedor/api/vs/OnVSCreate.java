package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(VSCreateEvent event)</code> of a {@code @VS} class that is called when the
 * VirtualSpace or one of its components is created (virtualized).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSCreate {

	/**
	 * @return the path of the VS component relative to the VirtualSpace of the enclosing {@code @VS} scope, e.g.
	 * <code>"group/field"</code>, or an empty string for the VirtualSpace itself
	 */
	String name() default "";
}
