/*
 * Static helpers that connect approval workflow callers to the handlers supplied by
 * ApprovalHandlerFactory. They look up approvers and the logged-in user through the state handler,
 * read configurations and requests through the persistence handler, and hand finished requests to
 * a completion handler chosen by the request's event. The notification methods turn an
 * EmailConfiguration template into Email objects by replacing tokens in a fixed order: application
 * or subscription name, then event type, then requester name, and for each approver mail the
 * approver name. Apart from constants, no state is kept, and each method fetches its handler from
 * the factory singleton on every call.
 */
package com.zallador.apigateway.approval.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.factory.ApprovalHandlerFactory;
import com.zallador.apigateway.approval.handler.ApprovalNotificationHandler;
import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.model.Email;
import com.zallador.apigateway.approval.model.EmailConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApprovalUtil {

	/**
	 * Tokens swapped into mail subjects and contents; String.replace is used, so every occurrence
	 * of a token is replaced, not just the first.
	 */
	public static final String EVENT_TYPE_TOKEN = "@event.type";
	public static final String APPROVER_NAME_TOKEN = "@approver.name";
	public static final String REQUESTER_NAME_TOKEN = "@requestor.name";
	public static final String APPLICATION_NAME = "@application.name";

	// Different mail token for subscription API.
	public static final String SUBSCRIPTION_NAME = "@subscription.name";

	/**
	 * Filled only in the rejection mail's content, with the reason passed to
	 * sendRejectedNotification.
	 */
	public static final String APPROVER_REJECTION_REASON = "@rejectionReason";
	/**
	 * Keys under which delegateToCompletionhandler stores requester details in the response
	 * properties.
	 */
	private static final String REQUESTER_ID = "requesterId";
	private static final String REQUESTER_EMAIL = "requesterEmail";
	private static final String REQUESTER_NAME = "requesterName";
	/**
	 * Event name, compared case-insensitively, for which replaceApplicationName returns the text
	 * untouched without parsing the payload.
	 */
	private static final String STR_REGISTER_APPLICATION = "registerApplication";

	/**
	 * Returns one entry per approver, in the handler's order, so an approver without an email adds
	 * a null entry. Unlike getApprovers, a null list from the state handler is an error here
	 * rather than an empty result.
	 */
	public static List<String> getApproversEmailList(String groupId) throws Exception {
		List<Approver> approvers = null;
		approvers = ApprovalHandlerFactory.getInstance().getApprovalStateHandler().getApprovers(groupId);
		if (approvers == null)
			throw new Exception("Could not get approvers list.");

		List<String> mailList = new ArrayList<>();
		for (Approver approver : approvers) {
			mailList.add(approver.getEmail());
		}
		return mailList;
	}

	/**
	 * A null result from the state handler becomes an empty list, so callers can iterate without a
	 * null check.
	 */
	public static List<Approver> getApprovers(String groupId) throws Exception {
		List<Approver> approvers = ApprovalHandlerFactory.getInstance().getApprovalStateHandler().getApprovers(groupId);
		if (approvers == null)
			approvers = new ArrayList<Approver>();
		return approvers;
	}

	/**
	 * Same null-to-empty rule as the group overload, but resolves several team ids in one handler
	 * call.
	 */
	public static List<Approver> getApprovers(List<String> teamIds) throws Exception {
		List<Approver> approvers = ApprovalHandlerFactory.getInstance().getApprovalStateHandler().getApprovers(teamIds);
		if (approvers == null)
			approvers = new ArrayList<Approver>();
		return approvers;
	}

	/**
	 * Throws instead of returning null, so callers such as checkLoggedInUserWithApprovers can read
	 * the id directly.
	 */
	public static Approver getLoggedInUser() throws Exception {

		Approver approver = null;
		approver = ApprovalHandlerFactory.getInstance().getApprovalStateHandler().getLoggedInUser();
		if (approver == null)
			throw new Exception("Could not get logged in user info list.");

		return approver;
	}

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Builds an ApprovalResponse and passes it to the completion handler registered for the
	 * request's event. The properties start with requester id, name and email; the request's own
	 * properties are then copied over them, so a request property with the same key, such as
	 * requesterName, wins.
	 */
	public static void delegateToCompletionhandler(ApprovalRequest approvalRequest, String rejectionReason,
			ApprovalStatus status) throws Exception {

		ApprovalRequestCompletionHandler approvalRequestCompletionHandler = ApprovalHandlerFactory.getInstance()
				.getApprovalRequestCompletionHandler(approvalRequest.getApprovalEvent());
		if (approvalRequestCompletionHandler == null)
			throw new BadApprovalRequestException("The completion handler does not exist for the event.");

		Map<String, String> requestContext = new HashMap<>();
		requestContext.put(REQUESTER_ID, approvalRequest.getRequestorId());
		requestContext.put(REQUESTER_NAME, approvalRequest.getRequestorName());
		requestContext.put(REQUESTER_EMAIL, approvalRequest.getRequestorMail());

		Map<String, String> properties = approvalRequest.getProperties();
		// With no request properties, the requester map itself is attached to the request as well
		// as to the response, so both hold the same map object.
		if (null == properties) {
			approvalRequest.setProperties(requestContext);
		} else {
			requestContext.putAll(properties);
		}

		ApprovalResponse approvalResponse = new ApprovalResponse();
		approvalResponse.setStatus(status);
		// The reason is stored as the approver comment whatever the status is.
		approvalResponse.setApproverCommnet(rejectionReason);
		approvalResponse.setProperties(requestContext);
		// The response subject is the request's event payload as a string, so the completion
		// handler sees what the request was about.
		approvalResponse.setSubject(approvalRequest.getApprovalEventPayloadAsString());

		approvalRequestCompletionHandler.process(approvalResponse);
	}

	/**
	 * Removes the stored request by id only; no notification is sent and no completion handler
	 * runs.
	 */
	public static void deleteRequest(ApprovalRequest approvalRequest) {

		ApprovalPersistanceHandler approvalPersistanceHandler = ApprovalHandlerFactory.getInstance()
				.getApprovaPersistanceHandler();
		approvalPersistanceHandler.deleteApprovalRequest(approvalRequest.getId());
	}

	/**
	 * Linear scan over all stored configurations; the first whose event type matches ignoring case
	 * is returned, and null when none does.
	 */
	public static ApprovalConfiguration getConfigurationByEvent(String approvalEvent) {
		ApprovalPersistanceHandler approvalPersistanceHandler = ApprovalUtil.getPersistanceHandler();
		List<ApprovalConfiguration> approvalConfigurations = approvalPersistanceHandler.getApprovalConfigurations();
		for (ApprovalConfiguration approvalConfiguration : approvalConfigurations) {
			if (approvalConfiguration.getEventType().equalsIgnoreCase(approvalEvent)) {
				return approvalConfiguration;
			}
		}
		return null;
	}

	/**
	 * Same first-match scan as getConfigurationByEvent, keyed on id and ignoring case; null when
	 * no id matches.
	 */
	public static ApprovalConfiguration getConfigurationById(String id) {
		ApprovalPersistanceHandler approvalPersistanceHandler = ApprovalUtil.getPersistanceHandler();
		List<ApprovalConfiguration> approvalConfigurations = approvalPersistanceHandler.getApprovalConfigurations();
		for (ApprovalConfiguration approvalConfiguration : approvalConfigurations) {
			if (approvalConfiguration.getId().equalsIgnoreCase(id)) {
				return approvalConfiguration;
			}
		}
		return null;
	}

	public static ApprovalPersistanceHandler getPersistanceHandler() {
		return ApprovalHandlerFactory.getInstance().getApprovaPersistanceHandler();
	}

	/**
	 * Turns a missing request into BadApprovalRequestException, so callers get a non-null request
	 * or an exception.
	 */
	public static ApprovalRequest getApprovalRequestObject(String reqId) throws Exception {
		ApprovalRequest approvalRequest = ApprovalUtil.getPersistanceHandler().getApprovalRequest(reqId);
		if (approvalRequest == null) {
			throw new BadApprovalRequestException("The approval request does not exist.");
		}
		return approvalRequest;
	}

	/**
	 * Sends one mail to the requester using the rejected template of the configuration for the
	 * request's event. Returns without sending when that template is disabled.
	 */
	public static void sendRejectedNotification(ApprovalRequest approvalRequest, String rejectReason) {
		ApprovalNotificationHandler approvalNotificationHandler = ApprovalHandlerFactory.getInstance()
				.getApprovalNotificationHandler();
		ApprovalConfiguration approvalConfiguration = ApprovalUtil.getPersistanceHandler()
				.getApprovalConfiguration(approvalRequest.getApprovalEvent());
		EmailConfiguration emailConfiguration = approvalConfiguration.getRejectedEmailConfiguration();
		if (!emailConfiguration.getEnabled()) {
			return;
		}
		Email mail = new Email();
		mail.setTo(approvalRequest.getRequestorMail());
		String modifiedSubject = replaceSubjectContentTokens(emailConfiguration.getEmailSubject(), approvalRequest);
		String modifiedContent = replaceSubjectContentTokens(emailConfiguration.getEmailContent(), approvalRequest);
		// The rejection reason is substituted after the shared tokens and only in the content; the
		// subject never receives it.
		String finalContent = modifiedContent.replace(APPROVER_REJECTION_REASON, rejectReason);
		mail.setEmailSubject(modifiedSubject);
		mail.setEmailContent(finalContent);
		List<Email> emails = new ArrayList<Email>();
		emails.add(mail);
		approvalNotificationHandler.sendNotification(emails);
	}

	/**
	 * Builds one mail per recipient chosen by the template's request type and sends them all in a
	 * single call. A disabled template sends nothing, although the handler is fetched first.
	 */
	public static void sendNotification(EmailConfiguration mailTemplate, ApprovalRequest approvalRequest) {
		ApprovalNotificationHandler approvalNotificationHandler = ApprovalHandlerFactory.getInstance()
				.getApprovalNotificationHandler();
		if (!mailTemplate.getEnabled()) {
			return;
		}
		List<Approver> toList = getApproversForMail(mailTemplate, approvalRequest);
		List<Email> emails = replaceTokensAndGetMailList(mailTemplate, toList, approvalRequest);
		approvalNotificationHandler.sendNotification(emails);
	}

	/**
	 * Shared tokens are replaced once for the whole list; only the approver name differs per
	 * recipient. Recipients whose email is null are skipped, so the result can be shorter than
	 * toList, or empty.
	 */
	private static List<Email> replaceTokensAndGetMailList(EmailConfiguration emailConfiguration,
			List<Approver> toList, ApprovalRequest approvalRequest) {
		String subject = emailConfiguration.getEmailSubject();
		String content = emailConfiguration.getEmailContent();
		String modifiedSubject = replaceSubjectContentTokens(subject, approvalRequest);
		String modifiedContent = replaceSubjectContentTokens(content, approvalRequest);

		List<Email> emails = new ArrayList<Email>();
		for (Approver approver : toList) {
			String finalContent = null;
			if (modifiedContent.contains(APPROVER_NAME_TOKEN)) {
				finalContent = modifiedContent.replace(APPROVER_NAME_TOKEN, approver.getName());
			} else
				finalContent = modifiedContent;
			Email email = new Email();
			email.setEmailContent(finalContent);
			email.setEmailSubject(modifiedSubject);
			if (approver.getEmail() != null) {
				email.setTo(approver.getEmail());
				emails.add(email);
			}

		}
		return emails;
	}

	/**
	 * Picks recipients by request type: "initiate" goes to the request's approvers, "approved" and
	 * "rejected" go to the requester alone, and any other value also falls back to the approvers.
	 */
	private static List<Approver> getApproversForMail(EmailConfiguration emailConfiguration,
			ApprovalRequest approvalRequest) {
		String requestType = emailConfiguration.getRequestType();
		switch (requestType) {
		case "initiate":
			return approvalRequest.getApprovers();
		case "approved":
			return getRequester(approvalRequest);
		case "rejected":
			return getRequester(approvalRequest);
		}
		return approvalRequest.getApprovers();
	}

	/**
	 * Wraps the requester's name, id and email in a one-element Approver list, so requester mails
	 * go through the same per-recipient path as approver mails.
	 */
	private static List<Approver> getRequester(ApprovalRequest approvalRequest) {
		List<Approver> toList = new ArrayList<Approver>();
		Approver requester = new Approver();
		requester.setName(approvalRequest.getRequestorName());
		requester.setId(approvalRequest.getRequestorId());
		requester.setEmail(approvalRequest.getRequestorMail());
		toList.add(requester);
		return toList;
	}

	private static String replaceSubjectContentTokens(String subject, ApprovalRequest approvalRequest) {
		subject = replaceApplicationName(subject, approvalRequest);
		subject = replaceEventType(subject, approvalRequest);
		return replaceRequesterType(subject, approvalRequest);

	}

	/**
	 * For other events, the payload is parsed as an Application and its name fills the
	 * application-name token. The subscription-name token is tried only when that token is absent,
	 * so text holding both gets only the first replaced. Parse errors are printed and the input is
	 * returned unchanged.
	 */
	private static String replaceApplicationName(String input, ApprovalRequest approvalRequest) {

		if (STR_REGISTER_APPLICATION.equalsIgnoreCase(approvalRequest.getApprovalEvent())) {
			return input;
		}
		String applicationAsStr = approvalRequest.getApprovalEventPayloadAsString();
		ObjectMapper mapper = new ObjectMapper();
		try {
			Application application = mapper.readValue(applicationAsStr, Application.class);
			if (input.contains(APPLICATION_NAME)) {
				return input.replace(APPLICATION_NAME, application.getName());
			} else if (input.contains(SUBSCRIPTION_NAME)) {
				return input.replace(SUBSCRIPTION_NAME, application.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * Substitutes the raw event name of the request, such as registerApplication, unchanged.
	 */
	private static String replaceEventType(String input, ApprovalRequest approvalRequest) {
		if (input.contains(EVENT_TYPE_TOKEN))
			return input.replace(EVENT_TYPE_TOKEN, approvalRequest.getApprovalEvent());
		return input;
	}

	/**
	 * Asks the state handler whether the logged-in user belongs to the request's approver group,
	 * and throws BadApprovalRequestException when the user does not.
	 */
	public static void validateUser(ApprovalRequest approvalRequest) throws Exception {

		ApprovalStateHandler approvalStateHandler = ApprovalHandlerFactory.getInstance().getApprovalStateHandler();
		if (!approvalStateHandler.isValidApprover(approvalRequest.getApproversGroupId()))
			throw new BadApprovalRequestException("The logged in User is not an approver.");

	}

	/**
	 * Fills the requester-name token with the name stored on the request.
	 */
	private static String replaceRequesterType(String input, ApprovalRequest approvalRequest) {
		if (input.contains(REQUESTER_NAME_TOKEN))
			return input.replace(REQUESTER_NAME_TOKEN, approvalRequest.getRequestorName());
		return input;
	}

	/**
	 * Compares ids ignoring case and returns true on the first match, or false for an empty list
	 * or no match. The logged-in user is fetched before the loop, so a missing user throws even
	 * when there are no approvers.
	 */
	public static boolean checkLoggedInUserWithApprovers(ApprovalRequest approvalRequest) throws Exception {

		boolean result = false;
		List<Approver> approvers = approvalRequest.getApprovers();
		Approver loggedInUser = getLoggedInUser();

		for (Approver approver : approvers) {
			if (approver.getId().equalsIgnoreCase(loggedInUser.getId()))
				return true;
		}

		return result;
	}

	/**
	 * Changes the given approvers in place and returns the same list, each with PENDING's string
	 * form as status.
	 */
	public static List<Approver> setStatusAsPendingForApprovers(List<Approver> approvers) {

		for (Approver approver : approvers) {
			approver.setStatus(ApprovalStatus.PENDING.toString());
		}
		return approvers;
	}

	/**
	 * Returns true when the input is null, empty or whitespace only: "  " gives true and "a" gives
	 * false.
	 */
	public static boolean checkNotNullAndNotEmptyString(String input) {
		if (null == input || "".equals(input.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the input order; an empty input list yields an empty result after the logged-in user
	 * is still looked up.
	 */
	public static List<ApprovalRequest> getAllRequestsCreatedByLoggedInUser(List<ApprovalRequest> requests)
			throws Exception {

		Approver approver = getLoggedInUser();
		String id = approver.getId();

		List<ApprovalRequest> requestList = new ArrayList<>();
		for (ApprovalRequest request : requests) {
			// Requests are matched to the logged-in user by requestor id, case-insensitively,
			// not by name.
			if (id.equalsIgnoreCase(request.getRequestorId())) {
				requestList.add(request);
			}
		}
		return requestList;
	}

	/**
	 * Returns a new map starting from map1, with map2's entries overriding any duplicate keys;
	 * neither input map is changed.
	 */
	private Map<String, String> mergeMaps(Map<String, String> map1, Map<String, String> map2) {

		Map<String, String> mapFinal = new HashMap<>(map1);
		mapFinal.putAll(map2);
		return mapFinal;

	}

}
