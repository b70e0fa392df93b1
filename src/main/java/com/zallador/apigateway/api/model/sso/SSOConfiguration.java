/*
 * Mutable bean carrying SAML single sign-on settings: service-provider identity and redirect,
 * identity-provider metadata source, key aliases, signing flags, and nested mappings of assertion
 * attributes to user profile and groups. Every flag is held as a String rather than a boolean, so
 * interpreting values is left to the code that reads this object. Fields marked hidden are left
 * out of the generated API model but keep public getters and setters like the rest. No setter
 * checks or links its value to any other field.
 */
package com.zallador.apigateway.api.model.sso;

import io.swagger.annotations.ApiModelProperty;

public class SSOConfiguration {

    /**
     * Held as text, not as a boolean; nothing in this class parses or validates it.
     */
    @ApiModelProperty(value = "Specifies whether SSO should be enabled or not.")
    private String saml_enabled;
    
    @ApiModelProperty(value = "Specifies the service provider SSO URL.")
    private String saml_redirect;
    
    @ApiModelProperty(value = "Specifies the service provider entity ID.")
    private String saml_sp_id;

    /**
     * Identity-provider metadata can be given by URL, by file name, or by base64 content in the
     * fields below. This class does not require or check any particular one.
     */
    @ApiModelProperty(value = "Specifies the identity provider metadata URL.")
    private String idpUrl;

    @ApiModelProperty(value = "Specifies the file name of identity"
            + " provider metadata.")
    private String idpFilename;

    /**
     * Stored still encoded; decoding is left to whoever reads the value.
     */
    @ApiModelProperty(value = "Specifies base64 encoded file content of identity"
            + " provider metadata.")
    private String idpMetadataContent;

    @ApiModelProperty(value = "Specifies the keystore alias to be used to"
            + " generate service provider metadata.")
    private String keystoreAlias;
    
    /**
     * The separate sign and encrypt alias fields below are independent values; this class applies
     * no fallback between them and this default alias.
     */
    @ApiModelProperty(value = "Specifies the key alias to be used for signing"
            + " and encryption.")
    private String saml_defaultkey_alias;
    
    @ApiModelProperty(value = "Specifies the key alias to be used for signing.")
    private String saml_signkey_alias;
    
    @ApiModelProperty(value = "Specifies the key alias to be used for encryption.")
    private String saml_encrypkey_alias;
    
    /**
     * Text flag, like saml_enabled.
     */
    @ApiModelProperty(value = "Specifies whether auth request should signed by"
            + " the service provider.")
    private String saml_authreq_signed;
    
    @ApiModelProperty(value = "Specifies whether SAML assertion is to be signed"
            + " from the identity provider.")
    private String saml_assertion_signed;

    @ApiModelProperty(value = "Specifies whether SSO login page is redirected"
            + " by default.")
    private String useSSOLoginByDefault;

    /**
     * Null until set, since no default object is created. Getters return this nested object itself
     * rather than a copy.
     */
    @ApiModelProperty(value = "Specifies the attributes from SAML assertion to"
            + " be mapped with the APIGateway user profile's first name, "
            + "last name and email address.")
    private UserProfileMapping userProfileMapping;

    @ApiModelProperty(value = "Specifies the attributes from SAML assertion to be"
            + " mapped with the corresponding groups in APIGateway.")
    private GroupMapping groupMapping;

    /**
     * Hidden only affects the Swagger model. The field still has a public getter and setter and is
     * populated like any other.
     */
    @ApiModelProperty(hidden = true)
    private String saml_keystore_location;
    
    @ApiModelProperty(hidden = true)
    private String saml_keystore_type;
    
    /**
     * The keystore and key passwords in these hidden fields are plain String values with no
     * special handling here.
     */
    @ApiModelProperty(hidden = true)
    private String saml_keystore_pwd;
    
    @ApiModelProperty(hidden = true)
    private String saml_defaultkey_pwd;
    
    @ApiModelProperty(hidden = true)
    private String saml_signkey_pwd;
    
    @ApiModelProperty(hidden = true)
    private String saml_encrypkey_pwd;

    /**
     * Kept separate from idpUrl; this class does not relate the two URL fields.
     */
    @ApiModelProperty(hidden = true)
    private String saml_ldp_metadata_url;

    @ApiModelProperty(hidden = true)
    private String saml_sp_metadata_url;
    
    /**
     * Returns the shared nested object, so changes through it are seen by every holder of this
     * configuration.
     */
    public UserProfileMapping getUserProfileMapping() {
        return userProfileMapping;
    }

    public void setUserProfileMapping(UserProfileMapping userProfileMapping) {
        this.userProfileMapping = userProfileMapping;
    }

    public String getSaml_enabled() {
        return saml_enabled;
    }

