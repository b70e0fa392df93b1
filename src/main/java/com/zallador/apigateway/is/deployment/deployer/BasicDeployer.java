/*
 * Supplies deployers with a shared status enum and localized status messages for deployment
 * responses. Subclasses call createResponseStatus, which writes a status code on a response and
 * picks its message. A non-empty message from the caller is kept. Otherwise ensureMessage builds a
 * localized default from a pass or fail message key, with the request name as its only parameter.
 * The message keys and the logging resources that resolve them are static, so every subclass
 * shares them.
 */
package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.api.model.deployment.IDeploymentResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

/**
 * Metadata deployment related.
 */
public abstract class BasicDeployer {

	/**
	 * Resolves the message keys below into localized text for this class under the deployment
	 * logging facility.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(BasicDeployer.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

	/**
	 * Responses receive a status as its enum name, for example the text OK. OAuth2Deployer
	 * compares client registration output against that same text.
	 */
	public static enum DeployStatusCode { OK, FAILED, WARN }

	protected static final String SOAP11 = "soap";
	protected static final String SOAP12 = "soap12";

	/**
	 * Message key: pass deploy.
	 */
	protected static final String DEPLOY_PASS_MSG_KEY = "0030.0320";
	/**
	 * Message key: fail deploy.
	 */
	protected static final String DEPLOY_FAIL_MSG_KEY = "0030.0321";
	/**
	 * Message key: pass undeploy.
	 */
	protected static final String UNDEPLOY_PASS_MSG_KEY = "0030.0322";
	/**
	 * Message key: fail undeploy.
	 */
	protected static final String UNDEPLOY_FAIL_MSG_KEY = "0030.0323"; 
	/**
	 * Message key: pass update.
	 */
	protected static final String UPDATE_PASS_MSG_KEY = "0030.0324";
	/**
	 * Message key: fail update.
	 */
	protected static final String UPDATE_FAIL_MSG_KEY = "0030.0325"; 
	/**
	 * Message key: pass remove.
	 */
	protected static final String REMOVE_PASS_MSG_KEY = "0030.0326";
	/**
	 * Message key: fail remove.
	 */
	protected static final String REMOVE_FAIL_MSG_KEY = "0030.0327";

	/**
	 * Unlike ensureMessage, this passes no parameters when resolving the key.
	 */
	protected static String initStatusMessage(final String inKey) {
		return LOG_RES.newMessage(inKey).getMessage();
	}

	/**
	 * Does nothing when inInfo is null, because the default messages need its name. OK and WARN
	 * both fall back to the deploy pass message, and any other code falls back to the deploy fail
	 * message. The result goes into the caller's returnResp rather than being returned.
	 */
	protected void createResponseStatus(final IBasicDeploymentInput inInfo, final DeployStatusCode statusCode, final String inMsg, final IDeploymentResponse returnResp) {

		if (inInfo != null) {
			returnResp.setStatusCode(statusCode.toString());
			if (DeployStatusCode.OK == statusCode) {
				final String statusMsg = deployStatusMessageOrGoodDefault(inInfo, inMsg);
				returnResp.setStatusMessage(statusMsg);
			} else if (DeployStatusCode.WARN == statusCode) {
				final String statusMsg = deployStatusMessageOrGoodDefault(inInfo, inMsg);
				returnResp.setStatusMessage(statusMsg);
			} else {
				final String statusMsg = deployStatusMessageOrFailDefault(inInfo, inMsg);
				returnResp.setStatusMessage(statusMsg);
			}
		}
	}

	protected String deployStatusMessageOrGoodDefault(final IBasicDeploymentInput inRequest, final String inMsg) {
		return ensureMessage(inMsg, DEPLOY_PASS_MSG_KEY, inRequest.getName());
	}

	protected String deployStatusMessageOrFailDefault(final IBasicDeploymentInput inRequest, final String inMsg) {
		return ensureMessage(inMsg, DEPLOY_FAIL_MSG_KEY, inRequest.getName());
	}

	/**
	 * The undeploy and remove variants mirror the deploy pair and differ only in the key used when
	 * inMsg is empty.
	 */
	protected String undeployStatusMessageOrGoodDefault(final IBasicDeploymentInput inRequest, final String inMsg) {
		return ensureMessage(inMsg, UNDEPLOY_PASS_MSG_KEY, inRequest.getName());
	}

	protected String undeployStatusMessageOrFailDefault(final IBasicDeploymentInput inRequest, final String inMsg) {
		return ensureMessage(inMsg, UNDEPLOY_FAIL_MSG_KEY, inRequest.getName());
	}

	protected String removeStatusMessageOrGoodDefault(final IBasicDeploymentInput inRequest, final String inMsg) {
		return ensureMessage(inMsg, REMOVE_PASS_MSG_KEY, inRequest.getName());
	}

	protected String removeStatusMessageOrFailDefault(final IBasicDeploymentInput inRequest, final String inMsg) {
		return ensureMessage(inMsg, REMOVE_FAIL_MSG_KEY, inRequest.getName());
	}

	/**
	 * Returns inCandidateMsg unchanged unless it is null or empty. For example, a null candidate
	 * with DEPLOY_FAIL_MSG_KEY and the name orders yields the localized fail text with orders as
	 * parameter 0. A candidate of Timeout is returned as is.
	 */
	protected String ensureMessage(final String inCandidateMsg, final String inKey, final String inName) {
		String returnMsg = inCandidateMsg;
		if (CollectionUtils.eitherNullOrEmpty(returnMsg)) {
			final Object[] params = { inName };
			returnMsg = LOG_RES.newMessage(inKey, params).getMessage();
		}
		return returnMsg;
	}
}
