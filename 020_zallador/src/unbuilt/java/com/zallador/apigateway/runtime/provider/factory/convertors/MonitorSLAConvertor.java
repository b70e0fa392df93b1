/*
 * Converts a Monitor SLA policy action into a Synapse "sla" element carrying the name attribute
 * Monitorpolicy. Parameters are looked up by ID, and the rules child is always added first. It is
 * followed, in order, by an alert when both an interval and a frequency are set, a destination
 * when destination parameters exist, and a consumers list when consumer IDs exist. Each child
 * enters the ADB property list as a QName followed by its bean, so list order fixes element order.
 * The PolicyActionParameter overload is not supported and throws.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Consumers;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Destination;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.MonitorAlert;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.MonitorRules;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * This convertor converts the Monitor SLA Policy Action to an actual policy
 * that is executed on the Gateway. The sla element holds the monitor rules
 * and, when configured, an alert, a destination and the consumer applications.
 */
public class MonitorSLAConvertor extends AbstractListOMElementConvertor {
    /**
     * Returned by getIdentifier; it also equals the local name of the element built below.
     */
    private static final String IDENTIFIER = "sla";

    private static final String STR_MONITOR_RULES   = "monitorRules";
    /**
     * Written as the name attribute of the sla element, not used as a parameter key.
     */
    private static final String STR_MONITOR_POLICY  = "Monitorpolicy";   
    private static final String STR_DESTINATION     = "destination";
    private static final String STR_CONSUMER_IDS		= "consumerIds";
    private static final String STR_ALERT_INTERVAL  = "alertInterval";
    private static final String STR_ALERT_INTERVAL_UNIT	= "alertIntervalUnit"; 
    private static final String STR_ALERT_FREQ      = "alertFrequency"; 
    private static final String STR_ALERT_MSG       = "alertMessage";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        QName contentQName = new QName("http://ws.apache.org/ns/synapse", "sla");
        List<PolicyActionParameter> parameters = input.getParameters();

        ArrayList<Object> propertyList = new ArrayList<Object>();
        
        // Rule and destination settings are kept as whole parameter objects for the beans to read.
        // The alert and consumer settings are read as plain string values.
        List<PolicyActionParameter> ruleParams = ConvertorHelper.getAllPolicyParametersByID(STR_MONITOR_RULES, parameters);
        List<String> alertInterval = ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL, parameters);
        List<String> alertIntervalUnit = ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL_UNIT, parameters);
        List<String> alertFrequency = ConvertorHelper.getPolicyParameterValue(STR_ALERT_FREQ, parameters);
        List<String> alertMessage = ConvertorHelper.getPolicyParameterValue(STR_ALERT_MSG, parameters);
        List<PolicyActionParameter> destinationParams = ConvertorHelper.getAllPolicyParametersByID(STR_DESTINATION, parameters);
        List<String> consumerIds = ConvertorHelper.getPolicyParameterValue(STR_CONSUMER_IDS, parameters);
        
        // The rules child is added even when ruleParams is empty, so the sla element always starts
        // with it.
        MonitorRules rules = new MonitorRules(ruleParams);
        propertyList.add(rules.getQName());
        propertyList.add(rules);

        // Only the first value of each alert setting is used. With an interval but no frequency,
        // or the reverse, no alert is emitted. The unit and message are optional and pass null
        // when absent. The interval and its unit are combined by
        // CommonUtils.getConvertedAlertInterval before reaching the alert.
        if(CollectionUtils.neitherNullNorEmpty(alertInterval) && CollectionUtils.neitherNullNorEmpty(alertFrequency))
        {
                //build a single alert
                MonitorAlert alert = new MonitorAlert(CommonUtils.getConvertedAlertInterval(alertInterval.get(0),
                                                      CollectionUtils.neitherNullNorEmpty(alertIntervalUnit) ? alertIntervalUnit.get(0) : null),
                                                      alertFrequency.get(0),
                                                      CollectionUtils.neitherNullNorEmpty(alertMessage) ? alertMessage.get(0) : null);

                propertyList.add(MonitorAlert.ALERT_Q);
                propertyList.add(alert);
        }
        
        if(CollectionUtils.neitherNullNorEmpty(destinationParams)) {
            Destination destination = new Destination(destinationParams);
            propertyList.add(Destination.DESTINATION_Q);
            propertyList.add(destination);
        }
        
        // Every consumer ID is passed to the bean, not only the first.
        if(CollectionUtils.neitherNullNorEmpty(consumerIds)){
                Consumers consumers = new Consumers(consumerIds);
                propertyList.add(Consumers.CONSUMERS_Q);
                propertyList.add(consumers);
        }
        
        // Attributes use the same pairing as children: the OM_ATTRIBUTE_KEY marker, then the
        // attribute, here name="Monitorpolicy".
        ArrayList<Object> attributePropertyList = new ArrayList<Object>();
        attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
        attributePropertyList.add(createOMAttribute("name", STR_MONITOR_POLICY));        
        return new ADBXMLStreamReaderImpl(contentQName, propertyList.toArray(), attributePropertyList.toArray());
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        throw new UnsupportedOperationException();
    }
}
