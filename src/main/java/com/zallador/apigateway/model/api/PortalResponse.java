/*
 * Models one response of a REST method and its children as assets. visit writes the response's own
 * JSON entry, then visits each status code, linked with hasStatusCode, and each link, linked with
 * contains; a Link's visit in turn walks its own parameters and request bodies, so one call
 * reaches the whole subtree. The status code and link lists are transient and left out of the
 * response JSON.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One response of a REST method: output content type, example response, schema, status codes and
 * links.
 */
public class PortalResponse extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String response;
    private String outputContentType;
    private String schema;

    private transient List<StatusCode> statusCodes = new ArrayList<>();
    private transient List<Link> links = new ArrayList<>();

    public PortalResponse() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_RESPONSE;
    }

    /**
     * Takes the example response, content type and schema; the lists start empty and are filled
     * through their setters.
     */
    @SuppressWarnings("squid:S00107")
    public PortalResponse(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                          Date lastModified, Date createDate, String response, String outputContentType, String schema) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.response = response;
        this.outputContentType = outputContentType;
        this.schema = schema;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_RESPONSE;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = visitInternal(visitor);
        // Example: two status codes and one link holding three parameters run visitInternal seven
        // times and create six dependencies: two hasStatusCode, one contains and three
        // hasParameter.
        for (StatusCode statusCode : getStatusCodes()) {
            AcdlAsset childAsset = statusCode.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasStatusCode);
        }
        for (Link link : getLinks()) {
            AcdlAsset childAsset = link.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.contains);
        }
        return parentAsset;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getOutputContentType() {
        return outputContentType;
    }

    public void setOutputContentType(String outputContentType) {
        this.outputContentType = outputContentType;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public List<StatusCode> getStatusCodes() {
        return statusCodes;
    }

    public void setStatusCodes(List<StatusCode> statusCodes) {
        this.statusCodes = statusCodes;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show in the next visit.
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
