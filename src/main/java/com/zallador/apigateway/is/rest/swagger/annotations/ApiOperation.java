/*
 * Kept at runtime so reflection can read it, and allowed on methods and on annotation types, as
 * the handlers' annotated request methods use it.
 */
package com.zallador.apigateway.is.rest.swagger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import io.swagger.annotations.Authorization;

/**
 * One HTTP operation of a {@link Path}: its method, media types, parameters and responses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
public @interface ApiOperation {

    public String value() default "";

    public String nickname() default "";

    // Defaults to empty; the handlers set it to POST, GET or DELETE.
    public String httpMethod() default "";

    public Authorization[] authorizations() default {};

    // Array-typed, so a single string such as multipart/form-data is accepted as a one-element
    // array.
    public String[] consumes() default {};

    public String[] produces() default {};

    public Parameter[] params() default {};

    public ApiResponse[] responses() default {};
}
