/*
 * Serves REST requests on web service endpoint aliases. POST creates and PUT updates an alias from
 * the JSON body, GET returns one alias by $resourceID or all of them, and DELETE removes one by
 * $resourceID. Create and update share createOrUpdateJmsWebserviceEndpoint, which serializes the
 * pipeline to JSON, binds it with Jackson, clears the pipeline, checks whether the alias exists
 * through the endpoint manager, and writes the resulting alias back through the
 * JMS_WEBSERVICE_ENDPOINT converter. Before creation, a JMSConsumerAlias is also checked against
 * the JNDI or JMS settings managers. Managers and the converter factory are looked up as beans
 * through BeanConfigUtil on each request, and status codes and error bodies go through
 * APIGatewayServiceResponseUtils.
 */
package com.zallador.apigateway.is.rest.resource.handler.jms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JMSConsumerAlias;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.core.manager.JMSSettingsManager;
import com.zallador.apigateway.core.manager.JMSWebserviceEndpointManager;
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
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class JMSWebserviceEndpointResourceHandler implements IResourceHandler {
	/**
	 * Shared by all instances; it logs under the ADMINISTRATION facility and builds the
	 * LocalizedMessage texts used in 404 and 400 errors.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSWebserviceEndpointResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	/**
	 * Response helper obtained once when the class loads; it is used for status codes and error
	 * bodies.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

    @Path(value = "/is/webServiceEndpoints",
            operations = @ApiOperation(
                    httpMethod = "POST",
                    nickname ="createWebserviceEndpoint",
                    consumes = "application/json",
                    produces = "application/json",
                    authorizations = @Authorization(value = "Basic"),
                    params = @Parameter(required = true,
                            paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias",
                            example = "true"
                    ),
                    responses = {
                            @ApiResponse(code = 201, response = WebserviceEndpointAlias.class),
                            @ApiResponse(code = 401),
                            @ApiResponse(code = 400)
                    }
            )
    )
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// Delegates with action "create"; the helper sets 201 when creation succeeds.
		createOrUpdateJmsWebserviceEndpoint(pipeline, "create");
	}

    @Path(value = "/is/webServiceEndpoints",
            operations = @ApiOperation(
                    httpMethod = "PUT",
                    nickname ="updateWebserviceEndpoint",
                    consumes = "application/json",
                    produces = "application/json",
                    authorizations = @Authorization(value = "Basic"),
                    params = @Parameter(required = true,
                            paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias",
                            example = "true"
                    ),
                    responses = {
                            @ApiResponse(code = 200, response = WebserviceEndpointAlias.class),
                            @ApiResponse(code = 401),
                            @ApiResponse(code = 400)
                    }
            )
    )
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		// Delegates with action "update"; on a successful update the helper sets no status code of
		// its own.
		createOrUpdateJmsWebserviceEndpoint(pipeline, "update");
	}

    @Paths(
            { @Path(value = "/is/webServiceEndpoints",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            nickname ="getAllWebserviceEndpoints",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            responses = {
                                    @ApiResponse(code = 200),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 404)
                            }
                    )
            ),@Path(value = "/is/webServiceEndpoints/{webserviceEndpointId}",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            nickname ="getWebserviceEndpoint",
                            consumes = "application/json",
                            produces = "application/json",
                            authorizations = @Authorization(value = "Basic"),
                            params = @Parameter(name = "webserviceEndpointId",
                                    required = true,
                                    paramType = "path",
                                    dataType = "string",
                                    example = "sampleEndpoint"
                            ),
                            responses = {
                                    @ApiResponse(code = 200, response = WebserviceEndpointAlias.class),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 404)
                            }
                    )
            )
            }
    )
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		JMSWebserviceEndpointManager jmsWebserviceEndpointManager = (JMSWebserviceEndpointManager)BeanConfigUtil.getInstance()
				.getBean("jmsWebserviceEndpointManager");
		// The id is read before either clearPipeline call below removes it from the pipeline.
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		
		Converter wsEndpointConverter = getWSEndpointConverter();
		
		// In the list case, the collection is fetched before clearing; this method clears through
		// Service.doInvoke directly instead of the ISServiceManager bean.
		if(id == null) {
			Collection<WebserviceEndpointAlias> webserviceEndpointAliases = jmsWebserviceEndpointManager.getAll();

			// Clear the input pipeline as no longer is required.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			
			// A null or empty collection is passed to the converter as an empty String array, so
			// the list case always hands the converter an array.
			if(webserviceEndpointAliases != null && !webserviceEndpointAliases.isEmpty()) {
				wsEndpointConverter.convertToIDataArray(webserviceEndpointAliases.toArray(), pipelineCursor);
			}else {
				wsEndpointConverter.convertToIDataArray(new String[0], pipelineCursor);
			}
		}else {
			WebserviceEndpointAlias webserviceEndpointAlias = jmsWebserviceEndpointManager.get(id);
			
			// The 404 error body is written before clearPipeline runs, so it lands on a pipeline
			// that still holds the request inputs, and the method returns without clearing.
			if(webserviceEndpointAlias == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0038", new Object[]{"The WebserviceEndpointAlias object with the given ID: "+id + " cannot be found"});
				LOG_RES.logger().info("0005.0063", new Object[]{id});
				responseUtils.populateErrorResponse(404, new Exception(msg.getMessage()), pipeline);
				pipelineCursor.destroy();
				return;
			}
			
			// Clear the input pipeline as no longer is required.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			
			wsEndpointConverter.convertToIData(webserviceEndpointAlias, pipelineCursor);
		}
		
		LOG_RES.logger().traceString("AliasResourceHandler.handleGetRequest() completed");
		pipelineCursor.destroy();
	}

    @Path(value = "/is/webServiceEndpoints/{webserviceEndpointId}",
            operations = @ApiOperation(
                    httpMethod = "DELETE",
                    nickname ="deleteWebserviceEndpoint",
                    consumes = "application/json",
                    produces = "application/json",
                    authorizations = @Authorization(value = "Basic"),
                    params = @Parameter(name = "webserviceEndpointId",
                            required = true,
                            paramType = "path",
                            dataType = "string",
                            example = "sampleEndpoint"
                    ),
                    responses = {
                            @ApiResponse(code = 200),
                            @ApiResponse(code = 401),
                            @ApiResponse(code = 404)
                    }
            )
    )
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// Returns 204 when the alias is deleted or 400 when the id is unknown; the same code is
		// also set through the response helper.
		return deleteJmsWebserviceEndpointAlias(pipeline);
	}

	/**
     * Creates or updates a JMS alias which is mapped to webservice depending on the action parameter.
     *
     * @param pipeline pipeline of the input to the service
     * @param action "create" to create the alias, anything else to update it
     */
    private void createOrUpdateJmsWebserviceEndpoint(IData pipeline, String action) throws Exception {
        // Declared outside the try so that the finally block can destroy it; it stays null if
        // anything fails before the pipeline is cleared.
        IDataCursor pipelineCursor = null;
        try {
        	Converter wsEndpointConverter = getWSEndpointConverter();
        	// The body is serialized while the request fields are still in the pipeline;
        	// clearPipeline below would remove them.
        	String payload = wsEndpointConverter.documentToJsonString(pipeline);
        	ObjectMapper mapper = new ObjectMapper();

        	// A body that Jackson cannot bind throws here, and the generic handler answers with
        	// 500 and no cursor to destroy.
        	WebserviceEndpointAlias webserviceEndpointAlias = mapper.readValue(payload, WebserviceEndpointAlias.class);

        	JMSWebserviceEndpointManager jmsWebserviceEndpointManager = (JMSWebserviceEndpointManager)BeanConfigUtil.getInstance()
    				.getBean("jmsWebserviceEndpointManager");
        	JNDISettingsManager jndiSettingsManager = (JNDISettingsManager)BeanConfigUtil.getInstance()
    				.getBean("jndiSettingsManager");
        	JMSSettingsManager jmsSettingsManager = (JMSSettingsManager)BeanConfigUtil.getInstance()
					.getBean("jmsSettingsManager");
        	ISServiceManager serviceManager = (ISServiceManager)BeanConfigUtil.getInstance()
    				.getBean("serviceManager");
        	

            // Clear the input pipeline as no longer is required.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            // The cursor is taken after clearing and is used only to write output.
            pipelineCursor = pipeline.getCursor();
            
           
            if("create".equals(action)) {
            	// Create refuses an alias name that the manager already returns. It writes a 400
            	// error body and returns.
            	if(jmsWebserviceEndpointManager.get(webserviceEndpointAlias.getAlias())!=null) {
            		responseUtils.populateErrorResponse(400, new Exception("Webservice endpoint with id: "+webserviceEndpointAlias.getAlias() +" already exists"), pipeline);
            		return;
            	}
            	// For a consumer alias, the alias type decides which reference is checked. For
            	// JNDI, the JNDI provider alias must be non-empty and known to
            	// jndiSettingsManager; for JMS, the connection alias must be non-empty and known
            	// to jmsSettingsManager. For example, type "jms" with jmsConnAlias "c1" and
            	// jmsSettingsManager.get("c1") returning null gives 400. Any other type skips both
            	// checks, and the type comparison ignores case.
            	if( webserviceEndpointAlias instanceof JMSConsumerAlias ) {
            		String aliasType = ((JMSConsumerAlias) webserviceEndpointAlias).getJmsAliasType();
            		if(("JNDI".equalsIgnoreCase(aliasType) && (StringUtils.isEmpty(((JMSConsumerAlias)webserviceEndpointAlias).getJndiProvAlias())
            				|| jndiSettingsManager.get(((JMSConsumerAlias)webserviceEndpointAlias).getJndiProvAlias()) == null))
            				|| ("JMS".equalsIgnoreCase(aliasType) && (StringUtils.isEmpty(((JMSConsumerAlias)webserviceEndpointAlias).getJmsConnAlias()) 
            						||jmsSettingsManager.get(((JMSConsumerAlias)webserviceEndpointAlias).getJmsConnAlias()) == null))) {
            			// An invalid reference sets 400 and a status text, not an error body from
            			// populateErrorResponse; the finally block still destroys the cursor.
            			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
                		IDataUtil.put(pipelineCursor, "status", "Given JMS connection object or JNDI object is not valid to create Consumer alias");
        				return;
            		}
            	}
            	// Creation runs only after both the duplicate check and the reference check have
            	// passed.
            	jmsWebserviceEndpointManager.create(webserviceEndpointAlias);
            	APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);
            }else {
            	// Update needs an existing alias with the same name; otherwise it answers 400 with
            	// a status message and never calls the manager.
            	if(jmsWebserviceEndpointManager.get(webserviceEndpointAlias.getAlias())==null) {
            		APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
            		IDataUtil.put(pipelineCursor, "status", "Webservice endpoint with id: "+webserviceEndpointAlias.getAlias() +" doen not exists");
            		return;
            	}
            	jmsWebserviceEndpointManager.update(webserviceEndpointAlias);
            }
            
            // Both actions end by writing the created or updated alias back as the response body.
            wsEndpointConverter.convertToIData(webserviceEndpointAlias, pipelineCursor);
        } catch (NumberFormatException e) {
            // A NumberFormatException maps to a 400 error body, and any other exception maps to
            // 500; both are logged under key 0005.0040.
            LOG_RES.logger().error("0005.0040", new Object[]{e.getMessage()}, e.getCause());
            responseUtils.populateErrorResponse(400, e, pipeline);
        } catch (Exception exception) {
            LOG_RES.logger().error("0005.0040", new Object[]{exception.getMessage()}, exception.getCause());
            responseUtils.populateErrorResponse(500, exception, pipeline);
        } finally {
            // Also runs on the early returns, so the cursor opened after clearing is released on
            // every path that opened it.
            if (pipelineCursor != null) {
                pipelineCursor.destroy();
            }
        }
    }
    
    /**
     * Deletes a JMS alias which is mapped to webservice depending on given alias id
     *
     * @param pipeline pipeline of the input to the service
     * @return the response status code
     */
	private int deleteJmsWebserviceEndpointAlias(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// $resourceID names the alias to remove; whatever it holds, including null, is passed
		// straight to manager.get.
		String webserviceEndpointAliasId = IDataUtil.getString(pipelineCursor, "$resourceID");
		JMSWebserviceEndpointManager jmsWebserviceEndpointManager = (JMSWebserviceEndpointManager)BeanConfigUtil.getInstance().getBean("jmsWebserviceEndpointManager");
		
		WebserviceEndpointAlias jmsWebserviceEndpointAlias = jmsWebserviceEndpointManager.get(webserviceEndpointAliasId);
		
		// When the alias is found, the method deletes it, releases the cursor, sets 204 through
		// the helper and returns the same code.
		if(jmsWebserviceEndpointAlias != null) {
			jmsWebserviceEndpointManager.delete(jmsWebserviceEndpointAlias);
			pipelineCursor.destroy();
			responseUtils.setResponseStatusCode(204);
			return 204;
		}else {
			// When no alias is found, the message does not carry the id; it is logged at info
			// level and written as a 400 error body, and 400 is returned after the cursor is
			// destroyed below.
			LocalizedMessage msg = LOG_RES.newMessage("0005.0038", new Object[]{"No WebserviceEndpointAlias object has been found with the given ID"});
			LOG_RES.logger().info("0005.0038", new Object[]{"No WebserviceEndpointAlias object has been found with the given ID"});
			responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
		}
		
		pipelineCursor.destroy();
		return 400;
    }
    
    /**
     * Returns JMS webservice endpoint converter instance
     */
	private Converter getWSEndpointConverter() {
		// The factory bean is fetched on every call; it supplies the JMS_WEBSERVICE_ENDPOINT
		// converter used both for JSON serialization and for IData output.
		ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil
				.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.JMS_WEBSERVICE_ENDPOINT);
	}

}
