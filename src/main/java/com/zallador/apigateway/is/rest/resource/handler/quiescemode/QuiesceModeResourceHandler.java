/*
 * Serves the /quiescemode resource, which reads and switches the gateway's quiesce mode through
 * the IQuiesceModeManager bean; POST and DELETE throw UnsupportedOperationException. PUT turns the
 * pipeline into a QuiesceMode with the converter for ResourceType.QUIESCEMODE and compares it with
 * the manager's current mode. If it matches a mode already in effect it is refused with
 * ResourceConflictException; otherwise the manager is told to go quiet or active. GET returns the
 * current mode, or NotFoundException when there is none. Both success paths end in setResponse,
 * which turns the mode into JSON, clears the pipeline and publishes the payload.
 */
package com.zallador.apigateway.is.rest.resource.handler.quiescemode;

import com.zallador.apigateway.api.model.quiesce.BlockType;
import com.zallador.apigateway.api.model.quiesce.QuiesceMode;
import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.webhooks.WebhookResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.migration.Status;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.ResourceConflictException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

public class QuiesceModeResourceHandler implements IResourceHandler {
	/**
	 * Logging and message resource used by every method for trace lines and for the localized
	 * messages behind the 409 and 404 errors.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			WebhookResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);


	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePostRequest(com.wm.data.IData)
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// Only PUT changes the mode, so POST is rejected.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePutRequest(com.wm.data.IData)
	 */
	@Path( value = "/quiescemode",
	operations = @ApiOperation (
	httpMethod = "PUT",
	authorizations={
			@Authorization("Basic")
	},
	nickname = "quiescemode",
	consumes = "application/json",
	produces = "application/json",
	params={
		@Parameter(paramType="body",  required=true, dataType="com.zallador.apigateway.api.model.quiesce.QuiesceMode")
	},
	responses = {
			@ApiResponse(code = 200, message = "Returns the quiesce mode setting which is set in API Gateway", response = QuiesceMode.class),

            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),

            @ApiResponse(code = 400, message = "This status code indicates that the user sends an empty or invalid JSON payload."),

            @ApiResponse(code = 409, message = "This status code indicates that the required quiesce mode is already in effect."),

            @ApiResponse(code = 500, message = "This status code indicates an internal error in API Gateway. One such error would be a valid quiesce port should be set, enabled, not suspended and have allow access mode prior to enable quiesce for all.")

            }))
    @Override
	public void handlePutRequest(IData pipeline) throws Exception {
    	LOG_RES.logger().traceString("QuiesceModeResourceHandler.handlePutRequest() called");

		Converter convertor = getConvertor();
		// The converter reads the request fields from the pipeline and builds the QuiesceMode from
		// them.
		QuiesceMode quiesceModeInput = (QuiesceMode)convertor.convertToObject(pipeline);
		// May be null; every later test uses Boolean.TRUE.equals, so a missing flag counts as
		// false.
		Boolean toEnable =  quiesceModeInput.getEnable();
		BlockType toBlock = quiesceModeInput.getBlock();

		IQuiesceModeManager quiesceModeManager = (IQuiesceModeManager)BeanConfigUtil.getInstance().getBean("QuiesceModeManager");
		// Read only for the duplicate check below; a null current mode skips that check.
		QuiesceMode currentMode =  quiesceModeManager.getQuiesceMode();

		//handle the case where the user set the quiesce mode to the same state
		if (currentMode != null && Status.SUCCESS == currentMode.getStatus()
				&& toBlock == currentMode.getBlock()
				&& Boolean.TRUE.equals(toEnable) == Boolean.TRUE.equals(currentMode.getEnable())){
			// Example: the request has enable=true with the same block type as a current mode
			// whose status is SUCCESS and which is enabled, so the message gets "enabled" and a
			// 409 follows. If the current status is anything but SUCCESS, an identical request
			// passes this check and is applied again. Block types are compared by identity, so two
			// null blocks also match.
			String status = Boolean.TRUE.equals(toEnable) ? "enabled" : "disabled";
			String errMsg = LOG_RES.newMessage("0300.0236",
					new Object[]{toBlock, status})
					.getMessage();
			LOG_RES.logger().info(errMsg);
			// Thrown before goQuiet or goActive is called, so a refused request leaves the mode as
			// it was.
			throw new ResourceConflictException(errMsg);
		}

		// A null or false enable flag goes to goActive, so only an explicit true makes the gateway
		// go quiet.
		if (Boolean.TRUE.equals(quiesceModeInput.getEnable())){
			quiesceModeManager.goQuiet(quiesceModeInput);
		} else {
			quiesceModeManager.goActive(quiesceModeInput);
		}

		// Reads the mode again after the change, so the response shows what the manager now holds
		// rather than echoing the input.
		setResponse(quiesceModeManager.getQuiesceMode(), pipeline);

		LOG_RES.logger().traceString("QuiesceModeResourceHandler.handlePutRequest() completed");
	}


	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handleGetRequest(com.wm.data.IData)
	 */

	@Path( value = "/quiescemode",
	operations =  @ApiOperation (
			httpMethod = "GET",
			authorizations={
					@Authorization("Basic")
			},
			nickname = "getQuiesceMode",
			value = "Returns the quiesce mode setting in API Gateway",
			consumes = "application/json",
			produces = "application/json",
			responses = {
					@ApiResponse(
							code = 200,
							message = "This status code indicates that the quiesce mode setting is successfully retrieved from API Gateway.",
							response = QuiesceMode.class
					),
					@ApiResponse(
							code = 401,
							message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					)
			} ))
    @Override
	public void handleGetRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("QuiesceModeResourceHandler.handleGetRequest() called");

		getConvertor();
		IQuiesceModeManager quiesceModeManager = (IQuiesceModeManager)BeanConfigUtil.getInstance().getBean("QuiesceModeManager");
		QuiesceMode currentMode =  quiesceModeManager.getQuiesceMode();

		// When no mode is recorded, the request ends in a not-found error and the pipeline is left
		// untouched.
		if (currentMode == null){
			LocalizedMessage msg =  LOG_RES.newMessage("0300.0128");
            LOG_RES.logger().info(msg.getMessage());
            throw new NotFoundException(msg.getMessage());
		}

		setResponse(currentMode, pipeline);

		LOG_RES.logger().traceString("QuiesceModeResourceHandler.handleGetRequest() completed");
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handleDeleteRequest(com.wm.data.IData)
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// The mode cannot be deleted, only switched with PUT.
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks up the converter factory bean on every call and picks the converter for the quiesce
	 * mode resource.
	 */
	private Converter getConvertor(){
		ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
	    return convFactory.getConverter(ResourceType.QUIESCEMODE);
	}

	/**
	 * Must run last in a request handler, because it wipes the pipeline and then writes the HTTP
	 * response body itself.
	 */
	private void setResponse(final QuiesceMode quiesceMode, final IData pipeline) throws Exception {
		Converter convertor = getConvertor();

		IDataCursor pipelineCursor = pipeline.getCursor();
		// The converter writes the mode into the pipeline, and the next line expects the result
		// under the "response" key.
		convertor.convertToIData(quiesceMode, pipelineCursor);
		IData response = IDataUtil.getIData(pipelineCursor, "response");

		// The JSON string is built before the pipeline is cleared, because clearing removes the
		// "response" document it is read from.
		String responsePayload = convertor.documentToJsonString(response);
		pipelineCursor.destroy();

		// Removes every pipeline field, including the request input and the intermediate document,
		// before the JSON payload is set as the response.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		APIGatewayServiceResponseUtils.getInstance().populateResponse(responsePayload, "application/json");
	}
}
