/*
 * Holds the settings of an Alias that describes an Integration Server connection: URL, user name,
 * password, keystore and key alias, package and folder names, and import and WSDL flags with their
 * defaults. The password is written to, read from and removed from a secrets store under a key
 * built as "IS_PWD_HANDLE" followed by getName(). saveSecrets, retrieveSecrets, cleanSecrets,
 * computeHandles and getPasswordHandle each rebuild that key the same way. Because the key depends
 * on the name, the name must be set before any of these calls, and a call made under a different
 * name addresses a different entry.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zallador.apigateway.api.util.CommonUtils;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.apache.axiom.om.util.Base64;

public class ISConfigurationAlias extends Alias {


    private static final long serialVersionUID = 8L;
    private String url;
    @ApiModelProperty("The username of a registered Integration Server user who has the functional privilege to create the service")
    private String username;
    @ApiModelProperty("A valid password of the Integration Server user identified by the attribute Username")
    private String password;
    @ApiModelProperty("The Keystore alias field contains a list of the available keystore aliases in API Gateway. If there are no configured keystore aliases, this field lists the default Integration Server keystore, DEFAULT_IS_KEYSTORE .")
    private String keystoreAlias;
    @ApiModelProperty("The alias of the private key that is stored in the keystore specified by the keystore alias.\nThe Key alias field contains a list of the available aliases in the selected keystore. If there are no configured keystores, this field is empty")
    private String keyAlias;
    private String packageName;
    private String folderName;

    public enum ContentModelCompliance {


        STRICT("Strict"),
        LAX("Lax"),
        NONE("None");


        private final String contentModelCompliance;

        ContentModelCompliance(String contentModelCompliance) {
            this.contentModelCompliance = contentModelCompliance;
        }

        @Override
        @JsonValue
        public String toString() {
            return contentModelCompliance;
        }

    }

    /**
     * Defaults to true, as do skipCustomScalarTypes and validateSchemaWithXerces; enableMTOM and
     * enforceWSICompliance start false, and contentModelComplianceForWSDL stays null until set.
     */
    private boolean importSwaggerBasedOnTags = true;

    private boolean skipCustomScalarTypes = true;

    private boolean enableMTOM;

    private boolean enforceWSICompliance;

    private boolean validateSchemaWithXerces = true;

    private ContentModelCompliance contentModelComplianceForWSDL;


    @Override
    public void serializeProperties(AliasSerializer serializer) throws Exception {

    }

    @Override
    public void deserializeProperties(AliasDeserializer serializer) throws Exception {

    }

    /**
     * Stores the password in the secrets store under the handle built from the name, and does
     * nothing when the writer is null. When CommonUtils reports the password as Base64, the
     * decoded bytes are turned into UTF-8 text first, so the store keeps the plain text rather
     * than the encoded form; otherwise the field is stored as is. For a name "dev" the key is
     * "IS_PWD_HANDLEdev".
     */
    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        if (secretsStoreWriter == null)
            return;
        if (CommonUtils.isBase64Encoded(this.password)) {
            secretsStoreWriter.storeSecret(new String(Base64.decode(this.password), "UTF-8"),
                    "IS_PWD_HANDLE" + this.getName());
        } else {
            secretsStoreWriter.storeSecret(this.password,
                    "IS_PWD_HANDLE" + this.getName());
        }
    }

    /**
     * Overwrites the password field with whatever the store returns for this alias's handle, so
     * after a save and retrieve round trip a Base64 input comes back in its decoded form. A null
     * reader leaves the field untouched.
     */
    @Override
    public void retrieveSecrets(SecretsStore.Reader secretesStoreReader) {
        if (secretesStoreReader == null)
            return;
        setPassword(secretesStoreReader.readSecret("IS_PWD_HANDLE" + this.getName()));
    }

    /**
     * Removes the stored password for the current name; a null cleaner does nothing.
     */
    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
        if (secretsStoreCleaner == null)
            return;
        secretsStoreCleaner.removeSecret("IS_PWD_HANDLE" + this.getName());
    }

    /**
     * Appends this alias's handle to the caller's list without checking for duplicates; the list
     * must not be null because there is no guard.
     */
    @Override
    public void computeHandles(List<String> passmanHandles) {
        passmanHandles.add("IS_PWD_HANDLE" + this.getName());
    }

    @Override
    public AliasType getType() {
        return AliasType.isConfigurationAlias;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JsonIgnore
    public String getPasswordHandle() {
        return "IS_PWD_HANDLE" + this.getName();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isImportSwaggerBasedOnTags() {
        return importSwaggerBasedOnTags;
    }

    public void setImportSwaggerBasedOnTags(boolean importSwaggerBasedOnTags) {
        this.importSwaggerBasedOnTags = importSwaggerBasedOnTags;
    }

    public boolean isSkipCustomScalarTypes() {
        return skipCustomScalarTypes;
    }

    public void setSkipCustomScalarTypes(boolean skipCustomScalarTypes) {
        this.skipCustomScalarTypes = skipCustomScalarTypes;
    }

    public boolean isEnableMTOM() {
        return enableMTOM;
    }

    public void setEnableMTOM(boolean enableMTOM) {
        this.enableMTOM = enableMTOM;
    }

    public boolean isEnforceWSICompliance() {
        return enforceWSICompliance;
    }

    public void setEnforceWSICompliance(boolean enforceWSICompliance) {
        this.enforceWSICompliance = enforceWSICompliance;
    }

    public boolean isValidateSchemaWithXerces() {
        return validateSchemaWithXerces;
    }

    public void setValidateSchemaWithXerces(boolean validateSchemaWithXerces) {
        this.validateSchemaWithXerces = validateSchemaWithXerces;
    }

    public ContentModelCompliance getContentModelComplianceForWSDL() {
        return contentModelComplianceForWSDL;
    }

    public void setContentModelComplianceForWSDL(ContentModelCompliance contentModelComplianceForWSDL) {
        this.contentModelComplianceForWSDL = contentModelComplianceForWSDL;
    }
}
