/*
 * API access key with an expiration interval and date, both kept as strings. Masking and secret
 * writing are passed on to the wrapped GatewaySecret, and toString prints that secret only through
 * its getXRAYView() form.
 */
package com.zallador.apigateway.api.model.application;

import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.alias.SecretsStore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class APIAccessKey implements MaskableEntity, AccessToken, Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "apiAccessKey", dataType = "java.lang.String", value = "API access key")
    private GatewaySecret apiAccessKey;

    @ApiModelProperty(name = "expirationInterval", value = "expiration interval of the api key")
    private String expirationInterval;

    @ApiModelProperty(name = "expirationDate", value = "expiration date of the api key")
    private String expirationDate;

    /**
     * A null source leaves every field null; otherwise the fields are copied by reference, so both
     * keys share one GatewaySecret object.
     */
    public APIAccessKey(APIAccessKey oldKey) {
        if (oldKey == null)
            return;
        this.apiAccessKey = oldKey.apiAccessKey;
        this.expirationInterval = oldKey.expirationInterval;
        this.expirationDate = oldKey.expirationDate;
    }

    public APIAccessKey() {}

    public GatewaySecret getApiAccessKey() {
        return apiAccessKey;
    }

    public void setApiAccessKey(GatewaySecret apiAccessKey) {
        this.apiAccessKey = apiAccessKey;
    }

    public String getExpirationInterval() {
        return expirationInterval;
    }

    public void setExpirationInterval(String expirationInterval) {
        this.expirationInterval = expirationInterval;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String toString() {
        // Prints the key through getXRAYView() rather than the secret object itself; a missing key
        // prints as null.
        return "APIAccessKey: key: " + (apiAccessKey != null ? apiAccessKey.getXRAYView() : null)
                + ", expirationInterval: " + expirationInterval
                + ", expirationDate: " + expirationDate;
    }

    @Override
    public void setMaskable(MaskableEntity.Maskable maskable) {
        // With no key set there is nothing to mask, so the call is ignored.
        if (apiAccessKey != null) {
            apiAccessKey.setMaskable(maskable);
        }
    }

    @Override
    public void writeSecret(SecretsStore.Writer writer) {
        // With no key set nothing is written to the store.
        if (apiAccessKey != null) {
            apiAccessKey.writeSecret(writer);
        }
    }
}
