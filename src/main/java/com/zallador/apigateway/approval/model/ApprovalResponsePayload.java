/*
 * A plain holder with a getter and setter per field and no logic; every field starts null. Unlike
 * ApprovalResponse, the status here is a plain string rather than an ApprovalStatus value.
 */
package com.zallador.apigateway.approval.model;

/**
 * Approval request as listed by the approvals REST resource.
 */
public class ApprovalResponsePayload {

    private String id;
    private String approvalEvent;
    /**
     * Any string is accepted. No conversion to or check against ApprovalStatus happens in this
     * class.
     */
    private String status;
    private String requestorId;
    private String requestorComment;
    private String approverComment;
    private String subjectId;
    /**
     * Typed Object, so it can carry the payload of any approval event. Callers must cast it to the
     * concrete type they expect.
     */
    private Object subjectPayload;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApprovalEvent() {
        return approvalEvent;
    }

    public void setApprovalEvent(String approvalEvent) {
        this.approvalEvent = approvalEvent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestorId() {
        return requestorId;
    }

    public void setRequestorId(String requestorId) {
        this.requestorId = requestorId;
    }

    public String getRequestorComment() {
        return requestorComment;
    }

    public void setRequestorComment(String requestorComment) {
        this.requestorComment = requestorComment;
    }

    public String getApproverComment() {
        return approverComment;
    }

    public void setApproverComment(String approverComment) {
        this.approverComment = approverComment;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public Object getSubjectPayload() {
        return subjectPayload;
    }

    public void setSubjectPayload(Object subjectPayload) {
        this.subjectPayload = subjectPayload;
    }
}
