package com.galvedor.prop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the property that the {@link PropName} names inside the annotated class are relative to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropScope {

    /**
     * @return the full reference of the scope property, e.g. <code>"module:/text/messages"</code>
     */
    String ref() default "";
}
