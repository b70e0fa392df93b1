/*
 * Type-level annotation carrying two required strings, an index name and a type name, readable
 * through reflection.
 */
package com.zallador.apigateway.api.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps these values visible to reflection; with no defaults, every use must set
 * both attributes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Document {
	/**
	 * Index name.
	 */
	String indexName();

	/**
	 * Type name.
	 */
	String typeName();
}
