package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method <code>void method(VSActionEvent event)</code> of a {@code @VS} class that is called when a VS
 * action is performed.
 * The annotation can be repeated (container {@link OnVSActions}) to bind one method to several components.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OnVSActions.class)
public @interface OnVSAction {

	/**
	 * @return the path of the VS action relative to the VirtualSpace of the enclosing {@code @VS} scope, e.g.
	 * <code>"Log/nav-Log"</code>, or an empty string for the VirtualSpace itself
	 */
	String name() default "";
}
