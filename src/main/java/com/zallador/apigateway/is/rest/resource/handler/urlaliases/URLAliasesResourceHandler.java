/*
 * Serves create, read, update and delete of URL aliases at /urlaliases. Handlers look up their
 * collaborators by bean name through BeanConfigUtil on each call: URLAliasesManager for storage,
 * ISServiceManager for running pub.flow:clearPipeline, and a Converter that maps pipeline fields
 * to a URLAliasSettings object and back. POST and PUT build an alias from the request, require its
 * package to be WmAPIGateway, store it, clear the pipeline and write the stored object back as the
 * response; GET returns one alias or all of them under urlAliases. Some failures throw
 * BadRequestException, while others are written into the pipeline as a status and message and the
 * method returns normally.
 */
package com.zallador.apigateway.is.rest.resource.handler.urlaliases;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.swaggerDoc.URLAliasesGetResponse;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class URLAliasesResourceHandler implements IResourceHandler {

    /**
     * Logs message code 0005.0040 for create failures and 0005.0063 for an unknown or missing
     * alias key, and also builds the localized text for the latter.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            URLAliasesResourceHandler.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Single shared helper that records an HTTP status and an exception's message in the pipeline,
     * letting handlers report 400 or 500 without throwing.
     */
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils
            .getInstance();

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handlePostRequest(com.wm.data.IData)
     */
    @Override
    @Path(value = "/urlaliases", operations = @ApiOperation(value = "Creates a new URL Alias in API Gateway.", nickname = "createURLALias", httpMethod = "POST", authorizations = { @Authorization("Basic") }, consumes = "application/json", produces = "application/json", params = {
            @Parameter(value = "The request body for creating a new URL Alias in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.administration.URLAliasSettings", addExamples = true) }, responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the URL alias has been successfully created in API Gateway.", response = URLAliasSettings.class, addExamples = true),
            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
            @ApiResponse(code = 500, message = "This status code indicates an error occurred while persisting the URL Alias in the API Gateway.") }))
    public void handlePostRequest(IData pipeline) throws Exception {

        // This cursor is destroyed before each BadRequestException below and once more at the end,
        // after the response has been written through it.
        IDataCursor pipelineCursor = pipeline.getCursor();

        Converter aliasConverter = getAliasConverter();
        // The request body's fields, taken from the pipeline, become the alias to create.
        URLAliasSettings alias = (URLAliasSettings) aliasConverter
                .convertToObject(pipelineCursor);
        URLAliasesManager aliasManager = (URLAliasesManager) BeanConfigUtil
                .getInstance().getBean("urlAliasesManager");

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
                .getInstance().getBean("serviceManager");
        // isBlank rejects null, empty and whitespace-only values, and equals makes the check exact
        // and case-sensitive, so "wmapigateway" or " WmAPIGateway" also fail with 400; only the
        // exact string WmAPIGateway gets past.
        if (StringUtils.isBlank(alias.getPkg())
                || !alias.getPkg().equals("WmAPIGateway")) {
            pipelineCursor.destroy();
            throw new BadRequestException("Invalid package value. ");
        }

        // The duplicate check loads every stored alias and compares names with equals, so matching
        // is case-sensitive: with "orders" stored, a new "orders" is rejected but "Orders" goes on
        // to be created.
        List<URLAliasSettings> urlAliasSettingsList = aliasManager.getAll();
        for (URLAliasSettings urlAliasSettings : urlAliasSettingsList) {
            if (urlAliasSettings.getAlias().equals(alias.getAlias())) {
                pipelineCursor.destroy();
                throw new BadRequestException(
                        "URL alias with same name exist. Provide different name.");
            }
        }

        try {

            aliasManager.create(alias);

            // Clearing comes only after create succeeds, and the same cursor then writes the
            // converted alias, so a successful response holds just the alias object that was
            // passed to create, not a copy reloaded from storage.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            aliasConverter.convertToIData(alias, pipelineCursor);
        } catch (IllegalArgumentException exception) {
            LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
            responseUtils.populateErrorResponse(500, exception, pipeline);
        } catch (Exception exception) {
            LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
            responseUtils.populateErrorResponse(500, exception, pipeline);
        }
        pipelineCursor.destroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handlePutRequest(com.wm.data.IData)
     */
    @Override
    @Path(value = "/urlaliases", operations = @ApiOperation(value = "Updates an existing URL Alias in API Gateway.", nickname = "updateURLALias", httpMethod = "PUT", authorizations = { @Authorization("Basic") }, consumes = "application/json", produces = "application/json", params = {
            @Parameter(value = "The request body for updating an existing URL Alias in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.administration.URLAliasSettings", addExamples = true) }, responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the URL alias has been successfully updated in API Gateway.", response = URLAliasSettings.class, addExamples = true),
            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
            @ApiResponse(code = 500, message = "This status code indicates an error occurred while persisting the URL Alias in the API Gateway.") }))
    public void handlePutRequest(IData pipeline) throws Exception {

        // The alias field of the body is the lookup key; it must name an existing alias and later
        // becomes the id of the updated object.
        IDataCursor aliasCursor = pipeline.getCursor();

        String aliasId = IDataUtil.getString(aliasCursor, "alias");
        URLAliasesManager aliasesManager = (URLAliasesManager) BeanConfigUtil
                .getInstance().getBean("urlAliasesManager");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
                .getInstance().getBean("serviceManager");

        URLAliasSettings alias = null;

        if (aliasId != null) {
            alias = aliasesManager.get(aliasId);
        }

        // A null key and an unknown key end here alike: an info log, a 400 written into the
        // pipeline with the localized 0005.0063 text, and a normal return. An invalid package
        // below throws instead, so the two 400 cases reach the caller differently.
        if (alias == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0063",
                    new Object[] { aliasId });
            LOG_RES.logger().info("0005.0063", new Object[] { aliasId });
            responseUtils.populateErrorResponse(400,
                    new Exception(msg.getMessage()), pipeline);
            aliasCursor.destroy();
            return;
        }

        Converter aliasConverter = getAliasConverter();
        // The stored alias fetched above only proves existence; it is replaced by an object built
        // wholly from the request, so values held by the stored copy are not merged into the
        // update.
        alias = (URLAliasSettings) aliasConverter.convertToObject(aliasCursor);

        if (StringUtils.isBlank(alias.getPkg())
                || !alias.getPkg().equals("WmAPIGateway")) {
            aliasCursor.destroy();
            throw new BadRequestException("Invalid package value. ");
        }
        // Setting the id to the lookup key after conversion ties the update to the alias that was
        // found, overriding any id the converter produced from the body.
        alias.setId(aliasId);
        // There is no try/catch here as there is in POST, so an exception from update propagates
        // to the caller instead of becoming a 500 in the pipeline.
        aliasesManager.update(alias);

        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        aliasConverter.convertToIData(alias, aliasCursor);
        aliasCursor.destroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handleGetRequest(com.wm.data.IData)
     */
    @Override
    @Path(value = "/urlaliases", operations = @ApiOperation(value = "Retrieves all URL Aliases or a URL Alias with a particular ID in API Gateway (if the query parameter alias is provided).", nickname = "getURLALias", httpMethod = "GET", authorizations = { @Authorization("Basic") }, produces = "application/json", params = {
            @Parameter(value = "The name of the URL alias to be retrieved. If this query parameter is provided, then it retrieves the URL Aliases identified by the given alias.", name = "alias", paramType = "query", dataType = "string", example = "SampleAlias") }, responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the fetching of the requested URL alias(es) from API Gateway have been successful.", response = URLAliasesGetResponse.class, addExamples = true),
            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
            @ApiResponse(code = 500, message = "This status code indicates an error occurred while retrieving the URL Alias from API Gateway.") }))
    public void handleGetRequest(IData pipeline) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();
        // The optional alias query parameter picks one alias; when it is absent, every stored
        // alias is returned.
        String aliasId = IDataUtil.getString(pipelineCursor, "alias");

        URLAliasesManager aliasManager = (URLAliasesManager) BeanConfigUtil
                .getInstance().getBean("urlAliasesManager");

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
                .getInstance().getBean("serviceManager");

        Collection<URLAliasSettings> aliases = new ArrayList<URLAliasSettings>();

        if (aliasId != null) {
            URLAliasSettings alias = aliasManager.get(aliasId);
            // An unknown alias yields a 400 in the pipeline, not a 404, and returns before the
            // pipeline is cleared.
            if (alias == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0063",
                        new Object[] { aliasId });
                LOG_RES.logger().info("0005.0063", new Object[] { aliasId });
                responseUtils.populateErrorResponse(400,
                        new Exception(msg.getMessage()), pipeline);
                pipelineCursor.destroy();
                return;
            }
            aliases.add(alias);
        } else {
            aliases.addAll(aliasManager.getAll());
        }

        // The array is sized from the collection before filling, and i advances once per alias, so
        // every slot is set: three stored aliases give an array of length 3 filled at indexes 0, 1
        // and 2.
        IData[] aliasDataArr = new IData[aliases.size()];
        int i = 0;
        // Clearing happens after aliasId was read and before the array is put, so the alias query
        // field is not echoed in the response.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        for (URLAliasSettings alias : aliases) {
            // The trace line prints the requested key, not the current alias, so when listing all
            // aliases it logs "id: null" once per alias.
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().traceString(
                        "URLAliasResourceHandler.handleGetRequest: id: "
                                + aliasId);
            }
            aliasDataArr[i] = IDataFactory.create();
            IDataCursor aliasDataCur = aliasDataArr[i++].getCursor();
            Converter aliasConverter = getAliasConverter();
            aliasConverter.convertToIData(alias, aliasDataCur);
        }
        // With no aliases stored, urlAliases is still put, as an empty array.
        IDataUtil.put(pipelineCursor, "urlAliases", aliasDataArr);
        pipelineCursor.destroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handleDeleteRequest(com.wm.data.IData)
     */
    @Override
    @Path(value = "/urlaliases", operations = @ApiOperation(value = "The method deletes an URL alias in API Gateway.", nickname = "deleteURLAlias", httpMethod = "DELETE", authorizations = { @Authorization("Basic") }, params = {
            @Parameter(value = "The name of the URL alias to be deleted.", name = "alias", required = true, paramType = "query", dataType = "string", example = "SampleAlias") }, responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the URL alias has been successfully deleted in API Gateway."),
            @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
            @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
            @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
            @ApiResponse(code = 500, message = "This status code indicates an error occurred while persisting the URL Alias in the API Gateway.") }))
    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String aliasId = IDataUtil.getString(pipelineCursor, "alias");
        URLAliasesManager aliasManager = (URLAliasesManager) BeanConfigUtil
                .getInstance().getBean("urlAliasesManager");
        // Any non-null key is passed to delete without first checking that the alias exists, and
        // 204 is returned once delete completes; the outcome for an unknown key is up to
        // URLAliasesManager.delete, and any exception from it propagates.
        if (aliasId != null) {
            aliasManager.delete(aliasId);
            pipelineCursor.destroy();
            return 204;
        }
        // Without an alias parameter, the method builds the 0005.0063 message with an empty
        // argument, writes a 400 into the pipeline, and also returns 400.
        LocalizedMessage msg = LOG_RES.newMessage("0005.0063",
                new Object[] { "" });
        LOG_RES.logger().info("0005.0063", new Object[] { "" });
        responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
        pipelineCursor.destroy();
        return 400;
    }

    /**
     * The converter is fetched from the converterFactory bean on every call, with nothing cached
     * in this class; GET calls this once per alias.
     */
    private Converter getAliasConverter() {
        ConverterFactory convFactory = ((ConverterFactory) BeanConfigUtil
                .getInstance().getBean("converterFactory"));
        return convFactory.getConverter(ResourceType.URLALIAS_SETTINGS);
    }

}
