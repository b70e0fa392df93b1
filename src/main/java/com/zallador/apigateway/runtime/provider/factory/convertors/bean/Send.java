package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.PGSendMediatorFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * Dynamic element created to support PG dynamic policies.
 * 
 *         The following XML is mapped to this object.
 *         <p>
 * 
 *         <pre>
 * {@code <send>
 *              <endpoint>...</endpoint>
 *         </send>
 * }
 * </pre>
 * 
 *         </p>
 * 
 */
public class Send extends GatewayADBBean {

	Endpoint endpoint;

	public Send(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public QName getQName() {
		return PGSendMediatorFactory.SEND_Q;
	}

	/**
	 * The endpoint becomes the only child, named by its own QName.
	 */
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		// A null endpoint throws NullPointerException here.
		propertyList.add(endpoint.getQName());
		propertyList.add(endpoint);
		return propertyList.toArray();
	}

	public Object[] getElementAttributePropertyList() {
		return null;
	}

}
