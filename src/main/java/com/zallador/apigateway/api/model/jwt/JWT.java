/*
 * Wraps a single signed token string as the JSON body for a token issued by the gateway, with
 * Swagger annotations documenting the model; a null token is omitted from the JSON.
 */
package com.zallador.apigateway.api.model.jwt;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "JWT", description = "A JSON web token issued by API Gateway")
public class JWT implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "The signed token")
    private String jwt;

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }
}
