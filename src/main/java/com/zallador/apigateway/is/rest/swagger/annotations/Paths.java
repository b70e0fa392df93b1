/*
 * Container Java uses to hold repeated Path annotations on a method, kept at runtime so reflection
 * can read them.
 */
package com.zallador.apigateway.is.rest.swagger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container annotation for repeated {@link Path} annotations
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Paths {
    Path[] value();
}