    public void setSaml_enabled(String saml_enabled) {
        this.saml_enabled = saml_enabled;
    }

    public String getSaml_redirect() {
        return saml_redirect;
    }

    public void setSaml_redirect(String saml_redirect) {
        this.saml_redirect = saml_redirect;
    }

    public String getSaml_keystore_location() {
        return saml_keystore_location;
    }

    public void setSaml_keystore_location(String saml_keystore_location) {
        this.saml_keystore_location = saml_keystore_location;
    }

    public String getSaml_keystore_type() {
        return saml_keystore_type;
    }

    public void setSaml_keystore_type(String saml_keystore_type) {
        this.saml_keystore_type = saml_keystore_type;
    }

    public String getSaml_keystore_pwd() {
        return saml_keystore_pwd;
    }

    public void setSaml_keystore_pwd(String saml_keystore_pwd) {
        this.saml_keystore_pwd = saml_keystore_pwd;
    }

    public String getSaml_defaultkey_alias() {
        return saml_defaultkey_alias;
    }

    public void setSaml_defaultkey_alias(String saml_defaultkey_alias) {
        this.saml_defaultkey_alias = saml_defaultkey_alias;
    }

    public String getSaml_defaultkey_pwd() {
        return saml_defaultkey_pwd;
    }

    public void setSaml_defaultkey_pwd(String saml_defaultkey_pwd) {
        this.saml_defaultkey_pwd = saml_defaultkey_pwd;
    }

    public String getSaml_signkey_alias() {
        return saml_signkey_alias;
    }

    public void setSaml_signkey_alias(String saml_signkey_alias) {
        this.saml_signkey_alias = saml_signkey_alias;
    }

    public String getSaml_signkey_pwd() {
        return saml_signkey_pwd;
    }

    public void setSaml_signkey_pwd(String saml_signkey_pwd) {
        this.saml_signkey_pwd = saml_signkey_pwd;
    }

    public String getSaml_encrypkey_alias() {
        return saml_encrypkey_alias;
    }

    public void setSaml_encrypkey_alias(String saml_encrypkey_alias) {
        this.saml_encrypkey_alias = saml_encrypkey_alias;
    }

    public String getSaml_encrypkey_pwd() {
        return saml_encrypkey_pwd;
    }

    public void setSaml_encrypkey_pwd(String saml_encrypkey_pwd) {
        this.saml_encrypkey_pwd = saml_encrypkey_pwd;
    }

    public String getSaml_authreq_signed() {
        return saml_authreq_signed;
    }

    public void setSaml_authreq_signed(String saml_authreq_signed) {
        this.saml_authreq_signed = saml_authreq_signed;
    }

    public String getSaml_assertion_signed() {
        return saml_assertion_signed;
    }

    public void setSaml_assertion_signed(String saml_assertion_signed) {
        this.saml_assertion_signed = saml_assertion_signed;
    }

    public String getSaml_sp_id() {
        return saml_sp_id;
    }

    public void setSaml_sp_id(String saml_sp_id) {
        this.saml_sp_id = saml_sp_id;
    }

    public String getSaml_ldp_metadata_url() {
        return saml_ldp_metadata_url;
    }

    public void setSaml_ldp_metadata_url(String saml_ldp_metadata_url) {
        this.saml_ldp_metadata_url = saml_ldp_metadata_url;
    }

    public String getSaml_sp_metadata_url() {
        return saml_sp_metadata_url;
    }

    public void setSaml_sp_metadata_url(String saml_sp_metadata_url) {
        this.saml_sp_metadata_url = saml_sp_metadata_url;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getUseSSOLoginByDefault() {
        return useSSOLoginByDefault;
    }

    public void setUseSSOLoginByDefault(String useSSOLoginByDefault) {
        this.useSSOLoginByDefault = useSSOLoginByDefault;
    }

    public String getIdpMetadataContent() {
        return idpMetadataContent;
    }

    public void setIdpMetadataContent(String idpMetadataContent) {
        this.idpMetadataContent = idpMetadataContent;
    }

    /**
     * Returns the shared GroupMapping. Its collections are also live, so changes made through
     * either reach this configuration.
     */
    public GroupMapping getGroupMapping() {
        return groupMapping;
    }

    public void setGroupMapping(GroupMapping groupMapping) {
        this.groupMapping = groupMapping;
    }

    /**
     * Set independently of idpUrl and idpMetadataContent; setting one does not clear the others.
     */
    public void setIdpFilename(String idpFilename) {
        this.idpFilename = idpFilename;
    }

    public String getIdpFilename() {
        return idpFilename;
    }

    public void setIdpUrl(String idpUrl) {
        this.idpUrl = idpUrl;
    }

    public String getIdpUrl() {
        return idpUrl;
    }
}
