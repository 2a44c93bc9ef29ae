package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the Java class of a panel (or context menu). The class opens the {@code @UI} scope: the names of its
 * {@code @OnUI...} methods and its {@link UIRef} strings are relative to this panel.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UI {

	/**
	 * @return the full reference of the panel, including its Module, e.g.
	 * <code>"icu:/panel/desktop/home-desktop"</code>
	 */
	String ref() default "";
}
