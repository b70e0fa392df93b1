/*
 * Represents a policy as a leaf asset: besides the base fields it keeps only a key UUID, and visit
 * writes its JSON entry and registers the asset without children. Holders such as ODataService
 * link it with hasPolicy.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A policy shown on the portal; its description carries the rendered policy text.
 */
public class Policy extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID centraSiteKey;

    public Policy() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_POLICY;
    }

    /**
     * Sets the base fields and key; with a null id, getId generates one when the policy is first
     * visited.
     */
    public Policy(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                  Date lastModified, Date createDate, UUID centraSiteKey) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.centraSiteKey = centraSiteKey;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_POLICY;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        return visitInternal(visitor);
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }
}
