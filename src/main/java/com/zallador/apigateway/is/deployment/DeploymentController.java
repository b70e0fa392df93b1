package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesUpdateInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceDeployInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceUndeployInput;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveResponse;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployInput;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysUndeployInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.apigateway.is.deployment.deployer.APIDeployer;
import com.zallador.apigateway.is.deployment.deployer.ApiKeysDeployer;
import com.zallador.apigateway.is.deployment.deployer.ApplicationDeployer;
import com.zallador.apigateway.is.deployment.deployer.OAuth2Deployer;
import com.zallador.apigateway.is.deployment.deployer.RegisteredConsumerNamesDeployer;
import com.zallador.apigateway.is.deployment.deployer.alias.AliasDeployer;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Collection;

/**
 * This class is a software artifact which acts as a controller for processing deployment requests.
 */
public final class DeploymentController {

    /** Reference to the resources containing locale-specific logging resources */
    private static PGLoggingResources LOG_RES =
        new PGLoggingResources(DeploymentController.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    /**
     * Private class constructor to disallow instantiation.
     */
    private DeploymentController() {
    }

    /**
     * Processes the given deployment payload.
     * @param inPayload the deployment payload to be processed
     * @return pipeline data
     * @throws BadRequestException if the given payload is malformed or contains insufficient information
     */
    public static IData processPayload(DeploymentPayload inPayload) throws BadRequestException, Exception {

        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {

        // inPayload is dereferenced without a null check, so it must be non-null. Any getter may
        // return null or an empty collection. Every step below runs only when its collection is
        // neither null nor empty, so a request type that is absent is simply skipped.
        Collection<VirtualServiceDeployInput> vsDeployRequests = inPayload.getServiceDeployRequests();
        Collection<VirtualServiceUndeployInput> vsUndeployRequests = inPayload.getServiceUndeployRequests();
        Collection<RegisteredConsumerNamesUpdateInput> rcUpdateRequests =
            inPayload.getRegisteredConsumerNamesUpdateRequests();
        Collection<ConsumerApplicationUpdateInput> caUpdateRequests = inPayload.getConsumerUpdateRequests();
        Collection<ConsumerApplicationRemoveInput> caRemoveRequest = inPayload.getConsumerRemoveRequests();
        Collection<ApiKeysDeployInput> apiKeyDeployRequest = inPayload.getKeysDeployRequest();
        Collection<ApiKeysUndeployInput> apiKeyUndeployRequest = inPayload.getKeysUndeployRequest();
        Collection<OAuth2ClientDeploymentInput> oAuth2ClientDeploymentRequest =
            inPayload.getOAuth2ClientsDeploymentRequest();
        Collection<OAuth2ClientUndeploymentInput> oAuth2ClientUndeploymentRequest =
            inPayload.getOAuth2ClientsUndeploymentRequest();
        Collection<AliasUpdateRequest> aliasUpdateRequest = inPayload.getAliasUpdateRequest();
        Collection<AliasRemoveRequest> aliasRemoveRequest = inPayload.getAliasRemoveRequest();

        // All deployers add their results to this one instance. createOutput later turns it into
        // the pipeline output.
        ConsolidatedResponses responses = new ConsolidatedResponses();

        // Deployers are looked up by bean name on every call. Each name must match the bean
        // configuration and the cast type, or the call fails before any request is handled.
        APIDeployer apiDeployer = (APIDeployer) BeanConfigUtil.getInstance().getBean("apiDeployer");

        ApplicationDeployer applicationDeployer =
            (ApplicationDeployer) BeanConfigUtil.getInstance().getBean("applicationDeployer");
        RegisteredConsumerNamesDeployer registeredConsumerNamesDeployer = (RegisteredConsumerNamesDeployer) BeanConfigUtil
            .getInstance().getBean("registeredConsumerNamesDeployer");
        ApiKeysDeployer apiKeysDeployer = (ApiKeysDeployer) BeanConfigUtil.getInstance().getBean("apiKeysDeployer");
        OAuth2Deployer oAuth2Deployer = (OAuth2Deployer) BeanConfigUtil.getInstance().getBean("oAuth2Deployer");

        AliasDeployer aliasDeployer = (AliasDeployer) BeanConfigUtil.getInstance().getBean("aliasDeployer");

        // The steps run in a fixed order, and a step that throws ends the method. Steps that
        // already ran are not undone here. Consumer application updates come first because the
        // registered consumer names step below also receives caUpdateRequests.
        if (CollectionUtils.neitherNullNorEmpty(caUpdateRequests)) {
            applicationDeployer.handleConsumerApplicationsRequest(responses, caUpdateRequests);
        }

        // Alias updates run before any deploy. Alias removals run last, after all deploys and
        // undeploys.
        if (CollectionUtils.neitherNullNorEmpty(aliasUpdateRequest)) {
            aliasDeployer.updateAliases(aliasUpdateRequest, responses);

        }

        // API keys and OAuth2 clients are handled in two phases with the same collection. The
        // prepare call runs here, before the API deploy requests. The actual deploy call runs
        // further down, after the API undeploy and application removal steps.
        if (CollectionUtils.neitherNullNorEmpty(apiKeyDeployRequest)) {
            apiKeysDeployer.handlePrepareRequests(responses, apiKeyDeployRequest);
        }

        if (CollectionUtils.neitherNullNorEmpty(oAuth2ClientDeploymentRequest)) {
            oAuth2Deployer.handlePrepareRequests(responses, oAuth2ClientDeploymentRequest);
        }
        if (CollectionUtils.neitherNullNorEmpty(vsDeployRequests)) {
            apiDeployer.handleDeployRequests(responses, vsDeployRequests);
        }

        if (CollectionUtils.neitherNullNorEmpty(rcUpdateRequests)) {
            // caUpdateRequests is passed even when it is null or empty, because this step is gated
            // on rcUpdateRequests alone.
            registeredConsumerNamesDeployer.registerToApplication(responses, rcUpdateRequests, caUpdateRequests);
        }

        // Undeploy requests run only after all deploy and update requests of the same payload.
        if (CollectionUtils.neitherNullNorEmpty(vsUndeployRequests)) {
            apiDeployer.handleUndeployRequests(responses, vsUndeployRequests);
        }

        if (CollectionUtils.neitherNullNorEmpty(caRemoveRequest)) {
            applicationDeployer.handleRemoveConsumerApplicationRequest(responses, caRemoveRequest);
        }

        // Second phase for the API keys prepared above. It uses the same collection and the same
        // guard.
        if (CollectionUtils.neitherNullNorEmpty(apiKeyDeployRequest)) {
            apiKeysDeployer.handleDeployRequests(responses, apiKeyDeployRequest);
        }

        if (CollectionUtils.neitherNullNorEmpty(apiKeyUndeployRequest)) {
            apiKeysDeployer.handleUndeployRequests(responses, apiKeyUndeployRequest);
        }

        // Second phase for the OAuth2 clients prepared above. It uses the same collection and the
        // same guard.
        if (CollectionUtils.neitherNullNorEmpty(oAuth2ClientDeploymentRequest)) {
            oAuth2Deployer.deployOAuth2Clients(responses, oAuth2ClientDeploymentRequest);
        }

        if (CollectionUtils.neitherNullNorEmpty(oAuth2ClientUndeploymentRequest)) {
            oAuth2Deployer.undeployOAuth2Clients(responses, oAuth2ClientUndeploymentRequest);
        }

        if (CollectionUtils.neitherNullNorEmpty(aliasRemoveRequest)) {
            aliasDeployer.removeAliases(responses, aliasRemoveRequest);
        }
        return createOutput(responses);
        } finally {
            csr.destroy();
        }
    }

    /**
     * Creates a pipeline data which contains the data from the outputs.
     * @param responses a {@link ConsolidatedResponses} instance whose up-to-date data from which the output data is
     *        returned
     * @return pipeline data which contains the data from the outputs
     */
    private static IData createOutput(ConsolidatedResponses responses) {

        // A fresh pipeline is built here. Each add method writes its entries only when it has
        // responses, so a response type that is absent leaves nothing in the output.
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {

            /*
             * Add the responses that result from process the payload.
             */
            addServicesResponseData(responses, csr);

            // Each call inserts through the same cursor, so this call order is the order of the
            // entries in the output.
            addConsumerAppsResponseData(responses, csr);

            addRegisteredConsumerNamesResponseData(responses, csr);

            addApiKeyDeployResponseData(responses, csr);

            addApiKeyUndeploy(responses, csr);

            addOauth2ClientsDeployResponseData(responses, csr);

            addOauth2ClientsUndeployResponseData(responses, csr);

            addAliasResponseData(responses, csr);

            addAliasRemoveResponseData(responses, csr);

            // The check avoids building responses.inspect() unless trace logging is on.
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = { "Responses", responses.inspect() };
                LOG_RES.logger().trace("0030.0644", params);
            }
        } finally {
            // This runs even when a converter throws, so the cursor is released on every path.
            csr.destroy();
        }

        return returnData;
    }

