package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Consumers;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Destination;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.MonitorRules;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.ThrottleEnforcement;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * This convertor generates the synapse config named "EnforcePolicy-HardLimit" for the ThrottlePolicyAction
 * policy action. The element is "sla" when specific consumers are identified, otherwise "monitor".
 * It contains the throttle rules, the optional alert configuration, the consumers (for "sla"),
 * the optional destinations and the enforcement.
 *
 */
public class ThrottlePolicyActionConvertor extends AbstractListOMElementConvertor {
    
    /**
     * Identifier of this PolicyAction for sla config.
     */
    private static final String SLA_IDENTIFIER = "sla";
    
    /**
     * Identifier of this PolicyAction for monitor config.
     */
    private static final String MONITOR_IDENTIFIER = "monitor";
    
    /** 
     * Predefined string for policy action parameter ID. 
     */
    private static final String STR_THROTTLE_RULE = "throttleRule";
    
    /** 
     * Predefined string for policy action parameter ID. 
     */
    private static final String STR_DESTINATION = "destination";
    
    /** 
     * Predefined string for policy action parameter ID. 
     */
    private static final String STR_CONSUMER_IDS = "consumerIds";
    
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
    private static final String STR_ALERT_MSG = "alertMessage";
    
    /**
     * Predefined identifier for "Any Consumer".
     */
    private static final String STR_ANYCONSUMER = "AnyConsumer";
    
    /**
     * Indicator of the synapse config.
     * Initial value is "sla". 
     * It will change to "monitor" if consumers is empty or an arbitrary consumer.
     */
    private String identifier = SLA_IDENTIFIER;

    /**
     * get the identifier of Policy Action.
     * 
     * @return String identifier
     */
    @Override
    public String getIdentifier() {
        // Returns the value chosen by the most recent getXMLStreamReader call; before any call it
        // is "sla". The value is instance state shared across calls.
        return identifier;
    }
    
    /**
     * Build the OM element.
     * 
     * @param input PolicyAction
     * 
     * @return XMLStreamReader 
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        List<PolicyActionParameter> parameters = input.getParameters();
        
        ArrayList<Object> propertyList = new ArrayList<Object>();
        
        // Rules come from the "throttleRule" parameters, not from "monitorRules" as in the monitor
        // convertors.
        List<PolicyActionParameter> ruleParams =  ConvertorHelper.getAllPolicyParametersByID(STR_THROTTLE_RULE, parameters);
        List<String> alertInterval             =  ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL, parameters);
        List<String> alertIntervalUnit         =  ConvertorHelper.getPolicyParameterValue(STR_ALERT_INTERVAL_UNIT, parameters);
        List<String> alertFrequency            =  ConvertorHelper.getPolicyParameterValue(STR_ALERT_FREQ, parameters);
        List<String> alertMessage              =  ConvertorHelper.getPolicyParameterValue(STR_ALERT_MSG, parameters);
        
        List<PolicyActionParameter> destinationParams =  ConvertorHelper.getAllPolicyParametersByID(STR_DESTINATION, parameters);
        List<String> consumerIds                      =  ConvertorHelper.getPolicyParameterValue(STR_CONSUMER_IDS, parameters);
        
        MonitorRules rules = new MonitorRules(ruleParams,true);
        //these need to be always added in this order
        propertyList.add(rules.getQName());
        // The QName must sit directly before its bean; an entry added between them would shift
        // every later name/value pair.
        propertyList.add(rules);
        
        // contains alert and alert interval configuration or empty list if nothing is specified
        ConverterUtils.populateAlert(propertyList, alertInterval, alertIntervalUnit, alertFrequency, alertMessage);
        
        // If any listed id is "AnyConsumer", the element becomes monitor and every id is dropped.
        // For example, ["AppA", "anyconsumer"] gives monitor with no consumers element.
        boolean isAnyConsumer = isAnyConsumersExist(consumerIds);
        if(isAnyConsumer) {
        	//Means there is no consumer identification
        	identifier =  MONITOR_IDENTIFIER;
        	
		} else {
			// The reset is needed because the field still holds the previous call's choice.
			identifier = SLA_IDENTIFIER;
			Consumers consumers = new Consumers(consumerIds);
			propertyList.add(Consumers.CONSUMERS_Q);
	        propertyList.add(consumers);
		}
        
        if (CollectionUtils.neitherNullNorEmpty(destinationParams)) {
            Destination destination = new Destination(destinationParams);
            propertyList.add(Destination.DESTINATION_Q);
            propertyList.add(destination);
        }
        
        // Enforcement is always added, and always last, after the optional destinations.
        ThrottleEnforcement enforcement = new ThrottleEnforcement();
        propertyList.add(ThrottleEnforcement.ENFORCEMENT_Q);
        propertyList.add(enforcement);
                
        // The root QName is built only after the identifier is decided; building it earlier would
        // use the previous call's value.
        QName contentQName = new QName("http://ws.apache.org/ns/synapse" ,
                                       identifier);
        
        ArrayList<Object> attributePropertyList = new ArrayList<Object>();
        attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
        // The name attribute is the same whether the root element is sla or monitor.
        attributePropertyList.add(createOMAttribute("name", "EnforcePolicy-HardLimit"));
        
        return new ADBXMLStreamReaderImpl(contentQName, propertyList.toArray(),
                                          attributePropertyList.toArray());
    }
    
    /**
     * This method throw UnsupportedOperationException.
     * 
     * @param action the PolicyActionParameter
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
      
        throw new UnsupportedOperationException();
    }
    
    /**
     * Check whether no specific consumer is to be identified.
     *@param consumerIds 
     * @return true if consumerIds is null or empty or contains "AnyConsumer". Otherwise, false
     */
    private boolean isAnyConsumersExist(List<String> consumerIds) {
    	
    	boolean isAnyConsumer = false;
    	// A null or empty list counts as "any consumer", so the output is monitor.
    	if (CollectionUtils.eitherNullOrEmpty(consumerIds)) {
    		return true;
    	}
    	
    	for(String consumerId: consumerIds){
    		// The match ignores case, and the first match ends the search.
    		if(STR_ANYCONSUMER.equalsIgnoreCase(consumerId)){
    			isAnyConsumer = true;
    			break;
    		}
    	}
    	
    	return isAnyConsumer;
    }
    
}
