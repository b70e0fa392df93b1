/*
 * Serializable data holder for an approval request: the triggering event, a status, the
 * requestor's comment, a subject id and an untyped subject payload, each exposed through a plain
 * getter and setter.
 */
package com.zallador.apigateway.approval.model;

import java.io.Serializable;

public class ApprovalRequestPayload implements Serializable {
	private String approvalEvent;
	private String status;
	private String requestorComment;
	private String subjectId;
	/**
	 * Typed as Object, so it can hold any value, but serializing this class fails at runtime if
	 * the object stored here is not itself Serializable.
	 */
	private Object subjectPayload;

	public Object getSubjectPayload() {
		return subjectPayload;
	}

	public void setSubjectPayload(Object subjectPayload) {
		this.subjectPayload = subjectPayload;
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

	public String getRequestorComment() {
		return requestorComment;
	}

	public void setRequestorComment(String requestorComment) {
		this.requestorComment = requestorComment;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}
}
