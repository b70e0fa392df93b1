/*
 * Serves the approval-configuration REST resource on top of the Integration Server pipeline: each
 * verb reads its input from the IData pipeline through a cursor, delegates to a fresh
 * ApprovalManagerImpl, and writes results back through a Converter taken from the bean registry.
 * The pipeline is emptied with the pub.flow clearPipeline service before output is written, so
 * inputs must always be read first. POST and PUT run through the same save routine, GET and DELETE
 * key on the "$resourceID" pipeline value, and the only state kept between calls is the static
 * logging resource.
 */
package com.zallador.apigateway.is.rest.resource.handler.approval;

import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.manager.ApprovalManagerImpl;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.api.APIResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.List;

/**
 * REST handler for approval configurations. POST and PUT share the same save path, GET returns one
 * configuration or the whole list, and DELETE needs an id.
 */
public class ApprovalConfigResourceHandler implements IResourceHandler {

	/**
	 * Shared by every verb both for logging and for turning message codes such as 0300.0010 into
	 * localized text, under the approval logging facility.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIResourceHandler.class,
			ILoggerProvider.LoggingFacility.APPROVAL);

	/**
	 * The converter is looked up from the bean registry on every call rather than cached.
	 */
	protected static Converter getConverter() {
		ConverterFactory converterFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		// Keying the factory by ResourceType.APPROVAL_CONFIG yields the converter that maps
		// between ApprovalConfiguration objects and pipeline documents in both directions.
		return converterFactory.getConverter(ResourceType.APPROVAL_CONFIG);
	}

