/*
 * Models an OData API as a Service subtype and turns it, with all its children, into assets of the
 * ACDL composite. visit writes the service's own JSON entry first, then walks seven child groups
 * in a fixed order, visiting each child and linking it to the service asset with one connection
 * type per group. The parameter list here is transient, so parameters appear only as their own
 * entries and dependencies, not inside the service JSON.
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

/**
 * An OData API: a service with its OData version and parameters.
 */
public final class ODataService extends Service {

    private static final long serialVersionUID = 1L;

    private String odataVersion;
    private String odataMetaData;

    private transient List<Parameter> parameters = new ArrayList<>();

    public ODataService() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_ODATA_API;
    }

    /**
     * The fields from centraSiteKey to the family refs go to the Service constructor; only
     * odataVersion and the asset type are set here, and odataMetaData stays null until its setter
     * runs.
     */
    @SuppressWarnings("squid:S00107")
    public ODataService(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                        Date lastModified, Date createDate, UUID centraSiteKey, String icon, String accessToken,
                        String systemVersion, String version, String versionFamilyRef, String apiFamilyRef,
                        String odataVersion) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate, centraSiteKey, icon, accessToken,
                systemVersion, version, apiFamilyRef, versionFamilyRef);
        this.odataVersion = odataVersion;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_ODATA_API;
    }

    /**
     * Registers the API, then visits and links its parameters, policies, maturity states, properties,
     * endpoints, attachments and API groups.
     */
    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        // Each child's visit returns that child's asset after writing its entry, so every
        // dependency links two assets already added to the composite.
        AcdlAsset parentAsset = this.visitInternal(visitor);
        for (Parameter parameter : getParameters()) {
            visitor.createAssetDependency(parentAsset, parameter.visit(visitor), ACDLConnectionType.hasParameter);
        }
        for (Policy policy : getPolicyList()) {
            visitor.createAssetDependency(parentAsset, policy.visit(visitor), ACDLConnectionType.hasPolicy);
        }
        // Maturity states and API groups are both Category lists; only the connection type,
        // referencesAPIMaturityStatus or referencesAPIGroup, tells them apart.
        for (Category category : getMaturityState()) {
            visitor.createAssetDependency(parentAsset, category.visit(visitor), ACDLConnectionType.referencesAPIMaturityStatus);
        }
        for (Property property : getProperties()) {
            visitor.createAssetDependency(parentAsset, property.visit(visitor), ACDLConnectionType.hasProperty);
        }
        // Endpoints are connected with isDeployedOn rather than a has-type link like the other
        // groups.
        for (EndPoint endpoint : getEndPointList()) {
            visitor.createAssetDependency(parentAsset, endpoint.visit(visitor), ACDLConnectionType.isDeployedOn);
        }
        for (Attachment attachment : getAttachments()) {
            visitor.createAssetDependency(parentAsset, attachment.visit(visitor), ACDLConnectionType.hasAttachment);
        }
        for (Category category : getApiGroups()) {
            visitor.createAssetDependency(parentAsset, category.visit(visitor), ACDLConnectionType.referencesAPIGroup);
        }
        return parentAsset;
    }

    public String getOdataVersion() {
        return odataVersion;
    }

    public void setOdataVersion(String odataVersion) {
        this.odataVersion = odataVersion;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * Stores the given list itself; visit iterates it, so it must not be null.
     */
    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public String getOdataMetaData() {
        return odataMetaData;
    }

    public void setOdataMetaData(String odataMetaData) {
        this.odataMetaData = odataMetaData;
    }
}
