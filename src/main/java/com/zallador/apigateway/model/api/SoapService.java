/*
 * Models a SOAP API as a Service that also owns parameters and SOAP methods, and exports the whole
 * API as an ACDL SOAP-API asset tree. Both constructors fix the asset type to the SOAP API kind.
 * visit creates the API's asset through visitInternal, then visits and links parameters, policies,
 * maturity states, endpoints, SOAP methods, attachments and API groups in that order. Unlike
 * RestService it links no properties, resources or component, and its SOAP method list is
 * transient rather than bound to XML.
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
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SoapService")
@XmlAccessorType(XmlAccessType.FIELD)
public final class SoapService extends Service {

    private static final long serialVersionUID = 1L;

    public SoapService() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SOAP_API;
    }
    /**
     * Takes versionFamilyRef before apiFamilyRef and swaps them in the super call; displayVersion
     * becomes Service's version.
     */
    @SuppressWarnings("squid:S00107")
    public SoapService(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner, Date lastModified,
                       Date createDate, UUID centraSiteKey, String icon, String accessToken,
                       String systemVersion, String displayVersion, String versionFamilyRef, String apiFamilyRef) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate, centraSiteKey, icon,
                accessToken, systemVersion, displayVersion, apiFamilyRef, versionFamilyRef);
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SOAP_API;
    }

    /**
     * Transient and initialized empty; visit reads soapMethodList directly, so replacing it with
     * null through the setter makes visit throw NullPointerException.
     */
    private transient List<SoapMethod> soapMethodList = new ArrayList<>();
    private transient List<Parameter> parameters = new ArrayList<>();


    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = this.visitInternal(visitor);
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

        // Add endpoints
        for (EndPoint endpoint : this.getEndPointList()) {
            AcdlAsset childAsset = endpoint.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.isDeployedOn);
        }

        // Add soap methods
        for (SoapMethod soapMethod : this.soapMethodList) {
            AcdlAsset childAsset = soapMethod.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasSOAPMethod);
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

        return parentAsset;
    }

    public List<SoapMethod> getSoapMethodList() {
        return soapMethodList;
    }

    public void setSoapMethodList(List<SoapMethod> soapMethodList) {
        this.soapMethodList = soapMethodList;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
