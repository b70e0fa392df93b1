/*
 * Describes a fault-message-criteria element in the synapse namespace that has no attributes and a
 * single reason child. The reason is built from the same policy parameter given to the
 * constructor, so that parameter's content type, error template and default flag decide the
 * reason's attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.errorProcessing;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;

import java.util.ArrayList;

import javax.xml.namespace.QName;

class FailureMessage extends GatewayADBBean {

    Reason reason;

    FailureMessage(PolicyActionParameter parameter) {
        this.reason = new Reason(parameter);
    }

    @Override
    public QName getQName() {
        return new QName("http://ws.apache.org/ns/synapse", "fault-message-criteria");
    }

    @Override
    public Object[] getElementPropertyList() {
        ArrayList propertyList = new ArrayList();
        propertyList.add(reason.getQName());
        propertyList.add(reason);

        return propertyList.toArray();
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        return null;
    }
}