    /**
     * Adds the Alias Remove response set.
     */
    private static void addAliasRemoveResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
        Collection<AliasRemoveResponse> inRemoveResponses = inResponses.getAliasRemoveResponses();
        // With no removal responses nothing is written and only a debug message is logged.
        if (CollectionUtils.neitherNullNorEmpty(inRemoveResponses)) {
            AliasesPayLoadConvertor.removeResponsesToIData(inRemoveResponses, inCursor);
        } else {
            LOG_RES.logger().debug("0030.0637");

        }

    }

    /**
     * Adds the aliases response data.
     */
    private static void addAliasResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
        Collection<AliasUpdateResponse> updateResponses = inResponses.getAliasUpdateResponses();
        if (CollectionUtils.neitherNullNorEmpty(updateResponses)) {
            AliasesPayLoadConvertor.responsesToIData(updateResponses, inCursor);
        } else {
            LOG_RES.logger().debug("0030.0525");

        }
    }

    /**
     * Adds the OAuth2 clients response data if there are any such response elements in the given inCursor.
     * @param inResponses - {@link ConsolidatedResponses}.
     * @param csr - pipeline {@link IDataCursor}.
     */
    private static void addOauth2ClientsDeployResponseData(ConsolidatedResponses inResponses, IDataCursor csr) {
        Collection<OAuth2ClientDeploymentResponse> deployResponses =
            inResponses.getOAuth2ClientDeploymentResponses();

        if (CollectionUtils.neitherNullNorEmpty(deployResponses)) {
            OAuth2ClientPayloadConvertor.oAuth2ClientsDeployResponseToIdata(csr, deployResponses);
        } else {
            LOG_RES.logger().debug("0030.0623");
        }
    }

    /**
     * Adds the OAuth2 clients response data if there are any such response elements in the given inCursor.
     * @param inResponses - {@link ConsolidatedResponses}.
     * @param csr - pipeline {@link IDataCursor}.
     */
    private static void addOauth2ClientsUndeployResponseData(ConsolidatedResponses inResponses, IDataCursor csr) {
        Collection<OAuth2ClientUndeploymentResponse> undeployResponses =
            inResponses.getOAuth2ClientUndeploymentResponses();

        if (CollectionUtils.neitherNullNorEmpty(undeployResponses)) {
            OAuth2ClientPayloadConvertor.oAuth2ClientsUndeployResponseToIdata(csr, undeployResponses);
        } else {
            // This logs the same message key as the deploy case, so the debug log alone does not
            // tell which of the two was empty.
            LOG_RES.logger().debug("0030.0623");
        }
    }

    /**
     * Adds the API key undeployment response data, if any.
     */
    private static void addApiKeyUndeploy(ConsolidatedResponses responses, IDataCursor csr) {
        // The getter is called twice. Both calls must yield the same responses for the check to
        // match what gets converted.
        if (CollectionUtils.neitherNullNorEmpty(responses.getApiKeyUndeployResponses())) {
            ApiKeysPayLoadConvertor.undeployResponsesToIData(responses.getApiKeyUndeployResponses(), csr);
        } else {
            LOG_RES.logger().debug("0030.0525");
        }

    }

    /**
     * Adds the API key deployment response data, if any.
     */
    private static void addApiKeyDeployResponseData(ConsolidatedResponses responses, IDataCursor csr) {
        if (CollectionUtils.neitherNullNorEmpty(responses.getApiKeysDeployResponses())) {
            ApiKeysPayLoadConvertor.deployResponsesToIData(responses.getApiKeysDeployResponses(), csr);
        } else {
            LOG_RES.logger().debug("0030.0525");
        }

    }

    /**
     * Adds the registered consumer names response data if there are any such response elements in the given inCursor.
     * @param responses a {@link ConsolidatedResponses} instance whose up-to-date data from which the output data is
     *        returned
     * @param csr pipeline {@link IDataCursor}
     */
    private static void addRegisteredConsumerNamesResponseData(ConsolidatedResponses responses, IDataCursor csr) {
        // Both collections go to the converter when either one has entries, so one of them may
        // arrive null or empty. The output is skipped only when both are null or empty.
        if (!CollectionUtils.neitherNullNorEmpty(responses.getRegisterdConsumerNamesUpdateResponses())
            && !CollectionUtils.neitherNullNorEmpty(responses.getRegisterdConsumerNamesRemoveResponses())) {

            LOG_RES.logger().debug("0030.0534");
        } else {
            RegisteredConsumerNamesSimplePayloadConverter.responsesToIData(responses
                .getRegisterdConsumerNamesUpdateResponses(), responses.getRegisterdConsumerNamesRemoveResponses(), csr);
        }
    }

    /**
     * Adds the consumer apps response data if there are any such response elements in the given inCursor.
     * @param responses a {@link ConsolidatedResponses} instance whose up-to-date data from which the output data is
     *        returned
     * @param csr pipeline {@link IDataCursor}
     */
    private static void addConsumerAppsResponseData(ConsolidatedResponses responses, IDataCursor csr) {
        // Same rule as for registered consumer names: both collections are passed on, and either
        // one may be null or empty.
        if (!CollectionUtils.neitherNullNorEmpty(responses.getConsumerAppUpdateResponses())
            && !CollectionUtils.neitherNullNorEmpty(responses.getConsumerAppRemoveResponses())) {

            LOG_RES.logger().debug("0030.0525");
        } else {
            ConsumerAppsSimplePayloadConverter.responsesToIData(responses.getConsumerAppUpdateResponses(), responses
                .getConsumerAppRemoveResponses(), csr);
        }
    }

    /**
     * Adds the service deployment response data if there are any such response elements in the given inCursor.
     * @param responses a {@link ConsolidatedResponses} instance whose up-to-date data from which the output data is
     *        returned
     * @param csr pipeline {@link IDataCursor}
     */
    private static void addServicesResponseData(ConsolidatedResponses responses, IDataCursor csr) {

        // Deploy and undeploy responses share one converter call. They are skipped only when both
        // are null or empty.
        if (!CollectionUtils.neitherNullNorEmpty(responses.getDeployResponses())
            && !CollectionUtils.neitherNullNorEmpty(responses.getUndeployResponses())) {

            LOG_RES.logger().debug("0030.0524");
        } else {

            ServicesSimplePayloadConverter.responsesToIData(responses.getDeployResponses(), responses
                .getUndeployResponses(), csr);
        }
    }
}
