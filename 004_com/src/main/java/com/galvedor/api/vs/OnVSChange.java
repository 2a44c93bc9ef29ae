package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(VSChangeEvent event)</code> of a {@code @VS} class that is called when the
 * value or contents of the VirtualSpace or of one of its components changes.
 * The annotation can be repeated (container {@link OnVSChanges}) to bind one method to several components.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OnVSChanges.class)
public @interface OnVSChange {

	/**
	 * @return the path of the VS component relative to the VirtualSpace of the enclosing {@code @VS} scope, e.g.
	 * <code>"latitude"</code>, or an empty string for the VirtualSpace itself
	 */
	String name() default "";
}
