/*
 * Completes an approval to register an application with APIs. On approval it reads the subject
 * JSON as a registered application and saves its API association using the overwrite and register
 * flags from the request properties. For portal requests it then refreshes the OAuth2 strategy
 * scopes and publishes an access token. The application manager is looked up once, when the class
 * loads, and shared by all instances.
 */
package com.zallador.apigateway.core.approval.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.portal.IApplicationPublisher;
import com.zallador.pg.init.BeanConfigUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Handler for application registration request completion.
 */
public class ApplicationRegistrationCompletionHandler implements ApprovalRequestCompletionHandler {

    public static final String BEAN_NAME = "applicationRegistrationCompletionHandler";
    public static final String STR_OVERWRITE = "overwrite";
    public static final String STR_REGISTER = "register";
    public static final String STR_EVENT_ID = "eventId";
    public static final String STR_PROVIDER_ID = "providerId";
    public static final String STR_FROM_PORTAL = "fromPortal";

    /**
     * Resolved during class initialization, so the bean container must already provide
     * "applicationManager" before this class is first used.
     */
    private static ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance()
        .getBean("applicationManager");

    @Override
    public void process(ApprovalResponse approvalResponse) {

        ApprovalStatus status = approvalResponse.getStatus();
        // Only APPROVED acts. REJECTED, null and any other status leave the association unchanged.
        if (ApprovalStatus.APPROVED == status) {
            String payload = (String) approvalResponse.getSubject();
            // Default Jackson settings apply, so an unknown field in the payload makes readValue
            // throw and ends in the UncheckedIOException below.
            ObjectMapper mapper = new ObjectMapper();
            try {
                RegisteredApplication app = mapper.readValue(payload, RegisteredApplication.class);

                Map<String, String> context = approvalResponse.getProperties();

                // A missing flag parses as false.
                boolean overwrite = Boolean.parseBoolean(context.get(STR_OVERWRITE));
                boolean register = Boolean.parseBoolean(context.get(STR_REGISTER));
                // For example, overwrite "TRUE" and a missing register give true and false, since
                // parseBoolean ignores case and treats null as false.
                applicationManager.saveApplicationAPIAssociation(app.getApplicationId(), app.getApiIds(), overwrite, register);
                
                String fromPortal = context.get(STR_FROM_PORTAL);
                // Any value other than "true", in any case, skips the scope update and token
                // publishing.
                if (fromPortal != null && "true".equalsIgnoreCase(fromPortal)) {
                	String eventId = context.get(STR_EVENT_ID);
                	String providerId = context.get(STR_PROVIDER_ID);
                	
                	// The application is reloaded after the association is saved, so scope update
                	// and token publishing see the new APIs.
                	DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
                    helper.updateAuthStrategyScopes(applicationManager.getApplication(app.getApplicationId()));
                	IApplicationPublisher appPublisher = (IApplicationPublisher) BeanConfigUtil.getInstance()
                            .getBean("applicationPublisher");
                	// eventId and providerId are null when absent from the properties and are
                	// passed on as they are.
                	appPublisher.publishAccessToken(applicationManager.getApplication(app.getApplicationId()), providerId, eventId);
                }

            } catch (IOException e) {
                // The checked parse failure is wrapped because process declares no checked
                // exceptions.
                throw new UncheckedIOException("Could not complete the application registration", e);
            }

        }
    }

}
