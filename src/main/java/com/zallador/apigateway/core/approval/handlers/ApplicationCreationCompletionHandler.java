/*
 * Finishes an approval request for creating an application. On rejection it reads the stored
 * application JSON and deletes every existing auth strategy listed under authStrategyIds.
 * Otherwise it deserializes the payload into an Application, links the teams found in its "teams"
 * array, saves it, and registers it with APIs. Registration uses the single apiId when the request
 * came from the portal, plus any comma-separated ids in newApisForAssociation. The approval
 * properties map is changed in place and passed on to every registration call, and the manager
 * beans are fetched lazily into static fields shared by all instances.
 */
package com.zallador.apigateway.core.approval.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.approval.constants.ApprovalStatus;
import com.zallador.apigateway.approval.handler.ApprovalRequestCompletionHandler;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalResponse;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.portal.IApplicationPublisher;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Handler for application creation request completion.
 */
public class ApplicationCreationCompletionHandler implements ApprovalRequestCompletionHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationCreationCompletionHandler.class,
        ILoggerProvider.LoggingFacility.APPROVAL);
    public static final String BEAN_NAME = "applicationCreationCompletionHandler";
    /**
     * Filled on first use by getApplicationManager and shared across instances.
     */
    private static ApplicationManager applicationManager = null;
    private static ApprovalManager approvalManager = null;

    public static final String STR_OVERWRITE = "overwrite";
    public static final String STR_REGISTER = "register";
    public static final String STR_FROM_PORTAL = "fromPortal";
    private static final String STR_API_ID = "apiId";
    private static final String STR_FALSE = "false";
    public static final String STR_EVENT_ID = "eventId";
    public static final String STR_PROVIDER_ID = "providerId";
    private static final String STR_REGISTER_APPLICATION = "registerApplication";

    @Override
    public void process(ApprovalResponse approvalResponse) throws Exception {
        // Application creation rejected... so removing the strategies created...
        ApprovalStatus status = approvalResponse.getStatus();
        // On rejection the subject is the application JSON stored with the request. Only its
        // strategies are removed, and no application is saved.
        if (ApprovalStatus.REJECTED == status) {
            removeAppStrategies((String) approvalResponse.getSubject());
            return;
        }
        // Not rejected..create application and register if applicable.
        String payload = (String) approvalResponse.getSubject();
        // Unknown properties are tolerated so that extra fields in the stored payload do not abort
        // creation.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Every failure in this block is logged and then rethrown, so the approval framework sees
        // it.
        try {
            Application app = mapper.readValue(payload, Application.class);
            Map<String, String> context = approvalResponse.getProperties();

            // Associate Teams with Application
            List<String> teamIds = getTeamIdsFromAppJson(payload, mapper);
            // Team ids come from a second parse of the raw payload, not from the deserialized
            // Application.
            TeamUtils.associateTeamWithAssets(app, teamIds, GatewayEntityType.APPLICATIONS);

            getApplicationManager().saveApplication(app, false, true);

            // If this is created for API registration...
            String fromPortal = context.get(STR_FROM_PORTAL);
            String requestorCommentForAPIAssociation = context.get("registerApplicationsRequestorComment");
            // The comment is copied under "requesterComment" so that the registration calls below
            // find it under that key.
            if(StringUtils.isNotEmpty(requestorCommentForAPIAssociation)){
            	context.put("requesterComment", requestorCommentForAPIAssociation);
            }
            
            // The overwrite=false and register=true values are written into the shared context
            // map. They therefore also reach the newApisForAssociation registration further down.
            if (fromPortal != null && "true".equalsIgnoreCase(fromPortal)) {
                String apiId = context.get(STR_API_ID);
                context.put(STR_OVERWRITE, STR_FALSE);
                context.put(STR_REGISTER, "true");
                registerAPI(app, apiId, context);
            }

            String consumedAPIS = context.get("newApisForAssociation");
            // A null, empty or whitespace-only value skips registration. Example: "a1,a2" gives
            // [a1, a2], and ids are not trimmed, so "a1, a2" gives " a2".
            if (consumedAPIS != null && !"".equals(consumedAPIS.trim())) {
                List<String> apis = Arrays.asList(consumedAPIS.split(","));
                // This can be empty: "," splits into no elements because trailing empty strings
                // are dropped.
                if (!apis.isEmpty()) {
                    getApplicationManager().registerApplications(app.getApplicationID(), apis, context);
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().errorString("Exception in : ApplicationCreationCompletionHandler.process " + e.getMessage());
            LOG_RES.logger().debugStackTrace(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Example: {"teams":[{"id":"t1"},{"name":"x"}]} yields [t1]. A payload without "teams" yields
     * an empty list. A "teams" value that is not a JSON array makes the cast throw
     * ClassCastException.
     */
    public List<String> getTeamIdsFromAppJson(final String payload, final ObjectMapper mapper)
        throws JsonProcessingException {
        ObjectNode bodyNode = mapper.readValue(payload, ObjectNode.class);
        ArrayNode nodes = (ArrayNode) bodyNode.get("teams");

        List<String> teamIds = new ArrayList<>();
        if (nodes != null) {
            nodes.forEach(item -> {
                JsonNode id = item.get("id");
                if (id != null) {
                    teamIds.add(id.asText());
                }
            });
        }

        return teamIds;
    }

    /**
     * A parse failure is logged and swallowed, so nothing is deleted and the rejection still
     * completes. Ids whose strategy is not found are skipped.
     */
    private void removeAppStrategies(String applicationJson) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode appJsonNode = null;

        try {
            appJsonNode = mapper.readTree(applicationJson);
        } catch (IOException e) {
            LOG_RES.logger().errorString("Exception in : ApplicationCreationCompletionHandler.removeAppStrategies " + e.getMessage());
            LOG_RES.logger().debugStackTrace(e.getMessage(), e);
        }
        if (appJsonNode != null && appJsonNode.get("authStrategyIds") != null) {
            StrategyManager strategyManager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
            for (final JsonNode strategyJsonNode : appJsonNode.get("authStrategyIds")) {
                String strategyId = strategyJsonNode.asText();

                BaseStrategy strategy = strategyManager.getStrategy(strategyId);

                if (strategy != null) {
                    strategyManager.deleteStrategy(strategy);
                }
            }
        }
    }

    /**
     * Registers the application against the APIs it already consumes plus apiToConsume, as one
     * list. Scope update and access-token publishing happen here only when approval for
     * registerApplication is off.
     */
    private void registerAPI(Application application, String apiToConsume, Map<String, String> requestContext)
        throws Exception {

        ApplicationManager appManager = getApplicationManager();
        List<String> consumedAPIs = appManager.getConsumedAPIs(application.getApplicationID());
        consumedAPIs.add(apiToConsume);

        ApprovalConfiguration registerApprovalConfiguration = getApprovalManager().getApprovalConfiguration(STR_REGISTER_APPLICATION);
        // A missing registerApplication configuration counts the same as a disabled one.
        boolean isApprovalConfigured = (registerApprovalConfiguration != null && registerApprovalConfiguration.getIsEnabled());
        
        appManager.registerApplications(application.getApplicationID(), consumedAPIs, requestContext);

        // Both ids are read from the context after registration and passed on to
        // publishAccessToken, and either may be null.
        String eventId = requestContext.get(STR_EVENT_ID);
        String providerId = requestContext.get(STR_PROVIDER_ID);

        if (!isApprovalConfigured) {
            DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
            helper.updateAuthStrategyScopes(application);
            IApplicationPublisher appPublisher = (IApplicationPublisher) BeanConfigUtil.getInstance()
                .getBean("applicationPublisher");
            appPublisher.publishAccessToken(application, providerId, eventId);
	    }
    }

    /**
     * Looks the bean up on the first call and reuses the cached reference after that.
     * getApprovalManager below works the same way.
     */
    private static ApplicationManager getApplicationManager() {
        if (applicationManager == null) {
            applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        }
        return applicationManager;
    }
    
    private static ApprovalManager getApprovalManager() {
        if (approvalManager == null) {
            approvalManager = (ApprovalManager) BeanConfigUtil.getInstance().getBean("approvalManager");
        }
        return approvalManager;
    }

    
}
