package com.zallador.apigateway.core.policy.scope;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;

import java.util.List;

/**
 * <p>
 * The IServiceTypeVerifier Interface is responsible to verify service type
 * global policy scopes.
 */
public interface IServiceTypeVerifier {

	/**
	 * Verify service type.
	 *
	 * @param senService the service types
	 * @param attribute  the attribute
	 */
	void verifyServiceType(List<ServiceType> senService, ScopeCondition attribute);

}
