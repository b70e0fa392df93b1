/*
 * Defines a runtime-visible type annotation that names an index and a type, with a shard count
 * that defaults to one.
 */
package com.zallador.apigateway.api.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface Document {
    String	indexName();
    String	typeName();
    int		numberOfShards() default 1;
}
