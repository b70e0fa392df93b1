/*
 * Sends approval emails asynchronously, so callers never wait for mail delivery. Each call starts
 * a new thread that fetches the SMTP manager and mails each Email to its single recipient, with no
 * attachments. Exceptions are logged, not thrown back.
 */
package com.zallador.apigateway.is.approval.handler;

import com.zallador.apigateway.approval.handler.ApprovalNotificationHandler;
import com.zallador.apigateway.approval.model.Email;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.common.ISMTPManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.email.EmailResource;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.ArrayList;
import java.util.List;

public class ApprovalNotificationHandlerImpl implements ApprovalNotificationHandler {

	public static final String BEAN_NAME = "approvalNotificationHandler";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApprovalNotificationHandlerImpl.class, ILoggerProvider.LoggingFacility.APPROVAL);
	@Override
	public void sendNotification(List<Email> emails) {
		Thread thread = new Thread(() -> {
			ISMTPManager mgr = (ISMTPManager) BeanConfigUtil.getInstance().getBean("isSMTPManager");
			try {
				InvokeState is = InvokeState.getCurrentState();
				// A fresh thread may have no invoke state, so one is installed with access checks
				// off and a temporary privileged user before any mail is sent.
				if (is == null) {
					User user = UMCUtil.createTemporaryPrevilegedUser("");
					is = new InvokeState();
					is.setCheckAccess(false);
					InvokeState.create();
					InvokeState.setCurrentState(is);
					InvokeState.setCurrentUser(user);
				}
				// A null or empty list ends the thread here, after the state setup, without
				// sending anything.
				if (emails == null || emails.isEmpty()) {
					return;
				}
				for (Email email : emails) {
					List<EmailResource> attachments = new ArrayList<EmailResource>();
					List<String> emailId = new ArrayList<String>();
					emailId.add(email.getTo());
					mgr.sendMail(email.getEmailSubject(), email.getEmailContent(), emailId, attachments);
				}
			} catch (Exception e) {
				LOG_RES.logger().errorStackTrace(e.getMessage(), e);
			}
			
		});
		
		thread.start();
	}

}
