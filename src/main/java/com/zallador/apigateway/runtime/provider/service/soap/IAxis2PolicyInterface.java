package com.zallador.apigateway.runtime.provider.service.soap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.description.PolicySubject;
import org.apache.neethi.Policy;

/** 
 * Interface, that ensures the policy mechanism provided by axis2 for soap is implemented for both axis service and operation.
 */
public interface IAxis2PolicyInterface {

	/**
	 * Implements the logic, that should be executed if the service is deployed
	 */
	void handleDeployment();

	/** Returns the policy subject of the service. The policy subject contains all
	 * applied policies as policy components
	 */
	PolicySubject getPolicySubject();
	
	/** Returns the policy include of the service. The policy include contains only
	 * top level policies as policy references. The included policies can be checked for
	 * engagement as well as effective policy with policy subject. 
	 */
	PolicyInclude getPolicyInclude();

	/**
	 * Applys a policy subject to the policy includes. All top level policies will be enriched with policy components of the
	 * given policy in the resource.
	 * 
	 * @param policy
	 * @throws AxisFault 
	 */
	public void applyPolicy(Policy policy) throws AxisFault;

	/** Applys the currect policy subject to the policy includes. All top level policies will be enriched with policy components 
	 * of the policy contained in my policy subject.
	 * @throws AxisFault
	 */
	public void applyPolicy() throws AxisFault;
	
}
