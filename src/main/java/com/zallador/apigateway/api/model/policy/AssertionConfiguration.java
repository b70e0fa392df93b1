/*
 * Describes one assertion as a stored gateway entity: an ID, a name, the assertion's XML kept as a
 * string, and its type. The XML is parsed only on request through
 * convertConfigurationElementToXML, which returns null when parsing fails. Visitors reach the
 * object through accept, and the GatewayEntity and ConfigMapper methods expose the ID and a fixed
 * configuration key.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.alias.ConfigMapper;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.util.CommonUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "assertion")
@ApiModel("AssertionConfiguration")
public class AssertionConfiguration implements Serializable, GatewayEntity,
        ModelAcceptVisitor<ModelVisitor>, ConfigMapper {
    private static final long serialVersionUID = -3185071149203838920L;

    public static final String ID = "assertionConfiguration";

    /**
     * Marks this as the entity's identifier; getEntityId returns the same value.
     */
    @Id
    @ApiModelProperty(name = "assertionId", value = "A unique ID for the assertion", readOnly = true)
    private String configurationId;

    @ApiModelProperty(name = "Assertion name", value = "Name of the assertion")
    private String configurationName = null;

    /**
     * Held as raw text; each call to convertConfigurationElementToXML parses it again.
     */
    @ApiModelProperty(name = "Assertion element", value = "XML element which represents the assertion")
    private String configurationElement = null;

    @ApiModelProperty(name = "Assertion type", value = "Type of assertion(tokenAssertion/bindingAssertion)")
    private AssertionType assertionType;

    public AssertionConfiguration() {
        super();
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Calls the visitor's overload for AssertionConfiguration; subclasses that do not override
        // accept reach the same overload.
        v.visit(this);
    }

    public AssertionType getAssertionType() {
        return assertionType;
    }

    public void setAssertionType(AssertionType assertionType) {
        this.assertionType = assertionType;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(String configurationId) {
        this.configurationId = configurationId;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    public String getConfigurationElement() {
        return configurationElement;
    }

    public void setConfigurationElement(String configurationElement) {
        this.configurationElement = configurationElement;
    }

    /**
     * Converts configuration element to XML.
     *
     * @return OM Element, or null if the element cannot be parsed
     */
    public OMElement convertConfigurationElementToXML() {
        try {
            // Any exception thrown while parsing is caught, so callers must check for null rather
            // than catch.
            return CommonUtils.stringToOM(configurationElement);
        } catch (Exception e) {
            // Unparsable element yields null
        }
        return null;
    }
    
    @JsonIgnore
    @Override
    public String getConfigId() {
        // The same key for every instance, whatever the assertion type, and also for subclasses
        // such as BindingAssertionConfiguration.
        return "assertion";
    }

    @JsonIgnore
    @Override
    public String getEntityId() {
        // Exposes the @Id field as the generic entity ID; null until an ID is set.
        return getConfigurationId();
    }
}
