/*
 * Models a REST API as a Service with input and output content types, resources, parameters, an
 * optional component, a hybrid flag and a list of SOAP methods. The constructors fix the ACDL
 * asset type to the REST API kind. visit produces the API's own AcdlAsset via visitInternal and
 * links each child in a fixed block order, recursing into each child's visit, so one call yields
 * the whole asset tree for the API. Unlike the other child lists here, the SOAP method list is not
 * transient and is bound to XML.
 */
package com.zallador.apigateway.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RestService")
@XmlAccessorType(XmlAccessType.FIELD)
public final class RestService extends Service {
    private static final long serialVersionUID = 1L;
    private String inputContentType;
    private String outputContentType;
    /**
     * Not transient, so JAXB field access writes it as a soapmethods wrapper holding one
     * soapmethod element per entry; it has no initializer and stays null until first read through
     * getSoapMethodList.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @XmlElementWrapper(name = "soapmethods")
    @XmlElement(type = SoapMethod.class, name = "soapmethod")
    private List<SoapMethod> soapMethodList;
    /**
     * Optional; visit links it only when non-null, using the contains relation.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private transient Component component;
    /**
     * Boxed Boolean, so null is a third state beside true and false; nothing in this class reads
     * it.
     */
    private Boolean hybridAPI;

    public RestService() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_API;
    }

    /**
     * This constructor takes versionFamilyRef before apiFamilyRef, while the Service constructor
     * expects apiFamilyRef first, so the two are swapped in the super call; displayVersion fills
     * Service's version field.
     */
    @SuppressWarnings("squid:S00107")
    public RestService(String id, I18NString name, I18NString shortDescription, I18NString longDescription,
                       String owner, Date lastModified, Date createDate, UUID centraSiteKey, String icon, String accessToken,
                       String inputContentType, String outputContentType, String systemVersion, String displayVersion, String versionFamilyRef, String apiFamilyRef) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate, centraSiteKey, icon, accessToken,
                systemVersion, displayVersion, apiFamilyRef, versionFamilyRef);
        this.inputContentType = inputContentType;
        this.outputContentType = outputContentType;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_API;
    }


    /**
     * Transient like the other child lists; they start empty, and a null set through the setters
     * makes visit throw NullPointerException when it iterates them.
     */
    private transient List<Resource> resources = new ArrayList<>();
    private transient List<Parameter> parameters = new ArrayList<>();

    public String getInputContentType() {
        return inputContentType;
    }

    public void setInputContentType(String inputContentType) {
        this.inputContentType = inputContentType;
    }

    public String getOutputContentType() {
        return outputContentType;
    }

    public void setOutputContentType(String outputContentType) {
        this.outputContentType = outputContentType;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Creates and stores an empty list on first read when the field is null, as it is on an object
     * from either constructor, so callers and visit get a list they can iterate or add to.
     */
    public List<SoapMethod> getSoapMethodList() {
        if (soapMethodList == null) {
            soapMethodList = new ArrayList<>();
        }
        return soapMethodList;
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public void setSoapMethodList(List<SoapMethod> soapMethodList) {
        this.soapMethodList = soapMethodList;
    }

    public Boolean getHybridAPI() {
        return hybridAPI;
    }

    public void setHybridAPI(Boolean hybridAPI) {
        this.hybridAPI = hybridAPI;
    }

    /**
     * Block order: resources, parameters, policies, maturity-state categories, properties,
     * endpoints, attachments, API groups, SOAP methods, then the component.
     */
    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = this.visitInternal(visitor);

        // Add resources
        for (Resource resource : getResources()) {
            AcdlAsset childAsset = resource.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasResource);
        }

        // Add parameters
        for (Parameter parameter : getParameters()) {
            AcdlAsset childAsset = parameter.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasParameter);
        }

        // Add policies
        for (Policy policy : this.getPolicyList()) {
            AcdlAsset childAsset = policy.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasPolicy);
        }

        // Add maturity state
        for (Category category : this.getMaturityState()) {
            AcdlAsset childAsset = category.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.referencesAPIMaturityStatus);
        }

        // Add properties
        for (Property property : this.getProperties()) {
            AcdlAsset childAsset = property.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasProperty);
        }

        // Add endpoints
        for (EndPoint endpoint : this.getEndPointList()) {
            // Service endpoints are linked with isDeployedOn, whereas SoapMethod links its own
            // endpoints with hasEndpoint.
            AcdlAsset childAsset = endpoint.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.isDeployedOn);
        }

        // Add attachments
        for (Attachment attachment : this.getAttachments()) {
            AcdlAsset childAsset = attachment.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasAttachment);
        }

        // Add API Group
        for (Category category : this.getApiGroups()) {
            AcdlAsset childAsset = category.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.referencesAPIGroup);
        }

        //Add SOAP Methods
        for (SoapMethod method : this.getSoapMethodList()) {
            AcdlAsset childAsset = method.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasSOAPMethod);
        }

        //Add component to API
        if (component != null) {
            AcdlAsset childAsset = component.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.contains);
        }
        return parentAsset;
    }
}
