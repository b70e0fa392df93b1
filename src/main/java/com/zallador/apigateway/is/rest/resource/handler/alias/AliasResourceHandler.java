/*
 * Serves the REST operations on aliases: POST creates one, PUT updates one, GET returns one alias
 * or all of them, and DELETE removes one. Each handler reads the request from the webMethods
 * pipeline and writes its response into that same pipeline. Every call looks up the AliasManager
 * bean from BeanConfigUtil, and POST, PUT and GET also obtain the alias Converter from the
 * ConverterFactory bean. The alias id arrives under the pipeline key $resourceID, and PUT and
 * DELETE refuse a call without it by throwing MethodNotAllowedException. Before a result is
 * written, the handler clears the pipeline so that the response holds only the converted alias
 * data.
 */
package com.zallador.apigateway.is.rest.resource.handler.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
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
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;

/**
 * Resource handler to perform operations on alias resources.
 */
public class AliasResourceHandler implements IResourceHandler {

	/**
	 * Logger and message catalog shared by every handler call; message keys such as 0300.0009 and
	 * 0004.0006 are resolved through it.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Handles a POST request to create a new alias
	 * 
	 * @param pipeline
	 *            input pipeline
	 * @throws Exception
	 *             if an error occurs during processing
	 */

	@Override
	@Path(value = "/alias", operations = @ApiOperation(httpMethod = "POST", authorizations = {
			@Authorization(value = "Basic") }, nickname = "createAlias", consumes = "application/json", produces = "application/json", params = {
					@Parameter(paramType = "body", required = true, dataType = "com.zallador.apigateway.api.model.alias.Alias", addExamples = true) }, responses = {
							@ApiResponse(code = 201, message = "Returns created alias object", response = Alias.class),
							@ApiResponse(code = 400, message = "Alias with same name already exists"),
							@ApiResponse(code = 401), }))
	public void handlePostRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("AliasResourceHandler.handlePostRequest() called");
		Converter aliasConverter = getAliasConverter();
		// Builds and validates an Alias from the request body in the pipeline; the cast relies on
		// getAliasConverter returning the converter for ResourceType.ALIAS.
		Alias alias = (Alias) aliasConverter.convertAndValidate(pipeline);
		// Trims surrounding whitespace, so a name of " backend " is stored as "backend"; because
		// this runs before the try block, a failure here leaves the pipeline uncleared.
		alias.setName(alias.getName().trim());
		AliasManager aliasManager = BeanConfigUtil.getInstance().getBean("aliasManager");
		// A BadRequestException from createAlias (the documented 400 case, such as a duplicate
		// name) is rethrown as a BadRequestException so it still maps to 400. Any other failure is
		// logged with its stack trace and wrapped in a plain Exception.
		try {
			aliasManager.createAlias(alias);
			LOG_RES.logger().traceString("AliasResourceHandler.handlePostRequest() completed");
		} catch (BadRequestException exception) {
			// The pipeline is cleared on each failure path as well as on success, so no request
			// fields remain in it once the create call has run.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			throw new BadRequestException(exception);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().errorStackTrace(exception.getMessage(), exception);
			throw new Exception(exception);
		}
		// Only reached after a successful create; emptying the pipeline first means the response
		// consists solely of the alias written below.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		// Secrets are read back through PassmanStore.MaskedPwdReader after storage and before the
		// alias is converted into the response.
		alias.retrieveSecrets(new PassmanStore.MaskedPwdReader());
		// Writes the created alias into the now-empty pipeline through a fresh cursor.
		aliasConverter.convertToIData(alias, pipeline.getCursor());
	}

	/**
	 * Handles a PUT request to update an existing alias
	 * 
	 * @param pipeline
	 *            input pipeline
	 * @throws Exception
	 *             if an error occurs during processing
	 */
	@Override
	@Path(value = "/alias/{aliasId}", operations = @ApiOperation(httpMethod = "PUT", authorizations = {
			@Authorization(value = "Basic") }, nickname = "updateAlias", consumes = "application/json", produces = "application/json", params = {
					@Parameter(value = "This parameter specifies the id of an alias that is to be updated in API Gateway", name = "aliasId", required = true, paramType = "path", dataType = "string", example="732c4526-db9a-4ef9-9782-edda1a6aa9bc"), 
					@Parameter(value = "This parameter describes the request payload of an alias that is to be updated in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.alias.Alias")}, responses = {
					@ApiResponse(code = 200, message = "Returns the updated alias", response = Alias.class),
					@ApiResponse(code = 404, message = "Alias with specified name does not exist"),
					@ApiResponse(code = 405, message = "Method is not allowed"),
					@ApiResponse(code = 400, message = "Request body is not valid"),
					@ApiResponse(code = 401) }))
	public void handlePutRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("AliasResourceHandler.handlePutRequest() called");
		IDataCursor pipelineCursor = pipeline.getCursor();
		// A null $resourceID means no alias id was given, and the request is refused with
		// MethodNotAllowedException inside the try below.
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		AliasManager aliasManager = BeanConfigUtil.getInstance().getBean("aliasManager");
		try {
			if (id == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0009", MethodType.PUT, "alias");
				throw new MethodNotAllowedException(msg.getMessage());
			}

			Converter aliasConverter = getAliasConverter();
			// $resourceID is removed before conversion so that only body fields reach the
			// converter; the id read above is then set on the alias, overwriting any id supplied
			// in the body.
			IDataUtil.remove(pipeline.getCursor(), "$resourceID");
			Alias newAlias = (Alias) aliasConverter.convertAndValidate(pipeline);
			newAlias.setName(newAlias.getName().trim());
			newAlias.setId(id);
			aliasManager.updateAlias(newAlias);
			// On success the pipeline is cleared, secrets are read back, and the updated alias
			// becomes the whole response, in that order.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			newAlias.retrieveSecrets(new PassmanStore.MaskedPwdReader());
			aliasConverter.convertToIData(newAlias, pipeline.getCursor());
			LOG_RES.logger().traceString("AliasResourceHandler.handlePutRequest() completed");
		} catch (Exception e) {
			// Clears the pipeline on every failure inside the try, including the missing-id case,
			// before rethrowing.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// NotFoundException, MethodNotAllowedException and BadRequestException are each
			// rethrown as the same type with the same message, which keeps their HTTP status
			// mapping.
			if (e instanceof NotFoundException) {
				throw new NotFoundException(e.getMessage(), e);
			} else if (e instanceof MethodNotAllowedException) {
				throw new MethodNotAllowedException(e.getMessage(), e);
			} else if (e instanceof BadRequestException) {
				throw new BadRequestException(e.getMessage(), e);
			}
			// Any other exception is wrapped in a plain Exception that keeps the message and
			// carries the original as its cause.
			throw new Exception(e.getMessage(), e);
		} finally {
			// The cursor is destroyed whether or not the update succeeds.
			pipelineCursor.destroy();
		}
	}

	/**
	 * Handles a GET request to return existing alias
	 * 
	 * @param pipeline
	 *            input pipeline
	 * @throws Exception
	 *             if an error occurs during processing
	 */
	@Override
	@Paths({ 
		// One handler serves both paths: /alias/{aliasId} returns a single alias and /alias
		// returns the list, and the presence of $resourceID decides which branch runs.
		@Path(value = "/alias/{aliasId}", operations = @ApiOperation(httpMethod = "GET", authorizations = {
			@Authorization(value = "Basic") }, nickname = "getAlias", produces = "application/json", params = {
					@Parameter(value = "This parameter specifies the id of an alias whose details are to be retrieved in API Gateway.", name = "aliasId", required = false, paramType = "path", dataType = "string", example="732c4526-db9a-4ef9-9782-edda1a6aa9bc") }, responses = {
			@ApiResponse(code = 200, message = "Returns the alias object", response = Alias.class, addExamples = true),
			@ApiResponse(code = 404, message = "Alias not found"), @ApiResponse(code = 401, message = "Not authorized") })),
		  @Path(value = "/alias", operations = @ApiOperation(httpMethod = "GET", authorizations = {
			@Authorization(value = "Basic") }, nickname = "getAllAlias", produces = "application/json", responses = {
			@ApiResponse(code = 200, message = "Returns the alias object", response = Alias.class, responseContainer="List", addExamples = true),
			@ApiResponse(code = 401, message = "Not authorized") })) 
	})
	public void handleGetRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("AliasResourceHandler.handleGetRequest() called");
		IDataCursor pipelineCursor = pipeline.getCursor();
		AliasManager aliasManager = BeanConfigUtil.getInstance().getBean("aliasManager");
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		Converter aliasConverter = getAliasConverter();
		if (id == null) {
			Collection<Alias> aliases = aliasManager.getAliases();
			// When the manager returns null or an empty collection, the pipeline is left as it is
			// and no list is written.
			if (aliases != null && !aliases.isEmpty()) {
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				// Writes all aliases as an IData array; unlike the single-alias branch, this
				// branch neither reads secrets back nor runs listeners.
				aliasConverter.convertToIDataArray(aliases.toArray(), pipelineCursor);
			}
		} else {
			Alias alias = aliasManager.getAliasById(id);
			if (alias == null) {
				// Message 0004.0006 with the requested id is logged at info level and carried in
				// the NotFoundException.
				LocalizedMessage msg = LOG_RES.newMessage("0004.0006", id);
				LOG_RES.logger().info("0004.0006", id);
				throw new NotFoundException(msg.getMessage());
			}
			// Secrets are read back before any listener runs, so onLoad receives the alias with
			// its secrets already retrieved.
			alias.retrieveSecrets(new PassmanStore.MaskedPwdReader());
			// If the static AliasManager.listeners map holds a listener for this alias type, its
			// onLoad runs on the alias. computeIfPresent returns the same listener, so the map
			// entry stays unchanged, and nothing happens when the type has no listener.
			AliasManager.listeners.computeIfPresent(alias.getType(), (type, listener) -> {
				listener.onLoad(alias);
				return listener;
			});

			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			aliasConverter.convertToIData(alias, pipelineCursor);
		}
		LOG_RES.logger().traceString("AliasResourceHandler.handleGetRequest() completed");
		pipelineCursor.destroy();
	}

	/**
	 * Handles a DELETE request
	 * 
	 * @param pipeline
	 *            input pipeline
	 * @throws Exception
	 *             if an error occurs during processing
	 */

	@Override
	@Path(value = "/alias/{aliasId}", operations = @ApiOperation(httpMethod = "DELETE", nickname = "deleteAlias", authorizations = {
			@Authorization(value = "Basic") }, params = {
					@Parameter(value = "This parameter specifies the id of an alias that is to be deleted in API Gateway", name = "aliasId", required = true, paramType = "path", dataType = "string", example="732c4526-db9a-4ef9-9782-edda1a6aa9bc") }, responses = {
					@ApiResponse(code = 204, message = "Successfully deleted the alias"),
					@ApiResponse(code = 404, message = "Alias not found"),
					@ApiResponse(code = 405, message = "This status code indicates that the specified HTTP method is not allowed for the requested alias in API Gateway."),
					@ApiResponse(code = 401, message = "Not authorized") }))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("AliasResourceHandler.handleDeleteRequest() called");
		IDataCursor pipelineCursor = pipeline.getCursor();
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		AliasManager aliasManager = BeanConfigUtil.getInstance().getBean("aliasManager");
		// Deletion needs an id; without one the request is refused using message 0300.0009 for the
		// DELETE method.
		if (id != null) {
			LOG_RES.logger().trace("0001.8888", "Processing the delete request for alias " + id);
			// Any exception from deleteAlias propagates unchanged, and the pipeline is not cleared
			// on that path.
			aliasManager.deleteAlias(id);
		} else {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0009", MethodType.DELETE, "alias");
			throw new MethodNotAllowedException(msg.getMessage());
		}
		pipelineCursor.destroy();
		LOG_RES.logger().traceString("AliasResourceHandler.handleDeleteRequest() completed");
		// Returns 204 as the status to report, matching the documented response that has no body.
		return 204;
	}

	/**
	 * Looks up the converterFactory bean on each call and returns its converter for
	 * ResourceType.ALIAS; POST, PUT and GET use it both to read the request and to write the
	 * response.
	 */
	private Converter getAliasConverter() {
		ConverterFactory convFactory = BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.ALIAS);
	}
}
