package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of the repeated {@link OnVSAction} annotations of one method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSActions {

	/**
	 * @return the repeated annotations
	 */
	OnVSAction[] value();
}
