/*
 * Models one operation of a SOAP API as a Method with SOAP messages, endpoints, scopes and a type
 * string, and exports it as an ACDL SOAP-method asset. visit builds this method's asset via
 * visitInternal, then visits each message, parameter, endpoint and scope and links it to that
 * asset, recursing so each child's own children are linked under the child. RestService and
 * SoapService both reach this class through their SOAP method lists.
 */
package com.zallador.apigateway.model.api;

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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class SoapMethod extends Method {
    private static final long serialVersionUID = 1L;


    public SoapMethod() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SOAP_METHOD;
    }
    @SuppressWarnings("squid:S00107")
    public SoapMethod(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                      Date lastModified, Date createDate, UUID centraSiteKey, String inputContentType, String outputContentType) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate, centraSiteKey, inputContentType, outputContentType);
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SOAP_METHOD;
    }
    /**
     * All child lists and type are transient, so Java serialization skips them; the lists start
     * empty, and a null passed to a list setter makes visit throw NullPointerException.
     */
    @XmlElementWrapper(name = "soapmessages")
    @XmlElement(type = SoapMessage.class, name = "soapmessage")
    private transient List<SoapMessage> soapMessageList = new ArrayList<>();
    private transient List<EndPoint> endpointsList = new ArrayList<>();
    /**
     * Defaults to the empty string, not null; nothing in this class reads it.
     */
    private transient String type = "";
    private transient List<Scope> scopes = new ArrayList<>();




    public List<SoapMessage> getSoapMessageList() {
        return soapMessageList;
    }

    public void setSoapMessageList(List<SoapMessage> soapMessageList) {
        this.soapMessageList = soapMessageList;
    }

    public List<EndPoint> getEndpointsList() {
        return endpointsList;
    }

    public void setEndpointsList(List<EndPoint> endpointsList) {
        this.endpointsList = endpointsList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Order: messages (hasMessage), parameters, endpoints (hasEndpoint, unlike the isDeployedOn
     * used by services), then scopes; each child is fully visited before its link is created, and
     * the parent is returned for the caller to link.
     */
    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = this.visitInternal(visitor);
        // Add SoapMessage
        for (SoapMessage soapMessage : getSoapMessageList()) {
            AcdlAsset childAsset = soapMessage.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasMessage);
        }

        // Add parameters
        for (Parameter parameter : getParameters()) {
            AcdlAsset childAsset = parameter.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasParameter);
        }

        // Add endpoint
        for (EndPoint endpoint : getEndpointsList()) {
            AcdlAsset childAsset = endpoint.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasEndpoint);
        }
        // Add-scope
        for (Scope scope : getScopes()) {
            AcdlAsset scopeAsset = scope.visit(visitor);
            visitor.createAssetDependency(parentAsset, scopeAsset, ACDLConnectionType.hasScope);
        }
        return parentAsset;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public void setScopes(List<Scope> scopes) {
        this.scopes = scopes;
    }
}
