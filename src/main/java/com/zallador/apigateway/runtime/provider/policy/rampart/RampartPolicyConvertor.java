package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.List;

import org.apache.neethi.PolicyComponent;

/**
 * Callers must handle a null result as well as an empty list; KerberosTokenConvertor returns null.
 */
public interface RampartPolicyConvertor
{

	/**
	 * Generates the specific WS-Sec policy for a certain policy type
	 * 
	 * @param actionParameter
	 * @return the generated policy components
	 * @throws Exception
	 */
	List<PolicyComponent> getRampartPolicy(PolicyActionParameter actionParameter) throws Exception;

}
