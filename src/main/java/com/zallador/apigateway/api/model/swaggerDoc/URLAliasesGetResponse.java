/*
 * Wraps an array of URL alias settings with only a getter, which returns the stored array itself;
 * the array is null until filled from outside.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;

import io.swagger.annotations.ApiModelProperty;

public class URLAliasesGetResponse {

    @ApiModelProperty(value = "Contains the list of available URL aliases or a single URL alias object.")
    private URLAliasSettings[] urlAliases;

    public URLAliasSettings[] getUrlAliases() {
        return urlAliases;
    }
}
