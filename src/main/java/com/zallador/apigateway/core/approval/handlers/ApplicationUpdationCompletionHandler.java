/*
 * Finishes an approval request for updating an application. When the status is present and not
 * rejected, it deserializes the stored application JSON and passes it to updateApplicationFinal.
 * The manager is fetched from BeanConfigUtil once, when the class is initialized, so the bean must
 * exist by then.
 */
package com.zallador.apigateway.core.approval.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Handler for application updation request completion.
 */
public class ApplicationUpdationCompletionHandler implements ApprovalRequestCompletionHandler {

    public static final String BEAN_NAME = "applicationUpdationCompletionHandler";
    private static ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
        .getBean("applicationManager");

    @Override
    public void process(ApprovalResponse approvalResponse) throws Exception {

        ApprovalStatus status = approvalResponse.getStatus();
        // A null status is handled like a rejection: nothing is updated.
        if (status == null || ApprovalStatus.REJECTED == status) {
            return;
        }
        String appPayload = (String) approvalResponse.getSubject();
        // This mapper keeps Jackson's default of failing on unknown properties. Such a failure
        // ends up as the InternalError below.
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            Application application = objectMapper.readValue(appPayload, Application.class);
            applicationManager.updateApplicationFinal(application);
        } catch (Exception e) {
            // Parse errors and update errors alike are wrapped in InternalError, keeping the
            // original cause.
            throw new InternalError("Invalid Application payload.", e);
        }

    }

}
