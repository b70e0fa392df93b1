/*
 * Publishes one portal gateway's connection details to an external API portal as a provider entry,
 * and later republishes, deletes, reads or lists communities against that portal. Each public
 * operation builds a repository path, and the write operations also build a JSON provider payload
 * from the wrapped PortalGateway. The REST request is obtained from the PortalPublishManager bean,
 * executed, and its status and body mapped to a string result or an ApiGatewayPublishException.
 * The refId returned by a publish is what republish, delete and read later address through
 * gateway.getRefId(), so a publish must happen before those calls.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.PortalGatewayConfiguration;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.data.APIProviderInstance;
import com.zallador.apigateway.portalinteractions.data.NotificationPlugin;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.apigateway.util.SystemInfo;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalGatewayPublisher {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortalGatewayManager.class,
			ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * The single gateway all operations act on: its id keys the portal lookup, the secret read and
	 * the payload UUID, and its refId addresses the existing provider entry.
	 */
	private PortalGateway gateway;
	/**
	 * Shared by every instance; reads stored secrets by a gateway-specific key.
	 */
	private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();

	public PortalGatewayPublisher(PortalGateway gateway) {
		this.gateway = gateway;

	}

	/**
	 * POSTs a fresh payload to the bare providers path and returns the new entry's id as parsed
	 * from the portal response.
	 */
	public String publishGatewayToPortal() throws ApiGatewayPublishException {
		String path = generateProviderBasePath();
		logger.debugString("Publishing the configuration to API portal. Target path : " + path);
		APIProviderInstance payload = generatePayloadForPublish();
		return publishToPortal(payload, path);
	}

	public String republishToPortal() throws ApiGatewayPublishException {
		// For refId "r1" the target becomes "/abs/apirepository/providers/r1", which is then
		// updated with PUT.
		String path = generateProviderBasePath() + "/" + gateway.getRefId();
		logger.debugString("Republish the configuration to API portal. Target refId : " + path);
		APIProviderInstance payload = generatePayloadForPublish();
		return republishGatewayToPortal(payload, path);
	}

	public String deleteFromPortal() throws ApiGatewayPublishException {
		String refId = gateway.getRefId();
		logger.debugString(String.format("Delete the configuration from API portal. Target refId : %s", refId));
		return deleteGatewayFromPortal(refId);
	}

    public String getFromPortal() throws ApiGatewayPublishException {
        // The relative path is made absolute by generateAbsolutePath, so it hits the same
        // "/abs/apirepository/providers/<refId>" resource that republish updates.
        String path = "providers/" + gateway.getRefId();
        logger.debugString(String.format("Retrieve the configuration from API portal. Target refId : %s ", path));
        return getGatewayFromPortal(path);
    }

	public String readCommunitiesFromPortal() throws ApiGatewayPublishException {
		// Resolves to "/abs/apirepository/communities"; the raw response body is returned without
		// parsing.
		return readFromPortal("communities");
	}

	private String readFromPortal(String relativePathParam) throws ApiGatewayPublishException {
		return getGatewayFromPortal(relativePathParam);
	}

	private PortalPublishManager getPortalPublishManager() {
		return (PortalPublishManager) BeanConfigUtil.getInstance()
				.getBean(PortalPublishManager.BEAN_NAME);
	}

	// Serializes the payload for logging without the encoded credentials
	private String toLoggablePayload(ObjectMapper mapper, APIProviderInstance payload) throws IOException {
		String credentials = payload.getCredentials();
		// The encoded credentials are removed only for the log text; the finally block restores
		// them even if serialization throws, so the payload stays usable by the caller.
		payload.setCredentials(null);
		try {
			return mapper.writeValueAsString(payload);
		} finally {
			payload.setCredentials(credentials);
		}
	}

	private String publishToPortal(APIProviderInstance payload, String pathParam) throws ApiGatewayPublishException {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// Serialized before the logging copy, so the request body keeps the credentials.
			String payloadString = objectMapper.writeValueAsString(payload);
			logger.debug("0007.0026", toLoggablePayload(objectMapper, payload));

			ApiGatewayRestRequestBuilder builder = getPortalPublishManager().generateRestRequestBuilderForApiPortal(gateway.getId(), ApiGatewayRestMethod.POST,
					payloadString, pathParam);
			ApiGatewayRestResponse response = builder.build().execute();
			// Any 2xx status counts as success; everything else falls into the error branches
			// below.
			if (response.getCode() >= 200 && response.getCode() < 300) {
				logger.debug("0007.0027");
				ObjectMapper mapper = new ObjectMapper();
				//convert JSON string to Map
				Map<String, String> map = mapper.readValue(response.getData(), HashMap.class);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String link = entry.getValue();
					logger.debugString(String.format("PortalResponse for APIPortal : %s ", link));
					// Keeps the last path segment, e.g. ".../providers/abc123" gives "abc123"; a
					// value with no '/' is returned whole because lastIndexOf returns -1.
					return link.substring(link.lastIndexOf('/') + 1);
				}
				return null;
			} else {
				String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
				// 401 and 403 get the authorization message with status code and body; all other
				// failures get the generic message with the body.
				if (response.getCode() == 401 || response.getCode() == 403) {
					LocalizedMessage msg = LOG_RES.newMessage("0007.0013", response.getCode(),
							new String(response.getData(), apiGatewayCharsetEncoding));
					logger.error("0007.0013", response.getCode(),
							new String(response.getData(), apiGatewayCharsetEncoding));
					throw new ApiGatewayPublishException(msg.getMessage());
				} else {
					String responseMsg = new String(response.getData(), apiGatewayCharsetEncoding);
					LocalizedMessage msg = LOG_RES.newMessage("0007.0014", responseMsg);
					logger.error("0007.0014", "Error Code: " + response.getCode() + ", " + responseMsg);
					throw new ApiGatewayPublishException(msg.getMessage());
				}
			}
		}  catch (IOException e) {
			throw new ApiGatewayPublishException("Unable to parse the payload.", e);
		}
	}

	private String republishGatewayToPortal(APIProviderInstance payload, String pathParam) throws ApiGatewayPublishException {

		try {
			// Obtains the same bean as getPortalPublishManager, typed through the interface.
			PortalPublishManagerIF mgr = (PortalPublishManagerIF) BeanConfigUtil.getInstance()
					.getBean(PortalPublishManager.BEAN_NAME);

			String payloadStr = new ObjectMapper().writeValueAsString(payload);
			logger.debug("0007.0026", toLoggablePayload(new ObjectMapper(), payload));

			ApiGatewayRestRequestBuilder builder = mgr.generateRestRequestBuilderForApiPortal(gateway.getId(), ApiGatewayRestMethod.PUT, payloadStr, pathParam);
			ApiGatewayRestResponse response = builder.build().execute();
			int responseCode = response.getCode();
			byte[] data = response.getData();
			if (responseCode >= 200 && responseCode < 300) {
				ObjectMapper mapper = new ObjectMapper();
				//convert JSON string to Map
				Map<String, String> map = mapper.readValue(data, HashMap.class);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// Unlike publish, the first value is returned as-is, not trimmed to its last
					// segment; an empty object falls through to the null at the end.
					String refId = entry.getValue();
					return refId;
				}
			} else {
				String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
				if (responseCode == 401 || responseCode == 403) {
					LocalizedMessage msg = LOG_RES.newMessage("0007.0013", responseCode,
							new String(data, apiGatewayCharsetEncoding));
					logger.error("0007.0013", responseCode,
							new String(data, apiGatewayCharsetEncoding));
					throw new ApiGatewayPublishException(msg.getMessage());
				} else {
					String responseMsg = new String(data, apiGatewayCharsetEncoding);
					LocalizedMessage msg = LOG_RES.newMessage("0007.0014", responseMsg);
					logger.error("0007.0014", "Error Code: " + responseCode + ", " + responseMsg);
					throw new ApiGatewayPublishException(msg.getMessage());
				}
			}
		} catch (IOException e) {
			throw new ApiGatewayPublishException("Unable to parse the payload", e);
		}

		return null;
	}


	private String deleteGatewayFromPortal(String refId) throws ApiGatewayPublishException {
		PortalPublishManagerIF mgr = (PortalPublishManagerIF) BeanConfigUtil.getInstance()
				.getBean(PortalPublishManager.BEAN_NAME);
		ApiGatewayRestRequestBuilder builder = mgr.generateRestRequestBuilderForApiPortal(gateway.getId(), ApiGatewayRestMethod.DELETE, null,
				"/abs/apirepository/providers/" + refId);
		ApiGatewayRestResponse response = builder.build().execute();
		// Decoded before the status check so both the success result and the error messages reuse
		// the same text.
		String responseStr= getAsString(response.getData());
		if (response.getCode() >= 200 && response.getCode() < 300) {
			return responseStr;
		} else {
			if (response.getCode() == 401 || response.getCode() == 403) {
				LocalizedMessage msg = LOG_RES.newMessage("0007.0013", response.getCode(),
						responseStr);
				logger.error("0007.0013", response.getCode(),
						responseStr);
				throw new ApiGatewayPublishException(msg.getMessage());
			} else {
				LocalizedMessage msg = LOG_RES.newMessage("0007.0014", responseStr);
				logger.error("0007.0014", "Error Code: " + response.getCode() + ", " + responseStr);
				throw new ApiGatewayPublishException(msg.getMessage());
			}
		}
	}

	/**
	 * Falls back to UTF-8 when the configured charset name is not supported.
	 */
	private String getAsString(byte[] byteInput) {
		try {
			return new String(byteInput, Utils.getAPIGatewayCharsetEncoding());
		} catch (UnsupportedEncodingException e) {
			return new String(byteInput, StandardCharsets.UTF_8);
		}
	}

	private String getGatewayFromPortal(String relativePathParam) throws ApiGatewayPublishException {
		PortalPublishManagerIF mgr = (PortalPublishManagerIF) BeanConfigUtil.getInstance()
				.getBean(PortalPublishManager.BEAN_NAME);

		String pathParam =  generateAbsolutePath(relativePathParam);

		ApiGatewayRestRequestBuilder builder = mgr.generateRestRequestBuilderForApiPortal(gateway.getId(), ApiGatewayRestMethod.GET, null, pathParam);
		// No status check here: the body is returned for any response code, including errors.
		ApiGatewayRestResponse response = builder.build().execute();
		try {
			return new String(response.getData(), Utils.getAPIGatewayCharsetEncoding());
		} catch (UnsupportedEncodingException e) {
			return new String(response.getData(), StandardCharsets.UTF_8);
		}
	}

	private APIProviderInstance buildAPIProviderPayload(PortalGateway gateway) throws ApiGatewayPublishException {
		APIProviderInstance providerInstance = new APIProviderInstance();
		// The gateway id must be in UUID form; otherwise UUID.fromString throws
		// IllegalArgumentException, which is not wrapped.
		providerInstance.setApiportaluuid(UUID.fromString(gateway.getId()));

		//get host-credentials
		String username = gateway.getGatewayUsername();
		try {
			// The gateway's own secret lives under id + "GATEWAY", separate from the "APIPORTAL"
			// key the manager uses for portal login.
			String password = passmanStoreReader.readSecret(gateway.getId() + "GATEWAY");
			// Basic-auth style value: for user "u" and password "p" the bytes of "u:p" encode to
			// "dTpw".
			String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(Utils.getAPIGatewayCharsetEncoding()));
			providerInstance.setCredentials(credentials);
		} catch (Exception e) {
			LocalizedMessage msg = LOG_RES.newMessage("0007.0003", "API-PORTAL",
					gateway.getId());
			logger.error("0007.0003", "API-PORTAL",
					gateway.getId());
			throw new ApiGatewayPublishException(msg.getMessage(), e);
		}

		//get version from service
		String version = getVersion();
		providerInstance.setName(gateway.getGatewayName());
		providerInstance.setShortDescription(gateway.getGatewayDescription());
		// The same description fills both the short and the long description.
		providerInstance.setLongDescription(gateway.getGatewayDescription());
		providerInstance.setVersion(version);
		providerInstance.setNotificationPlugins(getNotificationConfiguration(gateway.getGatewayURL()));
		providerInstance.setProviderurl(gateway.getGatewayURL());
		providerInstance.setStageName(gateway.getStageName());

		return providerInstance;
	}
	/**
	 * Builds exactly one HTTP plugin telling the portal to POST JSON to the gateway URL followed
	 * by "/rest/apigateway/accesstokens".
	 */
	private List<NotificationPlugin> getNotificationConfiguration(String url) {
		NotificationPlugin plugin = new NotificationPlugin();
		plugin.setId(NotificationPlugin.Type.HTTP);
		Map<String, String> pluginMap = plugin.getPluginParameters();
		pluginMap.put(PortalGatewayConfiguration.PROVIDER_PUBLISH_ENDPOINT.getProperty(),
				new StringBuilder().append(url).append("/rest/apigateway/").append("accesstokens").toString());
		pluginMap.put(PortalGatewayConfiguration.PROVIDER_PUBLISH_METHOD.getProperty(), "POST");
		pluginMap.put(PortalGatewayConfiguration.PROVIDER_PUBLISH_CONTENT_TYPE.getProperty(), "application/json");
		plugin.setPluginParameters(pluginMap);
		List<NotificationPlugin> notificationPluginList = new ArrayList<>();
		notificationPluginList.add(plugin);
		return notificationPluginList;
	}
	private String getVersion() {
		IData idata = null;
		String version = null;
		try {
			idata = SystemInfo.getGatewayPackageInfo();
		} catch (Exception e1) {
			logger.error("SystemInfo.getSystemInfoAsIData() failed: " + e1.getMessage());
		}
		if (idata != null) {
			version = IDataUtil.getString(idata.getCursor(), "version");
			if (version != null && !version.isEmpty() && version.length() > 3) {
				version = version.substring(0, 4);
			}
			// The fallback applies only when package info was read; if that read failed, idata
			// stays null and the method returns null.
			if (version == null || version.isEmpty()) {
				version = "10.2"; // default value set when there is a error fetching version
			}
		}

		return version;
	}
	
	private APIProviderInstance generatePayloadForPublish() throws ApiGatewayPublishException {
		return buildAPIProviderPayload(gateway);
	}

	private String generateProviderBasePath() {
		// Shared prefix for publish, republish and, written out, delete.
		return "/abs/apirepository/providers";
	}

	private String generateAbsolutePath(String relativePath) {
		return "/abs/apirepository/" + relativePath;
	}
}
