/*
 * Converts a policy parameter into a fault-criteria element in the synapse namespace that
 * describes which provider response counts as a fault. Only the parameter's first nested parameter
 * is read. getType maps its template key to a type label, the label picks which children are
 * emitted, and the same label is always written as the type attribute. The action overload is
 * unsupported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.errorProcessing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractOMElementConvertor;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.PayloadCriteria;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class FaultCriteriaOMElementConvertor extends AbstractOMElementConvertor {

    String IDENTIFIER = "faultCriteria";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        // Requires at least one nested parameter, since get(0) on an empty list throws
        // IndexOutOfBoundsException; any further nested parameters are ignored.
        PolicyActionParameter faultCriteriaParameter = action.getParameters().get(0);
        QName qname = new QName("http://ws.apache.org/ns/synapse", "fault-criteria");

        ArrayList propertyList = new ArrayList();

        String type = getType(faultCriteriaParameter);

        Map<String, String> values = new HashMap<String, String>();
        // For example, template key statusCodeCriteria with statusCode 500 gives type Status Code
        // and one native-response-code child holding 500; a type that matches no case adds no
        // children.
        switch (type) {
            case "Status Code":
                ConvertorHelper.getParameterValues(faultCriteriaParameter, values);
                // A missing value is added as null, still paired with its element name.
                String statusCode = values.get("statusCode");
                propertyList.add(new QName("http://ws.apache.org/ns/synapse", "native-response-code"));
                propertyList.add(statusCode);
                break;
            case "HTTP Header":
                ConvertorHelper.getParameterValues(faultCriteriaParameter, values);
                String headerName = values.get("headerName");
                propertyList.add(new QName("http://ws.apache.org/ns/synapse", "header-name"));
                propertyList.add(headerName);
                String headerValue = values.get("headerValue");
                propertyList.add(new QName("http://ws.apache.org/ns/synapse", "header-value"));
                propertyList.add(headerValue);

                break;
            case "XPath Expression":
                // Here the whole parameter is handed to PayloadCriteria, which is nested as a
                // single child element.
                PayloadCriteria xpathCriteria = new PayloadCriteria(faultCriteriaParameter);
                propertyList.add(xpathCriteria.getQName());
                propertyList.add(xpathCriteria);
                break;
        }

        ArrayList attributeList = new ArrayList();
        OMAttribute restrictionAttibute = createOMAttribute("type", type);
        attributeList.add(Constants.OM_ATTRIBUTE_KEY);
        attributeList.add(restrictionAttibute);
        return new ADBXMLStreamReaderImpl(qname, propertyList.toArray(), attributeList.toArray());
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps the template key to the label used both as the switch case above and as the type
     * attribute. An unmatched key returns an empty label, and a null key throws
     * NullPointerException from the string switch.
     */
    private String getType(PolicyActionParameter faultCriteriaParameter) {
        String type = "";
        String templateKey = faultCriteriaParameter.getTemplateKey();
        switch (templateKey) {
            case "statusCodeCriteria":
                type = "Status Code";
                break;

            case "headerCriteria":
                type = "HTTP Header";
                break;

            case "xpathCriteria":
                type = "XPath Expression";
                break;

        }
        return type;
    }
}
