/*
 * Builds authenticated REST request builders for the external API portal attached to a stored
 * portal gateway. The gateway is loaded by id from persistence, its portal endpoint URL becomes
 * the base, and the HTTP method, tenant query parameter, path and optional payload are added.
 * Authentication is either a generated SAML assertion, when the portal username is the gateway
 * system user, or basic auth with the stored portal secret. Failures are reported as
 * ApiGatewayPublishException.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.auth.util.SAMLAssertionUtil;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.webmethods.sc.LocalizedMessage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PortalPublishManager implements PortalPublishManagerIF {


	protected static final String CLOUD_PERMISSION_BIT= "APICloudAccessPermissionsSet";

	protected static final String USERNAME = "userName";

	protected static final String FIRSTNAME = "firstName";

	protected static final String LASTNAME = "lastName";

	protected static final String STR_ACLS = "acls";

	/**
	 * A portal username equal to this value switches authentication from basic auth to SAML
	 * headers.
	 */
	protected static final String GATEWAY_ADMIN_USER = "apigatewaysystemuser";

	protected static final String TENANT_ID = "tenantID";

	protected static final String TRUE = "true";

	protected static final String API_GATEWAY_ENABLED = "APIGatewayEnabled";

	protected static final String API_PORTAL_ENABLED = "APIPortalEnabled";

	protected static final String SUBDOMAIN ="subdomain";

	/**
	 * Removed from the generated assertion text before it is sent.
	 */
	protected static final String ROLENAME  ="RoleName:";

	public static final String BEAN_NAME = "portalPublishManager";
	private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();

	@Override
	public ApiGatewayRestRequestBuilder generateRestRequestBuilderForApiPortal(String portalGatewayId,ApiGatewayRestMethod method, Object payload, String pathParam)
			throws ApiGatewayPublishException {

		PersistenceHandler.GatewayPersistenceHandler<String, PortalGateway> portalGatewayPersistenceHandler =
				PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.PORTALGATEWAY);
		// A missing gateway skips the whole block and ends in message 0007.0009.
		PortalGateway gateway = portalGatewayPersistenceHandler.getEntity(portalGatewayId);
		if (gateway != null) {
			ApiGatewayRestRequestBuilder builder = new ApiGatewayRestRequestBuilder(
					gateway.getExternalPortal().getEndpointURL());

			String username = gateway.getExternalPortal().getEndpointUsername();
			try {
				// Read for every request, even when the SAML branch ignores it, so a missing
				// secret fails both paths.
				String password = passmanStoreReader.readSecret(gateway.getId() + "APIPORTAL");
                switch (method) {
					case GET:
						builder.addMethod(ApiGatewayRestMethod.GET);
						break;
					case POST:
						builder.addMethod(ApiGatewayRestMethod.POST);
						break;
					case PUT:
						builder.addMethod(ApiGatewayRestMethod.PUT);
						break;
					case DELETE:
						builder.addMethod(ApiGatewayRestMethod.DELETE);
						break;
					case HEAD:
						builder.addMethod(ApiGatewayRestMethod.HEAD);
						break;
					case PATCH:
						builder.addMethod(ApiGatewayRestMethod.PATCH);
						break;
					default:
						// This exception is caught below and rewrapped, so callers see message
						// 0007.0003 with it as the cause.
						throw new ApiGatewayPublishException("Client is supported only for GET, POST, PATCH and DELETE");
				}
				if (GATEWAY_ADMIN_USER.equals(username)) {
					String samlAssertion = getSAMLAssertion(gateway.getExternalPortal().getEndpointTenant());
					if (samlAssertion == null) {
						throw new Exception("Retrieving the IC SAML assertion failed.");
					}
					// Encodes for a header, then turns "+" into "%20" and restores ! ' ( ) ~
					// literally; e.g. "a b(c)" encodes to "a+b%28c%29" and ends as "a%20b(c)".
					samlAssertion = URLEncoder.encode(samlAssertion, "UTF-8").
							replaceAll("\n", "")
							.replaceAll("\\+", "%20")
							.replaceAll("\\%21", "!")
							.replaceAll("\\%27", "'")
							.replaceAll("\\%28", "(")
							.replaceAll("\\%29", ")")
							.replaceAll("\\%7E", "~");
					builder.addHeader("SAMLAssertion", samlAssertion);
					builder.addHeader("Tenant-Subdomain", gateway.getExternalPortal().getEndpointTenant());
				} else {
					builder.addBasicAuthentication(username, password);
				}

				// The portal tenant is sent as a query parameter on every request, whichever
				// authentication is used.
				builder.addQueryParam("tenant", gateway.getExternalPortal().getEndpointTenant());
				builder.addPathParam(pathParam);
				// A body is attached only when one is given and the method is POST, PUT or PATCH;
				// GET and DELETE never carry one.
				if (payload != null && (method == ApiGatewayRestMethod.POST || method == ApiGatewayRestMethod.PUT ||
						method == ApiGatewayRestMethod.PATCH)) {
					builder.addPayload(payload);
				}
			} catch (Exception e) {
				LocalizedMessage msg = new LocalizedMessage();
				msg.setMessageKey("0007.0003");
				msg.setMessageSubstitutions(new Object[] { "API-PORTAL" });
				throw new ApiGatewayPublishException(msg.getMessage(), e);
			}
			return builder;
		}
		LocalizedMessage msg = new LocalizedMessage();
		msg.setMessageKey("0007.0009");
		msg.setMessageSubstitutions(new Object[] { "API-PORTAL" });
		throw new ApiGatewayPublishException(msg.getMessage());
	}

	/**
	 * Returns "" unless the "cloudConfig" configuration has a String value for the tenant-id
	 * property.
	 */
	private String getCloudTenantID() {
		String tenantID="";
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration("cloudConfig");

		if (config.getProperties().containsKey("integration_cloud_tenant_id") &&
				config.getProperties().get("integration_cloud_tenant_id") instanceof String) {
			tenantID = (String) config.getProperties().get("integration_cloud_tenant_id");
		}
		return tenantID;
	}

	/**
	 * Builds attributes for the system user with both product flags enabled, the fixed permission
	 * string, the cloud tenant id and the given subdomain, plus one administrators group; any
	 * failure is wrapped.
	 */
	private String getSAMLAssertion(String tenantID) throws ApiGatewayPublishException {
		try {
			Map<String, String> attributes = new HashMap<>();
			attributes.put(USERNAME, GATEWAY_ADMIN_USER);
			attributes.put(FIRSTNAME, GATEWAY_ADMIN_USER);
			attributes.put(LASTNAME, GATEWAY_ADMIN_USER);
			attributes.put(API_GATEWAY_ENABLED, TRUE);
			attributes.put(API_PORTAL_ENABLED, TRUE);
			attributes.put(CLOUD_PERMISSION_BIT, "1111111111111111111111111111111100000000000000000000000000000011");
			attributes.put(TENANT_ID, getCloudTenantID());
			attributes.put(SUBDOMAIN, tenantID);

			Set<String> groups = new HashSet<>();
			groups.add("API-Gateway-Administrators");

			String assertion = SAMLAssertionUtil.getInstance().getAssertion(GATEWAY_ADMIN_USER, groups, attributes);
			// Every "RoleName:" occurrence is removed from the assertion text.
			return assertion.replace(ROLENAME,"");
		} catch (Exception e) {
			throw new ApiGatewayPublishException("Issue occurred while generating internal assertion. ", e);
		}
	}
}
