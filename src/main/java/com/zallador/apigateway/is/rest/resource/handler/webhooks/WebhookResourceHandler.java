/*
 * Serves the REST operations on webhooks: POST creates one, PUT replaces one by id, DELETE removes
 * one by id, and GET returns either one webhook or all of them. Request data arrives in the
 * webMethods IData pipeline, with the path id under the key $resourceID and the JSON body read by
 * a Converter obtained for ResourceType.WEBHOOK. Persistence goes through the WebhookManager bean,
 * which is looked up from BeanConfigUtil on every call. Successful responses empty the pipeline
 * with pub.flow:clearPipeline and hand a JSON string to APIGatewayServiceResponseUtils. A lookup
 * that finds nothing goes through logAndThrowNotFoundException, which records a 404 error response
 * before throwing.
 */
package com.zallador.apigateway.is.rest.resource.handler.webhooks;

import com.zallador.apigateway.core.manager.WebhookManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.ResponseManager;
import com.zallador.apigateway.is.rest.swagger.APISwaggerDefinitionConstants;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.webhook.Webhook;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Holds no per-request fields; the manager and converter are fetched inside each handler call
 * rather than stored on the instance.
 */
public class WebhookResourceHandler extends ResponseManager implements IResourceHandler {

    /**
     * Supplies both the trace/debug logger and the localized messages built from keys such as
     * NOTFOUND_MSG_KEY.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(WebhookResourceHandler.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Key of the message used whenever a lookup by id returns null; the id is passed as its only
     * argument.
     */
    private static final String NOTFOUND_MSG_KEY = "0300.0020";

    /**
     * Converts the body into a Webhook, passes it to createWebhook and echoes that same instance
     * back as the response, so the reply shows whatever state the instance holds once the manager
     * returns. Exceptions from conversion or creation propagate unchanged.
     */
    @Override
    @Path(value = "/webhooks", operations = @ApiOperation(responses = {
            @ApiResponse(code = 201, response = Webhook.class,
                    message = "This status code indicates that the webhook has been successfully created in API Gateway, "
                            + "and the newly created webhook is available in the response body.")
            , @ApiResponse(code = 400
            , message = "This status code indicates that a webhook with the given id already exists in API Gateway or the request body is not correct.")
            , @ApiResponse(code = 401
            , message = "This status code indicates that either user didn't provide right credentials"
            + " or user doesn't have required privileges to access this API.")
    }, consumes = "application/json", produces = "application/json",
            httpMethod = APISwaggerDefinitionConstants.HTTP_POST_METHOD, nickname = "createWebhook"
            , authorizations = @Authorization(value = APISwaggerDefinitionConstants.API_GATEWAY_SECURITY_SCHEME_BASIC)
            , params = {@Parameter(paramType = APISwaggerDefinitionConstants.BODY_PARAM
            , required = true, dataType = "com.zallador.apigateway.webhook.Webhook",addExamples = true)}))
    public void handlePostRequest(IData pipeline) throws Exception {

        LOG_RES.logger().traceString("WebhookResourceHandler.handlePostRequest() called");

        WebhookManager manager =
                ((WebhookManager) BeanConfigUtil.getInstance().getBean("webhookManager"));
        Converter convertor = getConvertor();
        // The cast relies on the WEBHOOK converter producing a Webhook from the request body held
        // in the pipeline.
        Webhook webhook = (Webhook) convertor.convertToObject(pipeline);

        manager.createWebhook(webhook);
        // Must be the last step that touches the pipeline, because setResponse clears it.
        setResponse(webhook, pipeline, convertor);

        LOG_RES.logger().traceString("WebhookResourceHandler.handlePostRequest() completed");
    }

