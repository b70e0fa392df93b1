/*
 * Records where one gateway API was deployed on a portal: the gateway's id, the portal's and
 * provider's reference ids, and the publish metadata. The Document annotation stores it under type
 * deploymentmap in an index named from the pattern gateway_{0}. Jackson leaves out any field that
 * is still null.
 */
package com.zallador.apigateway.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "deploymentmap")
public class PortalDeploymentEntry {


    /**
     * Marked as the document id; the three-argument constructor leaves it null, so it stays unset
     * until setId is called.
     */
    @Id
    private String id;

    private String apigatewayId;

    private String portalRefId;

    private String providerRefId;

    private ApiPublishMetaData metaData;

    /**
     * The no-argument constructor leaves every field null.
     */
    public PortalDeploymentEntry() {}
    public PortalDeploymentEntry(String apigatewayId, String portalRefId, String providerRefId) {
        this.apigatewayId = apigatewayId;
        this.portalRefId = portalRefId;
        this.providerRefId = providerRefId;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getApigatewayId() {
        return apigatewayId;
    }
    public void setApigatewayId(String apigatewayId) {
        this.apigatewayId = apigatewayId;
    }
    public String getPortalRefId() {
        return portalRefId;
    }
    public void setPortalRefId(String portalRefId) {
        this.portalRefId = portalRefId;
    }
    public String getProviderRefId() {
        return providerRefId;
    }
    public void setProviderRefId(String providerRefId) {
        this.providerRefId = providerRefId;
    }
    public ApiPublishMetaData getMetaData() {
        return metaData;
    }
    public void setMetaData(ApiPublishMetaData metaData) {
        this.metaData = metaData;
    }
}
