/*
 * Holds one key, value and value type as a leaf asset; visit writes the JSON entry and registers
 * the asset without children. Its constructors pass null for id, descriptions, owner and dates, so
 * each property gets a generated "uuid:" id the first time getId is called.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;

/**
 * A key/value property of an API or endpoint, with the type of its value.
 */
public class Property extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
    private String type;

    public Property() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_PROPERTY;
    }

    /**
     * Only the name goes to the base; the other base fields are null and so are omitted from the
     * JSON.
     */
    public Property(I18NString name, String key, String value, String type) {
        super(null, name, null, null, null, null, null);
        this.key = key;
        this.value = value;
        this.type = type;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_PROPERTY;
    }

    /** A property named by its key. */
    public Property(String key, String value, String type) {
        // Delegates to the four-argument constructor, with the name made by
        // AbstractBuilder.createI18NString from the key.
        this(com.zallador.apigateway.acdl.base.builder.AbstractBuilder.createI18NString(key), key, value, type);
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        return visitInternal(visitor);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
