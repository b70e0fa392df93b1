/*
 * Runtime-retained annotation, usable on methods and on other annotation types, that carries one
 * operation parameter's metadata as plain strings and flags. Annotation elements cannot be null,
 * so every unset element reads as an empty string or false.
 */
package com.zallador.apigateway.is.rest.swagger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One parameter of an {@link ApiOperation}: paramType is "path", "query", "header", "form" or "body".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
public @interface Parameter {

    public String value() default "";

    public String name() default "";

    // A parameter counts as optional unless this is set to true.
    public boolean required() default false;

    public String paramType() default "";

    public String dataType() default "";

    public String example() default "";

    public String allowableValues() default "";

    public String defaultValue() default "";

    public String format() default "";

    public boolean allowMultiple() default false;

    public boolean addExamples() default false;
}
