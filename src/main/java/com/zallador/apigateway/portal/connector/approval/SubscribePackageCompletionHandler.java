package com.zallador.apigateway.portal.connector.approval;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.managers.ApplicationPublisher;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Map;

/**
 * Implementation of ApprovalRequestCompletionHandler that will process upcoming
 * request after completing approval for subscribing an application to a package
 */
public class SubscribePackageCompletionHandler implements ApprovalRequestCompletionHandler {

	public static final String BEAN_NAME = "subscribePackageCompletionHandler";
	/**
	 * Looked up once at class load, so the bean configuration must be ready before this class is
	 * first used.
	 */
	private static ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
			.getBean("applicationManager");

	private static final String STR_PKG_ID = "packageId";

	private static final String STR_PLAN_ID = "planId";

	private static final String STR_EVENT_ID = "eventId";

	/** {@inheritDoc} */
	@Override
	public void process(final ApprovalResponse approvalResponse) throws Exception {

		ApprovalStatus status = approvalResponse.getStatus();
		// Rejected requests stop here; any other status saves and subscribes the application.
		if (ApprovalStatus.REJECTED == status)
			return;

		// The subject must be the application's JSON string. This cast sits outside the try, so a
		// ClassCastException reaches the caller.
		String payload = (String) approvalResponse.getSubject();

		// payload is the application that is subscribing to the package/plan
		ObjectMapper mapper = new ObjectMapper();
		try {
			Application app = mapper.readValue(payload, Application.class);
			Map<String, String> context = approvalResponse.getProperties();
			applicationManager.saveApplication(app);

			// Update runtime conditions and the subscription
			SubscriptionManager subScriptionManager = (SubscriptionManager) BeanConfigUtil.getInstance()
					.getBean("subscriptionManager");

			// Package and plan ids come from the approval properties packageId and planId. The
			// runtime is updated before the subscription.
			subScriptionManager.updateRuntime(context.get(STR_PKG_ID), context.get(STR_PLAN_ID), app);
			subScriptionManager.updateSubscription(context.get(STR_PKG_ID), context.get(STR_PLAN_ID), app);

			ApplicationPublisher publisher = new ApplicationPublisher();
			// eventContext and eventId from the same properties go along with the access token.
			publisher.publishAccessToken(app, context.get("eventContext"), context.get(STR_EVENT_ID));
		} catch (Exception e) {
			// Any failure inside the try is printed and passed on to the caller. Steps
			// already done stay in place.
			e.printStackTrace();
			throw e;
		}
	}
}
