package com.zallador.apigateway.core.policy.scope;

import com.zallador.apigateway.api.model.policy.scope.Attribute;

/**
 * Used to evaluate different operations which could be applied on a scope
 * attribute.
 *
 */
public interface IAttributeEvaluator {

	/**
	 * Checks if the attribute equals the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean equals(Attribute attribute);

	/**
	 * Checks if the attribute not equals the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean notEquals(Attribute attribute);

	/**
	 * Checks if the attribute contains the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean contains(Attribute attribute);

	/**
	 * Checks if the attribute starts with the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean startsWith(Attribute attribute);

	/**
	 * Checks if the attribute ends with the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean endsWith(Attribute attribute);

	/**
	 * Checks if the attribute is greater than the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean isGreaterThan(Attribute attribute);

	/**
	 * Checks if the attribute is less than the provided value.
	 *
	 * @param attribute The attribute to be evaluated.
	 * @return true, if successful
	 */
	boolean isLessThan(Attribute attribute);

	/**
	 * Used to get actual value of an attribute used in defining the scope.
	 *
	 * @param <T> the generic type
	 */
	public interface FieldValue<T> {

		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public T getValue();

	}
}
