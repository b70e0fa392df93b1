/*
 * Lists the kinds of gateway entity and ties each kind to a cache name and to the reverse indexes
 * kept for it. Each constant hands a name string and zero or more ReverseIndexType values to the
 * constructor, which stores them in fields that belong to that constant alone. getCacheBaseName
 * builds the cache name from that string. getType gives one fixed type string shared by all
 * constants. getReverseIndexes hands out the live index set, so callers see and can change what
 * each constant holds.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.SupplierType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as both a cacheable type and a supplier type, so each constant can be passed wherever
 * either interface is expected.
 */
public enum GatewayEntityType implements CacheableType, SupplierType {

	/**
	 * APPLICATIONS carries fifteen reverse indexes, more than any other constant;
	 * ACCESS_CONTROL_LIST has five and GATEWAY_SCOPE four.
	 */
	APPLICATIONS("APPLICATIONS", ReverseIndexType.apiKey, ReverseIndexType.hostNameAddress, ReverseIndexType.username,
			ReverseIndexType.httpsCertificate, ReverseIndexType.ipV4AddressRange, ReverseIndexType.ipV6AddressRange,
			ReverseIndexType.jwtClaims, ReverseIndexType.accessProfile, ReverseIndexType.payloadElement,
			ReverseIndexType.jsOrigin, ReverseIndexType.clientId, ReverseIndexType.strategies, ReverseIndexType.token,
			ReverseIndexType.ownerToApplication, ReverseIndexType.httpHeaders),
	REGISTERED_APPLICATIONS("REGISTERED_APPLICATIONS", ReverseIndexType.registeredApis),
	/**
	 * Constants like this pass no indexes, so their varargs array is empty and their set stays
	 * empty.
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
	URL_ALIASES("URL_ALIASES"),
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
	GATEWAY_SCOPE("GATEWAY_SCOPE", ReverseIndexType.resourceUris, ReverseIndexType.oAuth2Scopes,
			ReverseIndexType.oAuth2ScopeName, ReverseIndexType.audience),
	JNDI_SETTINGS("JNDI_SETTINGS"),
	JMS_SETTINGS("JMS_SETTINGS"),
	JMS_WEBSERVICE_ENDPOINT("JMS_WEBSERVICE_ENDPOINT"),
	JMS_TRIGGER("JMS_TRIGGER"),
	PACKAGES("PACKAGES"),
	PLANS("PLANS"),
	ACCESS_CONTROL_LIST("ACCESS_CONTROL_LIST", ReverseIndexType.teamToApi, ReverseIndexType.teamToApp,
			ReverseIndexType.teamToPlan, ReverseIndexType.teamToPackage, ReverseIndexType.assetIdToAccessControlList),
	MICRO_GW_REGISTRATION_INFO("MICRO_GW_REGISTRATION_INFO"),
	RULE("RULE", ReverseIndexType.ruleTypeToRule),
	POLICY_ACTIONS("POLICY_ACTIONS"),
	POLICIES("POLICIES"),
	/**
	 * The semicolon ends the constant list; a new constant goes before it, with any reverse
	 * indexes it needs listed after its name string.
	 */
	APIS("APIS", ReverseIndexType.ownerToApi);

	/**
	 * Each constant owns its own set; constants given no reverse indexes keep an empty set, and
	 * repeated indexes collapse into one entry.
	 */
	private final Set<ReverseIndexType> reverseIndexTypes = new HashSet<>();
	/**
	 * Every constant passes a string equal to its own constant name, so getCacheBaseName output
	 * follows the constant names.
	 */
	private final String gatewayEntityType;

	private GatewayEntityType(String gatewayEntityType, ReverseIndexType... reverseIndexes) {
		// Java builds the varargs array even when no index is passed, so addAll gets an empty list
		// rather than null for index-free constants.
		reverseIndexTypes.addAll(Arrays.asList(reverseIndexes));
		this.gatewayEntityType = gatewayEntityType;
	}

	/**
	 * Returns the mutable set itself, so any change applies to this constant for the whole JVM.
	 */
	public Set<ReverseIndexType> getReverseIndexes() {
		return reverseIndexTypes;
	}

	@Override
	public String getCacheBaseName() {
		// Appends "Cache" to the constructor name, so APIS yields "APISCache".
		return gatewayEntityType + "Cache";
	}

	@Override
	public String getType() {
		// Every constant returns this same value.
		return "gatewayentitytype";
	}

}
