package com.zallador.apigateway.approval.handler;

import com.zallador.apigateway.approval.model.Email;

import java.util.List;

/**
 * public interface ApprovalNotificationHandler.
 *
 */
public interface ApprovalNotificationHandler {

	/**
	 * To send custom approval notification.
	 *
	 * @param emailIds the email ids
	 */
	void sendNotification(List<Email> emailIds);
}
