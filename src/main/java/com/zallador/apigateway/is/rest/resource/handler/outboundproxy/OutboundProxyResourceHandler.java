/*
 * Exposes REST administration of outbound proxy server aliases over an IData pipeline: create
 * (POST), update, enable and disable (PUT), list (GET) and delete (DELETE). Each handler fetches
 * the settings manager, and the converter where it needs one, from the bean registry on every
 * call. It then reads its inputs from the pipeline, empties the pipeline through the pub.flow
 * clearPipeline service and delegates to the manager. Create and update share one path that
 * converts the payload, checks required fields and uniqueness against stored proxies, then saves.
 * The pipeline carries both input and output, so every handler reads its inputs before clearing
 * it.
 */
package com.zallador.apigateway.is.rest.resource.handler.outboundproxy;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.api.model.swaggerDoc.OutboundProxyGetResponse;
import com.zallador.apigateway.core.manager.OutboundProxySettingsManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.OutboundProxySettingsConvertor;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stateless apart from the static logger and response helper, so one instance can serve concurrent
 * requests; collaborators are looked up per call instead of being held in fields.
 */
public class OutboundProxyResourceHandler implements IResourceHandler {

    /**
     * Resolves the numeric message keys such as "0005.0066" both for log lines and for the
     * localized text placed in BadRequestException messages.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(OutboundProxyResourceHandler.class,
                                                                            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * Pipeline key from which the PUT and DELETE handlers read the proxy alias taken from the
     * request path.
     */
    public static final String RESOURCE_ID = "$resourceID";
    /**
     * Shared singleton used only by the create and update path to write an error response into the
     * pipeline instead of throwing.
     */
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

