/*
 * A document attached to APIs, holding a file name, a display name and the file content as text,
 * stored in the gateway_{0} index under the type documents and keyed by id.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

/**
 * Null fields are left out of the JSON, so an unset display name or content is not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "documents")
public class APIDocument implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {
    private String fileName;
    private String displayName;
    private String fileContent;

    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * getEntityId returns the same id but is excluded from the JSON, so only id is written.
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
