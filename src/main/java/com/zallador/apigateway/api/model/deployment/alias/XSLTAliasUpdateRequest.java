/*
 * Alias update request for a transformation alias, carrying the XSLT stylesheet text and its file
 * name as plain strings. The constructor sets the alias type to AliasType.transformation after the
 * parent constructor runs.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;

public class XSLTAliasUpdateRequest extends AliasUpdateRequest {

    private String xsltContent, xsltFilename;
    
    public XSLTAliasUpdateRequest() {
        super();
        this.aliasType = AliasType.transformation;
    }

    public String getXSLTContent() {
        return xsltContent;
    }
    public void setXSLTContent(String xsltContent) {
        this.xsltContent = xsltContent;
    }
    public String getXSLTFilename() {
        return xsltFilename;
    }
    public void setXSLTFilename(String xsltFilename) {
        this.xsltFilename = xsltFilename;
    }
}
