package com.zallador.apigateway.approval.manager;

import com.zallador.apigateway.approval.factory.ApprovalHandlerFactory;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;

import java.util.List;
import java.util.Map;

/**
 * public interface ApprovalManager.
 *
 */
public interface ApprovalManager {

	/** The Constant STR_CHANGE_OWNERSHIP. */
	public static final String STR_CHANGE_OWNERSHIP = "changeOwner";

	/** The Constant BEAN_NAME. */
	public static final String BEAN_NAME = "approvalManager";
	
	/**
	 * To create resource for Approval Request.
	 *
	 * @param approvalRequest the approval request
	 * @return the approval request
	 */
	public ApprovalRequest createApprovalRequest(ApprovalRequest approvalRequest) throws Exception;
	
	
	/**
	 * To update resource for an approval request.
	 *
	 * @param approvalRequest the approval request
	 */
	public void updateApprovalRequest(ApprovalRequest approvalRequest) throws Exception;
	
	/**
	 * To delete resource for an approval request.
	 *
	 * @param approvalReqId the approval req id
	 */
	public void deleteRequest(String approvalReqId) throws Exception;
	
	/**
	 * To get all approval requests.
	 *
	 * @param keyValuepairs the key valuepairs
	 * @return the all requests
	 */
	public List<ApprovalRequest> getAllRequests(Map<String, Object> keyValuepairs) throws Exception;
	
	/**
	 * To get an approval request.
	 *
	 * @param approvalReqId the approval req id
	 * @return the request
	 */
	public ApprovalRequest getRequest(String approvalReqId) throws Exception;
	
	/**
	 * Get list of approval requests matching the given conditions.
	 * @param condition key value pair list
	 * @return list of approval requests
	 * @throws Exception
	 */
	public List<ApprovalRequest> getApprovalRequestsForUser(Map<String,Object> condition) throws Exception;

	/**
	 * Get the approval requests, of those given, that the logged in user may approve.
	 * @param approvalRequests the approval requests, with their team approvers filled in
	 * @return list of approval requests
	 * @throws Exception
	 */
	public List<ApprovalRequest> getApprovalRequestsForUser(List<ApprovalRequest> approvalRequests) throws Exception;
	
	/**
	 * To get list of approval requests for requestor id of logged in user.
	 *
	 * @return the my requests
	 */
	public List<ApprovalRequest> getMyRequests() throws Exception;

	
	/**
	 * To approve an approval request by an appropriate approver.
	 *
	 * @param reqId the req id
	 * @param approverComment the approver comment
	 */
	public void approve(String reqId, String approverComment) throws Exception;

	/**
	 * To approve the given approval request, as loaded and with its team approvers filled in, by an appropriate approver.
	 *
	 * @param approvalRequest the approval request
	 * @param approverComment the approver comment
	 */
	public void approve(ApprovalRequest approvalRequest, String approverComment) throws Exception;
	
	/**
	 * To reject an approval request by an appropriate approver.
	 *
	 * @param reqId the req id
	 * @param approverComment the approver comment
	 */
	public void reject(String reqId, String approverComment) throws Exception;

	/**
	 * To reject the given approval request, as loaded and with its team approvers filled in, by an appropriate approver.
	 *
	 * @param approvalRequest the approval request
	 * @param approverComment the approver comment
	 */
	public void reject(ApprovalRequest approvalRequest, String approverComment) throws Exception;

	/**
	 * Get approval configuration for given event id.
	 *
	 * @param eventId the event id
	 * @return the approval configuration
	 * @throws Exception the exception
	 */
	public ApprovalConfiguration  getApprovalConfiguration(String eventId) throws Exception;

	/**
	 * Gets the configured approvers access profile id.
	 *
	 * @param eventId the event id
	 * @return the configured approvers access profile id
	 * @throws Exception the exception
	 */
	public String getConfiguredApproversAccessProfileId(String eventId) throws Exception;
	
	/**
	 * Gets the approval configurations.
	 *
	 * @return the approval configurations
	 * @throws Exception the exception
	 */
	public List<ApprovalConfiguration>  getApprovalConfigurations() throws Exception;

	/**
	 * Save approval configurations.
	 *
	 * @param approvalConfig the approval config
	 * @return a copy of the saved approval configuration
	 * @throws Exception the exception
	 */
	public ApprovalConfiguration saveApprovalConfigurations(ApprovalConfiguration approvalConfig) throws Exception;

	
	/**
	 * Delete approval configuration.
	 *
	 * @param eventId the event id
	 * @throws Exception the exception
	 */
	public void deleteApprovalConfiguration(String eventId) throws Exception;
	
	/**
	 * Set approval request creator name, creator email and creator Id in approval request object.
	 *
	 * @param request the approval request
	 */
	public default void updateRequestorInformation(ApprovalRequest request) throws Exception {
	
		// Throws NullPointerException if no state handler has been set in the factory; any
		// exception from getLoggedInUser propagates to the caller.
		Approver approverUser = ApprovalHandlerFactory.getInstance().getApprovalStateHandler().getLoggedInUser();
		// With no logged-in user the request is left unchanged rather than rejected, so the
		// requestor fields keep whatever values they held.
		if (approverUser != null) {
			// Falls back to the user's name when the id is null, so requestorId can hold a name;
			// lookups by requestorId must then match that name rather than an id.
			request.setRequestorId((approverUser.getId() != null) ? approverUser.getId() : approverUser.getName());
			request.setRequestorName(approverUser.getName());
			// Email is copied as is, so a user without one leaves requestorMail null, unlike
			// createApprovalRequest, which stores "".
			request.setRequestorMail(approverUser.getEmail());
		}
	}
	
}
