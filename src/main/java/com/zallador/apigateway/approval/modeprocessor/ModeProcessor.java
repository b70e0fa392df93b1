/*
 * Contract for handling an approval request in one mode for a given flow type.
 */
package com.zallador.apigateway.approval.modeprocessor;

import com.zallador.apigateway.approval.model.ApprovalRequest;

public interface ModeProcessor {
    void process(ApprovalRequest approvalRequest, String comment, String flowType) throws Exception;
}
