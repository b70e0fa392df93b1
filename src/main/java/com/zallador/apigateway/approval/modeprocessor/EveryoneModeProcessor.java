/*
 * Runs an approval in "everyone" mode, where every listed approver must approve. Initiate records
 * the comment, pre-approves the requestor's own approver entry if present, stores the request and
 * sends the initiate notification. Each complete call marks the logged-in user's entry approved
 * and persists that change. The approved outcome, notification and deletion happen only on the
 * call that leaves all entries APPROVED.
 */
package com.zallador.apigateway.approval.modeprocessor;

import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.util.ApprovalUtil;

import java.util.List;

public class EveryoneModeProcessor implements ModeProcessor{
    @Override
    public void process(ApprovalRequest approvalRequest, String comment, String flowType) throws Exception {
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
        // The comment is set before the null check, so it is already on the request even when the
        // check below throws.
        approvalRequest.setRequesterComment(comment);
        // A null list is rejected, but an empty list is accepted.
        if (approvers == null) {
            throw new Exception("The approvers list does not exist for the request.");
        }
        // If the requestor is one of the approvers, mark that entry as approved,
        // then store the request as pending
        String requestorId = approvalRequest.getRequestorId();
        if(requestorId == null){
            Approver loggedInUser = ApprovalUtil.getLoggedInUser();
            if(loggedInUser == null){
                throw new BadApprovalRequestException(
                        "The logged in user info can't be obtained.");
            }
            requestorId = loggedInUser.getId();
        }
            // Only the first entry matching the requestor id exactly, case-sensitively, is
            // pre-approved; unlike updateApprover, this match does not ignore case.
            for (Approver approver : approvers) {
                if (approver.getId().equals(requestorId)) {
                    approver.setStatus(ApprovalStatus.APPROVED.toString());
                    break;
                }
            }
            approvalRequest.setApprovers(approvers);
            ApprovalUtil.getPersistanceHandler().createApprovalRequest(approvalRequest);
        ApprovalConfiguration approvalConfiguration = ApprovalUtil.getConfigurationByEvent(approvalRequest.getApprovalEvent());
        ApprovalUtil.sendNotification(approvalConfiguration.getInitiateApprovalRequestEmailConfiguration(), approvalRequest);
    }

    private static void processComplete(ApprovalRequest approvalRequest, String comment) throws Exception {
        List<Approver> approvers = approvalRequest.getApprovers();
        if (approvers == null) {
            throw new Exception("The approvers list does not exist for the request.");
        }
        updateApprover(approvalRequest, approvers);
        // Example: three approvers, one of them the requestor, pre-approved at initiate; the first
        // complete call leaves one entry pending and returns, and the second makes all three
        // APPROVED and finishes the request.
        if(checkEveryoneModeApproval(approvers)){
            ApprovalUtil.delegateToCompletionhandler(approvalRequest, comment, ApprovalStatus.APPROVED);
            ApprovalConfiguration approvalConfiguration = ApprovalUtil.getConfigurationByEvent(approvalRequest.getApprovalEvent());
            ApprovalUtil.sendNotification(approvalConfiguration.getApprovedEmailConfiguration(), approvalRequest);
            ApprovalUtil.deleteRequest(approvalRequest);
        }
    }

    /**
     * Statuses are compared case-insensitively with APPROVED; a null status counts as not
     * approved, and an empty list returns true.
     */
    private static boolean checkEveryoneModeApproval(List<Approver> approvers){
        for(Approver approver : approvers){
            if(!ApprovalStatus.APPROVED.toString().equalsIgnoreCase(approver.getStatus())){
                return false;
            }
        }
        return true;
    }

    private static void updateApprover(ApprovalRequest approvalRequest, List<Approver> approvers) throws Exception {
        // Uses the logged-in user rather than the request's requestor id; if that user matches no
        // entry, nothing is marked, but the update is still persisted.
        Approver approver = ApprovalUtil.getLoggedInUser();
        if(approver == null){
            throw new BadApprovalRequestException(
                    "The logged in user info can't be obtained.");
        }
        for(Approver a: approvers){
            if(a.getId().equalsIgnoreCase(approver.getId())){
                a.setStatus(ApprovalStatus.APPROVED.toString());
                break;
            }
        }
        approvalRequest.setApprovers(approvers);
        // Persisting before the completion check is what carries partial approvals from one
        // complete call to the next.
        ApprovalUtil.getPersistanceHandler().updateApprovalRequest(approvalRequest);
    }

}
