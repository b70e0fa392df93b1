/*
 * Deploys and undeploys OAuth2 clients as gateway applications, one request at a time, adding each
 * outcome to a ConsolidatedResponses. A deploy validates the request and registers the client with
 * the default authorization server through the application manager's OAuth2 manager. It then
 * checks that registration reported OK and creates or updates the application with an OAuth2
 * token. An undeploy validates the request and removes the application. Collaborators are looked
 * up by bean name from BeanConfigUtil on every call.
 */
package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.apigateway.api.model.application.OAuth2ClientRegistrationOutput;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.security.oauth2.IDefaultAuthServerHelper;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Class for performing OAuth2 deployment/undeployment related operation.
 */
public class OAuth2Deployer extends ApplicationDeployer {

	public static final String BEAN_NAME = "oAuth2Deployer";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2Deployer.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

	/**
	 * Runs a full deploy for each request, including registration to the service. Validation,
	 * registration-status and persistence failures become FAILED responses and the loop continues.
	 * An exception thrown while registering the client ends the loop.
	 */
	public void deployOAuth2Clients(final ConsolidatedResponses inResponses, final Collection<OAuth2ClientDeploymentInput> updateRequests) {
		for (final OAuth2ClientDeploymentInput nextRequest : updateRequests) {
			final OAuth2ClientDeploymentResponse response = deployOAuth2Client(nextRequest,false);
			inResponses.addOAuth2ClientDeploymentResponses(response);
		}
	}
	
	/**
	 * Same as deployOAuth2Clients but with isPrepare true, so applications are created and updated
	 * without being registered to the service.
	 */
	public void handlePrepareRequests(final ConsolidatedResponses inResponses, final Collection<OAuth2ClientDeploymentInput> updateRequests) {
	 for (final OAuth2ClientDeploymentInput nextRequest : updateRequests) {
         final OAuth2ClientDeploymentResponse response = deployOAuth2Client(nextRequest,true);
         inResponses.addOAuth2ClientDeploymentResponses(response);
     }
	}
	public void undeployOAuth2Clients(final ConsolidatedResponses responses, final Collection<OAuth2ClientUndeploymentInput> undeployRequests) throws Exception {
		for (final OAuth2ClientUndeploymentInput nextRequest : undeployRequests) {
			final OAuth2ClientUndeploymentResponse response = undeployOAuth2Client(nextRequest);
			responses.addOAuth2ClientUndeploymentResponses(response);
		}
	}

	/**
	 * Steps run in a fixed order. Validation comes first, then a missing redirect URI list is
	 * replaced by a one-element default list. Next the client is registered on the authorization
	 * server, and the application is persisted only after a registration status of OK. The default
	 * list is set on inRequest even when validation fails, and createClientRegistrationInput later
	 * sends it. Only exceptions from persisting are caught here; they become FAILED responses with
	 * the exception message, or the default fail text when that message is empty.
	 */
	private OAuth2ClientDeploymentResponse deployOAuth2Client(OAuth2ClientDeploymentInput inRequest, boolean isPrepare) {
		OAuth2ClientDeploymentResponse response = validateOAuth2TokenDeployRequest(inRequest);
		if (this.isEmptyRedirectUris(inRequest.getRedirectUriList())) {
			inRequest.setRedirectUriList(new ArrayList<String>() {
				{
					this.add("https://placeholder_redirect_uri");
				}
			});
		}
		OAuth2ClientRegistrationOutput clientRegistrationOutput = null;
		if (response == null) {
			clientRegistrationOutput = this.createClientInServer(inRequest);
			response = this.validateClientRegOutput(inRequest, clientRegistrationOutput);
			if (response == null) {
				try {
					this.doDeployAndUpdateOAuth2Application(inRequest, clientRegistrationOutput, isPrepare);
					response = this.createDeployResponse(inRequest, BasicDeployer.DeployStatusCode.OK, null);
					// Copies the token request URI to the response only when registration returned
					// a non-empty one.
					if (clientRegistrationOutput.getAccessTokenRequestUri() != null && !clientRegistrationOutput.getAccessTokenRequestUri().isEmpty()) {
						response.setAccessTokenRequestUri(clientRegistrationOutput.getAccessTokenRequestUri());
					}
				} catch (final Exception ex) {
					response = this.createDeployResponse(inRequest, BasicDeployer.DeployStatusCode.FAILED, ex.getMessage());
				}
			}
		}
		return response;
	}

