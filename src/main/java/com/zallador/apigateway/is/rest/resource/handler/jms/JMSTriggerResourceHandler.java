/*
 * Serves REST requests on JMS triggers over an Integration Server pipeline. GET returns one
 * trigger by $resourceID or all of them. PUT either enables or disables a trigger named by
 * $resourceID according to $path, or, when there is no id, updates a trigger from the JSON body.
 * Each handler reads its inputs from the pipeline cursor, fetches manager beans from
 * BeanConfigUtil, clears the pipeline through the pub.flow clearPipeline service, and writes
 * results back onto the same pipeline through the converter for ResourceType.JMS_TRIGGER. POST and
 * PATCH have empty bodies, and DELETE only returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.jms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.core.manager.JMSTriggerManager;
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

public class JMSTriggerResourceHandler implements IResourceHandler {
	/**
	 * Shared by all instances; it logs under the ADMINISTRATION facility and builds the
	 * LocalizedMessage used for the 404 error in GET.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSTriggerResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	/**
	 * Response helper obtained once when the class loads; it is used to set HTTP status codes and
	 * to write error bodies into the pipeline.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
	}

    @Paths(
            { @Path(value = "/is/jmsTriggers",
                    operations = @ApiOperation(
                            httpMethod = "PUT",
                            nickname ="updateJMSTrigger",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            params = @Parameter(required = true,
                                    paramType = "body",
                                    dataType = "com.zallador.apigateway.api.model.jms.JMSTrigger",
                                    example = "true"
                            ),
                            responses = {
                                    @ApiResponse(code = 200, response = JMSTrigger.class),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400)
                            }
                    )
            ),@Path(value = "/is/jmsTriggers/{jmsTriggerId}/enable",
                    operations = @ApiOperation(
                            httpMethod = "PUT",
                            nickname ="enableJMSTrigger",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            params = @Parameter(name = "jmsTriggerId",
                                    required = true,
                                    paramType = "path",
                                    dataType = "string",
                                    example = "sampleJMSConn"
                            ),
                            responses = {
                                    @ApiResponse(code = 200),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 500)
                            }
                    )
            ),@Path(value = "/is/jmsTriggers/{jmsTriggerId}/disable",
                    operations = @ApiOperation(
                            httpMethod = "PUT",
                            nickname ="disableJMSTrigger",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            params = @Parameter(name = "jmsTriggerId",
                                    required = true,
                                    paramType = "path",
                                    dataType = "string",
                                    example = "sampleJMSConn"
                            ),
                            responses = {
                                    @ApiResponse(code = 200),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 500)
                            }
                    )
            )
            }
    )
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		// An exception from bean lookup, JSON binding or the update call is logged and turned into
		// a 500 error body here; enable and disable failures are caught further in and do not
		// reach this handler.
		try {
			IDataCursor pipelineCursor = pipeline.getCursor();
			// The presence of $resourceID selects the enable/disable branch, and its absence
			// selects the body-update branch; $path is ignored when there is no id.
			String jmsTriggerId = IDataUtil.getString(pipelineCursor, "$resourceID");
			String path = IDataUtil.getString(pipelineCursor, "$path");
			
			JMSTriggerManager jmsTriggerManager = (JMSTriggerManager)BeanConfigUtil
					.getInstance().getBean("jmsTriggerManager");
			ISServiceManager serviceManager = (ISServiceManager)BeanConfigUtil
					.getInstance().getBean("serviceManager");
			
			if(jmsTriggerId != null) {
				// Clear the input pipeline as no longer is required.
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				
				// The lookup runs after clearing, which works because the id was already copied
				// into a local variable.
				JMSTrigger jmsTrigger = jmsTriggerManager.get(jmsTriggerId);
				
				// An unknown id ends the request with status 404 and no error body, before enable
				// or disable is tried.
				if(jmsTrigger == null) {
					pipelineCursor.destroy();
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(404);
					return;
				}
				
				// When $path is enable (any case), the manager's return value goes under status
				// and true under result; if enable throws, the exception message goes under status
				// and false under result, so the caller sees the failure in the body rather than
				// as a 500.
				if("enable".equalsIgnoreCase(path)) {
					try {
						IDataUtil.put(pipelineCursor, "status", jmsTriggerManager.enable(jmsTriggerId));
						IDataUtil.put(pipelineCursor, "result", true);
					} catch (Exception e) {
						IDataUtil.put(pipelineCursor, "status", e.getMessage());
						IDataUtil.put(pipelineCursor, "result", false);
					}
				}else if("disable".equalsIgnoreCase(path)) {
					try {
						IDataUtil.put(pipelineCursor, "status", jmsTriggerManager.disable(jmsTriggerId));
						IDataUtil.put(pipelineCursor, "result", true);
					}catch (Exception e) {
						IDataUtil.put(pipelineCursor, "status", e.getMessage());
						IDataUtil.put(pipelineCursor, "result", false);
					}
				}else {
					// Any other $path value with an id, for example restart, is answered with 404.
					pipelineCursor.destroy();
					APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(404);
					return;
				}
				// No status code is set on this branch, so the outcome of enable or disable is
				// reported only through the status and result fields.
				pipelineCursor.destroy();
			} else {
				// Without an id, the pipeline itself is the request body; the converter serializes
				// it to a JSON string, and Jackson binds that string to JMSTrigger.
				Converter jmsTriggerConverter = getJMSTriggerConverter();
				// Serialization has to come before the clearPipeline call below, which would
				// otherwise remove the body fields.
				String payload = jmsTriggerConverter.documentToJsonString(pipeline);
				ObjectMapper mapper = new ObjectMapper();

				// A body that does not fit JMSTrigger makes readValue throw, and the request ends
				// in the 500 handler.
				JMSTrigger jmsTrigger = mapper.readValue(payload, JMSTrigger.class);

				// Update the existing object
				jmsTriggerManager.update(jmsTrigger);
				
				// Clear the input pipeline as no longer is required.
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				
				// The updated trigger is written back as the response through the cursor taken
				// before clearing, and then 200 is set.
				jmsTriggerConverter.convertToIData(jmsTrigger, pipelineCursor);
				pipelineCursor.destroy();
				responseUtils.setResponseStatusCode(200);
			}
		} catch (Exception exception) {
			// Logs key 0005.0040 with the message and cause, then populateErrorResponse writes a
			// 500 error body into the pipeline.
			LOG_RES.logger().error("0005.0040", new Object[]{exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(500, exception, pipeline);
		}

	}

    @Paths(
            { @Path(value = "/is/jmsTriggers",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            nickname ="getAllJMSTriggers",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            responses = {
                                    @ApiResponse(code = 200),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 404)
                            }
                    )
            ),@Path(value = "/is/jmsTriggers/{jmsTriggerId}",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            nickname ="getJMSTrigger",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            responses = {
                                    @ApiResponse(code = 200, response = JMSTrigger.class),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 404)
                            },
                            params = @Parameter(name = "jmsTriggerId",
                                    required = true,
                                    paramType = "path",
                                    dataType = "string",
                                    example = "sampleJmsTrigger"
                            )
                    )
            )
            }
    )
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The id must be read before clearPipeline below empties the pipeline.
		String jmsTriggerId = IDataUtil.getString(pipelineCursor, "$resourceID");
		JMSTriggerManager jmsTriggerManager = (JMSTriggerManager)BeanConfigUtil
				.getInstance().getBean("jmsTriggerManager");
		ISServiceManager serviceManager = (ISServiceManager)BeanConfigUtil
				.getInstance().getBean("serviceManager");

		// Clear the input pipeline as no longer is required.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		
		if(jmsTriggerId != null) {
			JMSTrigger jmsTrigger = jmsTriggerManager.get(jmsTriggerId);
			// For a missing trigger, this logs key 0005.0063 with the id at info level and writes
			// a 404 error body built from the 0005.0038 message.
			if(jmsTrigger == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0038", new Object[]{"The JMS trigger object with the given ID: "+jmsTriggerId + " cannot be found"});
				LOG_RES.logger().info("0005.0063", new Object[]{jmsTriggerId});
				responseUtils.populateErrorResponse(404, new Exception(msg.getMessage()), pipeline);
				pipelineCursor.destroy();
				return;
			}
			
			getJMSTriggerConverter().convertToIData(jmsTrigger, pipelineCursor);
		} else {
			// Without an id, every trigger from getAll is passed to the converter as an array; an
			// empty collection becomes an empty array. This method has no try block, so exceptions
			// propagate to the caller.
			getJMSTriggerConverter().convertToIDataArray(jmsTriggerManager.getAll().toArray(), pipelineCursor);
		}
		
		pipelineCursor.destroy();

	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// Returns 0 and leaves both the pipeline and the status code untouched.
		return 0;
	}

	@Override
	public void handlePatchRequest(IData pipeline) throws Exception {

	}

	/**
	 * Fetches the converter factory bean on every call and asks it for the JMS_TRIGGER converter,
	 * which is used both for JSON serialization and for IData output.
	 */
	private Converter getJMSTriggerConverter() {
		ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil
				.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.JMS_TRIGGER);
	}

}
