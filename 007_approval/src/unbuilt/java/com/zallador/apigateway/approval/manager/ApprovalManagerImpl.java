/*
 * Implements the approval operations by delegating storage to the persistence handler obtained
 * from ApprovalUtil and by running workflow steps through a new ApprovalFlowExecuter each time.
 * Creating a request fills its id, timestamps, status, mode and approvers from the event's
 * configuration, runs the initiate step, then reads the request back by id. Approving runs the
 * complete step after the user is validated. Rejecting notifies, hands off to the completion
 * handler with REJECTED, and then deletes the request. Configurations are stored with their event
 * type as id, so saving again for the same event type reuses that id.
 */
package com.zallador.apigateway.approval.manager;

import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.executor.ApprovalFlowExecuter;
import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.util.ApprovalUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApprovalManagerImpl implements ApprovalManager {

	public ApprovalManagerImpl() {
	}

	/**
	 * Key in the filter map passed to getAllApprovalRequests; its value is the logged-in user's
	 * id.
	 */
	public static final String REQUESTER_ID = "requestorId";

	/**
	 * Create an Approval request
	 * 
	 * @param approvalRequest
	 * @throws Exception
	 */
	public ApprovalRequest createApprovalRequest(ApprovalRequest approvalRequest) throws Exception {
		ApprovalConfiguration approvalConfiguration = null;
		if (approvalRequest == null) {
			throw new BadApprovalRequestException("The payload is null.");

		}
		// The id is assigned before the configuration lookup, so a request whose event has no
		// configuration still has its id changed before the exception is thrown.
		approvalRequest.setId(ApprovalUtil.generateUUID());
		approvalConfiguration = ApprovalUtil.getConfigurationByEvent(approvalRequest.getApprovalEvent());

		if (approvalConfiguration == null) {
			throw new BadApprovalRequestException("Could not find  approval configurations.");

		} else {
			Approver user = ApprovalUtil.getLoggedInUser();
			// Both timestamps are epoch milliseconds stored as strings; the two separate
			// currentTimeMillis calls can differ by a millisecond.
			approvalRequest.setCreated(Long.toString(System.currentTimeMillis()));
			approvalRequest.setLastUpdated(Long.toString(System.currentTimeMillis()));
			approvalRequest.setStatus(ApprovalStatus.PENDING.toString());
			approvalRequest.setMode(approvalConfiguration.getApprovalMode());
			if (ApprovalUtil.checkNotNullAndNotEmptyString(approvalRequest.getRequestorId())) {
				approvalRequest.setRequestorId(user.getId());
			}
			if (ApprovalUtil.checkNotNullAndNotEmptyString(approvalRequest.getRequestorName())) {
				approvalRequest.setRequestorName(user.getName());
			}
			if (ApprovalUtil.checkNotNullAndNotEmptyString(approvalRequest.getRequestorMail())) {
				// requestor email
				approvalRequest.setRequestorMail(user.getEmail() == null ? "" : user.getEmail());
			}
			// approvers
			List<Approver> approvers = ApprovalUtil.getApprovers(approvalConfiguration.getApproversGroupId());
			// Approvers come from the configuration's approvers group and are marked pending
			// before they are attached to the request.
			approvers = ApprovalUtil.setStatusAsPendingForApprovers(approvers);
			approvalRequest.setApprovers(approvers);

			ApprovalFlowExecuter approvalExecutor = new ApprovalFlowExecuter();
			// The empty comment and the "initiate" step start the flow. The method then returns
			// the request read again from the persistence handler by the id set above, not the
			// object that was passed in.
			approvalExecutor.execute(approvalRequest, "", "initiate");

			// get the saved approval request from persistance handler
			return ApprovalUtil.getPersistanceHandler().getApprovalRequest(approvalRequest.getId());
		}
	}

	/**
	 * Update an Approval Request
	 * 
	 * @param approvalRequest
	 * @throws Exception
	 */
	public void updateApprovalRequest(ApprovalRequest approvalRequest) throws Exception {
		ApprovalPersistanceHandler approvalPersistanceHandler = ApprovalUtil.getPersistanceHandler();
		if (approvalRequest == null) {
			throw new BadApprovalRequestException("The payload is null.");
		}
		String id = approvalRequest.getId();
		// Only a request with a non-empty id is sent to the persistence handler; otherwise the
		// passed object just receives a new id.
		if (id == null || id.isEmpty()) {
			approvalRequest.setId(ApprovalUtil.generateUUID());
		} else {
			approvalPersistanceHandler.updateApprovalRequest(approvalRequest);
		}
	}

	/**
	 * Delete an approval request from the persistance store.
	 * 
	 * @param approvalReqId
	 */
	public void deleteRequest(String approvalReqId) {
		ApprovalUtil.getPersistanceHandler().deleteApprovalRequest(approvalReqId);
	}

	/**
	 * Get all approval requests matching the given key value pairs
	 * 
	 * @param keyValuepairs
	 * @throws Exception
	 */
	public List<ApprovalRequest> getAllRequests(Map<String, Object> keyValuepairs) throws Exception {
		List<ApprovalRequest> allRequests = ApprovalUtil.getPersistanceHandler().getAllApprovalRequests(keyValuepairs);

		return allRequests;
	}

	/**
	 * Get an approval request
	 * 
	 * @param approvalReqId
	 */
	public ApprovalRequest getRequest(String approvalReqId) {
		return ApprovalUtil.getPersistanceHandler().getApprovalRequest(approvalReqId);
	}

	/**
	 * Get the approval requests matching the given key value pairs
	 * 
	 * @param keyValuepairs
	 * @throws Exception
	 */
	public List<ApprovalRequest> getApprovalRequestsForUser(Map<String, Object> keyValuepairs) throws Exception {
		List<ApprovalRequest> approvalRequests = ApprovalUtil.getPersistanceHandler().getAllApprovalRequests(keyValuepairs);
		return approvalRequests;
	}

	/**
	 * Get all the requests for the logged in user.
	 * 
	 * @throws Exception
	 */
	public List<ApprovalRequest> getMyRequests() throws Exception {
		// Queries by requestor id first, then passes the result through ApprovalUtil's filter for
		// requests created by the logged-in user.
		List<ApprovalRequest> requests = getAllrequestsForLoggedInUser();
		return ApprovalUtil.getAllRequestsCreatedByLoggedInUser(requests);
	}

	private List<ApprovalRequest> getAllrequestsForLoggedInUser() throws Exception {
		Approver approver = ApprovalUtil.getLoggedInUser();
		Map<String, Object> keyValuepairs = new HashMap<String, Object>();
		// For example, a logged-in user with id "u1" yields the filter {requestorId=u1}.
		keyValuepairs.put(REQUESTER_ID, approver.getId());
		return ApprovalUtil.getPersistanceHandler().getAllApprovalRequests(keyValuepairs);
	}

	/**
	 * Approve the request for given approval request id
	 * 
	 * @param reqId
	 * @param approverComment
	 * @throws Exception
	 */
	public void approve(String reqId, String approverComment) throws Exception {
		ApprovalFlowExecuter approvalExecutor = new ApprovalFlowExecuter();
		ApprovalRequest approvalRequest = ApprovalUtil.getApprovalRequestObject(reqId);
		// Validation runs before the executor, so an exception from validateUser keeps the
		// complete step from running.
		ApprovalUtil.validateUser(approvalRequest);
		approvalExecutor.execute(approvalRequest, approverComment, "complete");
	}

	/**
	 * Reject the request for given approval request id.
	 * 
	 * @param reqId
	 * @throws Exception
	 */
	public void reject(String reqId, String approverComment) throws Exception {
		ApprovalRequest approvalRequest = ApprovalUtil.getApprovalRequestObject(reqId);
		// Notification and delegation come before deletion, so if either throws, deleteRequest is
		// never reached and the request remains in storage.
		ApprovalUtil.validateUser(approvalRequest);
		ApprovalUtil.sendRejectedNotification(approvalRequest, approverComment);
		ApprovalUtil.delegateToCompletionhandler(approvalRequest, approverComment, ApprovalStatus.REJECTED);
		ApprovalUtil.deleteRequest(approvalRequest);
	}

	/**
	 * The id here is the event type, because saveApprovalConfigurations stores each configuration
	 * with its event type as id.
	 */
	@Override
	public ApprovalConfiguration getApprovalConfiguration(String id) throws Exception {
		return ApprovalUtil.getPersistanceHandler().getApprovalConfiguration(id);
	}

	@Override
	public List<ApprovalConfiguration> getApprovalConfigurations() throws Exception {
		return ApprovalUtil.getPersistanceHandler().getApprovalConfigurations();

	}

	@Override
	public ApprovalConfiguration saveApprovalConfigurations(ApprovalConfiguration approvalConfiguration) throws Exception {
		ApprovalConfiguration approvalConfigurationCopy = null;
		if (approvalConfiguration == null) {
			throw new BadApprovalRequestException("The payload is null");
		} else {
			String eventType = approvalConfiguration.getEventType();
			if (eventType == null || eventType.isEmpty()) {
				throw new BadApprovalRequestException("Approval eventType is a mandatory input.");
			} else {
				// The event type becomes the id, so saving "createApplication" twice targets the
				// same id, "createApplication".
				approvalConfiguration.setId(eventType);
				ApprovalUtil.getPersistanceHandler().saveApprovalConfiguration(approvalConfiguration);
				// Returns a copy made after saving, with separately copied email configurations,
				// so changes to the result do not alter the object that was saved.
				approvalConfigurationCopy = approvalConfiguration.getApprovalConfigurationCopy();
			}
		}

		return approvalConfigurationCopy;
	}

	@Override
	public void deleteApprovalConfiguration(String id) throws Exception {
		ApprovalUtil.getPersistanceHandler().deleteApprovalConfiguration(id);
	}

}
