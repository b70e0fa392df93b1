/*
 * Describes a load-balance endpoint as flat pairs of objects: getElementPropertyList pairs each
 * endpoint's QName with the endpoint, and getElementAttributePropertyList pairs the OM attribute
 * key with each attribute.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.PGSendMediatorFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.databinding.utils.Constants;

/**
 * Load-balance endpoint: one child per Endpoint, in list order, plus fixed attributes.
 */
public class LoadBalanceEndpoint extends GatewayADBBean {
	private static final long serialVersionUID = -4243722941945872048L;

	private static final String STR_FAILOVER = "failover";

	private static final String STR_POLICY = "policy";

	private static final String STR_TRUE = "true";
	
	private static final String STR_ROUNDROBIN = "roundRobin";
	/**
	 * The constructor stores the caller's list by reference, so changes made to that list later
	 * show up in the children.
	 */
	List<Endpoint> endpoints;

	public LoadBalanceEndpoint(List<Endpoint> endpoints) {
		this.endpoints = endpoints;
	}

	@Override
	public QName getQName() {
		return PGSendMediatorFactory.LOADBALANACE_ENDPOINT_Q;
	}

	@Override
	public Object[] getElementPropertyList() {

		ArrayList<Object> propertyList = new ArrayList<>();

		// endpoints must be non-null. An empty list yields an element with no children.
		for (Endpoint endpoint : endpoints) {
			// Each child is given as a name-then-value pair, so the array holds twice as many
			// entries as endpoints; three endpoints give six entries.
			propertyList.add(endpoint.getQName());
			propertyList.add(endpoint);
		}

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {

		// The attributes never depend on the endpoints: failover="true" and policy="roundRobin".
		ArrayList<Object> attributeList = new ArrayList<>();
		
		OMAttribute foAttribute = createOMAttribute(STR_FAILOVER , STR_TRUE);
		// The key goes before each attribute and marks the next entry as an OMAttribute, so the
		// two attributes yield four entries.
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(foAttribute);
		
		OMAttribute policyAttr = createOMAttribute(STR_POLICY , STR_ROUNDROBIN);
		attributeList.add(Constants.OM_ATTRIBUTE_KEY);
		attributeList.add(policyAttr);

		return attributeList.toArray();

	}
}
