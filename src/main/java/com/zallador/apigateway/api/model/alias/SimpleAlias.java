/*
 * Stores a single string value under an alias id. It keeps no secrets, so its secret hooks and
 * handle collection do nothing, while serialization passes the whole object to the given
 * serializer or deserializer.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleAlias extends Alias {

    private static final long serialVersionUID = 7336910788045966339L;

    @ApiModelProperty(name = "value", value = "value of the simple alias")
    String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public AliasType getType() {
        return AliasType.simple;
    }

    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {

    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {

    }

    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {

    }

    /**
     * Hands this object itself to the serializer, and deserializeProperties below does the same
     * with the deserializer.
     */
    @Override
    public void serializeProperties(AliasSerializer serializer) throws Exception {
        serializer.serialize(this);
    }

    @Override
    public void deserializeProperties(AliasDeserializer deserializer) throws Exception {
        deserializer.deserialize(this);
    }

    @Override
    public void computeHandles(List<String> passmanHandles) {

    }

    /**
     * Appends the value to the base description.
     */
    @Override
    public String toString() {
        return super.toString() +", value: "+value;
    }
}
