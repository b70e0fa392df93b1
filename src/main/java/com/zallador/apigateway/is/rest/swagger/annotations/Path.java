/*
 * Marks a method, or another annotation, with a path string (empty by default) and the required
 * operations documented for it; being repeatable, one method can carry several paths.
 */
package com.zallador.apigateway.is.rest.swagger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Repeatable(Paths.class)
public @interface Path {

    public String value() default "";

    public ApiOperation[] operations();
}
