/*
 * Applies an approved request to move an application's subscription to a new package and plan. A
 * rejected response is only logged with the approver's comment. A response without properties logs
 * an error and returns. Otherwise the package id, plan id and application id are read from the
 * property map, wrapped in a SubscriptionSwitchRequest and passed to the subscription manager. Any
 * exception from building or applying the switch is logged and rethrown.
 */
package com.zallador.apigateway.portal.connector.approval;

import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.packages.SubscriptionSwitchRequest;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Map;

public class UpdateSubscriptionCompletionHandler implements ApprovalRequestCompletionHandler{
	/**
	 * Logging resources
	 **/
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
			UpdateSubscriptionCompletionHandler.class, ILoggerProvider.LoggingFacility.APPROVAL);

	/**
	 * Error key
	 **/
	public static final String IN_KEY = "0800.8889";

	/**
	 * Logger
	 **/
	private final ILogger logger = LOG_RES.logger();

	/**
	 * Bean name
	 **/
	public static final String BEAN_NAME = "updateSubscriptionCompletionHandler";

	/**
	 * Process the subscription switch approval response
	 * 
	 * @param approvalResponse
	 */
	@Override
	public void process(ApprovalResponse approvalResponse) throws Exception {

		logger.debugString(() -> "Processing approval for subscription switch.");

		// Rejection is checked before the properties. A rejected response with a null property map
		// therefore returns quietly with no error log, while the delete handler would log an error
		// for it.
		if (approvalResponse.getStatus() == ApprovalStatus.REJECTED) {
			logger.info(IN_KEY, new Object[] {"Approval subscription switch rejected. " + approvalResponse.getApproverCommnet()});
			return;
		}

		Map<String, String> requestContext = approvalResponse.getProperties();
		if (requestContext == null) {
			logger.error(IN_KEY, new Object[] {"Not able to process the approval. Information not available to switch the subscription"});
			return;
		}

		// Any failure in the switch is logged and rethrown.
		try {
			// Missing keys give null ids, which are set on the request unchanged.
			String newPlanId = requestContext.get("planId");
			String newPackageId = requestContext.get("packageId");

			SubscriptionSwitchRequest request = new SubscriptionSwitchRequest();
			request.setNewPackageId(newPackageId);
			request.setNewPlanId(newPlanId);

			String applicationId = requestContext.get("applicationID");

			// The lookup sits inside the try, so a failure to obtain the manager is also logged
			// and rethrown.
			SubscriptionManager subscriptionMgr = (SubscriptionManager) ConfigProvider.getInstance().getBeanProvider().getBean("subscriptionManager");

			subscriptionMgr.switchSubscription(applicationId, request, false);

		} catch (Exception ex) {

			// define the msg
			String msg = "Exception in : UpdateSubscribePackageCompletionHandler.process " + ex.getMessage();

			// log the msg
			LOG_RES.logger().error(IN_KEY, new Object[] {msg});
			LOG_RES.logger().debugStackTrace(() -> msg, ex);
			// Rethrowing keeps the original exception, so the approval caller sees the switch as
			// failed rather than completed.
			throw ex;
		}
	}


}
