/*
 * Exports a Gateway API as a document in the format fixed when the handler was built: swagger,
 * raml, openapi, graphql or an odata zip, with wsdl accepted but producing no response here. Only
 * GET is served, and POST, PUT and DELETE throw MethodNotAllowedException. A GET clears the
 * pipeline, loads the API through the apiManager bean and checks any requested endpoint URL
 * against the API's gateway endpoints. It then calls one response builder, which makes the
 * document through an ExporterFactory converter and passes it with a content type to
 * pub.flow:setResponse2. A missing API or an unknown endpoint URL throws NotFoundException, while
 * an unsupported format, a missing converter or a converter that returns nothing throws
 * BadRequestException, in each case with a logged message.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.graphql.GqlModelEjector;
import com.zallador.apigateway.core.exporter.ExporterFactory;
import com.zallador.apigateway.core.exporter.IOpenAPIConverter;
import com.zallador.apigateway.core.exporter.IRamlConverter;
import com.zallador.apigateway.core.exporter.ISwaggerConverter;
import com.zallador.apigateway.core.exporter.ITypeDefinitionRegistryConverter;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.runtime.provider.service.graphql.GraphQLUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaPrinter;
import graphql.schema.idl.TypeDefinitionRegistry;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;

/**
 * Sub-resource handler for exporting an API in the supported formats such as
 * raml, swagger, openapi, odata and graphql
 */
public class APIFormatResourceHandler implements SubResourceHandler {

	/**
	 * Format names are compared with exportFormat exactly and case-sensitively, so a value of
	 * "RAML" falls through to the bad-format error.
	 */
	private static final String RAML_FORMAT = "raml";
	private static final String SWAGGER_FORMAT = "swagger";
	private static final String ODATA_FORMAT = "odata";
	private static final String OPENAPI_FORMAT = "openapi";
	private final static String GRAPHQL_FORMAT = "graphql";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIFormatResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * These three fields are set at construction, so each handler instance serves one format, one
	 * optional endpoint URL and one audience type.
	 */
	private final String exportFormat;

	/**
	 * Optional; when it is null or empty, no endpoint check is made and position 0 is used.
	 */
	private final String endpointUrl;

	/**
	 * Passed to the swagger and openapi converters; for graphql, the value "provider" in any
	 * letter case switches on includeDisabled.
	 */
	private final String specAudienceType;

	/**
	 * Instantiates a new API format resource handler.
	 *
	 * @param exportFormat
	 *            Export format
	 * @param endpointUrl
	 *            Endpoint URL
	 * @param specAudienceType
	 *            Spec audience type
	 */

	public APIFormatResourceHandler(String exportFormat, String endpointUrl, String specAudienceType) {
		super();
		this.exportFormat = exportFormat;
		this.endpointUrl = endpointUrl;
		this.specAudienceType = specAudienceType;
	}

	/**
	 * Handles the Get request for the resource which maps to the export API
	 * formats
	 *
	 * @param pipeline
	 *            Service input pipeline
	 * @param apiId
	 *            Id of Gateway API
	 * @throws Exception
	 *             When an error occurs during processing the get request
	 */

	@Override
	public void handleGetRequest(IData pipeline, String apiId) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The pipeline is cleared before the lookup, so the request inputs are gone even when the
		// request later fails; apiId is already held as an argument.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		APIManager mgr = BeanConfigUtil.getInstance().getBean("apiManager");
		GatewayAPI api = mgr.getApi(apiId);
		if (api == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0001.0007", apiId);
			LOG_RES.logger().info("0001.0007", apiId);
			throw new NotFoundException(msg.getMessage());
		}
		// Resolved for every format, so an unknown endpoint URL also fails for formats that do not
		// take the position, such as odata and graphql.
		int endpointUrlPos = getSpecifiedEndpointUrlPosition(mgr, api);

