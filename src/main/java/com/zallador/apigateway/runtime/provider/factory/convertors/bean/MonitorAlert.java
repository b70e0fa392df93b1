/*
 * Builds an "alert" element in the synapse namespace that has no children and consists only of
 * attributes drawn from an interval, a frequency and a message. The constructor fixes all three,
 * and getElementAttributePropertyList decides which attributes appear and in what order.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class MonitorAlert extends GatewayADBBean {

	private static final long serialVersionUID = -1673886296556859716L;
	private String alertInterval = null;
    private String alertFrequency = "once";
    private String alertMessage = null;
    
    public static final QName ALERT_Q = new QName("http://ws.apache.org/ns/synapse", "alert");

    /**
     * A null alertFrequency keeps the default "once". A null interval or message is stored as is
     * and suppresses its attribute later.
     */
    public MonitorAlert(String alertInterval, String alertFrequency, String alertMessage) {
        this.alertInterval=alertInterval;
        this.alertMessage=alertMessage;
        if(alertFrequency!=null) {
            this.alertFrequency=alertFrequency;
        }
    }
    
    @Override
    public QName getQName() {
        return ALERT_Q;
    }
    
    @Override
    public Object[] getElementPropertyList() {
        // Returns an empty array, not null, so the element is written with no child elements.
        ArrayList<Object> propertyList = new ArrayList<Object>();
        return propertyList.toArray();
    }

    /**
     * alertMessage and interval are added only when an interval is set, alertMessage only when it
     * is set too. frequency is always added last, so with no interval the element carries only
     * frequency, "once" by default.
     */
    @Override
    public Object[] getElementAttributePropertyList() {
        // E.g. MonitorAlert("5", null, "msg") yields alertMessage="msg", interval="5",
        // frequency="once" in that order, while MonitorAlert(null, "always", "msg") yields only
        // frequency="always", because the message depends on the interval.
        ArrayList<Object> attributePropertyList = new ArrayList<>();
        
        if(this.alertInterval!=null) {
            if(this.alertMessage!=null) {
                attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
                attributePropertyList.add(createOMAttribute("alertMessage", this.alertMessage));
            }
            attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
            attributePropertyList.add(createOMAttribute("interval", this.alertInterval));
        }
        attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
        attributePropertyList.add(createOMAttribute("frequency", this.alertFrequency));
        return attributePropertyList.toArray();
    }
}
