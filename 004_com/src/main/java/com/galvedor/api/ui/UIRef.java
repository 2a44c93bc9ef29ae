package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a string that is the name of a UI component relative to the panel of the enclosing {@code @UI} scope,
 * e.g. <code>"$components/body/$components/title"</code>, so that the reference can be verified.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD, ElementType.LOCAL_VARIABLE })
public @interface UIRef {
}