    @Override
    @Path(value = "/is/outboundproxy" , operations = @ApiOperation(httpMethod = "POST" ,
            authorizations = @Authorization("Basic") , nickname = "createOutboundProxy" ,
            value = "Creates an outbound proxy server alias in API Gateway." , consumes = "application/json" ,
            produces = "application/json" , params = {
        @Parameter(value = "The request payload of an outbound proxy server that is to be created in API Gateway." , name = "body" ,
                required = true , paramType = "body" , dataType = "com.zallador.apigateway.api.model.administration.OutboundProxySettings" , addExamples = true) } ,
        responses = {
                @ApiResponse(code = 200 , message = "This status code indicates that the outbound proxy server alias has been successfully created in API Gateway.") ,
                @ApiResponse(code = 400 , message = "This status code indicates invalid request or bad input.") ,
                @ApiResponse(code = 401 , message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") ,
                @ApiResponse(code = 404 , message = "This status code indicates that the requested resource is not found.") ,
                @ApiResponse(code = 405 , message = "This status code indicates that the requested HTTP method is not supported for the resource.") ,
                @ApiResponse(code = 500 , message = "This status code indicates an error occurred while persisting the outbound proxy server alias in API Gateway.") }))
    public void handlePostRequest(final com.wm.data.IData pipeline)
            throws Exception {
        // Passing true makes validation reject an alias that already exists among the stored
        // proxies.
        saveOutboundProxySettings(pipeline, true);
    }

    @Override
    @Paths({
            @Path(value = "/is/outboundproxy" , operations = @ApiOperation(httpMethod = "PUT" ,
                    authorizations = @Authorization("Basic") , nickname = "updateOutboundProxy" ,
                    value = "Updates an already existing outbound proxy server alias in API Gateway." ,
                    consumes = "application/json" , produces = "application/json" , params = {
                @Parameter(value = "The request payload of an outbound proxy server that is to be updated in API Gateway." , name = "body" ,
                        required = true , paramType = "body" , dataType = "com.zallador.apigateway.api.model.administration.OutboundProxySettings" , addExamples = true) } ,
                responses = {
                        @ApiResponse(code = 200 , message = "This status code indicates that the outbound proxy server alias has been successfully updated in API Gateway.") ,
                        @ApiResponse(code = 400 , message = "This status code indicates invalid request or bad input.") ,
                        @ApiResponse(code = 401 , message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") ,
                        @ApiResponse(code = 404 , message = "This status code indicates that the requested resource is not found.") ,
                        @ApiResponse(code = 405 , message = "This status code indicates that the requested HTTP method is not supported for the resource.") ,
                        @ApiResponse(code = 500 , message = "This status code indicates an error occurred while persisting the outbound proxy server alias in the API Gateway.") })),
            @Path(value = "/is/outboundproxy/{outboundproxyAlias}/enable" , operations = @ApiOperation(httpMethod = "PUT" ,
                    authorizations = @Authorization("Basic") ,
                    nickname = "enableOutboundProxy" , value = "Enables an already existing outbound proxy server alias in API Gateway." ,
                    consumes = "application/json" , produces = "application/json" , params = {
                @Parameter(value = "The outbound proxy server alias to be enabled" , name = "outboundproxyAlias" , required = true ,
                        paramType = "path" , dataType = "string" , example = "sample_proxy_alias") } ,
                responses = {
                        @ApiResponse(code = 200 , message = "This status code indicates that the outbound proxy server alias has been successfully enabled in API Gateway.") ,
                        @ApiResponse(code = 400 , message = "This status code indicates invalid request or bad input.") ,
                        @ApiResponse(code = 401 , message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") ,
                        @ApiResponse(code = 404 , message = "This status code indicates that the requested resource is not found.") ,
                        @ApiResponse(code = 405 , message = "This status code indicates that the requested HTTP method is not supported for the resource.") ,
                        @ApiResponse(code = 500 , message = "This status code indicates an error occurred while enabling the outbound proxy server alias in the API Gateway.") })),
            @Path(value = "/is/outboundproxy/{outboundproxyAlias}/disable" , operations = @ApiOperation(httpMethod = "PUT" ,
                    authorizations = @Authorization("Basic") ,
                    nickname = "disableOutboundProxy" , value = "Disables an already existing outbound proxy server alias in API Gateway." ,
                    consumes = "application/json" , produces = "application/json" , params = {
                @Parameter(value = "The outbound proxy server alias to be disabled" , name = "outboundproxyAlias" , required = true ,
                        paramType = "path" , dataType = "string" , example = "sample_proxy_alias") } ,
                responses = {
                        @ApiResponse(code = 200 , message = "This status code indicates that the outbound proxy server alias has been successfully disabled in API Gateway.") ,
                        @ApiResponse(code = 400 , message = "This status code indicates invalid request or bad input.") ,
                        @ApiResponse(code = 401 , message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") ,
                        @ApiResponse(code = 404 , message = "This status code indicates that the requested resource is not found.") ,
                        @ApiResponse(code = 405 , message = "This status code indicates that the requested HTTP method is not supported for the resource.") ,
                        @ApiResponse(code = 500 , message = "This status code indicates an error occurred while disabling the outbound proxy server alias in the API Gateway.") })) })
    public void handlePutRequest(final com.wm.data.IData pipeline)
            throws Exception {
        // The cursor is opened only to read the alias and the action word, and it is destroyed
        // before dispatch because every branch clears and rewrites the pipeline itself.
        IDataCursor pipelineCursor = pipeline.getCursor();
        final String proxyAlias = IDataUtil.getString(pipelineCursor,
                                                      RESOURCE_ID);
        // For the enable and disable routes this key holds the trailing path word; for a plain PUT
        // on /is/outboundproxy it holds neither word, so the request falls through to a full
        // update.
        final String actionParam = IDataUtil.getString(pipelineCursor,
                                                       "$path");
        pipelineCursor.destroy();
        // Compares against the constant so a missing "$path" value (null) cannot throw and simply
        // selects the update branch.
        if ("enable".equals(actionParam)) {
            enableProxyServer(proxyAlias, pipeline);
        } else if ("disable".equals(actionParam)) {
            disableProxyServer(proxyAlias, pipeline);
        } else {
            // Passing false lets an update reuse an existing alias, which is how the stored entry
            // is identified; the default-per-protocol check still applies.
            saveOutboundProxySettings(pipeline, false);
        }
    }

    @Override
    @Path(value = "/is/outboundproxy" , operations = @ApiOperation(httpMethod = "GET" ,
            authorizations = @Authorization("Basic") , nickname = "getOutboundProxies" ,
            value = "Retrieves the list of all available outbound proxy server aliases in API Gateway." ,
            produces = "application/json" , responses = {
        @ApiResponse(code = 200 , message = "This status code indicates that the outbound proxy server aliases has been successfully retireved from API Gateway." ,
                response = OutboundProxyGetResponse.class , addExamples = true) ,
        @ApiResponse(code = 400 , message = "This status code indicates invalid request or bad input.") ,
        @ApiResponse(code = 401 , message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") ,
        @ApiResponse(code = 404 , message = "This status code indicates that the requested resource is not found.") ,
        @ApiResponse(code = 405 , message = "This status code indicates that the requested HTTP method is not supported for the resource.") ,
        @ApiResponse(code = 500 , message = "This status code indicates an error occurred while retrieving the available outbound proxy server aliases from API Gateway.") }))
    public void handleGetRequest(final com.wm.data.IData pipeline)
            throws Exception {
        // Manager and converter are fetched before the cursor is opened, so a failed bean lookup
        // throws before any pipeline state is touched.
        OutboundProxySettingsManager opsm = getOutboundProxySettingsManager();
        OutboundProxySettingsConvertor opsc = getOutboudProxyConvertor();
        IDataCursor cursor = pipeline.getCursor();
        try {
            // The full stored set is read first; the pipeline is cleared only after a successful
            // read, so the request inputs stay readable up to this point.
            Collection<OutboundProxySettings> opss = opsm.getAllOutbonudProxies();
            // Clearing here removes the request inputs, so the response holds only the converted
            // proxies written through the cursor below.
            clearPipeline(pipeline);
            // Proxies keyed by their entity id
            Map<String, OutboundProxySettings> results = opss.stream()
                    .collect(Collectors.toMap(OutboundProxySettings::getEntityId, Function.identity()));
            // Writes each entry of the map into the pipeline under its entity id, using the
            // converter for the outbound proxy resource type.
            opsc.convertMapToIData(results, cursor);
        } catch (final Exception e) {
            // Any failure clears the partial output, logs the message and rethrows wrapped in a
            // plain Exception, so the caller sees the original as the cause.
            clearPipeline(pipeline);
            LOG_RES.logger().error("Exception while fetching outboundproxy settings", new Object[] { e.getMessage() },
                                   e.getCause());
            // The cursor is destroyed on both the failure path and the success path (after the try
            // block), so no exit leaves it open.
            cursor.destroy();
            throw new Exception(e);
        }
        cursor.destroy();
    }

    /**
     * Returns the HTTP status for the caller to send rather than writing it into the pipeline.
     */
    @Override
    @Path(value = "/is/outboundproxy/{outboundproxyAlias}" , operations = @ApiOperation(httpMethod = "DELETE" ,
            authorizations = @Authorization("Basic") , nickname = "deleteOutboundProxy" ,
            value = "Deletes the specified outbound proxy server alias from API Gateway." , params = {
        @Parameter(value = "The outbound proxy server alias to be deleted" , name = "outboundproxyAlias" , required = true ,
                paramType = "path" , dataType = "string" , example = "sample_proxy_alias") } , responses = {
        @ApiResponse(code = 200 , message = "This status code indicates that the outbound proxy server alias has been successfully deleted from API Gateway.") ,
        @ApiResponse(code = 400 , message = "This status code indicates invalid request or bad input.") ,
        @ApiResponse(code = 401 , message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") ,
        @ApiResponse(code = 404 , message = "This status code indicates that the requested resource is not found.") ,
        @ApiResponse(code = 405 , message = "This status code indicates that the requested HTTP method is not supported for the resource.") ,
        @ApiResponse(code = 500 , message = "This status code indicates an error occurred while deleting the specified outbound proxy server alias from API Gateway.") }))
    public int handleDeleteRequest(final com.wm.data.IData pipeline)
            throws Exception {
        OutboundProxySettingsManager opsm = getOutboundProxySettingsManager();
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The alias must be read before clearPipeline below, because clearing removes
        // "$resourceID" together with every other input.
        final String proxyAlias = IDataUtil.getString(pipelineCursor,
                                                      RESOURCE_ID);
        // Clearing before the delete means a successful call leaves an empty pipeline, which
        // matches the bodiless 204 returned at the end.
        clearPipeline(pipeline);
        try {
            // Any exception from the manager, for example for an unknown alias, is logged and
            // rethrown wrapped, so no 204 is returned in that case.
            opsm.deleteOutboundProxySettings(proxyAlias);
        } catch (final Exception e) {
            clearPipeline(pipeline);
            LOG_RES.logger().error("Exception while deleting outboundproxy settings", new Object[] { e.getMessage() },
                                   e.getCause());
            pipelineCursor.destroy();
            throw new Exception(e);
        }
        pipelineCursor.destroy();
        // 204 No Content, although the annotation above documents 200 as the success code.
        return 204;
    }

    /**
     * Shared by create (isNewProxy true) and update (false). Unlike the other handlers it never
     * rethrows: every failure, validation rejections included, is logged under key "0005.0040" and
     * written into the pipeline as an HTTP 500 error response. isNewProxy is unboxed in
     * validation, so callers pass a non-null value; both shown callers pass literals.
     */
    private void saveOutboundProxySettings(final IData pipeline,
            Boolean isNewProxy)
            throws Exception {
        OutboundProxySettingsManager opsm = getOutboundProxySettingsManager();
        OutboundProxySettingsConvertor opsc = getOutboudProxyConvertor();
        IDataCursor cursor = pipeline.getCursor();
        try {
            // Conversion reads the request body out of the pipeline, so it must run before
            // clearPipeline erases it.
            OutboundProxySettings ops = (OutboundProxySettings) opsc.convertToObject(pipeline);
            clearPipeline(pipeline);
            // Validation runs after clearing, so a BadRequestException still leaves an empty
            // pipeline for the error response to fill.
            validateProxyAliasPayload(ops, isNewProxy);
            opsm.saveOutboundProxySettings(ops);
        } catch (final Exception exception) {
            // Clears again to drop any partial output before the error response is populated into
            // the same pipeline.
            clearPipeline(pipeline);
            LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
            // The status is fixed at 500 whatever the exception type; the exception itself is
            // passed along for the helper to describe.
            responseUtils.populateErrorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, exception, pipeline);
        }
        cursor.destroy();
    }
    
    /**
     * The alias is already read by handlePutRequest, so the pipeline can be cleared straight away;
     * a manager failure is logged and rethrown wrapped.
     */
    private void disableProxyServer(final String proxyAlias, final IData pipeline)
            throws Exception {
        clearPipeline(pipeline);
        // This cursor is never read or written; it is only destroyed after a successful disable.
        IDataCursor idc = pipeline.getCursor();
        OutboundProxySettingsManager opsm = getOutboundProxySettingsManager();
        try {
            opsm.disableOutboundProxySettings(proxyAlias);
        } catch (final Exception e) {
            clearPipeline(pipeline);
            LOG_RES.logger().error("Exception while disabling outboundproxy settings", new Object[] { e.getMessage() },
                                   e.getCause());
            throw new Exception(e);
        }
        idc.destroy();
    }

    /**
     * Mirrors disableProxyServer, differing only in the manager call and the log text.
     */
    private void enableProxyServer(final String proxyAlias, final IData pipeline)
            throws Exception {
        clearPipeline(pipeline);
        IDataCursor idc = pipeline.getCursor();
        OutboundProxySettingsManager opsm = getOutboundProxySettingsManager();
        try {
            opsm.enableOutboundProxySettings(proxyAlias);
        } catch (final Exception e) {
            clearPipeline(pipeline);
            LOG_RES.logger().error("Exception while enabling outboundproxy settings", new Object[] { e.getMessage() },
                                   e.getCause());
            throw new Exception(e);
        }
        idc.destroy();
    }
    
    /**
     * Throws BadRequestException on the first failed check and returns normally only when all
     * pass. Checks run in order: required fields, then a single pass over every stored proxy. Each
     * failure is logged at info level and its localized text becomes the exception message.
     */
    private void validateProxyAliasPayload(OutboundProxySettings proxy,
            Boolean isNewProxy)
            throws Exception {
        OutboundProxySettingsManager proxyManager = getOutboundProxySettingsManager();
        /**
         * Performing the validation in the order of the alias, protocol, host
         * and port fields.
         */
        if (proxy.getProxyAlias() == null || proxy.getProxyAlias().isEmpty()) {
            // The alias is missing here, so this message takes no arguments; the later field
            // checks pass the alias for context.
            LocalizedMessage msg = LOG_RES.newMessage("0005.0066", new Object[0]);
            LOG_RES.logger().info("0005.0066", new Object[0]);
            throw new BadRequestException(msg.getMessage());
        }
        // Each required field treats null and the empty string alike, so a blank protocol, host or
        // port fails its own check even when the alias is present.
        if (proxy.getProtocol() == null || proxy.getProtocol().isEmpty()) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0067", new Object[] { proxy.getProxyAlias() });
            LOG_RES.logger().info("0005.0067", new Object[0]);
            throw new BadRequestException(msg.getMessage());
        }
        if (proxy.getHost() == null || proxy.getHost().isEmpty()) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0068", new Object[] { proxy.getProxyAlias() });
            LOG_RES.logger().info("0005.0068", new Object[0]);
            throw new BadRequestException(msg.getMessage());
        }
        // The port is checked as a non-empty string only; its numeric range is not checked here.
        if (proxy.getPort() == null || proxy.getPort().isEmpty()) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0069", new Object[] { proxy.getProxyAlias() });
            LOG_RES.logger().info("0005.0069", new Object[0]);
            throw new BadRequestException(msg.getMessage());
        }
        /**
         * Validating against the existing proxies that only unique aliases are
         * created, and only 1 default proxy exists per protocol.
         */
        Collection<OutboundProxySettings> existingProxies = proxyManager.getAllOutbonudProxies();
        // One pass over the stored proxies applies both rules, so the first conflicting stored
        // entry decides which message is raised.
        for (OutboundProxySettings existingProxy : existingProxies) {
            // Applies only on create: a new proxy whose alias matches any stored alias is rejected
            // with key "0005.0072", while an update is allowed to reuse its own alias.
            if (isNewProxy && proxy.getProxyAlias().equals(existingProxy.getProxyAlias())) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0072", new Object[] { proxy.getProxyAlias() });
                LOG_RES.logger().info("0005.0072", new Object[] { proxy.getProxyAlias() });
                throw new BadRequestException(msg.getMessage());
            }
            // Allows at most one default per protocol. Example: stored "p1" has isDefault "Y" and
            // protocol "HTTP"; saving "p2" with "Y" and "HTTP" is rejected with "0005.0070", while
            // resaving "p1" itself with "Y" passes because its alias matches. Only the exact value
            // "Y" counts as default on either side, and a null or other value on the incoming
            // proxy skips the check.
            if ("Y".equals(proxy.getIsDefault()) && "Y".equals(existingProxy.getIsDefault())
                    && !proxy.getProxyAlias().equals(existingProxy.getProxyAlias())
                    && existingProxy.getProtocol().equals(proxy.getProtocol())) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0070", new Object[] { proxy.getProxyAlias(),
                                                                                      proxy.getProtocol(),
                                                                                      existingProxy.getProxyAlias(),
                                                                                      existingProxy.getProtocol() });
                LOG_RES.logger().info("0005.0070", new Object[] { proxy.getProxyAlias(), proxy.getProtocol(),
                                                                  existingProxy.getProxyAlias(),
                                                                  existingProxy.getProtocol() });
                throw new BadRequestException(msg.getMessage());
            }
        }
    }
    
    /**
     * Fetches the converter registered for the outbound proxy resource type from the
     * "converterFactory" bean; the cast assumes that type maps to this converter class.
     */
    private OutboundProxySettingsConvertor getOutboudProxyConvertor() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return (OutboundProxySettingsConvertor) convFactory.getConverter(ResourceType.OUTBOUNDPROXY_SETTINGS);
    }

    /**
     * Looked up from the bean registry on each call instead of cached, so every handler uses the
     * currently registered manager bean.
     */
    private OutboundProxySettingsManager getOutboundProxySettingsManager() {
        return (OutboundProxySettingsManager) BeanConfigUtil.getInstance().getBean("outboundProxySettingsManager");
    }

    /**
     * Runs the built-in pub.flow clearPipeline service on the given pipeline through the
     * "serviceManager" bean, removing every input key; handlers call it after reading what they
     * need from the pipeline.
     */
    private void clearPipeline(final com.wm.data.IData pipeline)
            throws Exception {
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
    }
}
