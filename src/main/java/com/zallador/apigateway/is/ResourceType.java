/*
 * Lists the kinds of resource the gateway REST API exposes, each paired with a search type from
 * SearchFactory.TYPES, or with null when it has none. The constructor stores that search type.
 * getResourceType maps a search type back to a constant by scanning in declaration order and
 * returning the first match, or null if nothing matches. Several constants share a search type,
 * and many share null, so the reverse lookup depends on declaration order. Reordering constants
 * can change what it returns.
 */
package com.zallador.apigateway.is;

import com.zallador.apigateway.core.search.impl.SearchFactory.TYPES;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enum to represent the type of resources exposed by API Gateway Core REST API.
 *
 */

public enum ResourceType {

	/**
	 * CONFIGURATION is declared before PORT, so looking up ADMINISTRATOR_SETTING returns
	 * CONFIGURATION.
	 */
	CONFIGURATION(TYPES.ADMINISTRATOR_SETTING),
	/**
	 * getResourceType(null) returns CONFIGURATION_FACADE, the first constant declared with null,
	 * because == matches null to null.
	 */
	CONFIGURATION_FACADE(null),
	APPLICATION(TYPES.APPLICATION),
	REGISTERED_APPLICATION(null),
	POLICYACTION(TYPES.POLICY_ACTION),
	POLICYSTAGE(null),
	POLICYACTIONTEMPLATE(null),
	POLICY(TYPES.POLICY),
	API(TYPES.API),
	SERVICE_REGISTRY_PUBLISH(null),
	SERVICE_REGISTRY_UNPUBLISH(null),
	INTEGRATION_SERVER_PUBLISH(null),
	INTEGRATION_SERVER_UNPUBLISH(null),
	PUBLISH_APIS(null),	
	UNPUBLISH_APIS(null),
	PUBLISH_UNPUBLISH_STATUS(null),
	PACKAGE(TYPES.PACKAGE),
	PLAN(TYPES.PLAN),
	SUBSCRIPTION(TYPES.SUBSCRIPTION),
	SEARCH(null),
	SEARCH_APIS_FACADE(null),
	/**
	 * Shares ADMINISTRATOR_SETTING with CONFIGURATION, which is declared earlier, so
	 * getResourceType never returns PORT.
	 */
	PORT(TYPES.ADMINISTRATOR_SETTING),
	PORTS_IP_ACCESS_MODE_FACADE(null),
	PORTS_ACCESS_MODE_FACADE(null),
	PORTS_FACADE(null),
	ACCESSTOKEN(null),
	PROVIDER(null),
	PORTALGATEWAY(TYPES.PORTAL_GATEWAY),
	ALIAS(TYPES.ALIAS),
	ARCHIVE(null),
	ASSERTION(TYPES.ASSERTION),
	SECURITY_CONFIGURATION(null),
	TOKEN_ASSERTION(null),
	API_FORMAT(null),
	BUSINESS_SERVICE_API(null),
	BUSINESS_SERVICE_POLICY(null),
	TRANSACTIONS(null),
	SERVICE_RESULT_CACHE(null),
	EVENTS(null),
	EVENT_ARCHIVES(null),
	API_TRANSACTIONS(null),
	ARCHIVES(null),
	TYPE_DEFINITIONS(null),
	JOBS(null),
	DENIED_IPS(null),
	ACLS(null),
	SERVER_INFO(null),
	APPROVAL(null),
	APPROVAL_FACADE(null),
	APPROVAL_CONFIG(TYPES.APPROVAL_CONFIGURATION),
	APPROVAL_CONFIG_FACADE(null),
	LICENSE_NOTIFICATION_CRITERIA(null),
	LICENSE_NOTIFICATIONS(null),
	LICENSE_USAGE_DETAILS(null),
	CS_COMMUNICATION(null),
	SNMP_PROPERTIES(null),
	TEST_EMAIL_CONFIG(null),
	TEST_ES_CONFIG(null),
	TEST_IS_CONFIG(null),
	TENANT_INFO(null),
	GROUP(TYPES.GROUPS),
	USER(TYPES.USERS),
	UMC(null),
	ACCESS_PROFILE(TYPES.ACCESSPROFILES),
	BUSINESS_SERVICE_GROUP(null),
	BUSINESS_SERVICE_ACCESS_PROFILE(null),
	BUSINESS_SERVICE_GLOBAL_TEAM_ASSIGNMENTS(null),
	BUSINESS_SERVICE_USER(null),
	SECURITY(null),
	ADMINISTRATION_KEYSTORE(TYPES.KEYSTORE),
	ADMINISTRATION_TRUSTSTORE(TYPES.TRUSTSTORE),
	ADMINISTRATION_URL_ALIASES(TYPES.URL_ALIAS),
	CLUSTER_SETTINGS(null),
	OUTBOUNDPROXY_SETTINGS(TYPES.OUTBOUND_PROXY),
	PROXY_BYPASS(TYPES.PROXY_BYPASS),
	URLALIAS_SETTINGS(null),
	THIRDPARTYCALL(null),
	OPENID_TOKEN(null),
	OPENID_CALLBACK(null),
	ADMINISTRATION_KERBEROS(TYPES.KERBEROS_SETTING),
	ADMINISTRATION_PACKAGES(null),
	BUSINESS_SERVICE_KEYSTORES(null),
	BUSINESS_SERVICE_TRUSTSTORES(null),
	STAGE(null),
	SEARCH_QUERY(null),
	PROMOTION(null),
	PROMOTIONSET(null),
	ROLLBACK(null),
	JSON_WEB_TOKEN(null),
	MASTER_PASSWORD(null),
	API_DOCUMENT(TYPES.API_DOCUMENT),
	INSTALLED_LANGUAGES(null),
	LOGIN(null),
	SEARCH_FACADE(null),
	PASSWORD_SETTINGS(null),
	FIX_MANAGEMENT(null),
	API_USAGE_REPORT(null),
	GLOBAL_NOTIFICATION_CRITERIA(null),
	GLOBAL_USAGE_DETAILS(null),
	PRESENT_LIMITS(null),
	DOWNLOAD_LOGS(null),
	STRATEGY(null),
	SOLUTION(null),
	CLUSTER(null),
	LICENSE(null),
	LOCKED_ACCOUNTS(null),
	GATEWAY_SCOPE(TYPES.GATEWAY_SCOPE),
	AUTHENTICATE(null),
	JNDI_SETTINGS(TYPES.JNDI_PROVIDER_ALIAS),
	JMS_SETTINGS(TYPES.JMS_CONNECTION_ALIAS),
	JMS_TRIGGER(TYPES.JMS_TRIGGER),
	JMS_WEBSERVICE_ENDPOINT(TYPES.WEB_SERVICE_ENDPOINT_ALIAS),
	CUMULOCITY(null),
	MICRO_GATEWAY_REG(TYPES.MICROGATEWAY_GROUPS),
	HEALTH_CHECK(null),
	CLUSTER_HEALTH_CHECK(null),
	SUBSCRIBED_PRODUCTS(null),
	ENVIRONMENTS(null),
	ADMINISTRATION_SETTINGS(null),
	ASSET(null),
	RULE(TYPES.RULE),
	CACHE(null),
	TAGS(null),
	DATASPACE(null),
	MIGRATION(null),
	WEBHOOK(null),
	QUIESCEMODE(null),
	TRACER(null),
	APPMESH(null),
	DASHBOARD(null),
	SHUTDOWN(null),
	LOGGER_SETTINGS(null),
	MIGRATIONV2_CORE(null),
	MIGRATIONV2_EVENTS_AND_LOGS(null),
	MIGRATIONV2_ROLLBACK(null),
	MIGRATIONV2_REQUEST(null),
	MIGRATIONV2_STATUS_RESPONSE(null);
	
	/**
	 * Set once in the constructor and may be null; it is only read by getResourceType.
	 */
	private TYPES searchType;
	
	ResourceType(final TYPES searchType) {
		this.searchType = searchType;
	}
	
	/**
	 * Compares with ==, which is correct for enum constants and also matches a null argument.
	 * values() builds a new array on each call, so every lookup scans all constants.
	 */
	public static ResourceType getResourceType(final TYPES searchType) {
		Optional<ResourceType> findFirst = Arrays.stream(ResourceType.values()).filter(type -> type.searchType == searchType).findFirst();	
		// An empty result becomes null rather than an Optional, so callers have to check for null,
		// for example when a search type has no matching constant.
		return findFirst.isPresent() ? findFirst.get() : null;	
	}
}
