/*
 * Describes one custom-error-variable element in the synapse namespace, built from a single policy
 * parameter. The constructor flattens the parameter's children into a name-to-value map to pick up
 * name and payloadType. It also keeps every child whose identifier is payloadIdentifier. Rendering
 * then emits those children as payload expression elements and the two values as optional
 * attributes.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.errorProcessing;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.PayloadExpression;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

class CustomErrorVariable extends GatewayADBBean {

    final String STR_PAYLOAD_IDENTIFIER_CRITERIA = "payloadIdentifier";
    String payloadType, name;
    List<PolicyActionParameter> payloadParams;

    CustomErrorVariable(PolicyActionParameter parameter) {
        HashMap<String, String> valuesMap = new HashMap<String, String>();
        ConvertorHelper.getParameterValuesFromCollection(parameter.getParameters(), valuesMap);

        String payloadType_Map = valuesMap.get("payloadType");
        // A key absent from the map leaves the field null, which later drops the matching
        // attribute.
        if (payloadType_Map!=null)
            this.payloadType = payloadType_Map;
        
        String name_Map = valuesMap.get("name");
        if (name_Map!=null)
            this.name = name_Map;
        
        this.payloadParams = ConvertorHelper.getAllPolicyParametersByID(STR_PAYLOAD_IDENTIFIER_CRITERIA, parameter.getParameters());
        
    }

    @Override
    public QName getQName() {
        return new QName("http://ws.apache.org/ns/synapse", "custom-error-variable");
    }

    @Override
    public Object[] getElementPropertyList() {         
        ArrayList propertyList = new ArrayList();
        // Produces one child per payloadIdentifier parameter, in list order; for example, two such
        // parameters give four entries, a QName and a PayloadExpression twice.
        for (PolicyActionParameter payloadIdentifierParam : this.payloadParams) {
            PayloadExpression expression = new PayloadExpression(payloadIdentifierParam);
            propertyList.add(expression.getQName());
            propertyList.add(expression);
        }
        return propertyList.toArray();
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        // Attributes come out name first, then payload-type; with neither set, the array is empty.
        ArrayList attributeList = new ArrayList();
        if (name!=null)
        {
            attributeList.add(Constants.OM_ATTRIBUTE_KEY);
            attributeList.add(createOMAttribute("name", this.name));
        }
        
        if (payloadType!=null)
        {
            attributeList.add(Constants.OM_ATTRIBUTE_KEY);
            attributeList.add(createOMAttribute("payload-type", this.payloadType));
        }
        return  attributeList.toArray();
    }
}
