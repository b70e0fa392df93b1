/*
 * Converts a Monitor Service Performance policy action into a Synapse "monitor" element carrying
 * the name attribute Monitorpolicy. It adds the rules child first, then an alert only when
 * interval and frequency are both set, then a destination only when destination parameters exist;
 * consumer IDs are not read. Each child enters the ADB property list as a QName followed by its
 * bean, so list order fixes element order. Only the PolicyAction overload is supported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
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
 * This convertor converts the Monitor Service Performance Policy Action to an actual policy
 * that is executed on the Gateway. The monitor element holds the monitor rules
 * and, when configured, an alert and a destination.
 */
public class MonitorServicePerformanceConvertor extends AbstractListOMElementConvertor {
    private static final String IDENTIFIER = "monitor";

    private static final String STR_MONITOR_RULES   = "monitorRules";
    private static final String STR_MONITOR_POLICY  = "Monitorpolicy";
    private static final String STR_DESTINATION     = "destination";
    private static final String STR_ALERT_INTERVAL  = "alertInterval";
    private static final String STR_ALERT_INTERVAL_UNIT = "alertIntervalUnit";
    private static final String STR_ALERT_FREQ      = "alertFrequency";
    /**
     * Public, unlike the sibling keys; the value names the parameter holding the alert text.
     */
    public  static final String STR_ALERT_MSG       = "alertMessage";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        QName contentQName = new QName("http://ws.apache.org/ns/synapse", "monitor");
        List<PolicyActionParameter> parameters = input.getParameters();

        ArrayList<Object> propertyList = new ArrayList<Object>();
        
        List<PolicyActionParameter> ruleParams = ConvertorHelper.getAllPolicyParametersByID(STR_MONITOR_RULES, parameters);
        List<String> alertInterval = ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL, parameters);
        List<String> alertIntervalUnit = ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL_UNIT, parameters);
        List<String> alertFrequency = ConvertorHelper.getPolicyParameterValue(STR_ALERT_FREQ, parameters);
        List<String> alertMessage = ConvertorHelper.getPolicyParameterValue(STR_ALERT_MSG, parameters);
        List<PolicyActionParameter> destinationParams = ConvertorHelper.getAllPolicyParametersByID(STR_DESTINATION, parameters);
        
        // MonitorRules is built and added however many rule parameters were found, so the monitor
        // element always has this child first.
        MonitorRules rules = new MonitorRules(ruleParams);
        propertyList.add(rules.getQName());
        propertyList.add(rules);

        if(CollectionUtils.neitherNullNorEmpty(alertInterval) && CollectionUtils.neitherNullNorEmpty(alertFrequency))
        {
                //build a single alert
                String intervalUnit = CollectionUtils.neitherNullNorEmpty(alertIntervalUnit) ? alertIntervalUnit.get(0) : null;
                String message = CollectionUtils.neitherNullNorEmpty(alertMessage) ? alertMessage.get(0) : null;
                MonitorAlert alert = new MonitorAlert(CommonUtils.getConvertedAlertInterval(alertInterval.get(0), intervalUnit),
                                                      alertFrequency.get(0), message);

                propertyList.add(MonitorAlert.ALERT_Q);
                propertyList.add(alert);
        }
        
        // The destination bean receives every matching parameter. A null or empty lookup result
        // omits the child.
        if(CollectionUtils.neitherNullNorEmpty(destinationParams)) {
            Destination destination = new Destination(destinationParams);
            propertyList.add(Destination.DESTINATION_Q);
            propertyList.add(destination);
        }
        
        ArrayList<Object> attributePropertyList = new ArrayList<Object>();
        // The name attribute is paired with the OM_ATTRIBUTE_KEY marker, the form the ADB reader
        // takes for attributes.
        attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
        attributePropertyList.add(createOMAttribute("name", STR_MONITOR_POLICY));        
        return new ADBXMLStreamReaderImpl(contentQName, propertyList.toArray(), attributePropertyList.toArray());
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        // Nested parameters cannot be converted by this class; callers must use the PolicyAction
        // overload.
        throw new UnsupportedOperationException();
    }
}
