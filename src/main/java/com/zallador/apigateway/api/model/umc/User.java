/*
 * Holds one immutable user record, which Jackson reads and writes and which is stored as a "users"
 * document in the index pattern "gateway_{0}". Jackson creates instances through the nested
 * Builder: it calls the matching with... method for each JSON property and then build(). When
 * writing, Jackson leaves out null fields and every getter marked @JsonIgnore, so the plain
 * password, masked password, modified flag and old hash never appear in output. Builder(User)
 * copies an existing user so that a few fields can be changed and a new instance built. accept
 * hands the user to a ModelVisitor.
 */
package com.zallador.apigateway.api.model.umc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO representation of a UMC user
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "users")
@ApiModel(value = "User", description = "This model contains details about a User in API Gateway")
@JsonDeserialize(builder = User.Builder.class)
public class User implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity {

    /**
     * Java serialization checks this fixed value, so changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -1370708824351593158L;

    /**
     * Jackson writes the key through getId; getEntityId returns the same value for GatewayEntity.
     */
    @Id
    @ApiModelProperty(value = "unique identifier of a user", name = "id", readOnly = true)
    private final String id;

    @ApiModelProperty(name = "loginId", value = "login name")
    private final String loginId;

    @ApiModelProperty(hidden = true)
    private final String caller; // user name of the caller

    @ApiModelProperty(name = "firstName", value = "first name of the user")
    private final String firstName;

    @ApiModelProperty(name = "lastName", value = "last name of the user")
    private final String lastName;

    @ApiModelProperty(name = "password", value = "password of the user")
    protected final String password;

    /**
     * Hidden only from the API docs; getHashedPassword is not ignored, so Jackson writes it
     * whenever it is non-null.
     */
    @ApiModelProperty (hidden = true)
    private final String hashedPassword;

    /**
     * After construction this is never null or blank, because the constructor replaces such values
     * with "local".
     */
    @ApiModelProperty (hidden = true)
    private final String type;

    // default masked password, can be overridden by the system property below
    @ApiModelProperty (hidden = true)
    private final String HIDDEN_PASSWORD = "********************************";

    /**
     * getHiddenPassword looks up this system property key on every call.
     */
    @ApiModelProperty (hidden = true)
    private final String HIDDEN_PASSWPORD_SYSTEM_PROPERTY_KEY = "com.zallador.apigateway.hidden.password";

    @ApiModelProperty(name = "emailAddresses", value = "list of email addresses of the user")
    private final List<String> emailAddresses;

    @ApiModelProperty(name = "allowDigestAuth", value = "list of email addresses of the user")
    private final boolean allowDigestAuth;

    @ApiModelProperty(name = "active", value = "active status of the user")
    private final boolean active;

    @ApiModelProperty(hidden = true)
    private final boolean systemDefined;

    @ApiModelProperty(name = "language", value = "preferred language of the user")
    private final String language;

    @ApiModelProperty (hidden = true)
    private final boolean isUserPasswordModified;

    @ApiModelProperty (hidden = true)
    private final String oldHashedPwd;  

    /**
     * Stores the email list reference as given, without copying it.
     */
    public User(String id, String loginId, String caller, String firstName, String lastName, String password, String hashedPassword, String type, List<String> emailAddresses, boolean allowDigestAuth, boolean active, boolean systemDefined, String language, boolean isUserPasswordModified, String oldHashedPwd) {
        super();
        this.id = id;
        this.loginId = loginId;
        this.caller = caller;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.hashedPassword = hashedPassword;

        this.emailAddresses = emailAddresses;
        this.allowDigestAuth = allowDigestAuth;
        this.active = active;
        this.systemDefined = systemDefined;
        this.language = language;
        this.isUserPasswordModified = isUserPasswordModified;
        this.oldHashedPwd = oldHashedPwd;
        // Blank counts as missing, so type "  " trims to "" and becomes "local", while "x" is kept
        // as "x".
        if (type == null || type.trim().isEmpty()) {
            this.type = "local";
        } else {
            this.type = type;
        }
    }

