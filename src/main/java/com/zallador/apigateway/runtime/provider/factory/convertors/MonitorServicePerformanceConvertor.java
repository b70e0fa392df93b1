package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Destination;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.MonitorRules;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 *
 * This converter generates the following synapse config for the MonitorServicePerformance policy action:
 *<pre>
 * &lt;monitor name="Monitorpolicy"&gt;
 *   &lt;monitorRules&gt;
 *    &lt;monitorRule expression="/m0:getQuoteResponse/m0:LastTradePrice"/&gt;
 *   &lt;/monitorRules&gt;
 *   
 *   &lt;!-- Optional --&gt;
 *   &lt;monitorAlerts&gt;
 *     &lt;interval unit="MINUTES"&gt;60&lt;interval&gt;
 *     &lt;frequency&gt;ALWAYS&lt;/frequency&gt;
 *     &lt;body&gt;Test onwards&lt;/body&gt;
 *   &lt;/monitorAlerts&gt;
 *   
 *   &lt;!-- Optional --&gt;
 *     &lt;destinations&gt;
 *        &lt;destination id="EventPublishPolicyAction-Destination-ID"/&gt;
 *     &lt;/destinations&gt;
 *  &lt;/monitor&gt;
 *</pre>
 */
public class MonitorServicePerformanceConvertor extends AbstractListOMElementConvertor {

    /**
     * Identifier of this PolicyAction.
     */
    private static final String IDENTIFIER = "monitor";

    /**
     * Predefined string for policy action parameter ID.
     */
    private static final String STR_MONITOR_RULES = "monitorRules";

    /**
     * Predefined string for policy action parameter ID.
     */
    private static final String STR_MONITOR_POLICY = "Monitorpolicy";

    /**
     * Predefined string for policy action parameter ID.
     */
    private static final String STR_DESTINATION = "destination";

    /**
     * Predefined string for policy action parameter ID.
     */
    private static final String STR_ALERT_INTERVAL = "alertInterval";

    /**
     * Predefined string for policy action parameter ID.
     */
    private static final String STR_ALERT_INTERVAL_UNIT = "alertIntervalUnit";

    /**
     * Predefined string for policy action parameter ID.
     */
    private static final String STR_ALERT_FREQ = "alertFrequency";

    /**
     * Predefined string for policy action parameter ID.
     */
    public static final String STR_ALERT_MSG = "alertMessage";

    /**
     * Get Identifier.
     *
     * @return String IDENTIFIER
     */
    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Get XMLStreamReader based on the policy action.
     *
     * @param input the policy action
     * @return the XMLStreamReader generated
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        // The root element is "monitor" in the synapse namespace; its name="Monitorpolicy"
        // attribute is supplied separately through the attribute list below.
        QName contentQName = new QName("http://ws.apache.org/ns/synapse",
                                       IDENTIFIER);

        List<PolicyActionParameter> parameters = input.getParameters();
        // ADBXMLStreamReaderImpl reads this list as alternating element-name and value pairs, so
        // list order is the child element order of the output.
        ArrayList<Object> propertyList = new ArrayList<Object>();

        // Rules and destinations are passed on as parameter objects for their beans to read; alert
        // settings are taken as plain value lists.
        List<PolicyActionParameter> ruleParams = ConvertorHelper.getAllPolicyParametersByID(STR_MONITOR_RULES,
                                                                                            parameters);
        List<String> alertInterval = ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL, parameters);

        List<String> alertIntervalUnit = ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL_UNIT,
                                                                                 parameters);

        List<String> alertFrequency = ConvertorHelper.getPolicyParameterValue(STR_ALERT_FREQ, parameters);

        List<String> alertMessage = ConvertorHelper.getPolicyParameterValue(STR_ALERT_MSG, parameters);

        List<PolicyActionParameter> destinationParams = ConvertorHelper.getAllPolicyParametersByID(STR_DESTINATION,
                                                                                                   parameters);

        // The rules bean is built and added even when ruleParams is empty, so monitorRules is
        // always the first child.
        MonitorRules rules = new MonitorRules(ruleParams);

        // these need to be always added in this order
        propertyList.add(rules.getQName());
        // The QName must sit directly before its bean; an entry added between them would shift
        // every later name/value pair.
        propertyList.add(rules);

        // contains alert and alert interval configuration or empty list if nothing is specified
        ConverterUtils.populateAlert(propertyList, alertInterval, alertIntervalUnit,
                                     alertFrequency, alertMessage);

        // A null or empty destination list leaves out the destinations element entirely. Unlike
        // the sla convertor, no consumers element is ever written.
        if (CollectionUtils.neitherNullNorEmpty(destinationParams)) {
            Destination destination = new Destination(destinationParams);
            propertyList.add(Destination.DESTINATION_Q);
            propertyList.add(destination);
        }

        ArrayList<Object> attributePropertyList = new ArrayList<Object>();
        // The marker key tells the reader that the next entry is an OMAttribute.
        attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
        attributePropertyList.add(createOMAttribute("name", STR_MONITOR_POLICY));

        return new ADBXMLStreamReaderImpl(contentQName, propertyList.toArray(),
                                          attributePropertyList.toArray());
    }

    /**
     * UnsupporteOperationExeption when getXMLStreamReader(PolicyActionParameter action)method is called.
     *
     * @param action the policy action parameter
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        // Only a whole PolicyAction can be converted; a single nested parameter has no path here.
        throw new UnsupportedOperationException();
    }

}
