/*
 * Models an alias that holds a region and a key pair for signing requests, keeping both key values
 * in a secrets store rather than in the alias itself. Each key is filed under a handle made of a
 * fixed prefix plus the alias name, and the save, retrieve, clean and handle methods all build the
 * same two handles, so renaming an alias between calls would point them at different entries.
 * Saving stores the real values and then masks the fields; retrieving puts the stored values back.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AWSConfigurationAlias extends Alias {
    private static final long serialVersionUID = 1L;
    @ApiModelProperty(name = "region", value = "The configured AWS instance region detail")
    String region;
    @ApiModelProperty(name = "accessKey", value = "The access key ID for the AWS instance. This is used to sign the requests")
    String accessKeyId;
    @ApiModelProperty(name = "secretKey", value = "The secret access key for the AWS instance. This is used to sign the requests")
    String secretAccessKey;


    public AWSConfigurationAlias() {
        super();
    }

    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        if (secretsStoreWriter == null) return;
        // The real values must be stored before the fields are masked below, or the mask would be
        // what lands in the store; with name "prod" the handles are ACCESS_KEY_IDprod and
        // SECRET_ACCESS_KEYprod.
        secretsStoreWriter.storeSecret(this.accessKeyId, "ACCESS_KEY_ID" + getName());
        secretsStoreWriter.storeSecret(this.secretAccessKey, "SECRET_ACCESS_KEY" + getName());
        this.setAccessKeyId("********************************");
        this.setSecretAccessKey("********************************");

    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretesStoreReader) {
        if (secretesStoreReader == null) return;
        // Overwrites whatever the fields hold, such as the mask left by saveSecrets, with the
        // stored values.
        this.setAccessKeyId(secretesStoreReader.readSecret("ACCESS_KEY_ID" + getName()));
        this.setSecretAccessKey(secretesStoreReader.readSecret("SECRET_ACCESS_KEY" + getName()));
    }

    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
        if (secretsStoreCleaner == null) return;
        secretsStoreCleaner.removeSecret("ACCESS_KEY_ID" + getName());
        secretsStoreCleaner.removeSecret("SECRET_ACCESS_KEY" + getName());
    }

    @JsonIgnore
    public String getAccessKeyIdHandle() {
        return "ACCESS_KEY_ID" + getName();
    }

    @JsonIgnore
    public String getSecretsAccessKeyHandle() {
        return "SECRET_ACCESS_KEY" + getName();
    }

    @Override
    public void computeHandles(List<String> passmanHandles) {
        passmanHandles.add("ACCESS_KEY_ID" + getName());
        passmanHandles.add("SECRET_ACCESS_KEY" + getName());
    }

    @Override
    public AliasType getType() {
        return AliasType.awsConfigurationAlias;
    }

    @Override
    public void serializeProperties(AliasSerializer serializer) throws Exception {
    }

    @Override
    public void deserializeProperties(AliasDeserializer serializer) throws Exception {
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }
}
