/*
 * Serves the /administration resource for gateway configuration. PUT and POST import the
 * configuration document under "apigw" in the pipeline through ConfigurationLoadingManager and
 * then answer with the stored configuration for the same types. GET exports the types listed in
 * the path, and DELETE removes a configuration item. The GET and DELETE handlers and a completed
 * import empty the pipeline with pub.flow:clearPipeline before writing their result, so the
 * response carries only "apigw", or "error" after a failure in GET or DELETE. The annotations
 * declare each route, its path and query parameters, and its response codes.
 */
package com.zallador.apigateway.is.rest.resource.handler.administration;

import com.zallador.apigateway.config.ConfigurationLoadingManager;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;
import com.zallador.apigateway.config.models.ConfigurationConstants;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdministrationResourceHandler implements IResourceHandler {

	/**
	 * The logging resources are resolved once for the class under the CONFIGURATION facility; the
	 * logger field below reads from them.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AdministrationResourceHandler.class, ILoggerProvider.LoggingFacility.CONFIGURATION);
	private static final String ADMINISTRATION_URL = "/administration";
	private static final String CONFIGURATION = "configuration";
	private static final String ADMINISTRATION_CONFIGURATION_URL = ADMINISTRATION_URL + "/{" + CONFIGURATION + "}";
	public static final String CONFIGURATION_ID = "configurationId";
	/**
	 * Expands to "/administration/{configuration}/{configurationId}", the route for a single item
	 * such as a port with the id "WebSocketListener@4559".
	 */
	private static final String ADMINISTRATION_CONFIGURATION_CONFIGURATION_ID_URL = ADMINISTRATION_URL + "/{" + CONFIGURATION + "}/{" + CONFIGURATION_ID + "}";
	public static final String PKG_QUERY_PATH = "pkg";
	private final ILogger logger = LOG_RES.logger();

	@Override
	@Path(value = ADMINISTRATION_URL, operations = @ApiOperation(consumes = "application/json", produces = "application/json", responses = {
			@ApiResponse(code = 201, response = APIGatewayYAMLConfig.class),
			@ApiResponse(code = 401),
			@ApiResponse(code = 400),
			@ApiResponse(code = 500)
	}, params = {
			@Parameter(paramType = "body", dataType = "com.zallador.apigateway.config.models.APIGatewayYAMLConfig", required = true)
	}, httpMethod = "POST", authorizations = @Authorization(value = "Basic")))
	public void handlePostRequest(IData pipeline) throws Exception {
		// POST and PUT share one import path, so both take the same body and return the same
		// shape; only the documented success code differs (201 against 200).
		handlePutRequest(pipeline);
	}

	@Override
	@Paths({
			@Path(value = ADMINISTRATION_URL, operations = @ApiOperation(consumes = "application/json", produces = "application/json", responses = {
					@ApiResponse(code = 200, response = APIGatewayYAMLConfig.class),
					@ApiResponse(code = 401),
					@ApiResponse(code = 400),
					@ApiResponse(code = 500)
			}, params = {
					@Parameter(paramType = "body", dataType = "com.zallador.apigateway.config.models.APIGatewayYAMLConfig", required = true)
			}, httpMethod = "PUT", authorizations = @Authorization(value = "Basic"))),
			@Path(value = ADMINISTRATION_CONFIGURATION_CONFIGURATION_ID_URL, operations = @ApiOperation(consumes = "application/json", produces = "application/json", responses = {
					@ApiResponse(code = 200, response = APIGatewayYAMLConfig.class),
					@ApiResponse(code = 401),
					@ApiResponse(code = 400),
					@ApiResponse(code = 500)
			}, params = {
					@Parameter(paramType = "body", dataType = "com.zallador.apigateway.config.models.APIGatewayYAMLConfig", required = true),
					@Parameter(name = CONFIGURATION, paramType = "path", dataType = "string", required = true, example = "elasticsearch", allowableValues = "elasticsearch,kibana,cluster,ports,keystores,truststores,license,logConfig,settings"),
					@Parameter(name = CONFIGURATION_ID, paramType = "path", dataType = "string", example = "WebSocketListener@4559")
			}, httpMethod = "PUT", authorizations = @Authorization(value = "Basic")))
	})
	public void handlePutRequest(IData pipeline) throws Exception{
		// A null pipeline is ignored and the method returns without importing anything.
		if(pipeline != null) {
			logger.traceString(() -> "Pipeline is not null");
			IDataCursor cursor = pipeline.getCursor();
			// "$resourceID" holds the configuration path segment and "$path" the optional id
			// segment; both are copied into the "apigw" document below so the importer sees them.
			String resourceId = IDataUtil.getString(cursor, "$resourceID");
			String path = IDataUtil.getString(cursor, "$path");
			IData apigw = IDataUtil.getIData(cursor, "apigw");
			// With no body an empty document is created and attached, so the import and the key
			// scan below still have a document to work on.
			if(apigw == null){
				apigw = IDataFactory.create();
				IDataUtil.put(cursor, "apigw", apigw);
			}
			IDataCursor apigwCursor = apigw.getCursor();
			// The body's top-level keys name the configuration types being imported, for example
			// "ports" or "keystores". They are collected before "$resourceID" and "$path" are
			// added, so those two markers are never counted as types.
			List<String> keys = new ArrayList<>();
			if(apigwCursor.first()){
				keys.add(apigwCursor.getKey());
				while(apigwCursor.next()) {
					keys.add(apigwCursor.getKey());
				}
			}
			IDataUtil.put(apigwCursor, "$resourceID", resourceId);
			IDataUtil.put(apigwCursor, "$path", path);
			// The whole pipeline is passed, so the importer reads "apigw" together with the
			// markers just added.
			ConfigurationLoadingManager.getInstance().importConfigurationAfterStartup(pipeline);
			// For a single configuration type, return only the entries whose ids were imported
			if(keys.size() == 1) {
				// CONF_ID_KEY_MAP gives, for a type, the pipeline key under which a list of ids is
				// read after the import. Types with no mapping skip the narrowing and return their
				// full configuration.
				String idKey = ConfigurationConstants.CONF_ID_KEY_MAP.get(keys.get(0));
				if(idKey != null) {
					// The unchecked cast expects a List of Strings; a value of another type fails
					// here with a ClassCastException.
					List<String> ids = (List<String>) IDataUtil.get(cursor, idKey);
					if(ids != null) {
						// The ids are joined into "$path" so the export returns only the imported
						// entries; for example, ids ["A", "B"] become "A,B". With two or more
						// types in the body this narrowing is skipped.
						IDataUtil.put(cursor, "$path", String.join(",", ids));
					}
				}
			}

			// The export is built from the same type keys that were imported, so the response
			// mirrors the request body's sections.
			IData idata = ConfigurationLoadingManager.getInstance().getConfigAsIData(keys, pipeline);
			// The pipeline is cleared after the export has read "$path", and the cursor obtained
			// earlier is then reused to write the single "apigw" result.
			clearPipeline(pipeline);
			IDataUtil.put(cursor, "apigw", idata);
		}
	}

	@Override
	@Paths({
			@Path(value = ADMINISTRATION_URL, operations = @ApiOperation(produces = "application/json", responses = {
					@ApiResponse(code = 200, response = APIGatewayYAMLConfig.class),
					@ApiResponse(code = 401),
					@ApiResponse(code = 500)
			}, authorizations = @Authorization(value = "Basic"))),
			@Path(value = ADMINISTRATION_CONFIGURATION_URL, operations = @ApiOperation(produces = "application/json", params = {
					@Parameter(name = CONFIGURATION, paramType = "path", dataType = "string", required = true, example = "elasticsearch", allowableValues = "elasticsearch,kibana,cluster,ports,keystores,truststores,license,logConfig,settings")
			}, responses = {
					@ApiResponse(code = 200, response = APIGatewayYAMLConfig.class),
					@ApiResponse(code = 401),
					@ApiResponse(code = 500)
			}, authorizations = @Authorization(value = "Basic"))),
			@Path(value = ADMINISTRATION_CONFIGURATION_CONFIGURATION_ID_URL, operations = @ApiOperation(produces = "application/json", responses = {
					@ApiResponse(code = 200, response = APIGatewayYAMLConfig.class),
					@ApiResponse(code = 401),
					@ApiResponse(code = 404),
					@ApiResponse(code = 500)
			}, authorizations = @Authorization(value = "Basic"), params = {
					@Parameter(name = CONFIGURATION, paramType = "path", dataType = "string", required = true, example = "ports", allowableValues = "ports,keystores,truststores"),
					@Parameter(name = CONFIGURATION_ID, paramType = "path", dataType = "string", example = "WebSocketListener@4559")
			}))
	})
	public void handleGetRequest(IData pipeline) throws Exception {
		try {
			IDataCursor pipelineCursor = pipeline.getCursor();
			String path = IDataUtil.getString(pipelineCursor, "$resourceID");
			List<String> configurations;
			if(path != null) {
				// A comma-separated path such as "ports,keystores" becomes ["ports", "keystores"].
				// A missing "$resourceID" yields an empty list, which is what GET /administration
				// passes to the export. The list from Arrays.asList is fixed-size.
				configurations = Arrays.asList(path.split(","));
			} else {
				configurations = new ArrayList<>();
			}
			IData idata = ConfigurationLoadingManager.getInstance().getConfigAsIData(configurations, pipeline);
			clearPipeline(pipeline);
			IDataUtil.put(pipelineCursor,"apigw", idata);
		} catch (Exception ex) {
			clearPipeline(pipeline);
			IDataUtil.put(pipeline.getCursor(), "error", ex.getMessage());
			throw ex;
		}
	}


	private void clearPipeline(IData pipeline) throws Exception {
		// The Integration Server service pub.flow:clearPipeline removes the pipeline's entries.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
	}

	@Override
	@Path(value = ADMINISTRATION_CONFIGURATION_CONFIGURATION_ID_URL, operations = @ApiOperation(responses = {
			@ApiResponse(code = 204),
			@ApiResponse(code = 401),
			@ApiResponse(code = 404),
			@ApiResponse(code = 500),
			@ApiResponse(code = 400)
	}, httpMethod = "DELETE", authorizations = @Authorization(value = "Basic"), params = {
			@Parameter(name = CONFIGURATION, paramType = "path", dataType = "string", required = true, example = "ports", allowableValues = "ports,keystores,truststores"),
			@Parameter(name = CONFIGURATION_ID, paramType = "path", dataType = "string", required = true, example = "WebSocketListener@4559"),
			@Parameter(name = PKG_QUERY_PATH, paramType = "query", dataType = "string", example = PKG_QUERY_PATH + "=WmRoot")
	}))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		try {
			// The removal reads the configuration type, id and optional "pkg" query value from the
			// pipeline, so it must run before the pipeline is cleared.
			ConfigurationLoadingManager.getInstance().removeConfiguration(pipeline);
			clearPipeline(pipeline);
			// 204 signals success with no content, which matches the pipeline being left empty.
			return 204;
		} catch (Exception ex) {
			clearPipeline(pipeline);
			IDataUtil.put(pipeline.getCursor(), "error", ex.getMessage());
			throw ex;
		}
	}
}
