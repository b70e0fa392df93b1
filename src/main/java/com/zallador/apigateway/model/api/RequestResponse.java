/*
 * Holds one request variant, with its input content type, example request and schema, as a leaf
 * asset. visit writes its JSON entry and registers it; the holding RequestBody creates the
 * hasRequestResponse dependency. All fields are filled through setters, since only the default
 * constructor exists.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;

/**
 * One request variant of a REST method: the input content type, an example request and its schema.
 */
public class RequestResponse extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inputContentType;
    private String request;
    private String schema;

    /**
     * With no id set, getId produces a "uuid:" id when the variant is first visited.
     */
    public RequestResponse() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_REQUEST;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        return visitInternal(visitor);
    }

    public String getInputContentType() {
        return inputContentType;
    }

    public void setInputContentType(String inputContentType) {
        this.inputContentType = inputContentType;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
