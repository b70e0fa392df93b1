/*
 * Generic contract for an object that carries details of type T and is marked Cloneable.
 */
package com.zallador.apigateway.cloud.model;

public interface IAuditLog<T> extends Cloneable
{
	
	
	T getDetails();

	void setDetails(T details);

}
