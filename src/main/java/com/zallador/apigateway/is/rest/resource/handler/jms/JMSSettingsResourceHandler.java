/*
 * Serves REST CRUD plus enable and disable for JMS connection aliases, all stored through
 * JMSSettingsManager. Each handler reads $resourceID (and $path for PUT) from the pipeline,
 * fetches its beans from BeanConfigUtil, clears the pipeline, and writes results, status text or
 * an error response back into it. POST and id-less PUT share createOrUpdateJmsSettings. That
 * method turns the request document into a JMSConnectionAlias before clearing the pipeline, checks
 * that the alias and its JNDI alias exist, and then echoes the alias back. HTTP status codes are
 * set on the shared APIGatewayServiceResponseUtils singleton rather than returned, except that
 * DELETE also returns its code.
 */
package com.zallador.apigateway.is.rest.resource.handler.jms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.core.manager.JMSSettingsManager;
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
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

/**
 * <li>POST /is/jmsConnections - Create a new alias with the given
 * configurations <li>GET /is/jmsConnections - Retrieves all the aliases
 * <li>GET /is/jmsConnections/{id} - Retrieves the details of the given
 * connection id <li>PUT /is/jmsConnections/{id}/enable - Enable JMS
 * connection <li>PUT /is/jmsConnections/{id}/disable - Disable JMS connection
 * <li>PUT /is/jmsConnections - Updates the alias with the new configurations
 * <li>DELETE /is/jmsConnections/{id} - Deletes the provided alias
 * 
 *
 */
public class JMSSettingsResourceHandler implements IResourceHandler {

