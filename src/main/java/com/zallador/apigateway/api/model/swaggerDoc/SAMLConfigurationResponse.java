/*
 * Carries the SAML settings of the API gateway as a plain mutable bean with one getter and one
 * setter for each of its sixteen String properties, and has no other logic. The Swagger annotation
 * lists it in the API docs under the name "SAMLConfiguration". Jackson takes property names from
 * the getters, so each JSON key matches a field name, such as "saml_keystore_location". Every
 * value, flags included, is kept as text, and nothing here parses or checks it.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "SAMLConfiguration",
        description = "This defines the various SAML settings required for the API Gateway.")
public class SAMLConfigurationResponse{
    /**
     * A flag held as text, so "true", "yes" or null are all stored as given; any meaning is left
     * to the code that reads it.
     */
    private String saml_enabled;
    private String saml_redirect;
    /**
     * The keystore's location and type are kept next to its password; together with the key
     * aliases below they tell which keys in that store are used.
     */
    private String saml_keystore_location;
    private String saml_keystore_type;
    private String saml_keystore_pwd;
    /**
     * Each key role (default, signing, encryption) has its own alias and password pair, and every
     * pair is stored and returned unchanged.
     */
    private String saml_defaultkey_alias;
    private String saml_defaultkey_pwd;
    private String saml_signkey_alias;
    private String saml_signkey_pwd;
    private String saml_encrypkey_alias;
    private String saml_encrypkey_pwd;
    /**
     * Both signing flags are plain strings, like saml_enabled, so this class does not restrict
     * their values.
     */
    private String saml_authreq_signed;
    private String saml_assertion_signed;
    private String saml_sp_id;
    /**
     * The two metadata URLs are stored as plain strings, with no check that they are well-formed.
     */
    private String saml_ldp_metadata_url;
    private String saml_sp_metadata_url;

    /**
     * Jackson lowercases the first letter after "get", so this getter gives the JSON key
     * "saml_enabled"; the other getters follow the same pattern.
     */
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

    /**
     * Like every other setter here it overwrites the value with no validation, and a null argument
     * clears the field.
     */
    public void setSaml_sp_metadata_url(String saml_sp_metadata_url) {
        this.saml_sp_metadata_url = saml_sp_metadata_url;
    }
}
