/*
 * Finishes a change-owner approval. When the status is present and not rejected, it parses the
 * stored JSON into a ChangeOwnerRequest and passes it to changeOwnershipUponApproval with true.
 * The manager sits in a static field that all instances share, and it must be set through
 * setOrchestrationManager before process is called.
 */
package com.zallador.apigateway.core.approval.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ChangeOwnerRequest;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.OrchestrationManager;

/**
 * Handler for api management completion handling of change owner request
 */
public class ChangeOwnerApprovalCompletionHandler implements ApprovalRequestCompletionHandler {
    public static final String BEAN_NAME = "changeOwnerApprovalCompletionHandler";
    private static OrchestrationManager orchestrationManager;

    public static OrchestrationManager getOrchestrationManager() {
        return orchestrationManager;
    }

    public static void setOrchestrationManager(OrchestrationManager orchestrationManager) {
        ChangeOwnerApprovalCompletionHandler.orchestrationManager = orchestrationManager;
    }

    @Override
    public void process(ApprovalResponse approvalResponse) throws Exception {
        ApprovalStatus status = approvalResponse.getStatus();
        // A null status is treated like a rejection, and ownership is left unchanged.
        if (status == null || ApprovalStatus.REJECTED == status) {
            return;
        }
        try {
            String payload = (String) approvalResponse.getSubject();
            ObjectMapper objectMapper = new ObjectMapper();
            ChangeOwnerRequest changeOwnerRequest = objectMapper.readValue(payload, ChangeOwnerRequest.class);
            orchestrationManager.changeOwnershipUponApproval(changeOwnerRequest, true);
        } catch (JsonProcessingException e) {
            throw new InternalError("Invalid change owner payload", e);
        }
    }
}
