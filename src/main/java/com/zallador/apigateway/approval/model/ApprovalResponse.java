package com.zallador.apigateway.approval.model;

import java.util.Map;
import com.zallador.apigateway.approval.constants.ApprovalStatus;

/**
 * Outcome of an approval request, handed to the completion handler of its event. subject is the payload the request was made for.
 */
public class ApprovalResponse {

    private ApprovalStatus status;
    private String approverCommnet;
    private Map<String, String> properties;
    private Object subject;

    public ApprovalStatus getStatus() {
        return status;
    }

    public void setStatus(ApprovalStatus status) {
        this.status = status;
    }

    public String getApproverCommnet() {
        return approverCommnet;
    }

    public void setApproverCommnet(String approverCommnet) {
        this.approverCommnet = approverCommnet;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Object getSubject() {
        return subject;
    }

    public void setSubject(Object subject) {
        this.subject = subject;
    }
}
