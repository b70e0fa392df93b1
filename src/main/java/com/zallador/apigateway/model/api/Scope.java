/*
 * Models an access scope as a repository object holding a key, an access token and a list of
 * policies, and exports it as an ACDL scope asset. visit creates the scope's asset through
 * visitInternal and links each policy under it with hasPolicy, so when a method visits its scopes
 * the policies hang off the scope, not off the method.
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

public class Scope extends RepositoryObject {
    private static final long serialVersionUID = 1L;
    private UUID centraSiteKey;
    private String accessToken;
    /**
     * Transient and initially empty; setting it to null makes visit throw NullPointerException.
     */
    private transient List<Policy> policyList = new ArrayList<>();

    public Scope() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SCOPE;
    }
    public Scope(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner, Date lastModified, Date createDate) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_SCOPE;
    }


    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset scopeAsset = this.visitInternal(visitor);

        for (Policy policy : this.getPolicyList()) {
            AcdlAsset childAsset = policy.visit(visitor);
            visitor.createAssetDependency(scopeAsset, childAsset, ACDLConnectionType.hasPolicy);
        }

        return scopeAsset;
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<Policy> getPolicyList() {
        return this.policyList;
    }

    public void setPolicyList(List<Policy> policyList) {
        this.policyList = policyList;
    }
}
