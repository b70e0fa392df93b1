package com.zallador.apigateway.approval.handler;

import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;

import java.util.List;
import java.util.Map;

/**
 * public interface ApprovalPersistanceHandler.
 */
public interface ApprovalPersistanceHandler {

	/**
	 * Create resource for approval request state.
	 *
	 * @param approvalRequest the approval request
	 */
	public void createApprovalRequest(ApprovalRequest approvalRequest);

	/**
	 * Updates resource for approval request.
	 *
	 * @param approvalRequest the approval request
	 */
	public void updateApprovalRequest(ApprovalRequest approvalRequest);
	
	/**
	 * Retrieves approval request.
	 *
	 * @param id the id
	 * @return the approval request
	 */
	public ApprovalRequest getApprovalRequest(String id);
	

	/**
	 * To retrieve all approval requests.
	 *
	 * @param keyValuePairs the key value pairs
	 * @return the all approval requests
	 */
	public List<ApprovalRequest> getAllApprovalRequests(Map<String, Object> keyValuePairs);
	
	
	/**
	 * To delete approval request.
	 *
	 * @param id the id
	 */
	public void deleteApprovalRequest(String id);


	/**
	 * Gets the approval configuration.
	 *
	 * @param eventType the event type
	 * @return the approval configuration
	 */
	public ApprovalConfiguration getApprovalConfiguration(String eventType);

	/**
	 * Gets the approval configurations.
	 *
	 * @return the approval configurations
	 */
	public List<ApprovalConfiguration>  getApprovalConfigurations();

	/**
	 * Save approval configuration.
	 *
	 * @param approvalConfig the approval config
	 */
	public void saveApprovalConfiguration(ApprovalConfiguration approvalConfig);

	/**
	 * Delete approval configuration.
	 *
	 * @param eventType the event type
	 */
	public void deleteApprovalConfiguration(String eventType);
	
}
