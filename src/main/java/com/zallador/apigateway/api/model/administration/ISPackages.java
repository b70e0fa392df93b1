/*
 * Records one package by name, file name and status, and stores it as an "ispackages" document
 * keyed by the id field. The same id is returned by getEntityId for the GatewayEntity contract.
 * The class takes part in the model visitor pattern through accept.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "ispackages")
public class ISPackages implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {
    private String pkgName;
    private String pkgFileName;
    private String status;

    private static final long serialVersionUID = 1L;

    /**
     * This is the document key. getEntityId returns the same value, but it is kept out of JSON, so
     * the id is written only once.
     */
    @Id
    private String id;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }

    /**
     * Calls the visitor's visit overload for this type. Any exception the visitor throws reaches
     * the caller unchanged.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgFileName() {
        return pkgFileName;
    }

    public void setPkgFileName(String pkgFileName) {
        this.pkgFileName = pkgFileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
