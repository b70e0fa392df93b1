/*
 * Describes one parameter, with its location type, data type, default, possible values and the
 * mandatory and multivalue flags, as a leaf asset. visit only runs visitInternal, so the parameter
 * becomes one asset and one JSON entry; the object holding it, such as a Link, Resource or
 * ODataService, creates the hasParameter dependency.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A parameter of an API, resource or method: where it goes (query, header, path...), its data type,
 * default and possible values.
 */
public class Parameter extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID centraSiteKey;
    private String paramType;
    private String dataType;
    private String defaultValue;
    /**
     * mandatory and multivalue are Boolean objects and may be null; the mapper omits null values,
     * so an unset flag is absent from the JSON rather than written as false.
     */
    private Boolean mandatory;
    private Boolean multivalue;
    /**
     * possibleValues is a single String, not a list, and is written into the JSON as held.
     */
    private String possibleValues;

    /**
     * All fields stay null and the id is generated on first use.
     */
    public Parameter() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_PARAMETER;
    }

    /**
     * Every field is taken here; a null passed in, for example for defaultValue, is simply left
     * out of the JSON entry.
     */
    @SuppressWarnings("squid:S00107")
    public Parameter(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                     Date lastModified, Date createDate, UUID centraSiteKey, String paramType, String dataType,
                     String defaultValue, Boolean mandatory, Boolean multivalue, String possibleValues) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.centraSiteKey = centraSiteKey;
        this.paramType = paramType;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.mandatory = mandatory;
        this.multivalue = multivalue;
        this.possibleValues = possibleValues;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_PARAMETER;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        return visitInternal(visitor);
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Boolean getMultivalue() {
        return multivalue;
    }

    public void setMultivalue(Boolean multivalue) {
        this.multivalue = multivalue;
    }

    public String getPossibleValues() {
        return possibleValues;
    }

    public void setPossibleValues(String possibleValues) {
        this.possibleValues = possibleValues;
    }
}
