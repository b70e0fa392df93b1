package com.zallador.apigateway.approval.handler;

import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;

import java.util.List;

/**
 * public interface ApprovalStateHandler.
 *
 */
public interface ApprovalStateHandler {

	/**
	 * Get approvers as a list.
	 *
	 * @param approverGroupId the approver group id
	 * @return the approvers
	 */
	public List<Approver> getApprovers(String approverGroupId) throws Exception;

	/**
	 * Get the approvers of the given teams (access profiles): their team approvers, and their
	 * team admins where the team includes them.
	 *
	 * @param teamIds the team ids
	 * @return the approvers
	 */
	public List<Approver> getApprovers(List<String> teamIds) throws Exception;
	
	/**
	 * To get currently logged in user.
	 *
	 * @return the logged in user
	 */
	public Approver getLoggedInUser() throws Exception;
	
	/**
	 * Check if approver id exists in configured approvers group 
	 *
	 * @param approverId the approver id 
	 * @return boolean the valid approver
	 */
	
	public boolean isValidApprover(String approverId) throws Exception;

	/**
	 * Check if the logged in user may approve the request: as one of its team approvers when it
	 * has asset specific teams, else as a member of its approvers group.
	 *
	 * @param approvalRequest the approval request
	 * @param considerRequester true to let administrators pass and to refuse the requestor
	 * @return true, if the user is a valid approver
	 */
	public boolean isValidApprover(ApprovalRequest approvalRequest, boolean considerRequester) throws Exception;

	
	/**
	 * To check if the logged in user is an approver for his/her own request.
	 *
	 * @param approvalRequest the approval request
	 * @return true, if is requestor an approver
	 */
	public boolean isRequestorAnApprover(ApprovalRequest approvalRequest) throws Exception;
}
