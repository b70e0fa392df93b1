/*
 * Declares the approval operations: creating, updating, listing, approving and rejecting approval
 * requests, and reading, saving and deleting the approval configuration kept for each event type.
 * Every method declares Exception, so callers must handle failures coming from the implementation
 * or its storage.
 */
package com.zallador.apigateway.approval.manager;

import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;

import java.util.List;
import java.util.Map;

public interface ApprovalManager {

	/**
	 * Fields in an interface are implicitly public, static and final, so this name is a shared
	 * constant.
	 */
	String BEAN_NAME = "approvalManager";

	public ApprovalRequest createApprovalRequest(ApprovalRequest approvalRequest) throws Exception;

	public void updateApprovalRequest(ApprovalRequest approvalRequest) throws Exception;

	public void deleteRequest(String approvalReqId) throws Exception;

	public List<ApprovalRequest> getAllRequests(Map<String, Object> keyValuepairs) throws Exception;

	public ApprovalRequest getRequest(String approvalReqId) throws Exception;

	public List<ApprovalRequest> getApprovalRequestsForUser(Map<String, Object> keyValuepairs) throws Exception;

	public List<ApprovalRequest> getMyRequests() throws Exception;

	public void approve(String approvalReqID, String comment) throws Exception;

	public void reject(String approvalReqID, String comment) throws Exception;

	public ApprovalConfiguration getApprovalConfiguration(String eventType) throws Exception;

	public List<ApprovalConfiguration> getApprovalConfigurations() throws Exception;

	public ApprovalConfiguration saveApprovalConfigurations(ApprovalConfiguration payload) throws Exception;

	public void deleteApprovalConfiguration(String eventType) throws Exception;
}
