/*
 * Holds a named JSON schema text and an example as one leaf asset of the ACDL composite. Its visit
 * only runs visitInternal, which writes the object's non-null properties as a pretty-printed JSON
 * entry and adds the asset; no children are linked here.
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
 * A named JSON schema of a REST API's components, kept as schema text with an example.
 */
public class JSONType extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID centraSiteKey;
    private String schema;
    private String example;

    /**
     * Leaves every base field null, so getId generates a "uuid:" id on first use; the asset type
     * is still set, because visitInternal falls back to an untyped asset when it is null.
     */
    public JSONType() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_JSON_TYPE;
    }

    /**
     * schema and example are not taken here; they stay null, and so are absent from the JSON,
     * until their setters run.
     */
    public JSONType(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                    Date lastModified, Date createDate, UUID centraSiteKey) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.centraSiteKey = centraSiteKey;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_JSON_TYPE;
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

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }
}
