/*
 * Gives every policy holder three policy sequences, for inbound, outbound and fault processing.
 * The policySequenceFactory bean from ConfigProvider builds them at construction. They are built
 * for the service type, with any type other than ODATA folded to REST, and the setters can replace
 * them later. The no-argument constructor uses REST.
 */
package com.zallador.apigateway.runtime.provider.service;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.apigateway.runtime.provider.policy.PolicySequenceFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicySequence;

public abstract class AbstractPolicyHolder implements IPolicyHolder {

	private IPolicySequence targetInLineInSequence;

	private IPolicySequence targetInLineOutSequence;

	private IPolicySequence targetInLineFaultSequence;

	public AbstractPolicyHolder() {
		this(ServiceType.REST);
	}
	
	public AbstractPolicyHolder(ServiceType serviceType) {
		// The bean provider must already hold a PolicySequenceFactory under this name; a bean of
		// another type makes the cast throw ClassCastException.
		PolicySequenceFactory factory = (PolicySequenceFactory) ConfigProvider.getInstance()
				.getBeanProvider().getBean("policySequenceFactory");
		
		// only ODATA gets its own sequences, every other type is treated as REST
		if (serviceType != ServiceType.ODATA) {
			// A null serviceType is folded to REST as well, since null differs from ODATA.
			serviceType = ServiceType.REST;
		}
		 
		this.targetInLineInSequence = factory.createPolicySequence(
				PolicyActionSequenceType.insequence, serviceType);
		this.targetInLineOutSequence = factory.createPolicySequence(
				PolicyActionSequenceType.outsequence, serviceType);
		this.targetInLineFaultSequence = factory.createPolicySequence(
				PolicyActionSequenceType.faultsequence, serviceType);
	}

	@Override
	public IPolicySequence getTargetInLineInSequence() {
		return this.targetInLineInSequence;
	}

	/**
	 * Replaces the sequence built in the constructor; nothing else refers to the old one from
	 * here.
	 */
	public void setTargetInLineInSequence(IPolicySequence inMediators) {
		this.targetInLineInSequence = inMediators;
	}
	
	@Override
	public IPolicySequence getTargetInLineOutSequence() {
		return this.targetInLineOutSequence;
	}

	public void setTargetInLineOutSequence(IPolicySequence outMediators) {
		this.targetInLineOutSequence = outMediators;
	}
	
	@Override
	public IPolicySequence getTargetInLineFaultSequence() {
		return this.targetInLineFaultSequence;
	}
	
	public void setTargetInLineFaultSequence(IPolicySequence faultMediators) {
		this.targetInLineFaultSequence = faultMediators;
	}
}