    /**
     * Ignored in JSON so the id is written only once, by getId.
     */
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    /**
     * Double dispatch: calls the visitor's visit overload for User, and any exception the visitor
     * throws passes to the caller.
     */
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getId() {
        return this.id;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCaller() {
        return caller;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public String getType() { return type; }

    public boolean isAllowDigestAuth() {
        return allowDigestAuth;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reads the property on each call, so a value set at runtime takes effect at once; if it is
     * unset, the 32-asterisk default is returned.
     */
    @JsonIgnore
    public String getHiddenPassword() {
        return System.getProperty(HIDDEN_PASSWPORD_SYSTEM_PROPERTY_KEY,HIDDEN_PASSWORD);
    }

    public boolean isSystemDefined() {
        return systemDefined;
    }

    public String getLanguage() {
        return language;
    }

    @JsonIgnore
    public boolean isUserPasswordModified() {
        return isUserPasswordModified;
    }

    @JsonIgnore
    public String getOldHashedPwd() {
        return oldHashedPwd;
    }

    @Override
    public String toString() {
        // Lists only the login, the names and the active flag; passwords, hashes and emails are
        // left out.
        return "loginId: " + loginId + " firstName: " + firstName + " lastName: " + lastName + " active? " + active;
    }

    @JsonPOJOBuilder
    public static class Builder {

        /**
         * Defaults are empty strings rather than null, so a property missing from the input still
         * comes out as "" under NON_NULL.
         */
        protected String id = "";
        protected String loginId = "";
        protected String caller = "";
        protected String firstName = "";
        protected String lastName = "";
        protected String password = "";
        protected String hashedPassword = "";
        /**
         * withType(null) still gives "local", because the constructor normalizes it.
         */
        protected String type = "local";
        /**
         * Each builder starts with its own empty, mutable list, which withEmailAddresses fills in
         * place.
         */
        protected List<String> emailAddresses = new ArrayList();
        protected boolean allowDigestAuth;
        protected boolean active;
        protected boolean systemDefined;
        protected String language = "";
        protected boolean isUserPasswordModified = false;
        protected String oldHashedPwd = "";

        public Builder() {
        }

        /**
         * Copies every field of the given user; the email list is copied, so edits made through
         * the builder leave the source user's list unchanged.
         */
        public Builder(User user) {
            this.id = user.id;
            this.loginId = user.loginId;
            this.caller = user.caller;
            this.firstName = user.firstName;
            this.lastName = user.lastName;
            this.password = user.password;
            this.hashedPassword = user.hashedPassword;
            this.type = user.type;
            // A null list stays null instead of being copied.
            this.emailAddresses = user.emailAddresses == null ? null : new ArrayList<String>(user.emailAddresses);
            this.allowDigestAuth = user.allowDigestAuth;
            this.active = user.active;
            this.systemDefined = user.systemDefined;
            this.language = user.language;
            this.isUserPasswordModified = user.isUserPasswordModified;
            this.oldHashedPwd = user.oldHashedPwd;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withLoginId(String loginId) {
            this.loginId = loginId;
            return this;
        }

        public Builder withCaller(String caller) {
            this.caller = caller;
            return this;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withHashedPassword(String hashedPassword) {
            this.hashedPassword = hashedPassword;
            return this;
        }

        public Builder withType (String type) {
            this.type = type;
            return this;
        }

        public Builder withHiddenPassword(String hiddenPassword) {
            return this;
        }

        public Builder withHiddenPasswordSystemPropertyKey(String hiddenPasswordSystemPropertyKey) {
            return this;
        }

        /**
         * A null argument keeps the current list; otherwise its contents are replaced and the
         * caller's list is not kept, so changing it later does not affect the builder.
         */
        public Builder withEmailAddresses(List<String> emailAddresses) {
            if (emailAddresses == null) {
                return this;
            }

            // Clears before adding, which replaces rather than appends: current [a] with argument
            // [b, c] gives [b, c].
            this.emailAddresses.clear();
            this.emailAddresses.addAll(emailAddresses);
            return this;
        }

        public Builder withAllowDigestAuth(boolean allowDigestAuth) {
            this.allowDigestAuth = allowDigestAuth;
            return this;
        }

        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder withSystemDefined(boolean systemDefined) {
            this.systemDefined = systemDefined;
            return this;
        }

        public Builder withLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder withIsUserPasswordModified(boolean isUserPasswordModified) {
            this.isUserPasswordModified = isUserPasswordModified;
            return this;
        }

        public Builder withOldHashedPwd(String oldHashedPwd) {
            this.oldHashedPwd = oldHashedPwd;
            return this;
        }

        /**
         * Passes the builder's own list, so two users built from one builder share one list
         * instance.
         */
        public User build() {
            return new User(id, loginId, caller, firstName, lastName, password, hashedPassword, type, emailAddresses, allowDigestAuth, active, systemDefined, language, isUserPasswordModified, oldHashedPwd);
        }
    }
}
