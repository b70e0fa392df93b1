/*
 * Models a request body as an asset with its request variants. visit writes the body's JSON entry,
 * then visits each RequestResponse and links it with hasRequestResponse; the holder, such as a
 * Link, links the body itself. Only the default constructor exists, so the id is generated on
 * first visit unless setId is called.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The request body of a REST method or link: its request/response variants, one per content type.
 */
public class RequestBody extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * required is a Boolean object; left null, it is omitted from the JSON.
     */
    private Boolean required;
    private String $ref;

    /**
     * Transient, so the variants are written only as their own entries.
     */
    private transient List<RequestResponse> requestResponses = new ArrayList<>();

    public RequestBody() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_REQUEST_BODY;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = visitInternal(visitor);
        for (RequestResponse requestResponse : getRequestResponses()) {
            AcdlAsset childAsset = requestResponse.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasRequestResponse);
        }
        return parentAsset;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String get$ref() {
        return $ref;
    }

    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    public List<RequestResponse> getRequestResponses() {
        return requestResponses;
    }

    public void setRequestResponses(List<RequestResponse> requestResponses) {
        this.requestResponses = requestResponses;
    }
}
