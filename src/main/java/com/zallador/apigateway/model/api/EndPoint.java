/*
 * Adds the endpoint's own fields to the repository object it extends. When visited, it emits its
 * ACDL asset and one linked asset for each property.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An endpoint an API is deployed on: its base URL, binding type and properties.
 */
public class EndPoint extends RepositoryObject implements Serializable {

    /**
     * Fixes the version that Java serialization checks when a stored endpoint is read back.
     */
    private static final long serialVersionUID = 1L;

    private UUID centraSiteKey;
    private String baseUrl;
    private String type;

    /**
     * Transient, so Java serialization leaves the property list out.
     */
    private transient List<Property> properties = new ArrayList<>();

    public EndPoint() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_ENDPOINT;
    }

    /** A copy of the given endpoint under a new id, e.g. to give it another binding type. */
    public EndPoint(EndPoint other) {
        super(null, other.getName(), other.getShortDescription(), other.getLongDescription(), other.getOwner(),
                other.getLastModified(), other.getCreateDate());
        this.centraSiteKey = other.centraSiteKey;
        this.baseUrl = other.baseUrl;
        this.type = other.type;
        // A new list that holds the same Property objects: adding to or removing from the copy
        // leaves the original's list unchanged.
        this.properties = new ArrayList<>(other.getProperties());
        // Set here as well because this constructor calls a different superclass constructor.
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_ENDPOINT;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        // The endpoint's asset is built first so that each property asset, produced in list order,
        // can be linked to it with a hasProperty dependency.
        AcdlAsset parentAsset = visitInternal(visitor);
        for (Property property : getProperties()) {
            AcdlAsset childAsset = property.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasProperty);
        }
        return parentAsset;
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
