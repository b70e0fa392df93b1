package com.zallador.apigateway.api.model;

/**
 * Implemented by classes that accept a {@link ModelVisitor}.
 */
public interface ModelAcceptVisitor {

	/**
	 * Any exception from the visitor may propagate to the caller.
	 */
	void accept(ModelVisitor visitor) throws Exception;

}
