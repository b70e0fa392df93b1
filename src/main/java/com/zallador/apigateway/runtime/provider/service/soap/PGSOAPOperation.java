/*
 * Wraps one Axis2 operation of a SOAP API so it can hold gateway policies. Policy subject, include
 * and apply calls go to the wrapped AxisOperation, while deployment goes to the parent PGService.
 * The SOAP model operation and WSDL data are set after construction and stay null until then.
 */
package com.zallador.apigateway.runtime.provider.service.soap;

import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.runtime.provider.service.AbstractPolicyHolder;
import com.zallador.pg.rest2soap.OperationWSDLData;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.description.PolicySubject;
import org.apache.neethi.Policy;

public class PGSOAPOperation extends AbstractPolicyHolder implements IAxis2PolicyInterface {

	String apiID;
	QName operationQName;
	AxisOperation op;
	PGService parentService;
	SOAPOperation operation;
	OperationWSDLData wsdlData;
	String operationName;
	
	public PGSOAPOperation(AxisOperation op, String apiID, PGService axisService) {
		this.operationQName = op.getName();
		this.apiID = apiID;
		this.op = op;
		this.parentService = axisService;
		
	}

	@Override
	public void handleDeployment() {
		// Deployment is handled per service, so calling this on any operation runs the parent's
		// handling.
		parentService.handleDeployment();
	}

	@Override
	public String getIdentifier() {
		// Also stores the name in operationName, which stays null until the first call. For
		// example, API id "a1" and QName "{urn:x}op" give "a1_{urn:x}op".
		operationName = operationQName.toString();
		return apiID+"_"+operationName;
	}
	
	public String getQname() {
		return operationQName.toString();
	}

	@Override
	public PolicySubject getPolicySubject() {
		return this.op.getPolicySubject();
	}

	@Override
	public PolicyInclude getPolicyInclude() {
		return this.op.getPolicyInclude();
	}
	
	@Override
	public void applyPolicy(Policy policy) throws AxisFault {
		op.applyPolicy(policy);
	}

	public SOAPOperation getOperation() {
		return operation;
	}

	public void setOperation(SOAPOperation operation) {
		this.operation = operation;
	}

	public AxisOperation getAxisOperation() {
		return op;
	}

	public OperationWSDLData getWsdlData() {
		return wsdlData;
	}

	public void setWsdlData(OperationWSDLData wsdlData) {
		this.wsdlData = wsdlData;
	}

	@Override
	public void applyPolicy() throws AxisFault {
		op.applyPolicy();
	}

	public String getResourceID() {
		// The same string as getQname, without the API id prefix that getIdentifier adds.
		return operationQName.toString();
	}


}
