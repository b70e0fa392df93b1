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
	 * To check if the logged in user is an approver for his/her own request.
	 *
	 * @param approvalRequest the approval request
	 * @return true, if is requestor an approver
	 */
	public boolean isRequestorAnApprover(ApprovalRequest approvalRequest) throws Exception;
}
