/*
 * Converts bulk OAuth2 client deployment and undeployment payloads between webMethods IData trees
 * and the gateway's request and response POJOs. On the request side, a public entry point looks up
 * the "med:oauth2Tokens" document under the caller's cursor. It then walks its array of per-client
 * entries and appends one POJO per entry to the caller's list. On the response side, each response
 * POJO becomes its own IData document. These are wrapped in one container that is inserted under a
 * response key on the caller's cursor. Every cursor opened here is destroyed before its method
 * returns, including when an exception is thrown.
 */
package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Converts OAuth2 client deployment payloads between IData and POJOs.
 *
 * {@code iDataToOAuth2ClientDeployRequest(IDataCursor, List<OAuth2ClientDeploymentInput>)} and
 * {@code iDataToOAuth2ClientUndeploymentRequest(IDataCursor, List<OAuth2ClientUndeploymentInput>)} will read
 * the deployment/undeployment requests from an IDataCursor and create a POJO collection from the deployment/undeployment
 * input.
 * {@code oAuth2ClientsDeployResponseToIdata(IDataCursor, Collection(OAuth2ClientDeploymentResponse) } and
 * {@code oAuth2ClientsUndeployResponseToIdata(IDataCursor, Collection(OAuth2ClientUndeploymentResponse)} will take
 * POJO collections representing the results of bulk deployment/undeployment requests and populate
 * the appropriate response data in the IDataCursor.
 */
public class OAuth2ClientPayloadConvertor extends ConsumerAppsSimplePayloadConverter {
	/**
	 * Used only to log request counts after parsing and to log, at debug level, a missing response
	 * in createAccessTokensOutput.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2ClientPayloadConvertor.class,
			ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

	/**
	 * Both the deploy and the undeploy parsers start from this document; only the array key
	 * beneath it differs between the two.
	 */
	private static final String OAUTH2_CLIENT_TOP_LEVEL = "med:oauth2Tokens";
	private static final String OAUTH2_CLIENT__DEPLOYMENT_INPUTS = "med:deployOauth2TokenInput";
	private static final String OAUTH2_CLIENT_DEPLOYMENT_RESPONSE = "med:deployOauth2TokenResponse";
	private static final String ONE_CLIENT_DEPLOY_RESPONSE = "med:deployOauth2TokenOutput";
	private static final String CA_KEY_KEY = "med:uddiKey";
	private static final String OAUTH2_CLIENT_ID = "med:clientID";
	private static final String OAUTH2_TOKEN_ACCESS_TOKEN = "med:accessToken";
	private static final String OAUTH2_TOKEN_SERVICE_NAME = "med:serviceName";
	private static final String OAUTH2_CLIENT_NAME = "med:clientName";
	private static final String OAUTH2_CLIENT_TOKEN_REFRESH_INTERVAL = "med:tokenRefreshInterval";
	private static final String OAUTH2_ACCESS_TOKEN_RETRY_LIMIT = "med:accessTokenRetryLimit";
	private static final String OAUTH2_CLIENT_REDIRECT_URI_LIST = "med:redirectUriList";
	private static final String OAUTH2_CLIENT_REDIRECT_URI = "med:redirectUri";
	private static final String OAUTH2_CLIENT_SECRET = "med:clientSecret";
	private static final String OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI = "med:accessTokenRequestURI";
	private static final String OAUTH2_CLIENT_ACCESS_TOKEN_URI = "med:tokenRequestURI";
	private static final String OAUTH2_CLIENT_UNDEPLOYMENT_INPUTS = "med:undeployOAuth2ClientInput";
	private static final String OAUTH2_CLIENT_UNDEPLOYMENT_RESPONSE = "med:undeployOAuth2ClientsResponse";
	private static final String OAUTH2_CLIENT_UNDEPLOYMENT_OUTPUT = "med:undeployOAuth2ClientOutput";

	/**
	 *
	 * @param crs
	 *            IDataCursor representing the deployment request.
	 * @param deployInput
	 *            Collection containing individual POJO representations of individual deployment requests contain in the
	 *            input data
	 * @throws DatatypeConfigurationException
	 *             on IDL exceptions
	 */
	public static void iDataToOAuth2ClientDeployRequest(IDataCursor crs, List<OAuth2ClientDeploymentInput> deployInput)
			throws DatatypeConfigurationException {

		// If the top-level document is absent, the method returns without touching deployInput, so
		// callers get an unchanged list rather than an error.
		IData appsData = IDataUtil.getIData(crs, OAUTH2_CLIENT_TOP_LEVEL);

		if (appsData != null) {
			IDataCursor appsCsr = appsData.getCursor();

			try {
				IData[] allDetails;

				// A missing or empty array leaves the list as it was; a present array adds exactly
				// one entry per element, in array order.
				allDetails = IDataUtil.getIDataArray(appsCsr, OAUTH2_CLIENT__DEPLOYMENT_INPUTS);

				if (allDetails != null) {
					// Overload resolution picks the Collection<OAuth2ClientDeploymentInput>
					// variant, because a deployment list is not a
					// List<OAuth2ClientUndeploymentInput>.
					extractDeploymentsDetails(allDetails, deployInput);
				}
			} finally {
				if (appsCsr != null) {
					// The nested cursor belongs to this method; the caller's cursor crs is left
					// open.
					appsCsr.destroy();
				}
			}
		}

	}

	/**
	 *
	 * @param crs
	 *            IDataCursor representing the undeployment request.
	 * @param undeployInput
	 *            Collection containing individual POJO representations of individual undeployment requests contain in
	 *            the input data
	 */
	public static void iDataToOAuth2ClientUndeploymentRequest(IDataCursor crs,
			List<OAuth2ClientUndeploymentInput> undeployInput) {
		// Mirrors the deploy path: an absent "med:oauth2Tokens" document means nothing is added to
		// undeployInput.
		IData appsData = IDataUtil.getIData(crs, OAUTH2_CLIENT_TOP_LEVEL);

		if (appsData != null) {
			IDataCursor appsCsr = appsData.getCursor();

			try {
				IData[] allDetails;

				allDetails = IDataUtil.getIDataArray(appsCsr, OAUTH2_CLIENT_UNDEPLOYMENT_INPUTS);

				if (allDetails != null) {
					// This resolves to the List<OAuth2ClientUndeploymentInput> overload, which
					// fills each entry from the "med:key" and "med:client-id" fields.
					extractDeploymentsDetails(allDetails, undeployInput);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}

	/**
	 * build an IDataCursor containing data representing the OAuth2Clients result of the bulk deployment request
	 *
	 * @param deployResponses
	 *            the result of the deployment request
	 * @param csr
	 *            the cursor to insert the result to
	 */
	public static void oAuth2ClientsDeployResponseToIdata(IDataCursor csr,
			Collection<OAuth2ClientDeploymentResponse> deployResponses) {
		// A HashSet is used, so the order of the output array follows set iteration rather than
		// the order of deployResponses. Entries that compare equal as IData appear only once.
		Collection<IData> inDatas = new HashSet<IData>();
		for (OAuth2ClientDeploymentResponse nextResponse : deployResponses) {
			inDatas.add(createDeployResponse(nextResponse));
		}

		// The flag true selects "med:deployOauth2TokenOutput" as the array key inside the wrapper
		// document.
		IData respData = combineResponseData(inDatas, true);

		// The wrapper is inserted after the cursor's current position, so the caller controls
		// where it lands within the pipeline.
		csr.insertAfter(OAUTH2_CLIENT_DEPLOYMENT_RESPONSE, respData);
	}

	/**
	 * build an IDataCursor containing data representing the OAuth2Clients result of the bulk undeployment request
	 *
	 * @param deployResponses
	 *            the result of the undeployment request
	 * @param csr
	 *            the cursor to insert the result to
	 */
	public static void oAuth2ClientsUndeployResponseToIdata(IDataCursor csr,
			Collection<OAuth2ClientUndeploymentResponse> deployResponses) {
		// As on the deploy side, the set discards the input order of the undeployment responses.
		Collection<IData> inDatas = new HashSet<IData>();
		for (OAuth2ClientUndeploymentResponse nextResponse : deployResponses) {
			inDatas.add(createUndeployResponse(nextResponse));
		}

		// The flag false makes the wrapper hold the entries under
		// "med:undeployOAuth2ClientOutput".
		IData respData = combineResponseData(inDatas, false);

		csr.insertAfter(OAUTH2_CLIENT_UNDEPLOYMENT_RESPONSE, respData);
	}

	/**
	 * Appends each parsed entry to deployInput, which may already contain entries. The log reports
	 * the sizes before and after, so a list of 2 given 3 elements logs 2 and 5.
	 */
	private static void extractDeploymentsDetails(IData[] allDetails,
			Collection<OAuth2ClientDeploymentInput> deployInput) throws DatatypeConfigurationException {
		int startingRequestCount = deployInput.size();
		for (IData nextData : allDetails) {
			OAuth2ClientDeploymentInput deployRequest = extractDeploymentsDetails(nextData);
			deployInput.add(deployRequest);
		}

		// The params array is built only when the trace check passes, which avoids the allocation
		// on the common path.
		if(LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = deployInput.size();
			final Object[] params = new Object[] {"update", startingRequestCount, endingRequestCount};
			LOG_RES.logger().info("0030.0624", params);
		}
	}

	/**
	 * Same counting and logging as the deployment overload, but each element is parsed with
	 * extractUndeploymentsDetails.
	 */
	private static void extractDeploymentsDetails(IData[] allDetails, List<OAuth2ClientUndeploymentInput> undeployInput) {
		int startingRequestCount = undeployInput.size();
		for (IData nextData : allDetails) {
			OAuth2ClientUndeploymentInput deployRequest = extractUndeploymentsDetails(nextData);
			undeployInput.add(deployRequest);
		}

		if(LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = undeployInput.size();
			final Object[] params = new Object[] {"update", startingRequestCount, endingRequestCount};
			LOG_RES.logger().info("0030.0624", params);
		}
	}

	/**
	 * The result holds only the key and client id; any other fields in the element are ignored.
	 */
	private static OAuth2ClientUndeploymentInput extractUndeploymentsDetails(IData nextData) {
		OAuth2ClientUndeploymentInput returnRequest = null;

		IDataCursor csr = nextData.getCursor();
		returnRequest = new OAuth2ClientUndeploymentInput();
		// The undeploy element uses "med:key" and "med:client-id", not the "med:uddiKey" and
		// "med:clientID" keys read on the deploy side.
		returnRequest.setKey(IDataUtil.getString(csr, "med:key"));
		returnRequest.setClientID(IDataUtil.getString(csr, "med:client-id"));
		csr.destroy();
		return returnRequest;
	}

	/**
	 * Builds one deployment POJO from a single array element; absent string fields are passed to
	 * the setters as null.
	 */
	private static OAuth2ClientDeploymentInput extractDeploymentsDetails(IData nextData)
			throws DatatypeConfigurationException {
		OAuth2ClientDeploymentInput returnRequest = null;

		IDataCursor csr = nextData.getCursor();

		try {
			returnRequest = new OAuth2ClientDeploymentInput();
			// The name is fixed because the element supplies none; every deployment input gets the
			// same name.
			returnRequest.setName("oAuth2Token"); // TODO :- Hardcoded in the
													// Absence of asset name.
			returnRequest.setKey(IDataUtil.getString(csr, CA_KEY_KEY));
			returnRequest.setVersion(IDataUtil.getString(csr, "med:version"));
			returnRequest.setAccessToken(IDataUtil.getString(csr, OAUTH2_TOKEN_ACCESS_TOKEN));
			returnRequest.setClientId(IDataUtil.getString(csr, OAUTH2_CLIENT_ID));
			returnRequest.setServiceName(IDataUtil.getString(csr, OAUTH2_TOKEN_SERVICE_NAME));
			returnRequest.setOwner(IDataUtil.getString(csr, "med:owner"));
			returnRequest.setClientName(IDataUtil.getString(csr, OAUTH2_CLIENT_NAME));
			returnRequest.setClientSecret(IDataUtil.getString(csr, OAUTH2_CLIENT_SECRET));
			returnRequest.setAccessTokenRetryLimit(IDataUtil.getString(csr, OAUTH2_ACCESS_TOKEN_RETRY_LIMIT));
			returnRequest.setPartnerid(IDataUtil.getString(csr, "med:partnerId"));
			String tokenRefreshIntervalString = IDataUtil.getString(csr, OAUTH2_CLIENT_TOKEN_REFRESH_INTERVAL);

			// The interval is set only when the field is present; otherwise the POJO keeps its
			// default.
			if (tokenRefreshIntervalString != null) {
				try{
					// Parsing "30" sets 30, while "30s" or " 30" throws NumberFormatException,
					// which ends the whole parse and propagates to the caller.
					Integer tokenRefreshInterval = Integer.valueOf(tokenRefreshIntervalString);
					returnRequest.setTokenRefreshInterval(tokenRefreshInterval);
				}catch (Exception e) {
					throw e;
				}
			}

			// The list is read as a plain Object because getRedirectUriList checks its type before
			// using it.
			Object tempRedirectUri = IDataUtil.get(csr, OAUTH2_CLIENT_REDIRECT_URI_LIST);
			if(tempRedirectUri!=null){
				getRedirectUriList(returnRequest, tempRedirectUri);
			}
			returnRequest.setCertificateString(IDataUtil.getString(csr, "med:wss-cert"));
			// Both helpers read from the same element cursor, so they must run before the finally
			// block destroys it.
			extractIpAddresses(csr, returnRequest);
			extractIdTokens(csr, returnRequest);
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	/**
	 * Anything other than an IData document under the list key is ignored, and the POJO's redirect
	 * list stays unset.
	 */
	private static void getRedirectUriList(OAuth2ClientDeploymentInput returnRequest, Object tempRedirectUri) {
		if (tempRedirectUri instanceof IData) {
			IData redirectIData = (IData) tempRedirectUri;
			IDataCursor cursor = redirectIData.getCursor();
			try {
				String[] tempUriString = IDataUtil.getStringArray(cursor, OAUTH2_CLIENT_REDIRECT_URI);
				if (tempUriString != null) {
					// Arrays.asList returns a fixed-size list backed by the IData's string array,
					// so adding to or removing from it later throws.
					List<String> redirectUriList = Arrays.asList(tempUriString);
					returnRequest.setRedirectUriList(redirectUriList);
				}
			} finally {
				cursor.destroy();
			}
		}
	}

	/**
	 * Both branches copy the set into an array sized to it. An empty collection yields a wrapper
	 * holding a zero-length array, not an empty document.
	 */
	protected static IData combineResponseData(Collection<IData> inDatas, boolean deploy) {
		IData returnData = IDataFactory.create();

		IDataCursor casCsr = returnData.getCursor();

		try {
			if (deploy) {
				IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
				casCsr.insertAfter(ONE_CLIENT_DEPLOY_RESPONSE, respData);
			} else {
				IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
				casCsr.insertAfter(OAUTH2_CLIENT_UNDEPLOYMENT_OUTPUT, respData);
			}
		} finally {
			casCsr.destroy();
		}

		return returnData;
	}

	/**
	 * Each deploy response becomes a document holding the key, status code, status message and a
	 * nested document of token request URIs.
	 */
	private static IData createDeployResponse(OAuth2ClientDeploymentResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			// The response key goes under "med:uddiKey", matching the key field read from
			// deployment requests.
			csr.insertAfter(CA_KEY_KEY, inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());


			// The nested document is always inserted, even when it holds no URIs, so consumers can
			// rely on the key being present.
			IData endpointsData = createAccessTokensOutput(inResponse);
			csr.insertAfter(OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI, endpointsData);
		} finally {
			csr.destroy();
		}
		return returnData;
	}


	/**
	 * Returns an empty document when the response is null or has no URI collection. Otherwise the
	 * collection is copied into a String[] under "med:tokenRequestURI", in its iteration order.
	 */
	private static IData createAccessTokensOutput(OAuth2ClientDeploymentResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			if(inResponse != null){
				Collection<String> accessTokenList = inResponse.getAccessTokenRequestUri();
				if(accessTokenList != null){
					String[] epArray = accessTokenList.toArray(new String[accessTokenList.size()]);
					csr.insertAfter(OAUTH2_CLIENT_ACCESS_TOKEN_URI, epArray);
				}
			}else{
				LOG_RES.logger().debug("0030.0513", new Object[]{"AccessTokenURIs"});
			}
		} finally {
			csr.destroy();
		}
		return returnData;
	}

	/**
	 * Undeploy responses carry no nested data, only the key plus status code and message.
	 */
	private static IData createUndeployResponse(OAuth2ClientUndeploymentResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			// Uses "med:key" to match the key field read from undeployment requests.
			csr.insertAfter("med:key", inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}

}
