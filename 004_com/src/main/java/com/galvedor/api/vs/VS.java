package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the Java class of a VirtualSpace. The class opens the {@code @VS} scope: the names of its {@code @OnVS...}
 * methods and its {@link VSRef} strings are relative to this VirtualSpace.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VS {

	/**
	 * @return the full reference of the VirtualSpace, including its Module, e.g. <code>"icu:/vs/main"</code>
	 */
	String ref() default "";
}
