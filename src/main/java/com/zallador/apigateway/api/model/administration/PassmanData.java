/*
 * Holds a single stored record of five values (an id, pw, an encryptor id, a salt string and an
 * iteration count) with plain getters and setters and no checks on any value. Jackson writes it to
 * JSON and omits null fields. accept hands the record to a ModelVisitor.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@Document(indexName = "gateway_{0}", typeName = "passmanData")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@ApiModel(value = "PassmanData", description = "This model contains passman data")
public class PassmanData implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity
{
	/**
	 * Fixed at 1, so Java serialization treats changed versions of this class as compatible unless
	 * this value is changed.
	 */
	private static final long serialVersionUID = 1L;
    
    /**
     * Marked JsonIgnore so the id is written only once, through getId.
     */
    @Override
    @JsonIgnore
    public String getEntityId()
    {
        return id;
    }

    /**
     * Defaults to "" instead of null, so NON_NULL still writes the id. getEntityId returns this
     * same value.
     */
    @Id
    @ApiModelProperty(value = "Passman Handle", name = "id", readOnly = true)
    private String id = "";

    private String pw;

    private String encryptorId;

    private String saltString;

    /**
     * This is a primitive, so an unset count reads as 0 and is always serialized. The null String
     * fields above are left out of the JSON.
     */
    private int iterationCount;

    public String getId() {
        return id;
    }

    /**
     * Null is accepted and replaces the "" default, after which NON_NULL drops the id from the
     * JSON.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(final String pw) {
        this.pw = pw;
    }

    public String getEncryptorId() {
        return encryptorId;
    }

    public void setEncryptorId(String encryptorId) {
        this.encryptorId = encryptorId;
    }

    public String getSaltString() {
        return saltString;
    }

    public void setSaltString(String saltString) {
        this.saltString = saltString;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    /**
     * Passes this object to the visitor, and any exception the visitor throws reaches the caller.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception
    {
        v.visit(this);
    }
}
