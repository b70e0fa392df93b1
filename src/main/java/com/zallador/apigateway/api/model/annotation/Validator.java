package com.zallador.apigateway.api.model.annotation;

import com.zallador.apigateway.api.model.ValidatorType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Validator annotation is used to identify how validator of this field. 
 * Type field can be GLOBAL, ALIAS or none
 * If could be encrypted with encode field
 * Mandate attribute is used to indicate the field is required. It is only applicable to Alias store type validator
 * errMsgCode attribute is used to identify the error message code if the field is invalid.
 * 
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface Validator {

    // GLOBAL applies when no type is given.
    ValidatorType type() default ValidatorType.GLOBAL;
    boolean encode() default false;
    String errMsgCode() default "";
    // Off by default, so a field counts as required only when marked.
    boolean mandate() default false;
    
}
