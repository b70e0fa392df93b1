/*
 * Describes a reason element in the synapse namespace that has no children and carries its data
 * only as attributes: isDefault, type and value, in that order. The parameter constructor reads
 * useAsDefault, contentType and errortemplate from the parameter's children. The no-argument
 * constructor leaves all three null, so only the fallback value attribute is written.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.errorProcessing;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

class Reason extends GatewayADBBean {

    String contentType;
    String errorTemplate;
    String useAsDefault;

    Reason(PolicyActionParameter parameter) {
        Map valuesMap = new HashMap();
        ConvertorHelper.getParameterValuesFromCollection(parameter.getParameters(), valuesMap);
        // Keys are matched exactly, so the template must arrive under errortemplate with a
        // lower-case t.
        if (valuesMap.get("contentType")!=null)
            contentType = (String) valuesMap.get("contentType");
        if (valuesMap.get("errortemplate")!=null)
            errorTemplate = (String) valuesMap.get("errortemplate");
        if (valuesMap.get("useAsDefault")!=null)
            useAsDefault = (String)valuesMap.get("useAsDefault");
    }

    /*
     * Creates a reason without values, so the default error template is used.
     */

    Reason() {

    }

    @Override
    public QName getQName() {
        return new QName("http://ws.apache.org/ns/synapse", "reason");
    }

    @Override
    public Object[] getElementPropertyList() {
        return null;
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        ArrayList attributeList = new ArrayList();

        if (useAsDefault != null) {

            attributeList.add(Constants.OM_ATTRIBUTE_KEY);
            attributeList.add(createOMAttribute("isDefault", useAsDefault));
        }
        
        if (contentType != null) {
            attributeList.add(Constants.OM_ATTRIBUTE_KEY);
            attributeList.add(createOMAttribute("type", contentType));
        }

        
        // The key is added once before the branch because exactly one value attribute follows
        // either way. For example, a reason with only contentType application/json yields
        // type="application/json" plus the fallback value.
        attributeList.add(Constants.OM_ATTRIBUTE_KEY);
        if (errorTemplate != null) {
            attributeList.add(createOMAttribute("value", errorTemplate));
        } else {
            // This is the default error template.
            attributeList.add(createOMAttribute("value", "${sys:global_api_fault}"));
        }

                
        return attributeList.toArray();
    }

}