	/**
	 * The annotations only describe the operation for the generated API documentation; the method
	 * itself returns nothing and leaves its result in the pipeline.
	 */
	@Override
	@Path(value = "/approvalConfigurations", operations = @ApiOperation(httpMethod = "POST", authorizations = {
			@Authorization("Basic") }, nickname = "createApprovalConfiguration", value = "The method enables an approval configuration with the given approval configuration payload in API Gateway. View the approval configuration details under Administration -> General -> Approval configuration.", consumes = "application/json", produces = "application/json",
			params = {
					@Parameter(value = "This parameter describes the request payload of an approval configuration that is to be created in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.approval.model.ApprovalConfiguration", addExamples = true) }, responses = {
					@ApiResponse(code = 200, message = "This status code indicates that the approvalConfiguration has been successfully created in API Gateway.", response = ApprovalConfiguration.class),
					@ApiResponse(code = 500, message = "This status code indicates that server has encountered an error during the creation of approval configuration."),
					@ApiResponse(code = 400, message = "This status code indicates that an approvalConfiguration with the given ID already exists in API Gateway"),
					@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") }))
	public void handlePostRequest(IData pipeline) throws Exception {

		// The cursor is destroyed both when save succeeds and before the exception leaves on failure.
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Fetched before the try block so the catch block can still use it to clear the pipeline
		// when save fails.
		ISServiceManager serviceManagerObj = (ISServiceManager) BeanConfigUtil.getInstance()
				.getBean("serviceManager");

		try {
			save(pipeline, pipelineCursor, serviceManagerObj);

		} catch (Exception exception) {
			// Clearing here means neither the request payload nor any partial output goes back
			// alongside the error.
			serviceManagerObj.doInvoke("pub.flow", "clearPipeline", pipeline);
			// The exception's cause, not the exception itself, is handed to the logger as the
			// throwable, while the message text comes from the exception.
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.POST, exception.getMessage() },
					exception.getCause());
			pipelineCursor.destroy();
			// Every failure from save, whether in conversion, storage or writing the result,
			// leaves as a BadRequestException wrapping the original.
			throw new BadRequestException(exception);
		}

		pipelineCursor.destroy();
	}

	@Override
	@Paths({
			// Two paths share this one method; which form runs is decided only by whether
			// "$resourceID" is set.
			@Path(value = "/approvalConfigurations", operations = @ApiOperation(httpMethod = "GET", authorizations = {
					@Authorization("Basic") }, nickname = "getApprovalConfigurations", value = "The method retrieves a list of available approval configurations in API Gateway.", produces = "application/json", responses = {
							@ApiResponse(code = 200, message = "This status code indicates that a list of the available approval configurations is retrieved successfully.", response = ApprovalConfiguration.class),
							@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") })),
			@Path(value = "/approvalConfigurations/{id}", operations = @ApiOperation(httpMethod = "GET", authorizations = {
					@Authorization("Basic") }, nickname = "getApprovalConfiguration", value = "The method retrieves the details of a specified approval configuration in API Gateway", produces = "application/json", params = @Parameter(value = "This parameter specifies the ID of an approval configuration whose details are to be retrieved in API Gateway.", name = "id", required = true, paramType = "path", dataType = "string"), responses = {
							@ApiResponse(code = 200, message = "This status code indicates that the details of the specified approval configuration are retrieved successfully.", response = ApprovalConfiguration.class),
							@ApiResponse(code = 404, message = "This status code indicates that an approval configuration with the given ID could not be found in API Gateway."),
							@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") })) })
	public void handleGetRequest(IData pipeline) throws Exception {
		// A new manager is created for each request, so nothing is cached between calls in this
		// class.
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		IDataCursor cursor = pipeline.getCursor();
		// An id that is null or empty selects the list form of GET.
		String approvalConfigurationsId = IDataUtil.getString(cursor, "$resourceID");
		ISServiceManager serviceManagerObj = (ISServiceManager) BeanConfigUtil.getInstance()
				.getBean("serviceManager");
		Converter converter = getConverter();
		// The id and converter must be read before this clear, because afterwards the pipeline
		// holds only what the converter writes back.
		serviceManagerObj.doInvoke("pub.flow", "clearPipeline", pipeline);
		try {
			// Both null and "" fall through to the list branch, so a request with an empty id
			// returns every configuration.
			if (approvalConfigurationsId != null && !approvalConfigurationsId.isEmpty()) {
				ApprovalConfiguration approvalConfiguration = approvalManager
						.getApprovalConfiguration(approvalConfigurationsId);
				// A null return from the manager is the only not-found signal this branch
				// recognises.
				if (approvalConfiguration == null) {
					throw new NotFoundException(LOG_RES
							.newMessage("0300.0010", new Object[] { approvalConfigurationsId }).getMessage());
				}
				converter.convertToIData(approvalConfiguration, cursor);
			} else {
				List<ApprovalConfiguration> approvalConfigurations = approvalManager.getApprovalConfigurations();
				// The list is passed as an Object array; an empty list produces an empty array
				// rather than an error.
				converter.convertToIDataArray(approvalConfigurations.toArray(), cursor);
			}
		} catch (NotFoundException exception) {
			// Rethrown unchanged so the 404 is not caught by the general handler below and turned
			// into a bad request.
			throw exception;
		} catch (Exception exception) {
			// Any other failure during lookup or conversion is reported as a bad request wrapping
			// the original exception.
			throw new BadRequestException(exception);
		}
		// Reached only on the success path, after the converter has written its output through the
		// cursor.
		cursor.destroy();
	}

	/**
	 * The path declares an id, but this method never reads "$resourceID" itself; the configuration
	 * to save comes entirely from the converted payload.
	 */
	@Override
	@Path(value = "/approvalConfigurations/{id}", operations = @ApiOperation(httpMethod = "PUT", authorizations = {
			@Authorization("Basic") }, nickname = "updateApprovalConfiguration", value = "The method updates the property details of the specified approval configuration in API Gateway.", consumes = "application/json", produces = "application/json", params = {
					@Parameter(value = "This parameter describes the request payload of an approval configuration that is to be updated in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.approval.model.ApprovalConfiguration", addExamples = true),
					@Parameter(value = "This parameter specifies the ID of an approval configuration that is to be updated in API Gateway.", name = "id", required = true, paramType = "path", dataType = "string") }, responses = {
							@ApiResponse(code = 200, message = "This status code indicates that the specified approval configuration has been successfully updated in API Gateway.", response = ApprovalConfiguration.class),
							@ApiResponse(code = 400, message = "This status code indicates that the specified approval configuration could not be updated"),
							@ApiResponse(code = 500, message = "This status code indicates that server has encountered an error during the update of approval configuration."),
							@ApiResponse(code = 404, message = "This status code indicates that an approval configuration with the given ID could not be found in API Gateway."),
							@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") }))
	public void handlePutRequest(IData pipeline) throws Exception {
		ISServiceManager serviceManagerObj = (ISServiceManager) BeanConfigUtil.getInstance()
				.getBean("serviceManager");
		IDataCursor pipelineCursor = pipeline.getCursor();

		// Same flow as POST: whether an entry is created or replaced depends on what
		// saveApprovalConfigurations does with the payload.
		try {
			save(pipeline, pipelineCursor, serviceManagerObj);

		} catch (Exception exception) {
			serviceManagerObj.doInvoke("pub.flow", "clearPipeline", pipeline);
			// Identical to the POST failure handling except that PUT is recorded as the method in
			// the log entry.
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.PUT, exception.getMessage() },
					exception.getCause());
			pipelineCursor.destroy();
			throw new BadRequestException(exception);
		}

		pipelineCursor.destroy();
	}

	@Override
	@Path(value = "/approvalConfigurations/{id}", operations = @ApiOperation(httpMethod = "DELETE", authorizations = {
			@Authorization("Basic") }, nickname = "deleteApprovalConfiguration", value = "The method deletes the specified approval configuration in API Gateway.", produces = "application/json", params = @Parameter(value = "This parameter specifies the ID of an approval configuration that is to be deleted in API Gateway.", name = "id", required = true, paramType = "path", dataType = "string"), responses = {
					@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
					@ApiResponse(code = 204, response = Void.class, message = "This status code indicates that the specified approval configuration has been successfully deleted from API Gateway."),
					@ApiResponse(code = 404, message = "This status code indicates that an approval configuration with the given ID could not be found in API Gateway.") }))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Unlike GET, only null counts as absent here: an empty string "" goes through the
		// existence check and, if the manager finds nothing for it, yields 404.
		String approvalConfigId = IDataUtil.getString(pipelineCursor, "$resourceID");
		LocalizedMessage msg;
		// Without an id the request targets the whole collection, and deleting all configurations
		// is rejected as method not allowed.
		if (approvalConfigId != null) {
			// Existence is checked first so an unknown id yields 404 rather than whatever the
			// delete call would do.
			if (approvalManager.getApprovalConfiguration(approvalConfigId) == null) {
				// The same code is used for the exception text and for an info-level log entry, so
				// a missing id is logged but not treated as an error.
				msg = LOG_RES.newMessage("0300.0010", new Object[] { approvalConfigId });
				LOG_RES.logger().info("0300.0010", new Object[] { approvalConfigId });
				pipelineCursor.destroy();
				throw new NotFoundException(msg.getMessage());
			}

			// The message is passed as a lambda, so the string concatenation runs only if the
			// logger evaluates it.
			LOG_RES.logger().traceString(() -> "Processing the delete request for approval configuration "
					+ approvalConfigId);
			// Any exception from the delete leaves the method unwrapped, unlike GET and the save
			// paths, which convert failures to bad requests.
			approvalManager.deleteApprovalConfiguration(approvalConfigId);
			pipelineCursor.destroy();
			// 204 is handed back to the caller as the status for a successful delete with no body.
			return 204;
		} else {
			// Code 0300.0009 is filled with the DELETE method and the collection name to describe
			// the rejected request.
			msg = LOG_RES.newMessage("0300.0009", new Object[] { MethodType.DELETE, "approvalConfigurations" });
			throw new MethodNotAllowedException(msg.getMessage());
		}
	}

	/**
	 * Shared by POST and PUT: convert the request, save it, then replace the pipeline contents
	 * with the saved result.
	 */
	private static void save(IData pipeline, IDataCursor pipelineCursor, ISServiceManager serviceManagerObj)
			throws Exception {
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		// Always replaced by one of the two conversions below, or the method exits through an
		// exception.
		ApprovalConfiguration approvalConfiguration = null;
		Converter converter = getConverter();

		// The payload is first read through the cursor. If that throws, conversion is retried on
		// the whole pipeline. A failure in the retry propagates to the caller.
		try {
			// The cast sits inside the try, so a converter returning some other type raises
			// ClassCastException, which is also caught and triggers the pipeline-based retry.
			approvalConfiguration = (ApprovalConfiguration) converter.convertToObject(pipelineCursor);
		} catch (Exception ex) {
			// If this retry also fails, the calling handler clears the pipeline, logs the failure
			// and wraps it as a BadRequestException.
			approvalConfiguration = (ApprovalConfiguration) converter.convertToObject(pipeline);
		}

		// The returned object, not the request object, is written back, so the response reflects
		// what the manager stored.
		ApprovalConfiguration approvalConfigurationResponce = approvalManager
				.saveApprovalConfigurations(approvalConfiguration);

		// The clear must come after conversion, which needs the input, and before writing the
		// result, so that only the saved configuration is left in the pipeline.
		serviceManagerObj.doInvoke("pub.flow", "clearPipeline", pipeline);
		// The saved configuration is written through the same cursor the request was read from,
		// into the pipeline that was just cleared.
		converter.convertToIData(approvalConfigurationResponce, pipelineCursor);
	}
}