	/**
	 * Logs under the administration facility; the message codes such as 0005.0038 index into these
	 * localized resources.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSSettingsResourceHandler.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	/**
	 * Holds the same singleton that other lines fetch through getInstance(), so both forms set the
	 * status on one object.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	@Path(value = "/is/jmsConnections", operations = {
			@ApiOperation(httpMethod = "POST", 
					authorizations = { @Authorization(value = "Basic") }, 
					consumes = "application/json", 
					produces = "application/json", nickname = "createJMSConnection", 
					params = { @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.jms.JMSConnectionAlias", required = true, example = "true") }, 
					responses = {
							@ApiResponse(code = 201, response = JMSConnectionAlias.class),
							@ApiResponse(code = 401),
							@ApiResponse(code = 400)}) })
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String jmsId = IDataUtil.getString(pipelineCursor, "$resourceID");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		// Any id in the path is rejected with 404 before the body is read, and the pipeline is
		// cleared so no input echoes back.
		if (jmsId != null) {
			// Creating a connection does not accept a resource id
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(404);
			return;
		}

		createOrUpdateJmsSettings(pipeline, "create");
	}
	
	@Paths({ @Path(value = "/is/jmsConnections", operations = {
			@ApiOperation(
					httpMethod = "PUT", 
					authorizations = { @Authorization(value = "Basic") }, 
					consumes = "application/json", 
					produces = "application/json", 
					nickname = "updateJMSConnection", 
					params = { @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.jms.JMSConnectionAlias", required = true, example = "true") }, 
					responses = {
							@ApiResponse(code = 200, response = JMSConnectionAlias.class),
							@ApiResponse(code = 401),
							@ApiResponse(code = 400)})}),
		@Path(value = "/is/jmsConnections/{jmsConnId}/enable", operations = { 
			@ApiOperation(
					httpMethod = "PUT", 
					authorizations = { @Authorization(value = "Basic") }, 
					consumes = "application/json", 
					produces = "application/json", nickname = "enableJMSConnection", 
					params = { @Parameter(name = "jmsConnId", required = true, paramType = "path", dataType = "string", example = "sampleJMSConn") }, 
					responses = {
							@ApiResponse(code = 200),
							@ApiResponse(code = 401),
							@ApiResponse(code = 500)}) }),
		@Path(value = "/is/jmsConnections/{jmsConnId}/disable", operations = { 
				@ApiOperation(
						httpMethod = "PUT", 
						authorizations = { @Authorization(value = "Basic") }, 
						consumes = "application/json", 
						produces = "application/json", nickname = "disableJMSConnection", 
						params = { @Parameter(name = "jmsConnId", required = true, paramType = "path", dataType = "string", example = "sampleJMSConn") }, 
						responses = {
								@ApiResponse(code = 200),
								@ApiResponse(code = 401),
								@ApiResponse(code = 500)}) }) 
	})
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		// With an id, $path chooses enable or disable on an existing alias. Without an id, the
		// body is treated as a full update.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String jmsId = IDataUtil.getString(pipelineCursor, "$resourceID");
		String path = IDataUtil.getString(pipelineCursor, "$path");
		JMSSettingsManager jmsSettingsManager = (JMSSettingsManager) BeanConfigUtil.getInstance().getBean("jmsSettingsManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		
		if (jmsId != null) {
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			// Unknown ids get 404 before $path is examined, so enabling a missing alias gives 404,
			// not a status entry.
			if (jmsSettingsManager.get(jmsId) == null) {
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(404);
				return;
			}
			if ("enable".equalsIgnoreCase(path)) {
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				try {
					// Success sets status to the manager's return value and result to true. A
					// thrown exception becomes status text with result false, and no error status
					// code is set here.
					IDataUtil.put(pipelineCursor, "status", jmsSettingsManager.enable(jmsId));
					IDataUtil.put(pipelineCursor, "result", true);
				} catch (Exception e) {
					IDataUtil.put(pipelineCursor, "status", e.getMessage());
					IDataUtil.put(pipelineCursor, "result", false);
				}
			} else if ("disable".equalsIgnoreCase(path)) {
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				try {
					IDataUtil.put(pipelineCursor, "status", jmsSettingsManager.disable(jmsId));
					IDataUtil.put(pipelineCursor, "result", true);
				} catch (Exception e) {
					IDataUtil.put(pipelineCursor, "status", e.getMessage());
					IDataUtil.put(pipelineCursor, "result", false);
				}
			} else {
				// Any other $path value, such as "foo", gets 404 once the alias is known to exist.
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(404);
			}
			return;
		}

		// The cursor is destroyed only on this branch; the id branch returns without destroying
		// it.
		createOrUpdateJmsSettings(pipeline, "update");
		pipelineCursor.destroy();

	}

	@Paths({
			@Path(value = "/is/jmsConnections", operations = { @ApiOperation(httpMethod = "GET", 
					authorizations = { @Authorization(value = "Basic") }, 
					consumes = "application/json", 
					produces = "application/json", 
					nickname = "getAllJMSConnections", 
					responses = { @ApiResponse(code = 200),
						@ApiResponse(code = 401) }) }),
			@Path(value = "/is/jmsConnections/{jmsConnId}", operations = {
			@ApiOperation(
					httpMethod = "GET", 
					authorizations = { @Authorization(value = "Basic") }, 
					consumes = "application/json", 
					produces = "application/json", nickname = "getJMSConnection", 
					params = { @Parameter(name = "jmsConnId", required = true, paramType = "path", dataType = "string", example = "sampleJMSConn") }, 
					responses = { 
							@ApiResponse(code = 200, response = JMSConnectionAlias.class), 
							@ApiResponse(code = 401), 
							@ApiResponse(code = 404) }) })
	})
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String jmsId = IDataUtil.getString(pipelineCursor, "$resourceID");
		JMSSettingsManager jmsSettingsManager = (JMSSettingsManager) BeanConfigUtil.getInstance().getBean("jmsSettingsManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		// Only the resource id matters for GET, so the pipeline is cleared first and then holds
		// only the response.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		if (jmsId != null) {
			// Using the get operation to get the JMS Settings fetched using the
			// JMS id
			JMSConnectionAlias jmsConnectionAlias = jmsSettingsManager.get(jmsId);
			if (jmsConnectionAlias == null) {
				// Builds the 0005.0038 message for the error body but logs under 0005.0063 with
				// the raw id as its argument.
				LocalizedMessage msg = LOG_RES.newMessage("0005.0038", new Object[] { "The JMS settings object with the given ID: "
						+ jmsId + " couldn't found" });
				LOG_RES.logger().info("0005.0063", new Object[] { jmsId });
				responseUtils.populateErrorResponse(404, new Exception(msg.getMessage()), pipeline);
				pipelineCursor.destroy();
				return;
			}
			// Using the converter to convert JMS object into an IData
			getJMSConverter().convertToIData(jmsConnectionAlias, pipelineCursor);
		} else {
			// Using the getAll operation to get all the JMS aliases existing in
			// API Gateway
			getJMSConverter().convertToIDataArray(jmsSettingsManager.getAll().toArray(), pipelineCursor);
		}

		pipelineCursor.destroy();
	}

	@Path(value = "/is/jmsConnections/{jmsConnId}", operations = { 
			@ApiOperation(
					httpMethod = "DELETE", 
					authorizations = { @Authorization(value = "Basic") }, 
					consumes = "application/json", 
					produces = "application/json", nickname = "deleteJMSConnection", 
					params = { @Parameter(name = "jmsConnId", required = true, paramType = "path", dataType = "string", example = "sampleJMSConn") }, 
					responses = {
							@ApiResponse(code = 204), 
							@ApiResponse(code = 401),
							@ApiResponse(code = 404) }) })
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// Found aliases are deleted by their own getId() rather than the path id, and the call
		// returns 204. A miss writes an error response and returns 400.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String jmsId = IDataUtil.getString(pipelineCursor, "$resourceID");
		JMSSettingsManager jmsSettingsManager = (JMSSettingsManager) BeanConfigUtil.getInstance().getBean("jmsSettingsManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		JMSConnectionAlias jmsConnectionAlias = jmsSettingsManager.get(jmsId);
		if (jmsConnectionAlias != null) {

			// Deletes by the alias object's own getId() value rather than the raw path id.
			jmsSettingsManager.delete(jmsConnectionAlias.getId());
			pipelineCursor.destroy();
			responseUtils.setResponseStatusCode(204);
			return 204;
		}
		LocalizedMessage msg = LOG_RES.newMessage("0005.0038",
				new Object[] { "No JMS Settings object has been found with the given ID" });
		LOG_RES.logger().info("0005.0038", new Object[] { "No JMS Settings object has been found with the given ID" });
		responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
		pipelineCursor.destroy();
		return 400;
	}

	/**
	 * This function is used to create or Update JMS connection details based on
	 * the function invoked
	 * 
	 * @param initialPipeline
	 *            Input Idata object
	 * @param action
	 *            Action create or Update
	 * @throws Exception
	 */
	private void createOrUpdateJmsSettings(IData initialPipeline, String action) throws Exception {
		// The body must be turned into JSON and mapped to JMSConnectionAlias before clearPipeline
		// runs, because clearing removes the request document.
		try {
			Converter jmsConverter = getJMSConverter();
			String payload = jmsConverter.documentToJsonString(initialPipeline);
			ObjectMapper mapper = new ObjectMapper();
			JMSConnectionAlias jmsConnectionAlias = mapper.readValue(payload, JMSConnectionAlias.class);
			JMSSettingsManager jmsSettingsManager = (JMSSettingsManager) BeanConfigUtil.getInstance()
					.getBean("jmsSettingsManager");
			JNDISettingsManager jndiSettingsManager = (JNDISettingsManager) BeanConfigUtil.getInstance()
					.getBean("jndiSettingsManager");
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
			serviceManager.doInvoke("pub.flow", "clearPipeline", initialPipeline);
			IDataCursor pipelineCursor = initialPipeline.getCursor();
			if ("create".equals(action)) {
				// The alias name is the key for the existence check. A duplicate is answered
				// with a 400 error response here.
				if (jmsSettingsManager.get(jmsConnectionAlias.getAliasName()) != null) {
					responseUtils.populateErrorResponse(400, new Exception("JMS alias with id: " + jmsConnectionAlias.getAliasName() + " already exists"), initialPipeline);
					pipelineCursor.destroy();
					return;
				}
				// The JNDI alias must be non-null and must exist. On success the alias is created
				// with 201; otherwise the call gets 400 with a status message, and the alias is
				// still echoed below.
				if (jmsConnectionAlias.getJndi_jndiAliasName() != null
						&& jndiSettingsManager.get(jmsConnectionAlias.getJndi_jndiAliasName()) != null) {
					jmsSettingsManager.create(jmsConnectionAlias);
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);
				} else {
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
					IDataUtil.put(pipelineCursor,"status","JNDI: "+jmsConnectionAlias.getJndi_jndiAliasName()+"is not valid.Need valid JNDI to create JMS Connection");
				}

			} else {
				// Update is keyed on the alias name from the body. A missing alias gets 400 and
				// returns early, skipping the echo and the cursor cleanup.
				if (jmsSettingsManager.get(jmsConnectionAlias.getAliasName()) == null) {
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
					IDataUtil.put(pipelineCursor,"status","JMS object with id: " + jmsConnectionAlias.getAliasName() + " does not exists");
					return;
				}
				if (jmsConnectionAlias.getJndi_jndiAliasName() != null
						&& jndiSettingsManager.get(jmsConnectionAlias.getJndi_jndiAliasName()) != null) {
					// A successful update leaves the status code as set elsewhere, with no
					// explicit 200.
					jmsSettingsManager.update(jmsConnectionAlias);
				} else {
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
					IDataUtil.put(pipelineCursor,"status","JNDI: "+jmsConnectionAlias.getJndi_jndiAliasName()+"is not valid.Need valid JNDI to create JMS Connection");
				}

			}
			// Reached after a successful create or update and after a failed JNDI check, so a 400
			// response can carry both the status text and the submitted alias.
			jmsConverter.convertToIData(jmsConnectionAlias, pipelineCursor);
			pipelineCursor.destroy();
		} catch (NumberFormatException e) {
			LOG_RES.logger().error("0005.0040", new Object[] { e.getMessage() }, e.getCause());
			responseUtils.populateErrorResponse(400, e, initialPipeline);
		} catch (Exception exception) {
			LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
			responseUtils.populateErrorResponse(500, exception, initialPipeline);
		}
	}

	/**
	 * Looks the factory bean up on every call and returns the converter registered for
	 * ResourceType.JMS_SETTINGS.
	 */
	private Converter getJMSConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.JMS_SETTINGS);
	}

}
