package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a Java action actor class (one that extends
 * {@code com.galvedor.actionactor.AbstractJavaActionActor}) for one VS action that uses it. The class carries one
 * annotation per action; {@code JavaActionActorBase} reads them without instantiating the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(JavaActionActor.List.class)
public @interface JavaActionActor {

	/**
	 * @return the reference name of the VS action that this annotation describes, as the action's
	 * {@code getReferencePropName()} returns it
	 */
	String ref();

	/**
	 * @return the description of the actor for this action
	 */
	String descr() default "";

	/**
	 * @return whether the actor modifies the VirtualSpace when it runs for this action
	 */
	boolean modifiesVS() default true;

	/**
	 * Container of the repeated {@link JavaActionActor} annotations of one class.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface List {

		/**
		 * @return the repeated annotations
		 */
		JavaActionActor[] value();
	}
}
