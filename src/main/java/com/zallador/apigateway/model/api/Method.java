/*
 * Holds what REST and SOAP methods share: content types, tags, parameters and status codes. It is
 * abstract and does not implement visit, so each concrete subclass decides how the method and its
 * children become assets. The parameter and status code lists are transient, so the JSON entry
 * written by visitInternal leaves them out.
 */
package com.zallador.apigateway.model.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Base of the REST and SOAP methods: content types, parameters and status codes.
 */
public abstract class Method extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID centraSiteKey;
    private String inputContentType;
    private String outputContentType;
    private String tags;

    private transient List<Parameter> parameters = new ArrayList<>();
    private transient List<StatusCode> statusCodes = new ArrayList<>();

    /**
     * Sets no asset type; if a subclass leaves acdlAssetType null too, visitInternal adds an
     * untyped asset and getEntryName uses the class's simple name as the folder.
     */
    public Method() {
        // Default constructor
    }

    /**
     * tags is not taken here and stays null, so it is left out of the JSON until setTags runs.
     */
    public Method(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                  Date lastModified, Date createDate, UUID centraSiteKey, String inputContentType, String outputContentType) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.centraSiteKey = centraSiteKey;
        this.inputContentType = inputContentType;
        this.outputContentType = outputContentType;
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }

    public String getInputContentType() {
        return inputContentType;
    }

    public void setInputContentType(String inputContentType) {
        this.inputContentType = inputContentType;
    }

    public String getOutputContentType() {
        return outputContentType;
    }

    public void setOutputContentType(String outputContentType) {
        this.outputContentType = outputContentType;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<StatusCode> getStatusCodes() {
        return statusCodes;
    }

    public void setStatusCodes(List<StatusCode> statusCodes) {
        this.statusCodes = statusCodes;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
