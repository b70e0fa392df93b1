package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.endpoints.address.AddressEndpointFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * Dynamic timeout element created to support PG dynamic policies.
 * 
 *         <p>
 *         <pre>
 * <timeout>
 *      <duration>...</duration>
 *      <action>...</action>
 *  </timeout>
 *  OR
 *  <connect-to>...</connect-to>
 * </pre>
 *         </p>
 * 
 */
public class Timeout extends GatewayADBBean {

    private String timeoutValue;
    private boolean isConnectTimeout;

    /**
     * @param timeoutValue the timeout value
     * @param isConnectTimeout true to create a connect-to element,
     *            false to create a timeout element with a fault action
     */
    public Timeout(String timeoutValue, boolean isConnectTimeout) {
        this.timeoutValue = timeoutValue;
        this.isConnectTimeout = isConnectTimeout;
    }

    @Override
    public QName getQName() {
        // The element name depends on the mode: connect-to in the endpoint factory's namespace, or
        // timeout in the synapse namespace.
        if (isConnectTimeout) {
            return AddressEndpointFactory.Q_EL_CONNECT_TO;
        } else {
            return new QName("http://ws.apache.org/ns/synapse", "timeout");
        }
    }

    @Override
    public Object[] getElementPropertyList() {
        ArrayList<Object> propertyList = new ArrayList<>();
        // Both modes write a duration child holding timeoutValue exactly as given, with no parsing
        // or range check.
        propertyList.add(AddressEndpointFactory.Q_EL_DURATION);
        propertyList.add(timeoutValue);
        // Only the timeout form gets an action child, fixed to fault. connect-to carries the
        // duration alone.
        if (!isConnectTimeout) {
            propertyList.add(new QName("http://ws.apache.org/ns/synapse", "action"));
            propertyList.add("fault");
        }
        return propertyList.toArray();
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        return null;
    }

}
