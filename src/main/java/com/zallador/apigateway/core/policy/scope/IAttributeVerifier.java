package com.zallador.apigateway.core.policy.scope;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;

/**
 * A {@link IAttributeVerifier} is used to perform different verification or
 * validation on the {@link ScopeCondition} associated with a scope.
 *
 */
public interface IAttributeVerifier {

	/**
	 * This method is used to verify the provided conditions. Following
	 * verifications are taken care by this method:
	 *
	 * <ul>
	 * <li>Does the provided list of attributes with name and operator are
	 * supported.
	 * <li>Does the supported operator supports the attribute value i.e.
	 * attribute type check
	 * </ul>
	 *
	 * @param attribute the attributes with name and operator
	 */
	void verifyAttribute(ScopeCondition attribute);

	/**
	 * Verify attribute operator.
	 *
	 * @param conditions the attributes with name and operator
	 * @return true, if successful
	 */
	boolean verifyAttributeOperator(Attribute conditions);

}