	/**
	 * Treats null, an empty list and a list holding a single null as empty. A list of two nulls is
	 * not treated as empty.
	 */
	private boolean isEmptyRedirectUris(List<String> redirectUriList) {
		return (redirectUriList == null) || redirectUriList.isEmpty() || ((redirectUriList.size() == 1) && (redirectUriList.get(0) == null));
	}

	/**
	 * The application id is the key after removeUddiPrefix. Removal errors become a FAILED
	 * response instead of leaving undeployOAuth2Clients.
	 */
	private OAuth2ClientUndeploymentResponse undeployOAuth2Client(final OAuth2ClientUndeploymentInput inRequest) {
		OAuth2ClientUndeploymentResponse response = validateOAuth2TokenUndeployRequest(inRequest);
		if (response == null) {
			final ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
			try {
				applicationMgr.removeApplication(CollectionUtils.removeUddiPrefix(inRequest.getKey()));
				response = this.createUnDeployResponse(inRequest, BasicDeployer.DeployStatusCode.OK, null);
			} catch (final Exception ex) { // catch exceptions from removeApplication. We want to set the status message rather than let it throw
				response = this.createUnDeployResponse(inRequest, BasicDeployer.DeployStatusCode.FAILED, ex.getMessage());
			}
		}
		return response;
	}

	/**
	 * The application id is the request key after removeUddiPrefix. An existing application is not
	 * edited directly; a new Application built from it is filled in and saved with
	 * updateApplication. A missing one gets provider type OAuth2Token and is saved with
	 * createApplication, before registration and the final update. Registration to the request's
	 * single service is skipped when isPrepare is true. Exceptions propagate to
	 * deployOAuth2Client.
	 */
	private void doDeployAndUpdateOAuth2Application(final OAuth2ClientDeploymentInput oAuth2ClientDeploymentInput, final OAuth2ClientRegistrationOutput clientRegistrationOutput,boolean isPrepare) throws Exception {
		final ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		final String applicationId = CollectionUtils.removeUddiPrefix(oAuth2ClientDeploymentInput.getKey());
		Application application = applicationMgr.getApplication(applicationId);
		boolean newApplication = false;

		if (application == null) {
			application = this.createApplication(applicationId);
			application.setProviderApplicationType("OAuth2Token");
			newApplication = true;
		} else {
			application = new Application(application);
		}

		this.updateApplicationWithInput(application, oAuth2ClientDeploymentInput, oAuth2ClientDeploymentInput.getClientName());
		this.updateOAuth2Token(application, oAuth2ClientDeploymentInput, clientRegistrationOutput);

		if (newApplication) {
			applicationMgr.createApplication(application);
		}
		if(!isPrepare) {
			applicationMgr.registerApplications(applicationId, Arrays.asList(oAuth2ClientDeploymentInput.getServiceName()));
		}
		applicationMgr.updateApplication(application);
	}

