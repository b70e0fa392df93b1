/*
 * Stores and reads approval requests and approval configurations. Each call goes to one of two
 * repositories, injected through the setters below. Both repositories must be set before any call,
 * since the methods use them without null checks. Requests are written with index on both create
 * and update, and update first refreshes their lastUpdated stamp.
 */
package com.zallador.apigateway.core.approval.handlers;

import com.zallador.apigateway.approval.handler.ApprovalPersistanceHandler;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.datastore.repo.ApprovalConfigRepository;
import com.zallador.apigateway.core.datastore.repo.ApprovalRepository;

import java.util.List;
import java.util.Map;

/**
 * Default approval persistence handler implementation.
 */
public class ApprovalPersistanceHandlerImpl implements ApprovalPersistanceHandler {

    public static final String BEAN_NAME = "approvalPersistenceHandlerImpl";

    /**
     * Used only by the approval-configuration methods, while approvalRepository serves the request
     * methods.
     */
    ApprovalConfigRepository approvalConfigRepository;
    ApprovalRepository approvalRepository;

    public ApprovalConfigRepository getApprovalConfigRepository() {
        return approvalConfigRepository;
    }

    public void setApprovalConfigRepository(ApprovalConfigRepository approvalConfigRepository) {
        this.approvalConfigRepository = approvalConfigRepository;
    }

    public ApprovalRepository getApprovalRepository() {
        return approvalRepository;
    }

    public void setApprovalRepository(ApprovalRepository approvalRepository) {
        this.approvalRepository = approvalRepository;
    }

    @Override
    public void createApprovalRequest(ApprovalRequest approvalRequest) {
        approvalRepository.index(approvalRequest);
    }

    @Override
    public void updateApprovalRequest(ApprovalRequest approvalRequest) {
        // Stamps the current epoch milliseconds as a decimal string before re-indexing, for
        // example "1700000000000". createApprovalRequest does not set this field.
        approvalRequest.setLastUpdated(Long.toString(System.currentTimeMillis()));
        approvalRepository.index(approvalRequest);
    }

    @Override
    public ApprovalRequest getApprovalRequest(String approvalReqId) {
        return approvalRepository.findOne(approvalReqId);
    }

    /**
     * A null map returns every request. Otherwise each key/value pair is copied into a
     * RegexQueryFilter, and the query is left to GatewayQueryHelper.
     */
    @Override
    public List<ApprovalRequest> getAllApprovalRequests(Map<String, Object> keyValuePairs) {
        if (keyValuePairs == null) {
            return approvalRepository.findAll();
        }
        RegexQueryFilter regex = new RegexQueryFilter();
        for (Map.Entry<String, Object> entry : keyValuePairs.entrySet()) {
            regex.getKeyValuePair().put(entry.getKey(), entry.getValue());
        }
        return GatewayQueryHelper.findBasedOnRegex(approvalRepository, regex);
    }

    @Override
    public void deleteApprovalRequest(String approvalReqId) {
        approvalRepository.delete(approvalReqId);
    }

    @Override
    public List<ApprovalConfiguration> getApprovalConfigurations() {
        return approvalConfigRepository.findAll();
    }

    @Override
    public void saveApprovalConfiguration(ApprovalConfiguration approvalConfiguration) {
        // Uses index for both new and existing configurations. This matches how approval requests
        // are stored above.
        approvalConfigRepository.index(approvalConfiguration);

    }

    @Override
    public void deleteApprovalConfiguration(String id) {
        approvalConfigRepository.delete(id);
    }

    @Override
    public ApprovalConfiguration getApprovalConfiguration(String id) {
        return approvalConfigRepository.findOne(id);
    }

}
