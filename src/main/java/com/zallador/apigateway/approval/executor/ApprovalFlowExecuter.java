package com.zallador.apigateway.approval.executor;

import com.zallador.apigateway.approval.constants.ApprovalConstants;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.modeprocessor.ModeFactory;

/**
 * public class ApprovalFlowExecuter.
 *
 */
public class ApprovalFlowExecuter {

	/**
	 * To execute appropriate mode for approvalRequest event between
	 * requestor and approver.
	 *
	 * @param approvalRequest the approval request
	 * @param approverComment the approver comment
	 * @param flowType the flow type
	 * @throws Exception the exception
	 */
	public void execute(ApprovalRequest approvalRequest, String approverComment, String flowType) throws Exception {

		String mode = approvalRequest.getMode();

		// A null or empty mode fails here, before any processor lookup.
		if (mode == null || mode.isEmpty())
			throw new BadApprovalRequestException("The mode for an request cannot be empty.");

		// Lower-casing only chooses the branch; every branch makes the same call and passes the
		// original mode, with its casing, to ModeFactory.
		switch (mode.toLowerCase()) {

		case ApprovalConstants.ANYONE:

			ModeFactory.getModeProcessor(mode).process(approvalRequest, approverComment, flowType);
			break;
		case ApprovalConstants.EVERYONE:
			ModeFactory.getModeProcessor(mode).process(approvalRequest, approverComment, flowType);
			break;
		default:
			ModeFactory.getModeProcessor(mode).process(approvalRequest, approverComment, flowType);
			break;
		}

	}
}
