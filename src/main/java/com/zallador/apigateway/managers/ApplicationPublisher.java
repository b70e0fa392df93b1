/*
 * Publishes and revokes application access tokens on a portal over REST and records the outcome as
 * deployment entries. Each publish maps applications to portal payloads, serializes them to JSON
 * and sends a POST through the portal publish manager. On a success code it parses the response
 * into AccessTokenResponse objects and stores one deployment entry per token. Revocation looks up
 * the stored entry, issues a DELETE for its portal reference id and drops the entry when the
 * application consumes no APIs. Both managers are fetched by bean name on each use.
 */
package com.zallador.apigateway.managers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.zallador.apigateway.acdl.base.mapper.PortalObjectMappers;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.portal.IApplicationPublisher;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.accesstoken.PortalApplication;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequest;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.apigateway.portalinteractions.publish.PortalPublishManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplicationPublisher implements IApplicationPublisher {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationManager.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    /**
     * The %s placeholder is filled with the stored portal reference id of the token being deleted.
     */
    private static final String UNPUBLISH_URI = "/abs/apirepository/v1/accesstokens/%s";
    private static final String PUBLISH_URI = "/abs/apirepository/v1/accesstokens/";
    private static final String BULK_PUBLISH_URI = "/abs/apirepository/v1/api";

    /**
     * Publish errors, including response-parsing and storage failures raised by processResponse,
     * are caught and logged here, so callers never see an exception.
     */
    public void publishAccessToken(Application app, String gatewayId, String eventRef) {
        try {
            PortalApplication token = PortalObjectMappers.accessTokenMapper.apply(app);
            LOG_RES.logger().info("0003.0031", new Object[]{"Portal Access Token: " + token.getAppId()});
            ApiGatewayRestResponse response = publishToken(gatewayId, eventRef, token);
            // Codes from 200 through 300 inclusive count as success; a null response means the
            // payload could not be serialized.
            if (response != null && response.getCode() >= 200 && response.getCode() <= 300) {
                ObjectMapper objectMapper = new ObjectMapper()
                        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                AccessTokenResponse responses = objectMapper
                        .readValue(new String(response.getData(), Utils.getAPIGatewayCharsetEncoding()), AccessTokenResponse.class);

                // The single-token response body is not relied on for the application id, so it is
                // set from the application that was sent.
                responses.setApplicationId(app.getApplicationID());
                processResponse(gatewayId, Lists.newArrayList(responses));
                LOG_RES.logger().info("0003.0031", new Object[]{response, "Token request"});
            } else {
                LOG_RES.logger().info("0003.0032", new Object[]{response});
            }
        } catch (Exception exception) {
            // Logs only the message and cause, then returns normally.
            LOG_RES.logger().error("0003.0029", new Object[]{exception.getMessage()}, exception.getCause());
        }
    }

    /**
     * Sends all applications in one request against the given API and stores one deployment entry
     * per token the portal returns.
     */
    public void publishAccessTokens(List<Application> applications, String gatewayId, String apiRef) {
        try {
            List<PortalApplication> portalApplications = applications.stream().map(PortalObjectMappers.accessTokenMapper)
                    .collect(Collectors.toList());

            ApiGatewayRestResponse response = publishAccessTokens(gatewayId, apiRef, portalApplications);
            if (response != null && response.getCode() >= 200 && response.getCode() <= 300) {
                TypeReference<List<AccessTokenResponse>> typeReference = new TypeReference<List<AccessTokenResponse>>() {
                };

                // ACCEPT_SINGLE_VALUE_AS_ARRAY lets a lone JSON object parse as a one-element
                // list, and unknown fields are ignored.
                ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY).
                        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                List<AccessTokenResponse> responses = objectMapper
                        .readValue(new String(response.getData(), Utils.getAPIGatewayCharsetEncoding()), typeReference);
                // Here each application id comes from the response body, unlike the single-token
                // path.
                processResponse(gatewayId, responses);
                LOG_RES.logger().info("0003.0031", new Object[]{response, "Token request"});
            } else {
                LOG_RES.logger().info("0003.0032", new Object[]{response});
            }
        } catch (Exception exception) {
            LOG_RES.logger().error("0003.0029", new Object[]{exception.getMessage()}, exception.getCause());
        }
    }

    /**
     * Builds an entry from each response's application id, token id and the gateway id, then
     * stores it through the manager. The manager reuses the existing record id when an entry
     * already exists for the same gateway and provider pair.
     */
    private void processResponse(String gatewayId, List<AccessTokenResponse> accessTokenResponses) throws Exception {
        PortalDeploymentManager portalDeplyManager = getPortalDeploymentManager();

        FluentIterable.from(accessTokenResponses)
                .transform(accessTokenResponse -> new PortalDeploymentEntry(accessTokenResponse.getApplicationId(),
                        accessTokenResponse.getAccessTokenUuid(), gatewayId)).forEach(portalDeploymentEntry -> portalDeplyManager.store(portalDeploymentEntry));
    }

    /**
     * Returns null when the payload cannot be serialized to JSON; the caller then treats the
     * publish as failed and only logs it.
     */
    private ApiGatewayRestResponse publishToken(String gatewayId, String eventId, PortalApplication accResponse)
            throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        LOG_RES.logger().info("0003.0035",
                new Object[]{eventId, " access token post request"});
        try {
            String accessTokenPayload = mapper.writeValueAsString(accResponse);
            // The event id is sent as the query parameter "eventId".
            return fireReq(gatewayId, ApiGatewayRestMethod.POST, accessTokenPayload, PUBLISH_URI,
                    ImmutableMap.of("eventId", eventId));
        } catch (JsonProcessingException jsonException) {
            LOG_RES.logger().error("0003.0029", new Object[]{jsonException.getCause(), jsonException.getMessage()});
        }

        return null;
    }

    private ApiGatewayRestResponse publishAccessTokens(String gatewayId, String apiId, List<PortalApplication> accResponse)
            throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        LOG_RES.logger().info("0003.0035",
                new Object[]{apiId, " access token post request for Portal API"});
        try {
            String accessTokenPayload = mapper.writeValueAsString(accResponse);
            // With an API id of "abc", the request goes to
            // "/abs/apirepository/v1/api/abc/accesstokens" and carries no query parameters.
            return fireReq(gatewayId, ApiGatewayRestMethod.POST, accessTokenPayload,
                    BULK_PUBLISH_URI + "/" + apiId + "/accesstokens", null);
        } catch (JsonProcessingException jsonException) {
            LOG_RES.logger().error("0003.0029", new Object[]{jsonException.getCause(), jsonException.getMessage()});
        }

        return null;
    }

    /**
     * The portal id chooses the target portal for the request builder, and each non-empty
     * query-parameter entry is added before the request is executed.
     */
    private ApiGatewayRestResponse fireReq(String portalId, ApiGatewayRestMethod method, String payload, String uri,
                                           Map<String, String> queryParams) throws ApiGatewayPublishException {
        ApiGatewayRestRequestBuilder builder = getPortalPublishManager()
                .generateRestRequestBuilderForApiPortal(portalId, method, payload, uri);
        if (queryParams != null && !queryParams.entrySet().isEmpty()) {
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                builder.addQueryParam(e.getKey(), e.getValue());
            }
        }
        ApiGatewayRestRequest apiGatewayRestRequest = builder.build();
        return apiGatewayRestRequest.execute();
    }

    /**
     * Unlike the publish methods, this one lets exceptions propagate to the caller. It looks up
     * the entry by application id and gateway id.
     */
    public void unPublishAccessToken(Application application, String gatewayId, String eventRef) throws Exception {
        String tokenId = application.getApplicationID();
        PortalDeploymentEntry deploymentEntry = getPortalDeploymentManager().getDeploymentEntry(tokenId, gatewayId);
        String portalRefId = deploymentEntry.getPortalRefId();
        ApiGatewayRestResponse response = fireReq(gatewayId, ApiGatewayRestMethod.DELETE, null,
                String.format(UNPUBLISH_URI, portalRefId), ImmutableMap.of("eventId", eventRef));
        // The local record is kept unless the portal answers 204 and the application has no
        // consumed APIs left.
        if (response.getCode() == 204 && application.getConsumedAPIs().isEmpty()) {
            PortalDeploymentManager portalDeplyManager = getPortalDeploymentManager();
            portalDeplyManager.remove(application.getApplicationID(), gatewayId);
            LOG_RES.logger().info("0003.0031", new Object[]{response, " Token deletion request"});
        } else {
            LOG_RES.logger().info("0003.0032", new Object[]{response});
        }
    }

    private static PortalDeploymentManager getPortalDeploymentManager() {
        // Looks up the same bean name that PortalDeploymentManager declares as BEAN_NAME.
        return (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
    }

    private static PortalPublishManager getPortalPublishManager() {
        return (PortalPublishManager) BeanConfigUtil.getInstance().getBean("portalPublishManager");
    }
}