	/**
	 * Gives the application an API access key if it has no access tokens yet. It then builds a
	 * confidential OAuth2 token from the request, the registration output's redirect URIs and the
	 * scopes of the request's service. Finally it converts the token into the application's auth
	 * strategy against the helper's default server.
	 */
	private void updateOAuth2Token(final Application application, final OAuth2ClientDeploymentInput inRequest, final OAuth2ClientRegistrationOutput clientRegistrationOutput) {

		ApplicationToken accessTokens = application.getAccessTokens();
		// The new key is a generated UUID secret under the application's API key mask, expiring
		// after the application's access key interval.
		if (accessTokens == null) {
			accessTokens = new ApplicationToken();
			final APIAccessKey apiAccessKey = new APIAccessKey();
			final PassmanSecret secret = new PassmanSecret(application.getAPIKeyMask(), PGUuidStringGenerator.generate());
			apiAccessKey.setApiAccessKey(secret);
			apiAccessKey.setExpirationInterval(application.getApiAccessKeyExpiration());
			accessTokens.setApiAccessKey(apiAccessKey);
			application.setAccessTokens(accessTokens);
		}

		final OAuth2Token oAuth2Token = new OAuth2Token();

		oAuth2Token.setClientName(inRequest.getClientName());
		oAuth2Token.setClientId(inRequest.getClientId());
		oAuth2Token.setClientSecret(inRequest.getClientSecret());
		oAuth2Token.setType("confidential");
		oAuth2Token.setRefreshCount("0");
		oAuth2Token.setRedirectUris(clientRegistrationOutput.getRedirectUris());

		final DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
		oAuth2Token.setScopes(helper.getAuthScopes(inRequest.getServiceName()).toArray(new String[0]));
		oAuth2Token.setExpirationInterval(String.valueOf(inRequest.getTokenRefreshInterval()));
		final List<String> redirectUriList = inRequest.getRedirectUriList();
		if (redirectUriList != null) {
			oAuth2Token.setAccessTokenRequestURI(redirectUriList);
		}
		try {

			// Boolean.parseBoolean yields false for a missing property or any value other than
			// true in any case. So the client registration is updated only when the setting is
			// true and the default server is local. An exception here is only logged as a warning,
			// so conversion still runs and the deploy goes on.
			final boolean createScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_oauth2_createDefaultScopes"));

			if (createScope) {
				final IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean("defaultAuthServerHelper");
				final String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
				if ("local".equals(defaultAuthServerName)) {
					final IOAuth2Manager oauth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
					oauth2Manager.updateClientRegistration(oAuth2Token, defaultAuthServerName);
				}
			}
		} catch (final Exception e) {
			LOG_RES.logger().warnString("Exception occurred while updating client registration. Exception:" + e.getMessage());
		}
		helper.convertToAuthStrategy(application, oAuth2Token, helper.getDefaultAuthServer());
	}

	/**
	 * A registration succeeds only when its status message is exactly the text OK. Anything else,
	 * including null, gives a FAILED response with message 0030.0390. A null result lets the
	 * deploy proceed.
	 */
	private OAuth2ClientDeploymentResponse validateClientRegOutput(final OAuth2ClientDeploymentInput inRequest, OAuth2ClientRegistrationOutput regOutput) {

		String statusOfClientReg = regOutput.getStatusMessage();
		LocalizedMessage msg = null;

		if (!BasicDeployer.DeployStatusCode.OK.toString().equals(statusOfClientReg)) {
			LOG_RES.logger().error("0030.0390");
			msg = LOG_RES.newMessage("0030.0390");
		}
		return msg == null ? null : this.createDeployResponse(inRequest, BasicDeployer.DeployStatusCode.FAILED, msg.getMessage());
	}

	/**
	 * Exceptions from bean lookup or client creation are not caught here, so they escape
	 * deployOAuth2Client.
	 */
	private OAuth2ClientRegistrationOutput createClientInServer(final OAuth2ClientDeploymentInput inRequest) {
		OAuth2ClientRegistrationOutput response;
		final ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		LOG_RES.logger().trace("0030.0781");
		final IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean("defaultAuthServerHelper");
		final String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();

		LOG_RES.logger().debugString(() -> "defaultAuthServerName " + defaultAuthServerName);

		response = applicationMgr.getoAuth2Manager().createOAuth2Client(this.createClientRegistrationInput(inRequest), defaultAuthServerName);

		return response;
	}

	/**
	 * The service name is sent as the OAuth scope. Redirect URIs and the retry limit are set only
	 * when the request has them, so a null leaves whatever the new input holds.
	 */
	private OAuth2ClientRegistrationInput createClientRegistrationInput(OAuth2ClientDeploymentInput inRequest) {

		final OAuth2ClientRegistrationInput input = new OAuth2ClientRegistrationInput();

		input.setKey(inRequest.getKey());
		input.setClientName(inRequest.getClientName());
		input.setClientId(inRequest.getClientId());
		input.setClientSecret(inRequest.getClientSecret());
		input.setTokenRefreshInterval(inRequest.getTokenRefreshInterval());
		input.setVersion(inRequest.getVersion());
		input.setOauthScope(inRequest.getServiceName());

		final List<String> redirectUriList = inRequest.getRedirectUriList();
		if (redirectUriList != null) {
			input.setRedirectUriList(redirectUriList);
		}

		if (inRequest.getAccessTokenRetryLimit() != null) {
			input.setAccessTokenRetryLimit(inRequest.getAccessTokenRetryLimit());
		}

		return input;
	}

