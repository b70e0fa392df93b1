/*
 * Exposes REST endpoints for JNDI provider alias settings, with the webMethods IData pipeline
 * serving as both the request input and the response output. POST and PUT turn the pipeline into a
 * JNDIProviderAlias through the JNDI converter and Jackson, check whether the alias name already
 * exists through the JNDISettingsManager bean, and then create or update it. GET picks one of four
 * responses from "$resourceID" and "$path": all aliases, one alias, a lookup test, or the JNDI
 * templates. DELETE removes an alias by id. Beans are fetched from BeanConfigUtil on every
 * request, and most branches clear the pipeline through the pub.flow clearPipeline service before
 * writing the response.
 */
package com.zallador.apigateway.is.rest.resource.handler.jms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.JNDITemplate;
import com.zallador.apigateway.api.model.jms.JNDITestLookup;
import com.zallador.apigateway.core.manager.JNDISettingsManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class JNDISettingsResourceHandler implements IResourceHandler {

	/**
	 * Logger under the administration facility; errors and info entries below are keyed by message
	 * codes such as "0005.0040" and "0005.0038".
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JNDISettingsResourceHandler.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	/**
	 * Shared static helper that sets the HTTP status code and writes error payloads into the
	 * pipeline.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	public static final String JNDI_URL = "/is/jndi";
	public static final String JNDI_ID = "jndiId";

	public static final String TEST = "test";
	/**
	 * Path templates for the annotations; at runtime the id segment is read from "$resourceID" and
	 * the trailing segment from "$path".
	 */
	public static final String JNDI_ID_URL = "/is/jndi/{" + JNDI_ID + "}";
	public static final String JNDI_ID_TEST = "/is/jndi/{" + JNDI_ID + "}/test";

	public static final String FETCH_JNDI = "listJNDI";
	public static final String DELETE_JNDI = "deleteJNDI";
	public static final String FETCH_ALL_JNDI = "listAllJNDI";
	public static final String TEST_JNDI = "testJNDI";

	public static final String JNDI_ID_EXAMPLE = "sampleJNDI";

	@Override
	@Path(value = JNDI_URL, operations = @ApiOperation(	httpMethod = "POST", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json",
		nickname = "createJNDI", params = @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.jms.JNDIProviderAlias", required = true, example = "true"),
		responses = {@ApiResponse(code = 201, response = JNDIProviderAlias.class), @ApiResponse(code = 401), @ApiResponse(code = 400)}))

	public void handlePostRequest(IData pipeline) throws Exception {
		// POST passes action "create", so a name that already exists is rejected instead of
		// overwritten.
		createOrUpdateJndiSettings(pipeline, "create");
	}

	@Override
	@Path(value = JNDI_URL, operations = @ApiOperation(	httpMethod = "PUT", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json",
		nickname = "updateJNDI", params = @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.jms.JNDIProviderAlias", required = true, example = "true"),
		responses = {@ApiResponse(code = 200, response = JNDIProviderAlias.class), @ApiResponse(code = 401), @ApiResponse(code = 400)}))
	public void handlePutRequest(IData pipeline) throws Exception {
		// PUT passes "update"; the helper treats any action other than "create" as an update of an
		// existing alias.
		createOrUpdateJndiSettings(pipeline, "update");
	}

	/**
	 * Shared create/update flow; errors are caught here and turned into error responses, so
	 * callers see nothing thrown from this body.
	 */
	private void createOrUpdateJndiSettings(IData pipeline, String action) throws Exception {
		try {
			Converter jndiConvertor = getJNDIConverter();
			// The request is read from the pipeline before the pipeline is cleared at the
			// clearPipeline call; reversing these steps would leave nothing to parse.
			String payload = jndiConvertor.documentToJsonString(pipeline);
			ObjectMapper mapper = new ObjectMapper();
			JNDIProviderAlias jndiSetting = mapper.readValue(payload, JNDIProviderAlias.class);

			JNDISettingsManager jndiManager = (JNDISettingsManager) BeanConfigUtil.getInstance()
					.getBean("jndiSettingsManager");
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
			// From here on the pipeline carries only the response, so request fields are no longer
			// available.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			IDataCursor pipelineCursor = pipeline.getCursor();

			if ("create".equals(action)) {
				// Alias names act as the unique key: creating "a" when "a" exists returns 400 and
				// stores nothing.
				if (jndiManager.get(jndiSetting.getJndiAliasName()) != null) {
					responseUtils.populateErrorResponse(HttpServletResponse.SC_BAD_REQUEST, new Exception(
							"JNDI alias with id: " + jndiSetting.getJndiAliasName() + " already exists"), pipeline);
					pipelineCursor.destroy();
					return;
				} else {
					jndiManager.create(jndiSetting);
					// A successful create sets 201; the update path leaves the status code
					// unchanged.
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(HttpServletResponse.SC_CREATED);
				}

			} else {
				// Updating an unknown alias sets 400 and writes a plain "status" message instead
				// of going through populateErrorResponse.
				if (jndiManager.get(jndiSetting.getJndiAliasName()) == null) {
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(HttpServletResponse.SC_BAD_REQUEST);
					IDataUtil.put(pipelineCursor, "status",
							"JNDI object with id: " + jndiSetting.getJndiAliasName() + " doesn't exists");
					pipelineCursor.destroy();
					return;
				} else {
					jndiManager.update(jndiSetting);
				}
			}

			// The parsed object that was passed to the manager is written back into the emptied
			// pipeline as the response body.
			jndiConvertor.convertToIData(jndiSetting, pipelineCursor);
			pipelineCursor.destroy();
		} catch (NumberFormatException e) {
			LOG_RES.logger().error("0005.0040", new Object[] { e.getMessage() }, e.getCause());
			responseUtils.populateErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e, pipeline);
		} catch (Exception exception) {
			LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
			responseUtils.populateErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception, pipeline);
		}
	}

	@Override
	@Paths({	@Path(value = JNDI_URL, operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"), consumes = "application/json",
		produces = "application/json", nickname = "listAllJNDI", responses = { @ApiResponse(code = 200), @ApiResponse(code = 401) })),
		@Path(value = JNDI_ID_URL, operations = @ApiOperation(	httpMethod = "GET", authorizations = @Authorization("Basic"), consumes = "application/json",
				produces = "application/json", nickname = "listJNDI", responses = { @ApiResponse(code = 200, response = JNDIProviderAlias.class),
						@ApiResponse(code = 401) },
				params = @Parameter(name = JNDI_ID, required = true, paramType = "path", dataType = "string", example = JNDI_ID_EXAMPLE))),
		@Path(value = JNDI_ID_TEST, operations = @ApiOperation( httpMethod = "GET", authorizations = @Authorization("Basic"), consumes = "application/json",
				produces = "application/json", nickname = "testJNDI", responses = { @ApiResponse(code = 200), @ApiResponse(code = 401) },
				params = @Parameter(name = JNDI_ID, required = true, paramType = "path", dataType = "string", example = JNDI_ID_EXAMPLE))),

		@Path(value = "/is/jndi/template", operations = @ApiOperation( httpMethod = "GET", authorizations = @Authorization("Basic"), consumes = "application/json",
			produces = "application/json", nickname = "fetchJNDITemplates", responses = { @ApiResponse(code = 200), @ApiResponse(code = 401) })) })
	public void handleGetRequest(IData pipeline) throws Exception {
		// "$resourceID" chooses between the list and a single item; "$path" marks the test
		// sub-resource.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String jndiId = IDataUtil.getString(pipelineCursor, "$resourceID");
		String path = IDataUtil.getString(pipelineCursor, "$path");

		JNDISettingsManager jndiSettingsManager = (JNDISettingsManager) BeanConfigUtil.getInstance()
				.getBean("jndiSettingsManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		ObjectMapper mapper = new ObjectMapper();
		if (jndiId != null) {
			// "template" in any letter case is served as the template listing, so an alias with
			// that id cannot be fetched, tested or listed through this branch.
			if ("template".equalsIgnoreCase(jndiId)) {

				List<JNDITemplate> jndiTemplates = jndiSettingsManager.getIsJNDIManager().getJNDITemplates();
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				List<IData> jndiTemplateIdata = new ArrayList<IData>();
				// Each template is turned into JSON and then back into IData; an empty template
				// list yields an empty "jndiTemplates" array.
				for (Object object : jndiTemplates) {
					JNDITemplate jndiAlias = (JNDITemplate) object;
					String responsePayload = mapper.writeValueAsString(jndiAlias);
					IData responseIData = CommonUtils.jsonStringToDocument(responsePayload);
					jndiTemplateIdata.add(responseIData);
				}
				IDataUtil.put(pipelineCursor, "jndiTemplates",
						jndiTemplateIdata.toArray(new IData[jndiTemplateIdata.size()]));
				pipelineCursor.destroy();
				return;
			}

			// Existence is checked before the test or fetch branch, so both return 404 for an
			// unknown id.
			JNDIProviderAlias jndiProviderAlias = jndiSettingsManager.get(jndiId);
			if (jndiProviderAlias == null) {
				final LocalizedMessage msg = LOG_RES.newMessage("0005.0038",
						new Object[] { "The JNDI settings object with the given ID: " + jndiId + " cannot be found" });
				LOG_RES.logger().info("0005.0063", new Object[] { jndiId });
				responseUtils.populateErrorResponse(HttpServletResponse.SC_NOT_FOUND, new Exception(msg.getMessage()),
						pipeline);
				pipelineCursor.destroy();
				return;
			}
			// Runs the manager's lookup test for the alias and returns its result under
			// "jndiTest".
			if (TEST.equalsIgnoreCase(path)) {
				JNDITestLookup jndiTestLookup = jndiSettingsManager.getIsJNDIManager().testJNDI(jndiId);
				String jndiTestLookupPayload = mapper.writeValueAsString(jndiTestLookup);
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				IData jndiTestDocument = CommonUtils.jsonStringToDocument(jndiTestLookupPayload);
				IDataUtil.put(pipelineCursor, "jndiTest", jndiTestDocument);
			} else {
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				getJNDIConverter().convertToIData(jndiProviderAlias, pipelineCursor);
			}
		} else {
			// The request without an id returns every alias as an array; this branch does not
			// clear the pipeline, so the request's own entries stay alongside the result.
			getJNDIConverter().convertToIDataArray(jndiSettingsManager.getAll().toArray(), pipelineCursor);
		}
		pipelineCursor.destroy();
	}

	@Override
	@Path(	value = JNDI_ID_URL, operations = @ApiOperation( httpMethod = "DELETE", authorizations = @Authorization("Basic"), consumes = "application/json",
		produces = "application/json", nickname = "deleteJNDI", responses = { @ApiResponse(code = 204), @ApiResponse(code = 401), @ApiResponse(code = 404) },
		params = @Parameter(name = JNDI_ID, required = true, paramType = "path", dataType = "string", example = JNDI_ID_EXAMPLE) ))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String jndiId = IDataUtil.getString(pipelineCursor, "$resourceID");
		JNDISettingsManager jndiSettingsManager = (JNDISettingsManager) BeanConfigUtil.getInstance()
				.getBean("jndiSettingsManager");

		// A missing id and an unknown id take the same path and both return 400.
		if (jndiId != null && jndiSettingsManager.get(jndiId) != null) {

			// The alias is removed before the status is set; the 204 is both stored in the
			// response utilities and returned to the caller.
			jndiSettingsManager.delete(jndiId);
			pipelineCursor.destroy();

			responseUtils.setResponseStatusCode(HttpServletResponse.SC_NO_CONTENT);
			return HttpServletResponse.SC_NO_CONTENT;

		}

		// The message is built without the id, so the log entry and the response do not say which
		// id failed.
		final LocalizedMessage msg = LOG_RES.newMessage("0005.0038",
				new Object[] { "No JNDI Settings object has been found with the given ID" });
		LOG_RES.logger().info("0005.0038", new Object[] { "No JNDI Settings object has been found with the given ID" });
		responseUtils.populateErrorResponse(HttpServletResponse.SC_BAD_REQUEST, new Exception(msg.getMessage()), pipeline);
		pipelineCursor.destroy();
		return HttpServletResponse.SC_BAD_REQUEST;
	}

	/**
	 * Looks up the converter registered for ResourceType.JNDI_SETTINGS on each call, with no
	 * caching.
	 */
	private Converter getJNDIConverter() {

		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.JNDI_SETTINGS);
	}

}
