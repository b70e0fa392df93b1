/*
 * Runs an approval in "anyone" mode, where a single approval is enough. On initiate, a requestor
 * who is also an approver completes the request at once as approved; otherwise the request is
 * stored and the initiate notification is sent. On complete, the request is approved without
 * checking the other approvers, then the approved notification goes out and the stored request is
 * deleted.
 */
package com.zallador.apigateway.approval.modeprocessor;

import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.factory.ApprovalHandlerFactory;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.util.ApprovalUtil;

import java.util.List;

public class AnyoneModeProcessor implements ModeProcessor{
    @Override
    public void process(ApprovalRequest approvalRequest, String comment, String flowType) throws Exception {
        // Only "initiate" and "complete" do anything; any other flowType is silently ignored, and
        // a null flowType makes the String switch throw NullPointerException.
        switch (flowType){
            case "initiate":
                processInitiate(approvalRequest, comment);
                break;
            case "complete":
                processComplete(approvalRequest, comment);
                break;
        }
    }

    private static void processInitiate(ApprovalRequest approvalRequest, String comment) throws Exception{
        List<Approver> approvers = approvalRequest.getApprovers();
        // Check if the requestor is an approver
        // If yes, complete the request
        // else, proceed normally
        String requestorId = approvalRequest.getRequestorId();
        // With no requestor id on the request, the logged-in user's id is used instead, and the
        // call fails with BadApprovalRequestException if that user is unavailable.
        if(requestorId == null){
            Approver loggedInUser = ApprovalUtil.getLoggedInUser();
            if(loggedInUser == null){
                throw new BadApprovalRequestException(
                        "The logged in user info can't be obtained.");
            }
            requestorId = loggedInUser.getId();
        }
        ApprovalStateHandler approvalStateHandler = ApprovalHandlerFactory.getInstance().getApprovalStateHandler();
        // The state handler's check runs first; when it succeeds, the request is completed and the
        // method returns without persisting anything or sending the initiate notification.
        if (approvalStateHandler.isRequestorAnApprover(approvalRequest)) {
            ApprovalUtil.delegateToCompletionhandler(approvalRequest, comment, ApprovalStatus.APPROVED);
            return;
        }

            // Fallback check by exact, case-sensitive id match: the first matching approver is
            // marked APPROVED before completion, and the method returns, skipping persistence and
            // notification.
            for (Approver approver : approvers) {
                if (approver.getId().equals(requestorId)) {
                    approver.setStatus(ApprovalStatus.APPROVED.toString());
                    ApprovalUtil.delegateToCompletionhandler(approvalRequest, comment, ApprovalStatus.APPROVED);
                    return;
                }
            }
            // Reached only when the requestor is not an approver: the request is stored as
            // pending, then the initiate email configuration for its event is used to notify.
            ApprovalUtil.getPersistanceHandler().createApprovalRequest(approvalRequest);
        ApprovalConfiguration approvalConfiguration = ApprovalUtil.getConfigurationByEvent(approvalRequest.getApprovalEvent());
        ApprovalUtil.sendNotification(approvalConfiguration.getInitiateApprovalRequestEmailConfiguration(), approvalRequest);
    }

    private static void processComplete(ApprovalRequest approvalRequest, String comment) throws Exception {
        // Order matters: completion, then the approved notification, and deletion of the stored
        // request last.
        ApprovalUtil.delegateToCompletionhandler(approvalRequest, comment, ApprovalStatus.APPROVED);
        ApprovalConfiguration approvalConfiguration = ApprovalUtil.getConfigurationByEvent(approvalRequest.getApprovalEvent());
        ApprovalUtil.sendNotification(approvalConfiguration.getApprovedEmailConfiguration(), approvalRequest);
        ApprovalUtil.deleteRequest(approvalRequest);
    }
}