	/**
	 * Returns null when the request is valid, and throws IllegalArgumentException for a null
	 * request. A FAILED response results when the key is empty, or when client id and access token
	 * are both empty. If both checks fail, both errors are logged but the response carries only
	 * the second message.
	 */
	public OAuth2ClientDeploymentResponse validateOAuth2TokenDeployRequest(OAuth2ClientDeploymentInput inRequest) {
		LocalizedMessage msg = null;

		if (inRequest == null)
			throw new IllegalArgumentException();

		if (CollectionUtils.eitherNullOrEmpty(inRequest.getKey())) {
			final Object[] params = { "uddi-key" };
			LOG_RES.logger().error("0030.0385", params);
			msg = LOG_RES.newMessage("0030.0385", params);
		}
		if (CollectionUtils.eitherNullOrEmpty(inRequest.getClientId()) && CollectionUtils.eitherNullOrEmpty(inRequest.getAccessToken())) {
			final Object[] params = { "clientID", "accessToken" };
			LOG_RES.logger().error("0030.0386", params);
			msg = LOG_RES.newMessage("0030.0386", params);
		}
		return msg == null ? null : this.createDeployResponse(inRequest, BasicDeployer.DeployStatusCode.FAILED, msg.getMessage());
	}

	/**
	 * Both checks report message 0010.0843 with the missing field's name. When key and client id
	 * are both empty, the client-id message is the one returned. A null result means the request
	 * is valid.
	 */
	private OAuth2ClientUndeploymentResponse validateOAuth2TokenUndeployRequest(OAuth2ClientUndeploymentInput inRequest) {

		LocalizedMessage msg = null;

		if (inRequest == null) {
			throw new IllegalArgumentException();
		}
		if (CollectionUtils.eitherNullOrEmpty(inRequest.getKey())) {
			final Object[] params = { "key" };
			LOG_RES.logger().error("0010.0843", params);
			msg = LOG_RES.newMessage("0010.0843", params);
		}
		if (CollectionUtils.eitherNullOrEmpty(inRequest.getClientID())) {
			final Object[] params = { "client-id" };
			LOG_RES.logger().error("0010.0843", params);
			msg = LOG_RES.newMessage("0010.0843", params);
		}
		return msg == null ? null : this.createUnDeployResponse(inRequest, BasicDeployer.DeployStatusCode.FAILED, msg.getMessage());
	}

	/**
	 * A null input gives a response with no key or status. Otherwise a FAILED deploy without text
	 * gets the deploy fail message with the request name.
	 */
	private OAuth2ClientDeploymentResponse createDeployResponse(final IBasicDeploymentInput inKey, final BasicDeployer.DeployStatusCode statusCode, final String inMsg) {
		OAuth2ClientDeploymentResponse returnResp = new OAuth2ClientDeploymentResponse();
		if (inKey != null) {
			returnResp.setKey(inKey.getKey());
			this.createResponseStatus(inKey, statusCode, inMsg, returnResp);
		}
		return returnResp;
	}

	/**
	 * Also goes through createResponseStatus, so an undeploy without message text gets the deploy
	 * pass or fail default rather than an undeploy one.
	 */
	private OAuth2ClientUndeploymentResponse createUnDeployResponse(final IBasicDeploymentInput inRequest, final BasicDeployer.DeployStatusCode statusCode, final String inMsg) {
		OAuth2ClientUndeploymentResponse returnResp = new OAuth2ClientUndeploymentResponse();
		if (inRequest != null) {
			returnResp.setKey(inRequest.getKey());
			this.createResponseStatus(inRequest, statusCode, inMsg, returnResp);
		}
		return returnResp;
	}
}
