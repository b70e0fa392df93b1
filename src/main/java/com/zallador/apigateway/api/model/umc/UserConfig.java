/*
 * Extends the user model with a list of group names and lets Jackson build instances through the
 * nested builder. The builder can start empty, from a plain User, or from another UserConfig, then
 * build() passes every field to the constructor. combine uses that builder to lay a partial
 * UserConfig over a known one, keeping the known value wherever the partial's value is empty, null
 * or false.
 */
package com.zallador.apigateway.api.model.umc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * POJO representation of a UMC user
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@ApiModel(value = "UserConfig", description = "This model contains details about a UserConfig in API Gateway")
@JsonDeserialize(builder = UserConfig.Builder.class)
public class UserConfig extends User {

    private static final long serialVersionUID = 4819490769246227656L;

    @ApiModelProperty(name = "groups", value = "list of groups of the user")
    private final List<String> groups;

    public UserConfig(String id, String loginId,  String caller, String firstName, String lastName, String password, String hashedPassword, String type, List<String> emailAddresses, boolean allowDigestAuth, boolean active, boolean systemDefined, String language, boolean isUserPasswordModified, String oldHashedPwd, List<String> groups) {
        super(id, loginId, caller, firstName, lastName, password, hashedPassword, type, emailAddresses, allowDigestAuth, active, systemDefined, language, isUserPasswordModified, oldHashedPwd);
        this.groups = groups;

    }

    /**
     * The password getter is annotated with @JsonIgnore in User.
     * This override disables that annotation so the password is serialized for a UserConfig.
     */
    @JsonIgnore (false)
    public String getPassword() {
        return password;
    }
    
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Jackson calls this builder's with-prefixed methods for the JSON properties it maps, then
     * build() to create the object.
     */
    @JsonPOJOBuilder
    public static class Builder extends User.Builder {

        /**
         * Starts empty rather than null, so a UserConfig built without withGroups has an empty
         * group list.
         */
        private List<String> groups = new ArrayList();

        public Builder() {
        }

        /**
         * Copies only what the User builder copies; groups stay empty because a plain User has
         * none.
         */
        public Builder(User user) {
            super(user);
        }

        public Builder(UserConfig user) {
            super(user);
            // Copies the elements into the builder's own list. The source's groups must not be
            // null, because ArrayList.addAll throws NullPointerException on a null collection.
            this.groups.addAll(user.groups);
        }

        public Builder withGroups(List<String> groups) {
            // A null argument keeps the current groups; an empty list clears them.
            if (groups == null) {
                return this;
            }

            this.groups.clear();
            this.groups.addAll(groups);
            return this;
        }

        @Override
        public UserConfig build() {
            return new UserConfig(id, loginId, caller, firstName, lastName, password, hashedPassword, type, emailAddresses, allowDigestAuth, active, systemDefined, language , isUserPasswordModified, oldHashedPwd, groups);
        }

        /**
         * Result starts as a copy of known, and each field is replaced only when partial carries a
         * usable value. For example, known firstName "Ann" with partial firstName "" keeps "Ann",
         * and partial firstName "Bo" gives "Bo".
         */
        public static UserConfig combine(UserConfig known, UserConfig partial) {
            Builder builder = new Builder(known);

            // isNotEmpty treats both null and "" as absent, so a partial cannot blank out the
            // password.
            if (StringUtils.isNotEmpty(partial.getPassword())) {
                builder.password = partial.getPassword();
            }

            if (StringUtils.isNotEmpty(partial.getFirstName())) {
                builder.firstName = partial.getFirstName();
            }

            if (StringUtils.isNotEmpty(partial.getLastName())) {
                builder.lastName = partial.getLastName();
            }

            if (StringUtils.isNotEmpty(partial.getLanguage())) {
                builder.language = partial.getLanguage();
            }

            // Only a true value is taken, so a partial can switch digest auth on but never off.
            if (partial.isAllowDigestAuth()) {
                builder.allowDigestAuth = partial.isAllowDigestAuth();
            }

            if (partial.getEmailAddresses() != null && !partial.getEmailAddresses().isEmpty()) {
                builder.emailAddresses = partial.getEmailAddresses();
            }

            if (partial.getGroups() != null && !partial.getGroups().isEmpty()) {
                // Assigns partial's list itself in place of the copy made from known.
                builder.groups = partial.getGroups();
            }
            
            // if user was inactive and partial is active make user active
            if (!builder.active && partial.isActive()) {
            	builder.active = true;
            }
            
            // if user wasn't system defined and partial is system defined make user system defined
            if(!builder.systemDefined && partial.isSystemDefined()) {
            	builder.systemDefined = true;
            }

            return builder.build();
        }
    }
}
