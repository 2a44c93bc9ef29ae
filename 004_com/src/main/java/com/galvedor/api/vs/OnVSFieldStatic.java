package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method <code>void method(VSFieldEvent event)</code> that handles the events of a VS field, e.g.
 * the conversion of its value. Outside of any {@code @VS} scope, the field is given by its full reference.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSFieldStatic {

	/**
	 * @return the full reference of the VS field, e.g. <code>"module:/vs/main/group/field"</code>
	 */
	String ref() default "";
}