    /**
     * Checks that the id exists before reading the body, so an unknown id yields 404 even when the
     * body is malformed.
     */
    @Override
    @Path(value = "/webhooks/{id}", operations = @ApiOperation(responses = {
            @ApiResponse(code = 200, response = Webhook.class,
                    message = "This status code indicates that the webhook has been successfully updated in API Gateway, "
                            + "and the updated webhook is available in the response body.")
            , @ApiResponse(code = 404
            , message = "This status code indicates that an webhook with the specified id could not be found in API Gateway.")
            , @ApiResponse(code = 405
            , message = "This status code indicates that the specified HTTP method is not allowed for the requested webhook"
            + " in API Gateway.")
            , @ApiResponse(code = 400
            , message = "This status code indicates that the request body is invalid.")
            , @ApiResponse(code = 401
            , message = "This status code indicates that either user didn't provide right credentials"
            + " or user doesn't have required privileges to access this API.")
    }, consumes = "application/json", produces = "application/json",
            httpMethod = APISwaggerDefinitionConstants.HTTP_PUT_METHOD, nickname = "updateWebhook"
            , authorizations = @Authorization(value = APISwaggerDefinitionConstants.API_GATEWAY_SECURITY_SCHEME_BASIC)
            , params = { @Parameter(value = "This parameter specifies the id of webhook that is to be updated in API Gateway"
            , name = "id", required = true, paramType = APISwaggerDefinitionConstants.PATH_PARAM
            , dataType = APISwaggerDefinitionConstants.SWAGGER_DATA_TYPE_STRING
            , example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc")
            , @Parameter(value = "This parameter describes the request payload of webhook that is to be updated in API Gateway."
            , name = APISwaggerDefinitionConstants.BODY_PARAM, required = true, paramType = APISwaggerDefinitionConstants.BODY_PARAM
            , dataType = "com.zallador.apigateway.webhook.Webhook")}))

    public void handlePutRequest(IData pipeline) throws Exception {

        LOG_RES.logger().traceString("WebhookResourceHandler.handlePutRequest() called");

        IDataCursor pipelineCursor = pipeline.getCursor();
        // The cursor is released as soon as the id is read; the converter reads the pipeline on
        // its own later.
        String webhookId = IDataUtil.getString(pipelineCursor, "$resourceID");
        pipelineCursor.destroy();
        WebhookManager manager =
                ((WebhookManager) BeanConfigUtil.getInstance().getBean("webhookManager"));
        Webhook webhookFromDB = manager.getWebhookById(webhookId);
        if (webhookFromDB == null) {
            LocalizedMessage msg = LOG_RES.newMessage(NOTFOUND_MSG_KEY, new Object[] {webhookId});
            // logAndThrowNotFoundException always throws, so only the else branch ever reaches
            // updateWebhook.
            logAndThrowNotFoundException(msg);
        } else {
            Converter convertor = getConvertor();
            Webhook webhook = (Webhook) convertor.convertToObject(pipeline);
            // The path id overwrites any id in the body, so the path decides which record is
            // updated; a PUT to /webhooks/abc whose body carries id xyz still updates abc.
            webhook.setId(webhookId);
            manager.updateWebhook(webhook);
            setResponse(webhook, pipeline, convertor);
        }

        LOG_RES.logger().traceString("WebhookResourceHandler.handlePutRequest() completed");
    }

    /**
     * Returns the HTTP status instead of writing a body. A request without an id, that is DELETE
     * on the /webhooks collection, is refused with MethodNotAllowedException rather than deleting
     * anything.
     */
    @Override
    @Path(value = "/webhooks/{id}",
            operations = @ApiOperation(httpMethod = APISwaggerDefinitionConstants.HTTP_DELETE_METHOD, nickname = "deleteWebhook"
                    , authorizations = @Authorization(value = APISwaggerDefinitionConstants.API_GATEWAY_SECURITY_SCHEME_BASIC)
                    , params = { @Parameter(value = "This parameter specifies the id of webhook that is to be deleted in API Gateway"
                    , name = "id", required = true, paramType = APISwaggerDefinitionConstants.PATH_PARAM
                    , dataType = APISwaggerDefinitionConstants.SWAGGER_DATA_TYPE_STRING
                    , example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc")}, responses = {
            @ApiResponse(code = 204, message = "This status code indicates that the specified webhook"
                    + " has been successfully deleted from API Gateway.")
            , @ApiResponse(code = 404
            , message = "This status code indicates that a webhook with the given id could not be found in API Gateway.")
            , @ApiResponse(code = 405
            , message = "This status code indicates that the specified HTTP method is not allowed for the requested object"
            + " in API Gateway.")
            , @ApiResponse(code = 401
            , message = "This status code indicates that either user didn't provide right credentials"
            + " or user doesn't have required privileges to access this API.")
    }))
    public int handleDeleteRequest(IData pipeline) throws Exception {

        LOG_RES.logger().traceString("WebhookResourceHandler.handleDeleteRequest() called");

        IDataCursor pipelineCursor = pipeline.getCursor();
        String webhookId = IDataUtil.getString(pipelineCursor, "$resourceID");
        if (webhookId != null) {
            WebhookManager manager =
                    ((WebhookManager) BeanConfigUtil.getInstance().getBean("webhookManager"));

            // The lookup exists only to tell a missing record apart and turn it into a 404 before
            // deleteWebhook is called.
            Webhook webhook = manager.getWebhookById(webhookId);
            if (webhook == null) {
                LocalizedMessage msg = LOG_RES.newMessage(NOTFOUND_MSG_KEY, new Object[] {webhookId});
                // This call throws, so deleteWebhook below runs only for a webhook that was found.
                logAndThrowNotFoundException(msg);
            }
            manager.deleteWebhook(webhookId);
        } else {
            //if webhook id is not provided in the DELETE request
            LocalizedMessage msg = LOG_RES.newMessage("0300.0009", new Object[] {MethodType.DELETE, "webhooks"});
            // Message built from the method type and the resource name, for example DELETE and
            // webhooks.
            throw new MethodNotAllowedException(msg.getMessage());
        }
        //set status code to 204
        pipelineCursor.destroy();

        LOG_RES.logger().traceString("WebhookResourceHandler.handleDeleteRequest() completed");

        // 204 No Content, since nothing is placed in the response on success.
        return HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * Both Swagger paths map to this one method, and the presence of $resourceID chooses the
     * branch: no id lists every webhook, an id returns that single webhook.
     */
    @Override
    @Paths(value = {
            //get the webhook whose id is specified in path parameter
            @Path(value = "/webhooks/{id}"
                    , operations = @ApiOperation(responses = {
                    @ApiResponse(code = 200, response = Webhook.class
                            , message = "This status code indicates that the details of the webhook are successfully retrieved.",addExamples = true),
                    @ApiResponse(code = 404
                            , message = "This status code indicates that a webhook with the given id could not be found in API Gateway."),
                    @ApiResponse(code = 401
                            , message = "This status code indicates that either user didn't provide right credentials"
                            + " or user doesn't have required privileges to access this API.")
            }, produces = "application/json", httpMethod = APISwaggerDefinitionConstants.HTTP_GET_METHOD, nickname = "getWebhook"
                    , authorizations = @Authorization(value = APISwaggerDefinitionConstants.API_GATEWAY_SECURITY_SCHEME_BASIC)
                    , params = { @Parameter(value = "This parameter specifies the id of webhook whose details are to be retrieved from API Gateway."
                    , name = "id", paramType = APISwaggerDefinitionConstants.PATH_PARAM
                    , dataType = APISwaggerDefinitionConstants.SWAGGER_DATA_TYPE_STRING
                    , example = "732c4526-db9a-4ef9-9782-edda1a6aa9bc"
                    , required = false)
            }))

            //get all webhooks
            , @Path(value = "/webhooks", operations = @ApiOperation(responses = {
            @ApiResponse(code = 200, response = Webhook.class,
                    message = "This status code indicates that the list of webhooks is successfully retrieved."
                            , responseContainer = APISwaggerDefinitionConstants.RESPONSE_CONTAINER_List,addExamples = true),
            @ApiResponse(code = 404
                    , message = "No records found."),
            @ApiResponse(code = 401
                    , message = "This status code indicates that either user didn't provide right credentials"
                    + " or user doesn't have required privileges to access this API.")

    }, produces = "application/json", httpMethod = APISwaggerDefinitionConstants.HTTP_GET_METHOD, nickname = "getAllWebhooks"
            , authorizations = @Authorization(value = APISwaggerDefinitionConstants.API_GATEWAY_SECURITY_SCHEME_BASIC)
            ))})
    public void handleGetRequest(IData pipeline) throws Exception {

        LOG_RES.logger().traceString("WebhookResourceHandler.handleGetRequest() called");

        WebhookManager manager =
                ((WebhookManager) BeanConfigUtil.getInstance().getBean("webhookManager"));
        Converter convertor = getConvertor();
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The id has to be read before clearPipeline runs, because clearing removes $resourceID
        // along with every other entry.
        String webhookId = IDataUtil.getString(pipelineCursor, "$resourceID");

        //set default response as empty pipeline.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        // The cursor opened above is still used after the clear, so the converter writes its
        // output into the now empty pipeline.
        if (webhookId == null) {
            List<Webhook> webhooks = manager.getAllWebhooks();

            // A null list and an empty list are treated alike: both end in a 404 instead of an
            // empty JSON array.
            if (webhooks != null && !webhooks.isEmpty()) {
                // Writes the whole list as an IData array through the cursor; the cast-free
                // toArray keeps element order from the manager.
                convertor.convertToIDataArray(webhooks.toArray(), pipelineCursor);
            } else {
                LocalizedMessage msg = LOG_RES.newMessage("0300.0128");
                logAndThrowNotFoundException(msg);
            }
        } else {
            Webhook webhook = manager.getWebhookById(webhookId);

            if (webhook == null) {
                LocalizedMessage msg = LOG_RES.newMessage(NOTFOUND_MSG_KEY, new Object[] {webhookId});
                logAndThrowNotFoundException(msg);
            } else {
                // Writes the single webhook document into the cleared pipeline through the same
                // cursor.
                convertor.convertToIData(webhook, pipelineCursor);
            }

        }

        // Destroyed only after the converter has finished writing, since the writes go through
        // this cursor.
        pipelineCursor.destroy();
        
        // Serializes the whole pipeline, unlike setResponse, which serializes only the response
        // sub-document.
        APIGatewayServiceResponseUtils.getInstance()
        .populateResponse(convertor.documentToJsonString(pipeline), "application/json");
        
        LOG_RES.logger().traceString("WebhookResourceHandler.handleGetRequest() completed");
    }

    /**
     * Builds nothing itself: it fetches the converterFactory bean and asks it for the WEBHOOK
     * converter on every call, with no caching.
     */
    private Converter getConvertor() {

        ConverterFactory convFactory = ((ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory") );
        return convFactory.getConverter(ResourceType.WEBHOOK);
    }

    /**
     * Order matters here: the response document is turned into a JSON string before the pipeline
     * is cleared, because clearing would discard the document that is being serialized. Only the
     * string survives to be handed to populateResponse.
     */
    private void setResponse(Webhook webhook, IData pipeline, Converter convertor) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();

        //this will put the API Response document in the response field of the pipeline.
        convertor.convertToIData(webhook, pipelineCursor);

        // Only the response sub-document is serialized, not the full pipeline, so request inputs
        // left in the pipeline do not leak into the reply.
        IData response = IDataUtil.getIData(pipelineCursor, "response");
        String responsePayload = convertor.documentToJsonString(response);
        pipelineCursor.destroy();

        //set default response as empty pipeline.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        //put the converted response in pipeline
        APIGatewayServiceResponseUtils.getInstance()
                .populateResponse(responsePayload, "application/json");
    }

    /**
     * Never returns normally; callers such as the PUT and DELETE handlers rely on the throw to
     * skip their update or delete step.
     */
    private void logAndThrowNotFoundException(LocalizedMessage msg) {

        // Logged at debug level only, since a missing webhook is a client error rather than a
        // server fault.
        LOG_RES.logger().debugString(msg.getMessage());

        NotFoundException e = new NotFoundException(msg.getMessage());
        // Registers the 404 status and message with a new empty IData before throwing, so the
        // error response is in place even though the exception is also rethrown to the caller.
        APIGatewayServiceResponseUtils.getInstance()
                .populateErrorResponse(404, e, IDataFactory.create());
        throw e;
    }
}
