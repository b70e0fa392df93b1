/*
 * Models one REST operation of an API as a Method that also carries its HTTP verb and its
 * request/response, response, scope, callback and request-body children. Both constructors set the
 * ACDL asset type to the REST-method kind before any visit. visit turns the method into an
 * AcdlAsset through visitInternal, then visits each child and links it to that parent asset with a
 * connection type naming the relation, so the visitor receives a tree rooted at this method.
 */
package com.zallador.apigateway.model.api;

import com.fasterxml.jackson.annotation.JsonInclude;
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

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class RestMethod extends Method {
    private static final long serialVersionUID = 1L;
    /**
     * Kept exactly as given; no check against a set of verbs is made, so null or any spelling is
     * stored.
     */
    private String httpMethod;

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public RestMethod() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_METHOD;
    }

    /**
     * The child lists are transient, so Java serialization and JAXB field access skip them; they
     * start empty so visit can iterate a fresh object, and a null passed to a setter makes the
     * matching loop in visit throw NullPointerException.
     */
    private transient List<RequestResponse> requestResponses = new ArrayList<>();
    private transient List<PortalResponse> responses = new ArrayList<>();
    private transient List<Scope> scopes = new ArrayList<>();
    /**
     * Stays null when there is no request body; visit checks for null before linking it, unlike
     * the lists.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private transient RequestBody body;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private transient List<Callback> callbacks = new ArrayList<>();

    public List<RequestResponse> getRequestResponses() {
        return requestResponses;
    }

    public void setRequestResponses(List<RequestResponse> requestResponses) {
        this.requestResponses = requestResponses;
    }

    public List<PortalResponse> getResponses() {
        return responses;
    }

    public void setResponses(List<PortalResponse> responses) {
        this.responses = responses;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public void setScopes(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public RequestBody getBody() {
        return body;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    public List<Callback> getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(List<Callback> callbacks) {
        this.callbacks = callbacks;
    }

    @SuppressWarnings("squid:S00107")
    public RestMethod(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner, Date lastModified,
                      Date createDate, UUID centraSiteKey, String inputContentType, String outputContentType, String httpMethod) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate, centraSiteKey, inputContentType, outputContentType);
        this.httpMethod = httpMethod;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_METHOD;
    }

    /**
     * The parent asset is built first because every createAssetDependency call needs it, then
     * children go in a fixed order: parameters, status codes, request/responses, responses,
     * scopes, callbacks, body. Each child's own visit runs before its link is made, so a child's
     * subtree (for example a scope's policies) is already emitted under it when it is attached
     * here. The parent is returned so a caller can link this method in turn.
     */
    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = this.visitInternal(visitor);
        // Add parameters
        for (Parameter parameter : getParameters()) {
            AcdlAsset childAsset = parameter.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasParameter);
        }
        // Add StatusCode
        for (StatusCode statusCode : getStatusCodes()) {
            AcdlAsset childAsset = statusCode.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasStatusCode);
        }

        // Add RequestResponse
        for (RequestResponse requestResponse : getRequestResponses()) {
            AcdlAsset childAsset = requestResponse.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasRequestResponse);
        }

        // Add Response
        for (PortalResponse response : getResponses()) {
            AcdlAsset childAsset = response.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasResponse);
        }

        // Add-scope
        for (Scope scope : getScopes()) {
            AcdlAsset scopeAsset = scope.visit(visitor);
            visitor.createAssetDependency(parentAsset, scopeAsset, ACDLConnectionType.hasScope);
        }
        //Add-callback
        for (Callback callback : callbacks) {
            AcdlAsset scopeAsset = callback.visit(visitor);
            visitor.createAssetDependency(parentAsset, scopeAsset, ACDLConnectionType.hasCallback);
        }

        //Add requestBody
        if (body != null) {
            AcdlAsset requestBodyAsset = body.visit(visitor);
            visitor.createAssetDependency(parentAsset, requestBodyAsset, ACDLConnectionType.hasRequestBody);
        }


        return parentAsset;
    }
}
