/*
 * Handles the outcome of an approval request to remove an application's subscription. The
 * application id comes from the response's property map, and the subscription manager is fetched
 * from the bean provider on each call. A response with no property map only logs an error and
 * changes nothing. A rejection clears the application's suspended flag so it works again, and any
 * error there is logged but not raised. Any other status unsubscribes the application and rethrows
 * failures after logging them.
 */
package com.zallador.apigateway.portal.connector.approval;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.HashMap;
import java.util.Map;

/**
 * Completion handler processing the delete subscription approval response
 * 
 */
public class DeleteSubscriptionCompletionHandler implements ApprovalRequestCompletionHandler{
	
	/**Logging resources**/
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
			DeleteSubscriptionCompletionHandler.class, ILoggerProvider.LoggingFacility.APPROVAL);

	/**Error key**/
	public static final String IN_KEY = "0800.8889";
	
	/**Logger**/
	private final ILogger logger = LOG_RES.logger();
	
	/**Bean name**/
	public static final String BEAN_NAME = "deleteSubscriptionCompletionHandler";

	/**
	 * Process the delete subscription approval response
	 * 
	 * @param approvalResponse
	 */
	@Override
	public void process(ApprovalResponse approvalResponse) throws Exception {

		logger.debugString(() -> "Processing approval for subscription delete.");
		
		// Fetched before the properties check, so the lookup happens even for responses that are
		// then dropped.
		SubscriptionManager subscriptionMgr = (SubscriptionManager) ConfigProvider.getInstance().getBeanProvider().getBean("subscriptionManager");
		
		Map<String, String> requestContext = approvalResponse.getProperties();
		// Returning instead of throwing makes the caller treat this response as handled, with
		// nothing changed.
		if (requestContext == null) {
			logger.error(IN_KEY, new Object[] {"Not able to process the approval. Information not available to delete the subscription"});
			return;
		}

		// The key is case-sensitive; if it is absent, applicationId is null and is still passed to
		// the manager calls below.
		String applicationId = requestContext.get("applicationID");

		// Only REJECTED takes the restore path; every other status is treated as approval and
		// falls through to unsubscribe.
		if (approvalResponse.getStatus() == ApprovalStatus.REJECTED) {
			logger.debugString(() -> "Processing Rejection");

			// find the application if not deleted
			boolean appExists = subscriptionMgr.isApplicationExists(applicationId);
			// When the application no longer exists there is nothing to restore, so the rejection
			// is only logged.
			if (appExists) {

				// This catch swallows the error, so a rejection always reaches the info log below
				// and returns normally.
				try {
					logger.debugString(() -> "Removing the suspend value from application to re enable application for the user.");

					// get the application
					Application application = subscriptionMgr.getApplication(applicationId);

					// Updating application status and saving it
					application.setIsSuspended(Boolean.FALSE);

					// Now save it
					subscriptionMgr.updateApplication(application);

					logger.debugString(() -> "Application successfully re enabled now");
				} catch (Exception ex) {
					logger.error(IN_KEY, new Object[] {"Exception while removing suspend for the application - " + applicationId + ". Message - "
							+ ex.getMessage()});
					logger.debugStackTrace(() -> ("Exception while removing suspend for the application - " + applicationId + ". Message - "
							+ ex.getMessage()), ex);
				}
			} else {
				logger.debugString(() -> "Application id - " + applicationId + " already deleted. Not able to process the rejection.");
			}

			// Logged whether or not the application was re-enabled, so this line alone does not
			// show that the restore succeeded.
			logger.info(IN_KEY, new Object[] {"Approval subscription delete rejected. " + approvalResponse.getApproverCommnet()});
			return;
		} else {
			try {

				// Errors from unSubscribe are logged and rethrown, so the caller sees the failure.
				logger.debugString(() -> "Request approved. Removing the subscription.");

				// continue with the unsubscribe
				subscriptionMgr.unSubscribe(applicationId, false, new HashMap<>());
				logger.debugString(() -> "Subscription successfully removed");
			} catch (Exception ex) {

				// define the msg
				String msg = "Exception in : DeleteSubscriptionCompletionHandler.process " + ex.getMessage();

				// log the msg
				LOG_RES.logger().error(IN_KEY, new Object[] {msg});
				LOG_RES.logger().debugStackTrace(() -> msg, ex);
				// Unlike the rejection branch, the failure propagates with its original exception
				// type because process declares throws Exception.
				throw ex;
			}

			return;
		}
	}

	
}
