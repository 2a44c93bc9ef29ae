package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(VSStateEvent event)</code> of a {@code @VS} class that is called when a state
 * (e.g. enabled or visible) of the VirtualSpace or of one of its components changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSState {

	/**
	 * @return the path of the VS component relative to the VirtualSpace of the enclosing {@code @VS} scope, or an
	 * empty string for the VirtualSpace itself
	 */
	String name() default "";
}
