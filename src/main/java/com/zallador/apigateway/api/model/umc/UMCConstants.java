/*
 * Collects the string constants shared by the user and team model: privilege display names, names
 * of built-in access profiles and groups, JSON property names and a few fixed identifiers. Each
 * privilege name here must match a key of Privilege's name-to-index map character for character
 * for getIndexByPrivilegeName to find it, and all 27 of them do.
 */
package com.zallador.apigateway.api.model.umc;

public class UMCConstants
{
    /* Privilege names */
    public static final String ACTIVATE_APIS= "Activate/Deactivate APIs";
    public static final String ACTIVATE_GLOBAL_POLICIES= "Activate/Deactivate Global Policies";
    public static final String ACTIVATE_PACKAGES= "Activate/Deactivate Packages";
    public static final String EXPORT_ASSETS= "Export Assets";
    public static final String IMPORT_ASSETS= "Import Assets";
    public static final String MANAGE_ALIASES= "Manage Aliases";
    public static final String MANAGE_APIS= "Manage APIs";
    public static final String MANAGE_APPLICATIONS= "Manage Applications";
    /**
     * The constant name differs from its text: it holds the Threat Protection privilege, which
     * Privilege maps to index 7.
     */
    public static final String MANAGE_EG_RULES = "Manage Threat Protection";
    public static final String MANAGE_GLOBAL_POLICIES= "Manage Global Policies";
    public static final String MANAGE_POLICY_TEMPLATES= "Manage Policy Templates";
    public static final String MANAGE_PACKAGE_PLANS= "Manage Packages & Plans";
    public static final String MANAGE_GENERAL_ADMINISTRATION = "Manage General Administration";
    public static final String MANAGE_SECURITY_ADMINISTRATION = "Manage Security Administration";
    public static final String MANAGE_DESTINATION_ADMINISTRATION = "Manage Destination Administration";
    public static final String MANAGE_SYSTEM_SETTINGS = "Manage System Settings";
    public static final String MANAGE_USER_MANAGMENT = "Manage User Management";
    public static final String PURGE_RESTORE_EVENTS = "Purge/Restore Runtime Events";
    public static final String MANAGE_SERVICE_RESULT_CACHE = "Manage Service Result Cache";
    /**
     * Holds just "Manage Promotion", which Privilege maps to index 21.
     */
    public static final String MANAGE_PROMOTION_MANAGEMENT = "Manage Promotion";
    public static final String VIEW_ADMINISTRATION_CONFIGURATIONS = "View Administration Configurations";
    public static final String PUBLISH_API_TO_API_PORTAL = "Publish API to API Portal";
    public static final String PUBLISH_API_TO_SERVICE_REGISTRY = "Publish API to Service Registry";
    public static final String MANAGE_SERVICE_REGISTRIES = "Manage Service Registries";
    public static final String MANAGE_MICRO_GATEWAY = "Manage Micro Gateways";
    public static final String CHANGE_OWNERSHIP = "Change ownership";
    public static final String MANAGE_SCOPE_MAPPING = "Manage Scope Mapping";
    
    /* Access Profiles Names*/
    public static final String STR_ADMINISTRATOR = "Administrator";
    /**
     * Differs from STR_ADMINISTRATOR only by the trailing s, so the two never match each other in
     * a string comparison.
     */
    public static final String STR_ADMINISTRATORS = "Administrators";
    /**
     * Holds the same text as STR_DEFAULT_ACCESS_PROFILE below, so a match on either one is a match
     * on both.
     */
    public static final String STR_DEFAULT_USER = "Default";
    public static final String STR_API_GATEWAY_ADMINISTRATORS = "API-Gateway-Administrators";
    public static final String STR_API_GATEWAY_PROVIDERS = "API-Gateway-Providers";

    /* Group specific constants */
    public static final String STR_EVERYBODY = "Everybody";
    
    /* String constants */
    public static final String STR_LOCAL = "local";
    public static final String STR_LOGIN_ID = "loginId";
    public static final String STR_FIRST_NAME = "firstName";
    public static final String STR_LAST_NAME = "lastName";
    public static final String STR_ORGANIZATION = "organization";
    public static final String STR_LANGUAGE = "language";
    public static final String STR_PASSWORD = "password";
    public static final String STR_EMAIL_ADDRESSES = "emailAddresses";
    public static final String STR_ALLOW_DIGEST_AUTH = "allowDigestAuth";
    public static final String STR_ACTIVE = "active";
    /**
     * From here down the values equal AccessProfile's JSON property names, userIds being the
     * property of TeamAdmin and TeamApprovers, so renaming a model field means changing the
     * matching constant.
     */
    public static final String STR_ID = "id";
    public static final String STR_TYPE = "type";
    public static final String STR_NAME = "name";
    public static final String STR_DESCRIPTION = "description";
    public static final String STR_USER_IDS = "userIds";
    public static final String STR_PRIVILEGE = "privilege";
    public static final String STR_GROUP_IDS = "groupIds";
    public static final String STR_SYSTEM_DEFINED = "systemDefined";
    public static final String INCLUDE_TEAM_ADMINS_AS_APPROVERS = "includeTeamAdminsAsApprovers";
    public static final String STR_TEAM_ADMIN = "teamAdmin";
    public static final String STR_TEAM_APPROVERS = "teamApprovers";
    
    /* Embedded groups */
    public static final String STR_DEFAULT_ACCESS_PROFILE = "Default";
    /**
     * Same text as STR_EVERYBODY, so either constant gives the same result when compared with a
     * group name.
     */
    public static final String STR_EVERYBODY_GROUP = "Everybody";
    
    /* Technical user*/
    public static final String STR_GATEWAY_TECHNICAL_USER = "GatewayInternalTechnicalUser";
    public static final String STR_SSO= "SSO";
}
