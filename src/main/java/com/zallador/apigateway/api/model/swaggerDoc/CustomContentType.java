/*
 * Wraps one map from custom content type names to the base type each is handled as, for Jackson
 * serialization and Swagger docs. When the map is null the whole property is dropped from the
 * JSON.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "CustomContentType", description = "Custom content types mapped to the base content type they are treated as")
public class CustomContentType {
    @ApiModelProperty(value = "Custom content type to base content type (application/xml, application/json or text/xml)")
    private Map<String, String> customContentTypes;

    public Map<String, String> getCustomContentTypes() {
        return customContentTypes;
    }

    public void setCustomContentTypes(Map<String, String> customContentTypes) {
        this.customContentTypes = customContentTypes;
    }
}
