/*
 * Bean for a status code kept as a repository object and bound as an XML root element. Both
 * constructors set the asset type field, and visit simply hands the visitor to the inherited
 * visitInternal.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Status code bean
 *
 */
@XmlRootElement
public final class StatusCode extends RepositoryObject implements Serializable {
    public StatusCode() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_STATUS_CODE;
    }

    /**
     * Metadata goes to the superclass constructor first; the asset type is then set as in the
     * no-argument form.
     */
    public StatusCode(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner, Date lastModified, Date createDate) {
        super(id, name, shortDescription, longDescription, owner, lastModified,createDate);
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_STATUS_CODE;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        return visitInternal(visitor);
    }
}
