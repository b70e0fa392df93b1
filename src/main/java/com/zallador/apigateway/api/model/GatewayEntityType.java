/*
 * Enumerates the kinds of gateway entity, each with a name used to build its cache name and the
 * set of reverse indexes kept for it. Every constant passes its own name as that string, so
 * APPLICATIONS yields the cache base name APPLICATIONSCache. Most constants declare no reverse
 * indexes and get an empty set, while a few, such as APPLICATIONS and ACCESS_CONTROL_LIST, list
 * several. Through CacheableType and SupplierType the enum can be used wherever those types are
 * accepted, and getType reports one fixed type string for every constant.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.SupplierType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum GatewayEntityType implements CacheableType, SupplierType {
	/**
	 * Carries the most reverse indexes of any constant, fifteen in all, from API key and host name
	 * address through client id and token to HTTP headers.
	 */
	APPLICATIONS("APPLICATIONS", ReverseIndexType.apiKey, ReverseIndexType.hostNameAddress, ReverseIndexType.username, ReverseIndexType.httpsCertificate, ReverseIndexType.ipV4AddressRange, ReverseIndexType.ipV6AddressRange, ReverseIndexType.jwtClaims, ReverseIndexType.accessProfile, ReverseIndexType.payloadElement, ReverseIndexType.jsOrigin, ReverseIndexType.clientId, ReverseIndexType.strategies, ReverseIndexType.token, ReverseIndexType.ownerToApplication, ReverseIndexType.httpHeaders),
	REGISTERED_APPLICATIONS("REGISTERED_APPLICATIONS", ReverseIndexType.registeredApis),
	/**
	 * Constants that give only a name pass an empty varargs array, so their reverse-index set
	 * stays empty.
	 */
	STAGES("STAGES"),
	SEARCH_QUERY("SEARCH_QUERY"),
	PROMOTION("PROMOTION"),
	PROMOTIONSET("PROMOTIONSET"),
    ROLLBACK("ROLLBACK"),
	RUNTIME_POLICY_ACTIONS("RUNTIME_POLICY_ACTIONS"),
	RUNTIME_POLICIES("RUNTIME_POLICIES"),
	CONFIGURATIONS("CONFIGURATIONS"),
	THROTTLING_POLICIES("THROTTLING_POLICIES"),
	API_LOG_INVOCATION_POLICIES("API_LOG_INVOCATION_POLICIES"),
	API_POLICY_INFO("API_POLICY_INFO"),
	PORTALGATEWAY("PORTALGATEWAY"),
    ALIAS("ALIAS", ReverseIndexType.aliasName),
    ASSERTIONS("ASSERTIONS"),
    BINDING_ASSERTIONS("BINDING_ASSERTIONS"),
    TOKEN_ASSERTIONS("TOKEN_ASSERTIONS"),
	GLOBAL_POLICY_API_MAP("GLOBAL_POLICY_API_MAP"),
	OAUTH2_CLIENT_METADATA_MAPPING("OAUTH2_CLIENT_METADATA_MAPPING"),
    API_GLOBAL_POLICY_MAP("API_GLOBAL_POLICY_MAP"),
    PORTAL_ACCESS_TOKEN("PORTAL_ACCESS_TOKEN"),
    USERS("USERS", ReverseIndexType.locale),
    GROUPS("GROUPS"),
    ACCESS_PROFILES("ACCESS_PROFILES"),
    URL_ALIASES("URL_ALIASES", ReverseIndexType.apiToUrlAlias),
    KEY_STORE("KEY_STORE"),
    KERBEROS_SETTINGS("KERBEROS_SETTINGS"),
    OUTBOUNDPROXY_SETTINGS("OUTBOUNDPROXY_SETTINGS"),
    PROXY_BYPASS("PROXY_BYPASS"),
    TRUST_STORE("TRUST_STORE"),
    PASSMAN_STORE("PASSMAN_STORE"),
    IC_SAML_ASSERTION("IC_SAML_ASSERTION"),
    API_DOCUMENT("API_DOCUMENT"),
    PUBLISH_INFO("PUBLISH_INFO"),
    IS_PACKAGES("IS_PACKAGES"),
    QUOTA_ACCUMULATOR("QUOTA_ACCUMULATOR"),
    STRATEGY("STRATEGY"),
	SOLUTION("SOLUTION"),
    OAUTH2SCOPE("OAUTH2SCOPE"),
    MIGRATION_INFO("MIGRATION_INFO"),
    /**
     * Four indexes: resource URIs, OAuth2 scopes, OAuth2 scope name and audience.
     */
    GATEWAY_SCOPE("GATEWAY_SCOPE",ReverseIndexType.resourceUris,ReverseIndexType.oAuth2Scopes, ReverseIndexType.oAuth2ScopeName, ReverseIndexType.audience),
    JNDI_SETTINGS("JNDI_SETTINGS"),
	JMS_SETTINGS("JMS_SETTINGS"),
	JMS_WEBSERVICE_ENDPOINT("JMS_WEBSERVICE_ENDPOINT"),
	JMS_TRIGGER("JMS_TRIGGER"),
    PACKAGES("PACKAGES"),
	PLANS("PLANS"),
	/**
	 * Five indexes, four mapping a team to APIs, applications, plans or packages, and one mapping
	 * an asset id to its access control list.
	 */
	ACCESS_CONTROL_LIST("ACCESS_CONTROL_LIST", ReverseIndexType.teamToApi, ReverseIndexType.teamToApp, ReverseIndexType.teamToPlan, ReverseIndexType.teamToPackage, ReverseIndexType.assetIdToAccessControlList),
	MEDIATOR_TRACE_SPAN("MEDIATOR_TRACE_SPAN"),
	SERVER_LOG_TRACE_SPAN("SERVER_LOG_TRACE_SPAN"),
	REQUEST_RESPONSE_TRACE_SPAN("REQUEST_RESPONSE_TRACE_SPAN"),
	MICRO_GW_REGISTRATION_INFO("MICRO_GW_REGISTRATION_INFO"),
    RULE("RULE", ReverseIndexType.ruleTypeToRule),
    POLICY_ACTIONS("POLICY_ACTIONS"),
    POLICIES("POLICIES"),
	APIS("APIS", ReverseIndexType.ownerToApi, ReverseIndexType.apiTags),
	REVERSE_MAPS("REVERSE_MAPS"),
	GOSSIP_DATA("GOSSIP_DATA"),
	CLIENT_REGISTRATION("CLIENT_REGISTRATION"),
    SCOPE_DATA("SCOPE_DATA"),
    MATERIALIZED_TOKEN("MATERIALIZED_TOKEN", ReverseIndexType.accessToken),
	WEBHOOK("WEBHOOK"),
	AUTH_CODE("AUTH_CODE"),
	
	APPMESH("APPMESH"),
	APPMESH_DEPLOYMENT_MAP("APPMESH_DEPLOYMENT_MAP"),
	DASHBOARD("DASHBOARD")
	;

	/**
	 * One set per constant, filled once in the constructor; an index passed twice collapses into
	 * one entry.
	 */
	private final Set<ReverseIndexType> reverseIndexTypes = new HashSet<>();
    /**
     * The string passed in, which equals the constant's name for every constant; getCacheBaseName
     * builds on this field, not on name().
     */
    private final String gatewayEntityType;

	/**
	 * With no indexes, Arrays.asList yields an empty list and addAll leaves the set empty.
	 */
	GatewayEntityType(String gatewayEntityType, ReverseIndexType... indexes) {
		reverseIndexTypes.addAll(Arrays.asList(indexes));
        this.gatewayEntityType = gatewayEntityType;
    }

	/**
	 * Returns the live mutable set, not a copy, so an add or remove by any caller changes the set
	 * every user of this constant sees.
	 */
	public Set<ReverseIndexType> getReverseIndexes() {
		return reverseIndexTypes;
	}

	@Override
    public String getCacheBaseName() {
	    return gatewayEntityType + "Cache";
    }

    @Override
    public String getType() {
        return "gatewayentitytype";
    }
}