		if (SWAGGER_FORMAT.equals(exportFormat)) {
			// Swagger receives the endpoint URL string itself, while RAML receives its index in
			// the gateway endpoint list.
			addSwaggerDataToResponse(mgr, api, endpointUrl);
		} else if (RAML_FORMAT.equals(exportFormat)) {
			addRamlDataToResponse(mgr, api, endpointUrlPos);
		} else if ("wsdl".equals(exportFormat)) {
			// wsdl export produces no response here
		} else if (ODATA_FORMAT.equals(exportFormat)) {
			// Builds the download name from the API name with the listed punctuation removed but
			// spaces kept; for example, "Orders (v2)" becomes "Orders v2.zip".
			final String downloadableFileName = api.getApiName().replaceAll("[!\"#$%&'()*+-./:;<=>?@\\^_{|}~`,.\\[\\]]*",
					"") + ".zip";
			// The attachment header is set before the zip bytes are fetched.
			APIResourceHandler.setAttachmentHeader(downloadableFileName);
			addOdataDataToResponse(mgr, api);
		} else if (OPENAPI_FORMAT.equals(exportFormat)) {
			addOpenAPIDataToResponse(mgr, api, endpointUrlPos);
		} else if (GRAPHQL_FORMAT.equals(exportFormat)) {
			addGraphQLDataToResponse(api);
		} else {
			// Any other format value, including null, ends here with a BadRequestException that
			// names the format and the API's service type.
			badFormatTypeError(api);
		}
		pipelineCursor.destroy();
	}

	private int getSpecifiedEndpointUrlPosition(APIManager mgr, GatewayAPI api) throws Exception, NotFoundException {
		// Stays 0 when no endpoint URL was requested.
		int endpointUrlPos = 0;

		if (endpointUrl != null && !endpointUrl.isEmpty()) {
			final String[] gatewayEndpoints = mgr.getGatewayEndPoints(api);
			boolean validEndpointUrl = false;
			// Finds the first exact, case-sensitive match; for endpoints [a, b] and an endpointUrl
			// of b, the position is 1.
			for (int i = 0; i < gatewayEndpoints.length; i++) {
				if (gatewayEndpoints[i].equals(endpointUrl)) {
					validEndpointUrl = true;
					endpointUrlPos = i;
					break;
				}
			}
			// An endpoint URL that is not among the API's gateway endpoints is logged and reported
			// with message 0001.0149 as NotFoundException.
			if (!validEndpointUrl) {
				LocalizedMessage msg = LOG_RES.newMessage("0001.0149", endpointUrl);
				LOG_RES.logger().error("0001.0149", endpointUrl);
				throw new NotFoundException(msg.getMessage());
			}
		}
		return endpointUrlPos;
	}

	/**
	 * Handles the Post request for the resource which maps to the export API
	 * formats
	 *
	 * @param pipeline
	 *            the service input parameters
	 * @param applicationID
	 *            the ID of the API
	 * @throws Exception
	 *             When an error occurs during processing the post request
	 */
	@Override
	public void handlePostRequest(IData pipeline, String applicationID) throws Exception {

		// This handler only exports, so every method other than GET is refused.
		throw new MethodNotAllowedException("Post not allowed");
	}

	/**
	 * Handles the Put request for the resource which maps to the export API
	 * formats
	 *
	 * @param pipeline
	 *            the service input parameters
	 * @param applicationID
	 *            the ID of the API
	 * @throws Exception
	 *             When an error occurs during processing the put request
	 */
	@Override
	public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
		throw new MethodNotAllowedException("Put not allowed");
	}

	/**
	 * Handles the Delete request for the resource which maps to the export API
	 * formats
	 *
	 * @param pipeline
	 *            the service input parameters
	 * @param applicationID
	 *            the ID of the API
	 * @throws Exception
	 *             When an error occurs during processing the delete request
	 */
	@Override
	public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
		throw new MethodNotAllowedException("Delete not allowed");
	}

	/**
	 * Used when a converter exists but produced nothing for this API; message 0001.0091 receives
	 * the format name and the API name.
	 */
	private void notApplicableForAPIError(GatewayAPI api, String type) throws BadRequestException {
		Object[] args = { type, api.getApiName() };
		LocalizedMessage msg = LOG_RES.newMessage("0001.0091", args);
		LOG_RES.logger().error("0001.0091", args);
		throw new BadRequestException(msg.getMessage());
	}

	/**
	 * Checks the API kinds in a fixed order and returns the first match; an API of none of these
	 * kinds gives the empty string.
	 */
	private static String getServiceTypeName(GatewayAPI api) {
		String serviceTypeName = "";
		if (api.isRestAPI()) {
			serviceTypeName = ServiceType.REST.name();
		} else if (api.isODataAPI()) {
			serviceTypeName = ServiceType.ODATA.name();
		} else if (api.isSoapAPI()) {
			serviceTypeName = ServiceType.SOAP.name();
		} else if (api.isWebsocketAPI()) {
			serviceTypeName = ServiceType.WEBSOCKET.name();
		}
		return serviceTypeName;
	}

	/**
	 * Used for an unrecognised format and names the API by its service type.
	 */
	private void badFormatTypeError(GatewayAPI api) throws BadRequestException {
		Object[] args = { exportFormat, getServiceTypeName(api) };
		LocalizedMessage msg = LOG_RES.newMessage("0001.0090", args);
		LOG_RES.logger().error("0001.0090", args);
		throw new BadRequestException(msg.getMessage());
	}

	/**
	 * Raises the same message 0001.0090 as badFormatTypeError but with the caller's type string,
	 * which is api.getType() when the factory has no converter of that kind.
	 */
	private void formatTypeNotApplicable(String type) throws BadRequestException {
		Object[] args = { exportFormat, type };
		LocalizedMessage msg = LOG_RES.newMessage("0001.0090", args);
		LOG_RES.logger().error("0001.0090", args);
		throw new BadRequestException(msg.getMessage());
	}

	private void addOpenAPIDataToResponse(APIManager manager, GatewayAPI api, int endpointUrlPosition) throws Exception {
		IOpenAPIConverter swaggerConverter = ExporterFactory.getOpenAPIExporter(manager, api);
		// formatTypeNotApplicable always throws, so the try block below only runs when a converter
		// exists.
		if (swaggerConverter == null) {
			formatTypeNotApplicable(api.getType());
		}
		try {
			OpenAPI swagger = swaggerConverter.toOpenAPI(null, specAudienceType);
			if (swagger == null) {
				notApplicableForAPIError(api, OPENAPI_FORMAT);
			}
			// Serialised as indented JSON with the swagger v3 Json mapper.
			String swaggerString = Json.pretty(swagger);
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			idc.insertAfter("responseString", swaggerString);
			idc.insertAfter("contentType", "application/json");
			idc.destroy();
			// setResponse2 receives a new IData that holds only the body text and its content
			// type, separate from the request pipeline.
			Service.doInvoke("pub.flow", "setResponse2", input);
		} catch (final Exception e) {
			LOG_RES.logger().error("0150.0001", e.getMessage());
			throw e;
		}
	}

	private void addSwaggerDataToResponse(APIManager manager, GatewayAPI api, String endpointUrl) throws Exception {
		ISwaggerConverter swaggerConverter = ExporterFactory.getSwaggerExporter(manager, api);
		if (swaggerConverter == null) {
			formatTypeNotApplicable(api.getType());
		}
		try {
			// The swagger 2 model is built for the endpoint URL string the client requested,
			// together with the audience type.
			io.swagger.models.Swagger swagger = swaggerConverter.toSwagger(endpointUrl, specAudienceType);

			if (swagger == null) {
				notApplicableForAPIError(api, SWAGGER_FORMAT);
			}
			// Uses the swagger 2 Json mapper, which matches the io.swagger.models type.
			String swaggerString = io.swagger.util.Json.pretty(swagger);
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			idc.insertAfter("responseString", swaggerString);
			idc.insertAfter("contentType", "application/json");
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse2", input);
		} catch (final Exception e) {
			LOG_RES.logger().error("0150.0001", e.getMessage());
			throw e;
		}
	}

	private void addRamlDataToResponse(APIManager manager, GatewayAPI api, int endpointUrlPos) throws Exception {
		IRamlConverter ramlConverter = ExporterFactory.getRamlExporter(manager, api);
		if (ramlConverter == null) {
			formatTypeNotApplicable(api.getType());
		}

		try {
			// RAML is built for the endpoint position found earlier; a null or empty result is
			// treated as not applicable to this API.
			String ramlString = ramlConverter.toRaml(endpointUrlPos);
			if (CollectionUtils.eitherNullOrEmpty(ramlString)) {
				notApplicableForAPIError(api, RAML_FORMAT);
			}
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			idc.insertAfter("responseString", ramlString);
			// RAML is sent as YAML text.
			idc.insertAfter("contentType", "application/yaml");
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse2", input);
		} catch (final Exception e) {
			LOG_RES.logger().error("0150.0001", e.getMessage());
			throw e;
		}
	}

	private void addOdataDataToResponse(APIManager mgr, GatewayAPI api) throws Exception {
		// Fetched outside the try, so a download failure propagates without the 0150.0001 log
		// entry.
		byte[] zipData = mgr.downloadSource(api);
		try {
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			// The zip is sent as raw bytes under responseBytes rather than as responseString.
			idc.insertAfter("responseBytes", zipData);
			idc.insertAfter("contentType", "application/zip");
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse2", input);
		} catch (final Exception e) {
			LOG_RES.logger().error("0150.0001", e.getMessage());
			throw e;
		}
	}

	private void addGraphQLDataToResponse(GatewayAPI api) throws Exception {
		ITypeDefinitionRegistryConverter graphQLConverter = ExporterFactory.getTypeDefinitionRegistryExporter(api);
		if (graphQLConverter == null) {
			formatTypeNotApplicable(api.getType());
			return;
		}

		try {
			GqlModelEjector.Options options;
			// The audience value "provider" in any letter case selects includeDisabled(true);
			// every other value, including null, uses the default options.
			if ("provider".equalsIgnoreCase(specAudienceType)) {
				options = GqlModelEjector.Options.defaultOptions().includeDisabled(true);
			} else {
				options = GqlModelEjector.Options.defaultOptions();
			}

			TypeDefinitionRegistry registry = graphQLConverter.toTypeDefinitionRegistry(options);
			if (registry == null) {
				notApplicableForAPIError(api, GRAPHQL_FORMAT);
				return;
			}

			// The registry holds only type definitions, so wiring from
			// GraphQLUtils.buildDummyWiring is supplied to turn it into an executable schema that
			// SchemaPrinter can print.
			RuntimeWiring runtimeWiring = GraphQLUtils.buildDummyWiring(registry);
			SchemaGenerator schemaGenerator = new SchemaGenerator();
			GraphQLSchema graphQLSchema = schemaGenerator.makeExecutableSchema(registry, runtimeWiring);
			// Prints scalar types and the schema definition but leaves out introspection types.
			SchemaPrinter schemaPrinter = new SchemaPrinter(SchemaPrinter.Options.defaultOptions()
					.includeScalarTypes(true).includeIntrospectionTypes(false).includeSchemaDefinition(true));
			String schemaString = schemaPrinter.print(graphQLSchema);

			// The printed schema is sent as plain text.
			IData input = IDataFactory.create();
			IDataCursor idc = input.getCursor();
			idc.insertAfter("responseString", schemaString);
			idc.insertAfter("contentType", "text/plain");
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse2", input);
		} catch (final Exception e) {
			LOG_RES.logger().error("0150.0001", e.getMessage());
			throw e;
		}
	}

}
