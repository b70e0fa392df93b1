/*
 * Serves the /strategies REST resource. It creates, updates, refreshes, reads, searches and
 * deletes strategies through the strategyManager bean, and maps between pipeline and BaseStrategy
 * with a StrategyConverter taken from converterFactory. The path ID arrives in "$resourceID" and
 * any sub-path in "$path". The write methods and single-strategy GET read everything they need
 * from the pipeline first. Then they empty it with pub.flow:clearPipeline and write the resulting
 * strategy back, so the pipeline becomes the response. A GET with the ID "_search" goes to
 * StrategySearchHandler. DELETE reports its outcome as a status code, and PATCH does nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.strategy;

import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;
import com.zallador.apigateway.core.security.swagger.OneOfStrategyModel;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.StrategyConverter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StrategyResourceHandler implements IResourceHandler {

	/**
	 * Used for localized error messages and trace output under the application-management logging
	 * facility.
	 */
	private static PGLoggingResources LOG_RES = new PGLoggingResources(StrategyResourceHandler.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	@Override
	@Path(value = "/strategies", operations = @ApiOperation(httpMethod = "POST", authorizations = { @Authorization("Basic") }, nickname = "createStrategy", value = "The method creates a strategy in API Gateway. "
            + "Once strategy is created, it can be linked with an application by updating the resultant id to authStrategyIds to any of the applications", consumes = "application/json", produces = "application/json", 
            params = @Parameter(value = "This parameter describes the request payload of a strategy that is to be created in API Gateway.", 
            name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.oauth2.StrategyRequest", addExamples = true), 
            responses = {@ApiResponse(code = 200, message = "This status code indicates that the strategy has been successfully created in API Gateway.", response = OneOfStrategyModel.class), 
                    @ApiResponse(code = 400, message = "This status code indicates that a strategy with the given ID already exists in API Gateway"), 
                    @ApiResponse(code = 401, message = "This status code indicates that either the user didn't provide right credentials or the user doesn't have required privileges to access this API.") }))
	public void handlePostRequest(IData pipeline) throws Exception {
		StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		// Asks the factory for the STRATEGY converter, typed as StrategyConverter so
		// strategy-specific conversions are available.
		StrategyConverter converter = convFactory.getConverter(ResourceType.STRATEGY, StrategyConverter.class);
		// Validation and conversion read the request body from the pipeline, so this must run
		// before the pipeline is cleared.
		BaseStrategy strategy = (BaseStrategy)converter.convertAndValidate(pipeline);
		// createStrategy runs only for a non-null parsed strategy. The response is built from the
		// object it returns, not from the request object.
		if (strategy != null) {
			strategy = manager.createStrategy(strategy);
		}
        // Clearing removes all request inputs, so only the converted strategy fields written next
        // form the response.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        converter.convertToIData(strategy, pipeline.getCursor());
	}

	@Override
	@Paths({ @Path(value = "/strategies/{strategyId}", operations = @ApiOperation(httpMethod = "PUT", authorizations = { @Authorization("Basic") }, nickname = "updateStrategy", value = "The method updates the property details of the specified strategy in API Gateway.", 
	        consumes = "application/json", produces = "application/json", 
	        params = { @Parameter(value = "This parameter describes the request payload of a strategy that is to be updated in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.oauth2.StrategyRequest", addExamples = true), 
	                @Parameter(value = "This parameter specifies the ID of a strategy that is to be updated in API Gateway.", name = "strategyId", required = true, paramType = "path", dataType = "string") }, 
	        responses = { @ApiResponse(code = 200, message = "This status code indicates that the specified strategy has been successfully updated in API Gateway.", response = OneOfStrategyModel.class),
	        		@ApiResponse(code = 400, message = "This status code indicates that the specified strategy could not be updated"),
	        		@ApiResponse(code = 401, message = "This status code indicates that either the user didn't provide right credentials or the user doesn't have required privileges to access this API.") })),
	        		@Path(value = "/strategies/{strategyId}/refreshCredentials", operations = @ApiOperation(httpMethod = "PUT", authorizations = { @Authorization("Basic") }, nickname = "refreshCredentials", 
	                  value = "The method refreshes the credentials of a strategy in API Gateway. This is applicable only when dynamic client registration (generate credentials) is enabled in the strategy.", 
	                  consumes = "application/json", produces = "application/json", 
	                  params = { @Parameter(value = "This parameter specifies the ID of a strategy that is to be updated in API Gateway.", name = "strategyId", required = true, paramType = "path", dataType = "string"), 
	                          @Parameter(value = "This parameter describes the request payload for the strategy to be refreshed in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.oauth2.StrategyRequest", addExamples = true) },
	                  responses = { @ApiResponse(code = 200, message = "This status code indicates that the specified strategy has been successfully updated in API Gateway.", response = OneOfStrategyModel.class),
	                          @ApiResponse(code = 400, message = "This status code indicates that the specified strategy could not be updated"),
	                          @ApiResponse(code = 401, message = "This status code indicates that either the user didn't provide right credentials or the user doesn't have required privileges to access this API.") })) })
	public void handlePutRequest(IData pipeline) throws Exception {
		StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		StrategyConverter converter = convFactory.getConverter(ResourceType.STRATEGY, StrategyConverter.class);
		IDataCursor cursor = pipeline.getCursor();
		// "$resourceID" holds {strategyId}. A null, empty or whitespace-only ID is rejected with a
		// BadRequestException whose text comes from a localized message key.
		String id = IDataUtil.getString(cursor, "$resourceID");
		if (StringUtils.isBlank(id)) {
			String localizedMessage = LOG_RES.getLocalizedMessage("0003.0072");
			throw new BadRequestException(localizedMessage);
		}
		
		// The path ID is copied into "id" before the body is converted, overwriting any id given
		// in the body. This way the strategy named in the URL is the one updated.
		IDataUtil.put(cursor, "id", IDataUtil.get(cursor, "$resourceID"));
		// Check which path has been used: 'PUT /strategies/{strategyId}' or 'PUT /strategies/{strategyId}/refreshCredentials'
		BaseStrategy strategy = null;
		String path = IDataUtil.getString(cursor, "$path");
		// Only a "$path" exactly equal to "refreshCredentials" takes this branch. For example, PUT
		// /strategies/abc/refreshCredentials refreshes "abc", while a null or any other "$path"
		// falls through to a normal update.
		if (path != null && path.equals("refreshCredentials")) {
			// The refresh branch ignores the request body and works from the stored strategy.
			strategy = manager.getStrategy(id);
			// instanceof is false for null, so an unknown ID gets the same BadRequestException as
			// a strategy without dynamic client registration config.
			if (!(strategy instanceof ScopedBaseStrategy) || ((ScopedBaseStrategy)strategy).getDcrConfig() == null) {
				throw new BadRequestException("Refresh Client Credentials is applicable only when dynamic client registration is configured");
			}
			strategy = manager.refreshStrategy(strategy);
		} else {
			// Conversion sees the "id" copied from the path above.
			strategy = (BaseStrategy)converter.convertAndValidate(pipeline);
			// A body that converts to nothing is rejected with a localized BadRequestException,
			// before the manager is called.
			if (strategy == null) {
				String localizedMessage = LOG_RES.getLocalizedMessage("0003.0073");
				throw new BadRequestException(localizedMessage);
			}
			strategy = manager.updateStrategy(strategy);
		}
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        // If the manager returns null, nothing is written after the clear, and the response
        // pipeline stays empty.
        if (strategy != null) {
			converter.convertToIData(strategy, pipeline.getCursor());
		}
	}

	@Override
	@Paths({ @Path(value = "/strategies", operations = @ApiOperation(httpMethod = "GET", authorizations = { @Authorization("Basic") }, nickname = "getStrategies", value = "The method retrieves a list of available strategies in API Gateway.", produces = "application/json", 
            responses = { @ApiResponse(code = 200, message = "This status code indicates that a list of the available strategies are retrieved successfully.", response = OneOfStrategyModel.class),
                    @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") })),
	        @Path(value = "/strategies/{strategyId}", operations = @ApiOperation(httpMethod = "GET", authorizations = { @Authorization("Basic") }, nickname = "getStrategy", value = "The method retrieves the details of a specified strategy in API Gateway", produces = "application/json", 
	             params = { @Parameter(value = "This parameter specifies the ID of a strategy whose details are to be retrieved in API Gateway.", name = "strategyId", required = true, paramType = "path", dataType = "string") }, 
	             responses = { @ApiResponse(code = 200, message = "This status code indicates that the details of the specified strategy are retrieved successfully.", response = OneOfStrategyModel.class), 
	                     @ApiResponse(code = 404, message = "This status code indicates that a strategy with the given ID could not be found in API Gateway."),
	                     @ApiResponse(code = 401, message = "This status code indicates that either the user didn't provide right credentials or the user doesn't have required privileges to access this API.") })) })
	public void handleGetRequest(IData pipeline) throws Exception {
		StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		StrategyConverter converter = convFactory.getConverter(ResourceType.STRATEGY, StrategyConverter.class);
		// Null or empty "$resourceID" means GET /strategies, which lists every strategy. Any other
		// value is either "_search" or a single ID.
		String strategyId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
		if (strategyId == null || strategyId.isEmpty()) {
			// Loads all strategies with the gateway's get-all query and writes them as an array.
			// This branch does not clear the pipeline, so request keys remain beside the array.
			List<BaseStrategy<?, ?>> strategyList = manager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
			converter.convertToIDataArray(strategyList.toArray(new BaseStrategy[0]), pipeline.getCursor());
		} else {
			// "_search" is checked before any lookup, so it is never treated as a stored ID. The
			// literal is passed as the handler's second argument.
			if (strategyId.equals("_search")) {
				new StrategySearchHandler().handleGetRequest(pipeline, strategyId);
			} else {
				BaseStrategy strategy = (BaseStrategy)manager.getPersistenceHandler().getEntity(strategyId);
				// An ID that is not stored is traced and raised as NotFoundException.
				if (strategy == null) {
                    String message = "Strategy with ID " + strategyId + " not exists";
                    LOG_RES.logger().traceString(message);
                    throw new NotFoundException(message);
				}
	            // includeSecrets is read before clearPipeline removes it. An absent value means
	            // false, so secrets are left out unless the request sets includeSecrets=true.
	            Boolean includeSecrets = IDataUtil.getBoolean(pipeline.getCursor(), "includeSecrets");
	            StrategyConverter.StrategyConverterContext context = new StrategyConverter.StrategyConverterContext(includeSecrets == null ? false : includeSecrets);
                Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                converter.convertToIData(strategy, pipeline.getCursor(), context);
			}
		}
	}

	@Override
	@Path(value = "/strategies", operations = @ApiOperation(httpMethod = "DELETE", authorizations = { @Authorization("Basic") }, nickname = "deleteStrategy", value = "The method deletes the specified strategy in API Gateway.", produces = "application/json", 
         params = { @Parameter(value = "This parameter specifies the ID of a strategy that is to be deleted in API Gateway.", name = "ids", required = false, paramType = "query", dataType = "string") }, 
         responses = { @ApiResponse(code = 401, message = "This status code indicates that either the user didn't provide right credentials or the user doesn't have required privileges to access this API."),
                 @ApiResponse(code = 204, response = Void.class, message = "This status code indicates that the specified strategy has been successfully deleted from API Gateway."),
                 @ApiResponse(code = 404, message = "This status code indicates that a strategy with the given ID could not be found in API Gateway.") }))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// The status is returned to the caller instead of being set on the pipeline. It is either
		// 404 or 204.
		int statusCode = 0;
        String strategyId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        // Deleting without an ID is not supported
        if(strategyId == null || strategyId.isEmpty()) {
            // Without a path ID, the method returns 404 and does not touch the manager.
            statusCode = 404;
        } else {
            StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
            // Looks up the strategy by ID, passes the result to deleteStrategy, and then reports
            // 204.
            manager.deleteStrategy(manager.getStrategy(strategyId));
            statusCode = 204;
        }
        return statusCode;
	}

    /**
     * PATCH is accepted but does nothing, leaving the pipeline as received.
     */
    @Override
    public void handlePatchRequest(IData pipeline) throws Exception {
        // Not Implemented
    }

}
