package com.zallador.apigateway.approval.handler;

import com.zallador.apigateway.approval.model.ApprovalResponse;

/**
 * public interface ApprovalRequestCompletionHandler.
 *
 */
public interface ApprovalRequestCompletionHandler {

	/**
	 * To process custom processing on successful completion of approval request.
	 *
	 * @param approvalResponse the approval response
	 */
	void process(ApprovalResponse approvalResponse) throws Exception;
}
