/*
 * Serves REST requests for assertion configurations. Each request is read from a webMethods IData
 * pipeline, and the answer is written back into the same pipeline. Each handler looks up the
 * AssertionManager bean. Where a handler must translate between objects and pipeline data, it also
 * uses a Converter for the ASSERTION resource type, obtained through the converterFactory bean.
 * The assertion id arrives under the $resourceID key, and GET uses its presence to choose between
 * a single lookup and a full listing. POST and PUT clear the pipeline in a finally block, so their
 * result must be written into the pipeline after that block has run.
 */
package com.zallador.apigateway.is.rest.resource.handler.policy;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.core.manager.AssertionManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.BadRequestException;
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
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.HttpURLConnection;
import java.util.Collection;

public class AssertionResourceHandler implements IResourceHandler {
	
	/**
	 * Shared by all four handlers to build localized messages and to log them under the
	 * gateway-commons facility. Messages are keyed by codes such as 0300.0010.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AssertionResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	@com.zallador.apigateway.is.rest.swagger.annotations.Paths(
			{@Path(value = "/assertions/{assertionId}",
			 operations = @ApiOperation(httpMethod = "GET",
					 authorizations = @Authorization(
							 value = "Basic"),
					 nickname = "getAssertion",
					 produces = "application/json",
					 params = @com.zallador.apigateway.is.rest.swagger.annotations.Parameter(value = "Id for the assertion to be retrieved",
							 name = "assertionId",
							 required = true,
							 paramType = "path",
							 dataType = "string",
							 example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
					 responses = {
							 @ApiResponse(code = HttpURLConnection.HTTP_OK,
							 message = "Returns the created assertion object",
							 response = AssertionConfiguration.class,
							 addExamples = true),
							 @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND,
									 message = "Not Found"),
									 @ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED) 
					}
			)
					),
					@Path(value = "/assertions",
					operations = @ApiOperation(httpMethod = "GET",
					authorizations = @Authorization(value = "Basic"),
					nickname = "getAllAssertions",
					produces = "application/json",
					responses = {@ApiResponse(code = HttpURLConnection.HTTP_OK,
							message = "Returns the created assertion object",
							response = AssertionConfiguration.class,
							addExamples = true),
							@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED)
					}
					)
					)
			}) 
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// For /assertions/{assertionId} this holds the path id; for /assertions it is null, which
		// selects the listing branch.
		String assertionID = IDataUtil.getString(pipelineCursor, "$resourceID");
		Converter convertor = getConvertor();
		// The manager is fetched from the bean registry on every request rather than kept in a
		// field.
		AssertionManager mgr = (AssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
		if(assertionID != null){
			AssertionConfiguration configuration = mgr.getAssertion(assertionID);
			// On a miss the pipeline is cleared before NotFoundException is thrown, so nothing the
			// request placed in it remains when the exception propagates.
			if(configuration == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0010", assertionID);
				LOG_RES.logger().info("0300.0010", assertionID);
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				throw new NotFoundException(msg.getMessage());
			} else {
				// On success the pipeline is not cleared, so the converted assertion is written
				// alongside whatever the request already held.
				convertor.convertToIData(configuration, pipelineCursor);
			}
		} else {
			Collection<AssertionConfiguration> configurations = mgr.getAllAssertions();
			// A null or empty collection writes nothing, so the listing then holds only what the
			// pipeline already contained rather than an empty array.
			if((configurations != null) && !(configurations.isEmpty())){
				convertor.convertToIDataArray(configurations.toArray(), pipelineCursor);
			} 
		}
	}
	
	/**
	 * Looks up the factory bean on each call and returns its converter for ResourceType.ASSERTION,
	 * which maps AssertionConfiguration to and from pipeline data.
	 */
	private Converter getConvertor(){
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.ASSERTION);
	}
	

	@Override
	@Path(value = "/assertions/{assertionId}",
	operations = @ApiOperation(httpMethod = "DELETE",
	authorizations = @Authorization(value = "Basic"),
	nickname = "deleteAssertion",
	params = @Parameter(value = "Id for the assertion to be deleted",
	name = "assertionId",
	required = true,
	paramType = "path",
	dataType = "string",
	example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
	responses = {@ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT,
	message = "Successfully deleted the assertion"),
	@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED),
	@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND) 
	}
	)
			)
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();

		String assertionId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// Both null and the empty string are rejected. The message 0001.0006 is built and logged
		// with the DELETE method type before NotFoundException is thrown.
		if ((assertionId == null) || (assertionId.isEmpty())) {
			LocalizedMessage msg = LOG_RES.newMessage("0001.0006", MethodType.DELETE);
			LOG_RES.logger().info("0001.0006", MethodType.DELETE);
			throw new NotFoundException(msg.getMessage());
		}
		AssertionManager mgr = (AssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
		// Existence is not checked here, so the 204 below depends only on deleteAssertion
		// returning without an exception; the pipeline is left as it was.
		mgr.deleteAssertion(assertionId);
		return HttpURLConnection.HTTP_NO_CONTENT;
	}

	@Override
	@Path(value = "/assertions",
	operations = @ApiOperation(httpMethod = "POST",
	authorizations = @Authorization(value = "Basic"),
	nickname = "createAssertion",
	consumes = "application/json",
	produces = "application/json",
	params = @Parameter(value = "assertion request payload",
	name = "body",
	required = true,
	paramType = "body",
	dataType = "com.zallador.apigateway.api.model.policy.AssertionConfiguration",
	addExamples = true),
	responses = {@ApiResponse(code = HttpURLConnection.HTTP_CREATED,
	message = "Returns the created assertion object",
	response = AssertionConfiguration.class,
	addExamples = true),
	@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST,
	message = "Bad Request"),
	@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED) 
	}
	)
			  )
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter convertor = getConvertor();
		AssertionConfiguration assertionConfiguration = null;
		// A BadRequestException from conversion or creation is rethrown unchanged. Any other
		// failure is first logged with code 0002.0051 and the arguments create and assertion, then
		// rethrown.
		try {
			assertionConfiguration = (AssertionConfiguration) convertor.convertToObject(pipelineCursor);
			AssertionManager mgr = (AssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
			mgr.createAssertion(assertionConfiguration);
			// This write is emptied again by clearPipeline in the finally block; the copy written
			// at the end of the method is the one that stays.
			convertor.convertToIData(assertionConfiguration, pipelineCursor);
		} catch (BadRequestException e) {
			throw e;
		} catch (Exception e) {
			LOG_RES.logger().error("0002.0051", new Object[]{"create", "assertion"}, e);
			throw e;
		}finally {
			// Runs on both success and failure, so a failed create leaves an empty pipeline.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		}
		// Reached only when no exception escaped. It refills the emptied pipeline with the object
		// as it stands after createAssertion.
		convertor.convertToIData(assertionConfiguration, pipelineCursor);
	}

	@Override
	@Path(value = "/assertions/{assertionId}",
	operations = @ApiOperation(httpMethod = "PUT",
	authorizations = @Authorization(value = "Basic"),
	nickname = "updateAssertion",
	consumes = "application/json",
	produces = "application/json",
	params = {@Parameter(value = "Id for the assertion to be updated",
	name = "assertionId",
	required = true,
	paramType = "path",
	dataType = "string",
	example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
	@Parameter(value = "assertion request payload",
	name = "body",
	required = true,
	paramType = "body",
	dataType = "com.zallador.apigateway.api.model.policy.AssertionConfiguration",
	addExamples = true)
	},
	responses = {@ApiResponse(code = HttpURLConnection.HTTP_OK,
	message = "Returns the updated assertion object",
	response = AssertionConfiguration.class,
	addExamples = true),
	@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST,
	message = "Bad Request"),
	@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND,
	message = "Not Found"),
	@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED) 
	}
	)
			)
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter convertor = getConvertor();
		String assertionId = IDataUtil.getString(pipelineCursor, "$resourceID" );
		// Only null is rejected here, while an empty id passes through. The message is logged at
		// error level and surfaces as MethodNotAllowedException.
		if (assertionId == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0001.0006", MethodType.PUT);
			LOG_RES.logger().errorString(msg);
			throw new MethodNotAllowedException(msg.getMessage());
		}

		AssertionConfiguration assertionConfiguration = null;
		try {
			assertionConfiguration = (AssertionConfiguration) convertor.convertToObject(pipelineCursor);
			// The path id overrides any id in the body: PUT /assertions/abc with body id xyz is
			// stored under abc.
			assertionConfiguration.setConfigurationId(assertionId);
			AssertionManager mgr = (AssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
			// The update is persisted through createAssertion, with the configuration id already
			// set from the path.
			mgr.createAssertion(assertionConfiguration);
		} catch (BadRequestException e) {
			throw e;
		} catch (Exception e) {
			// Same logging as POST, but with update as the operation argument.
			LOG_RES.logger().error("0002.0051", new Object[]{"update", "assertion"}, e);
			throw e;
		}finally {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		}
		// As in POST, this runs after the finally block has cleared the pipeline, so it is the
		// only result the caller receives.
		convertor.convertToIData(assertionConfiguration, pipelineCursor);
	}

}
