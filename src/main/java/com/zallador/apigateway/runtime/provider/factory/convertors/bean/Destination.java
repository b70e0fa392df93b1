/*
 * Turns a list of policy destination parameters into a "destinations" element in the synapse
 * namespace, with one child for each parameter that carries a destinationType value.
 * Destination.getElementPropertyList reads each parameter's type, picks its values by type
 * (emailTo for SMTP, logLevel for localLog, ids for custom, none otherwise) and hands both to a
 * DestintationTypeBean. That bean renders SMTP values as an emailAddresses child holding one
 * emailAddress per value, the first localLog value as a level attribute, and custom values
 * comma-joined as an ids attribute. As in Axis2 ADB, property arrays alternate QName and child,
 * and attribute arrays alternate OM_ATTRIBUTE_KEY and attribute.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBList;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.databinding.utils.Constants;

public class Destination extends GatewayADBList {
	private static final long serialVersionUID = -1673886296556859716L;
	private static final String STR_EMAIL_DESTINATION = "SMTP";
    private static final String STR_LOCAL_LOG_DESTINATION = "localLog";
    private static final String STR_DESTINATION_TYPE = "destinationType";
    private static final String STR_EMAIL_TO = "emailTo";
    private static final String STR_LOG_LEVEL = "logLevel";
    private static final String STR_CUSTOM = "custom";
    private static final String STR_LEVEL = "level";
    public static final QName DESTINATION_Q = new QName("http://ws.apache.org/ns/synapse", "destinations");
    

    /**
     * One child of destinations, named after the destination type itself; the branches below match
     * the type case-insensitively, but the element name keeps the case found in the policy.
     */
    static class DestintationTypeBean extends GatewayADBBean{
        
        private String destType;
        private List<String> destinationValues;
        private QName DEST_TYPE_Q;

        public DestintationTypeBean(String destType, List<String> destinationValues)
        {   
            this.destType = destType;
            this.destinationValues = destinationValues;
            // The type string becomes the local part of the element name, so a "localLog"
            // destination renders as a localLog element.
            this.DEST_TYPE_Q = new QName("http://ws.apache.org/ns/synapse", destType);
        }
        
        @Override
        public QName getQName()
        {
           return this.DEST_TYPE_Q; 
        }
        
        @Override
        public Object[] getElementPropertyList() {
        
            // Only SMTP destinations get child elements; every other type returns null here and
            // carries its values as attributes instead.
            if (STR_EMAIL_DESTINATION.equalsIgnoreCase(destType)) {
                ArrayList<Object> propertyList = new ArrayList<Object>();
                // The value list is passed on as is; EmailAddressesBean returns null for a null
                // list and an empty array for an empty one.
                EmailAddressesBean bean = new EmailAddressesBean(destinationValues);
                propertyList.add(bean.getQName());
                propertyList.add(bean);
                return propertyList.toArray();
            }
            return null;
        }
        
        @Override
        public Object[] getElementAttributePropertyList() {

            // This check guards the get(0) and join below, so a localLog or custom destination
            // with no values renders with no attributes.
            boolean neitherNullNorEmpty = CollectionUtils.neitherNullNorEmpty(destinationValues);
            
            if (STR_LOCAL_LOG_DESTINATION.equalsIgnoreCase(destType) && neitherNullNorEmpty ) {
                ArrayList<Object> attributeList = new ArrayList<Object>();
                // Only the first logLevel value is used; any further values are dropped.
                OMAttribute foAttribute = createOMAttribute(STR_LEVEL, destinationValues.get(0));
                attributeList.add(Constants.OM_ATTRIBUTE_KEY);
                attributeList.add(foAttribute);
                return attributeList.toArray();
            } else if (STR_CUSTOM.equalsIgnoreCase(destType)&&neitherNullNorEmpty) {
                ArrayList<Object> attributeList = new ArrayList<Object>();
                // All ids are joined into one attribute, e.g. values "a" and "b" give ids="a,b".
                OMAttribute foAttribute = createOMAttribute("ids", String.join(",",destinationValues));
                attributeList.add(Constants.OM_ATTRIBUTE_KEY);
                attributeList.add(foAttribute);
                return attributeList.toArray();
            }
            return null;
        }

    	
    }
    
    /**
     * Holds the email recipients of an SMTP destination and renders one emailAddress child per
     * entry, in list order.
     */
    static class EmailAddressesBean extends GatewayADBBean{
        private List<String> destinationValues;
        private QName EmailAddresses_Q;
        
        public EmailAddressesBean(List<String> destinationValues)
        {   
            this.destinationValues = destinationValues;
            this.EmailAddresses_Q = new QName("http://ws.apache.org/ns/synapse", "emailAddresses");
        }
        
        @Override
        public QName getQName()
        {
           return this.EmailAddresses_Q; 
        }
        
        @Override
        public Object[] getElementPropertyList() {
            ArrayList<Object> propertyList = new ArrayList<Object>();

            if (null == destinationValues) {
                return null;
            }
            // Duplicate entries are not merged, so each one yields its own emailAddress element.
            for (String sendTo : destinationValues) {
                EmailAddressBean bean = new EmailAddressBean(sendTo);
                propertyList.add(bean.getQName());
                propertyList.add(bean);
            }
            return propertyList.toArray();

        }
        
        @Override
        public Object[] getElementAttributePropertyList() {
            return null;
        }

        
    }
    
    /**
     * One recipient, rendered as an element with a single "to" attribute and no children.
     */
    static class EmailAddressBean extends GatewayADBBean{
        private static final String STR_EMAIL_ADDRESS = "emailAddress";
        private static final String STR_TO = "to";
        private String sendTo;
        private QName EmailAddress_Q;
        
        public EmailAddressBean(String sendTo)
        {   
            this.sendTo = sendTo;
            // Built from a local name only, so unlike its siblings this element gets no namespace
            // URI.
            this.EmailAddress_Q = new QName(STR_EMAIL_ADDRESS);
        }
        
        @Override
        public QName getQName()
        {
           return this.EmailAddress_Q; 
        }
        
        @Override
        public Object[] getElementPropertyList() {
            return null;
        }
        
        @Override
        public Object[] getElementAttributePropertyList() {
            ArrayList<Object> attributeList = new ArrayList<Object>();
            OMAttribute foAttribute = createOMAttribute(STR_TO, this.sendTo);
            attributeList.add(Constants.OM_ATTRIBUTE_KEY);
            attributeList.add(foAttribute);
            return attributeList.toArray();
        }
        
    }

    /**
     * Destination parameters whose children hold destinationType and the type-specific value keys;
     * null yields an empty destinations element.
     */
    private List<PolicyActionParameter> destParams;
    

    public Destination(List<PolicyActionParameter> destParams) {
        this.destParams = destParams;
    }

    @Override
    public QName getQName() {
        return DESTINATION_Q;
    }

    @Override
    public Object[] getElementPropertyList() {
        ArrayList<Object> propertyList = new ArrayList<Object>();
        if (this.destParams != null) {
            List<String> policyParameterValue;
            for (PolicyActionParameter destParam : destParams) {
                // Parameters with no destinationType value are skipped and produce no child.
                policyParameterValue = ConvertorHelper.getPolicyParameterValue(STR_DESTINATION_TYPE,
                        destParam.getParameters());
                if (CollectionUtils.neitherNullNorEmpty(policyParameterValue)) {
                    // Only the first destinationType value decides the type.
                    String destType = policyParameterValue.get(0);

                    // Starts as an empty list, so an unrecognised type still gets a bean, which
                    // then renders with no children and no attributes.
                    List<String> destinationValues = new ArrayList<>(0);
                    if (STR_EMAIL_DESTINATION.equalsIgnoreCase(destType)) {
                        destinationValues = ConvertorHelper.getPolicyParameterValue(STR_EMAIL_TO,
                                destParam.getParameters());
                    } else if (STR_LOCAL_LOG_DESTINATION.equalsIgnoreCase(destType)) {
                        destinationValues = ConvertorHelper.getPolicyParameterValue(STR_LOG_LEVEL,
                                destParam.getParameters());
                    } else if (STR_CUSTOM.equalsIgnoreCase(destType)) {
                        destinationValues = ConvertorHelper.getPolicyParameterValue("ids", destParam.getParameters());
                    }
                    
                    
                    // E.g. destinationType "SMTP" with emailTo values "v1" and "v2" yields SMTP >
                    // emailAddresses > emailAddress to="v1", emailAddress to="v2".
                    DestintationTypeBean bean = new DestintationTypeBean(destType,destinationValues);
                    propertyList.add(bean.getQName());
                    propertyList.add(bean);
                }
            }

        }
        return propertyList.toArray();
    }

    @Override
    public Object[] getElementAttributePropertyList() {
        return null;
    }

    
}
