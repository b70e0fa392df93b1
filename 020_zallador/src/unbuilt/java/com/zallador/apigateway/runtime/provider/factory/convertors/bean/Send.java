/*
 * Wraps one Endpoint as the single child of a send element whose QName comes from
 * PGSendMediatorFactory.SEND_Q; the element defines no attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.PGSendMediatorFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * The Class Send.
 * 
 */
public class Send extends GatewayADBBean {

	/** The endpoint. */
	Endpoint endpoint;

	/**
	 * Instantiates a new send.
	 * 
	 * @param endpoint
	 *            the endpoint
	 */
	public Send(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getQName()
	 */
	@Override
	public QName getQName() {
		return PGSendMediatorFactory.SEND_Q;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementPropertyList()
	 */
	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();

		// The endpoint must be non-null, since its QName is read here. The child list is exactly
		// one QName-and-bean pair.
		propertyList.add(endpoint.getQName());
		propertyList.add(endpoint);
		return propertyList.toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean#getElementAttributePropertyList()
	 */
	@Override
	public Object[] getElementAttributePropertyList() {
		// Returns null rather than an empty array, as the send element carries no attributes.
		return null;
	}

}
