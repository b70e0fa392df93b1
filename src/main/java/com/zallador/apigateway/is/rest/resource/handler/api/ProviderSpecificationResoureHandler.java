/*
 * Returns an API's provider specification in the format named by the "format" pipeline field. For
 * SOAP APIs, "wsdl" builds a WSDL from the gateway endpoints, creates the folders it references
 * under a per-API temp directory, and sends it as a text/xml response through
 * pub.flow:setResponse2. For REST and GraphQL APIs, "swagger" and "graphql" are passed to
 * APIFormatResourceHandler in "provider" mode along with the "url" field. A format that does not
 * match the API type, or is not recognised, is logged and rejected with BadRequestException. POST,
 * PUT and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This handler is used through api resource handler to generate the provider
 * functional definition (i.e wsdl for soap api , swagger for rest api and
 * graphql for graphql api ).
 */

public final class ProviderSpecificationResoureHandler implements SubResourceHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ProviderSpecificationResoureHandler.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static ProviderSpecificationResoureHandler instance = new ProviderSpecificationResoureHandler();

    private ProviderSpecificationResoureHandler() {

    }

    public static ProviderSpecificationResoureHandler getInstance() {
        return instance;
    }

    @Override
    public void handleGetRequest(IData pipeline, String apiId) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The format is compared case-insensitively, so "WSDL" and "wsdl" behave the same. A
        // missing format is null, matches no branch and ends in the not-applicable error.
        String format = IDataUtil.getString(pipelineCursor, "format");
        String endpointUrl = IDataUtil.getString(pipelineCursor, "url");

        APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        PGLogger logger = LOG_RES.logger();
        GatewayAPI api = mgr.getApi(apiId);
        // The temp path is computed for every GET, but only the wsdl branch uses it.
        String tempFolder = getTempFolderForWsdlFiles(apiId);
        // API TYPE CAN BE SOAP, REST,GRAPHQL

        if (api.isRestAPI() || api.isSoapAPI() || api.isGraphQLAPI()) {

            // IF PROVIDED FORMAT IS NOT APPLICABLE THROW AN ERROR
            if ("wsdl".equalsIgnoreCase(format)) {
                // notApplicableFormatError always throws, so this acts as a guard. For example,
                // format "wsdl" on a REST API stops here with BadRequestException before any WSDL
                // is built.
                if (!api.isSoapAPI()) {
                    notApplicableFormatError(format, api.getType());
                }
                // For SOAP API only
                String[] endpoints = mgr.getGatewayEndPoints(api);
                // When the manager returns no endpoint array, null is passed on instead of an
                // empty list.
                List<String> endpointsToPublish = endpoints == null ? null : Arrays.asList(endpoints);
                String wsdl = mgr.getProviderWsdl(api, /* list of producing endpoints address */endpointsToPublish);
                Map<String, String> fileMap = mgr.getFilemap(api, wsdl);
                // The file map derived from this WSDL decides which folders are created under
                // temp/wsdls/<apiId>/.
                CommonUtils.createReferencedFolders(tempFolder, fileMap, null, logger);

                // A separate document is built as input to setResponse2, so the WSDL goes out as
                // the HTTP response body and is not added to the caller's pipeline. The cursor is
                // destroyed before the invoke.
                IData input = IDataFactory.create(0);
                IDataCursor idc = input.getCursor();
                idc.insertAfter("responseString", wsdl);
                idc.insertAfter("contentType", "text/xml");
                idc.destroy();
                Service.doInvoke("pub.flow", "setResponse2", input);

            } else if ("swagger".equalsIgnoreCase(format)) {
                if (!api.isRestAPI()) {
                    notApplicableFormatError(format, api.getType());
                }

                // The delegate writes the swagger output itself, and the return leaves this
                // handler.
                new APIFormatResourceHandler(format, endpointUrl, "provider").handleGetRequest(pipeline, apiId);
                return;

            } else if ("graphql".equalsIgnoreCase(format)) {
                if (!api.isGraphQLAPI()) {
                    notApplicableFormatError(format, api.getType());
                }
                new APIFormatResourceHandler(format, endpointUrl, "provider").handleGetRequest(pipeline, apiId);

            } else {
                // Any other format, including null, is rejected here even when the API type is
                // supported.
                notApplicableFormatError(format, api.getType());
            }

        } else {
            // Only APIs that are none of SOAP, REST or GraphQL reach this point. The API type is
            // the single message argument.
            Object[] args = { api.getType() };
            LocalizedMessage msg = LOG_RES.newMessage("0001.0171", args);
            LOG_RES.logger().error("0001.0171", args);
            throw new BadRequestException(msg.getMessage());
        }

    }

    /**
     * Logs message 0001.0090 with the format and API type, then throws with the same localized
     * text. Callers rely on this throw to stop processing.
     */
    private void notApplicableFormatError(String format, String api) {
        Object[] args = { format, api };
        LocalizedMessage msg = LOG_RES.newMessage("0001.0090", args);
        LOG_RES.logger().error("0001.0090", args);
        throw new BadRequestException(msg.getMessage());
    }

    /**
     * POST, PUT and DELETE return without touching the pipeline and without raising an error.
     */
    @Override
    public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
    }

    @Override
    public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
    }

    /**
     * Util method used for getting folder location for storing wsdls used by
     * exposing APIs.
     */
    private static String getTempFolderForWsdlFiles(String apiId) {
        // For an API ID "a1", this yields <user.dir>/temp/wsdls/a1/ with a trailing separator, so
        // file names can be appended directly.
        return System.getProperty("user.dir") + File.separator + "temp" + File.separator + "wsdls" + File.separator + apiId + File.separator;
    }
}
