package com.zallador.apigateway.is.rest.swagger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One possible response of an {@link ApiOperation}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
public @interface ApiResponse {

    public int code();

    public String message() default "";

    public Class<?> response() default Void.class;

    /** "List", "Set" or "Map" when the response is a container of {@link #response()}. */
    public String responseContainer() default "";

    public boolean addExamples() default false;
}
