package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(VSDestroyEvent event)</code> of a {@code @VS} class that is called when the
 * VirtualSpace or one of its components is destroyed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSDestroy {

	/**
	 * @return the path of the VS component relative to the VirtualSpace of the enclosing {@code @VS} scope, or an
	 * empty string for the VirtualSpace itself
	 */
	String name() default "";
}
