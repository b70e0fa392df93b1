/*
 * Wraps another GatewayADBBean in the endpoint element named by PGSendMediatorFactory.ENDPOINT_Q.
 * The wrapped bean becomes the only child, under its own getQName. The endpoint element never
 * carries attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.PGSendMediatorFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class Endpoint extends GatewayADBBean {

	private static final long serialVersionUID = -8126974302695844384L;
	
	GatewayADBBean endpoint;
	
	public Endpoint(GatewayADBBean endpoint) {
		this.endpoint=endpoint;
	}
    
    @Override
    public QName getQName() {
        return PGSendMediatorFactory.ENDPOINT_Q;
    }
    
    @Override
    public Object[] getElementPropertyList() {
        ArrayList<Object> propertyList = new ArrayList<Object>();
        
        // With a null endpoint the property array is empty, so the element renders with no
        // children.
        if(this.endpoint!=null) {
        	propertyList.add(endpoint.getQName());
		    propertyList.add(endpoint);
        }
        
        return propertyList.toArray();
    }

    @Override
    public Object[] getElementAttributePropertyList() {
    	 return null;
    }
}
