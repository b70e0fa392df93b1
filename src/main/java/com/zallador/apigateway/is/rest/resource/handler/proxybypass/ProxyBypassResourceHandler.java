/*
 * Serves the /is/proxyBypass resource by moving a list of proxy bypass addresses between the
 * request pipeline and the ProxyBypassManager bean. POST and PUT both go through saveProxyBypass,
 * which reads the "proxyBypassAddresses" string array, wraps it in a ProxyBypass stamped with the
 * calling user's name and passes it to the manager. GET asks the same manager for the stored
 * ProxyBypass and writes its addresses back under that same pipeline key, so requests and
 * responses share one field name. DELETE is refused with MethodNotAllowedException. Each method
 * opens its own pipeline cursor and destroys it only after its work succeeds.
 */
package com.zallador.apigateway.is.rest.resource.handler.proxybypass;

import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.core.manager.ProxyBypassManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps no state of its own: every request looks up the "proxyBypassManager" bean again through
 * BeanConfigUtil instead of holding a reference.
 */
public class ProxyBypassResourceHandler implements IResourceHandler {

	/**
	 * The annotation only feeds the generated API description; the behaviour is the same as PUT
	 * because both delegate to saveProxyBypass.
	 */
	@Override
	@Path( value = "/is/proxyBypass", 

	operations =  @ApiOperation ( 
			httpMethod = "POST", 
			authorizations={
					@Authorization("Basic")
			},
			nickname = "saveProxyBypass", 
			value = "saves Proxy Bypass in API Gateway.", 
			consumes = "application/json", 
			produces = "application/json",
			params={
					@Parameter(
						value = "The request payload of proxybypass server that is to be saved in API Gateway.",
						name = "body",
						required = true,
						paramType = "body",
						dataType = "com.zallador.apigateway.api.model.administration.ProxyBypass",
						addExamples = true	
					)
			},
			responses = {
					@ApiResponse(
							code = 200, 
							message = "This status code indicates that the proxybypass server has been successfully created in API Gateway."
					),
					
					@ApiResponse(
							code = 400, 
							message = "This status code indicates invalid request or bad input."
					),
					
					@ApiResponse(
							code = 401, 
							message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					), 
					
					@ApiResponse(
							code = 404, 
							message = "This status code indicates that the requested resource is not found."
					), 
					
					@ApiResponse(
							code = 405, 
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
					),
					
					@ApiResponse(	 
							code = 500, 
							message ="This status code indicates an error occurred while persisting the proxybypass "
							+ " in API Gateway." 
					)
			}))

	
	public void handlePostRequest(IData pipeline) throws Exception {
		// Create and update are not told apart, so a POST sends the manager a full ProxyBypass
		// built only from this request.
		saveProxyBypass(pipeline);
	}
	
	
	@Override
	@Path( value = "/is/proxyBypass", 

	operations =  @ApiOperation ( 
			httpMethod = "PUT", 
			authorizations={
					@Authorization("Basic")
			},
			nickname = "updateProxyBypass", 
			value = "Updates an already existing proxybypass server alias in API Gateway.", 
			consumes = "application/json", 
			produces = "application/json",  
			params={
					@Parameter(
						value = "The request payload of proxybypass that is to be updated in API Gateway.",
						name = "body",
						required = true,
						paramType = "body",
						dataType = "com.zallador.apigateway.api.model.administration.ProxyBypass",
						addExamples = true	
					)
			},
			responses = {
					@ApiResponse(
							code = 200, 
							message = "This status code indicates that the proxybypass has been successfully updated in API Gateway."
					),
					
					@ApiResponse(
							code = 400, 
							message = "This status code indicates invalid request or bad input."
					),
					
					@ApiResponse(
							code = 401, 
							message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					), 
					
					@ApiResponse(
							code = 404, 
							message = "This status code indicates that the requested resource is not found."
					), 
					
					@ApiResponse(
							code = 405, 
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
					),
					
					@ApiResponse(	 
							code = 500, 
							message ="This status code indicates an error occurred while persisting the proxybypass"
							+ " in the API Gateway." 
					)
			}))
	
	public void handlePutRequest(IData pipeline) throws Exception { 
		// Same path as POST, so PUT also sends a complete address list built only from the request
		// body.
		saveProxyBypass(pipeline);
	}
	
	
	@Override
	@Path( value = "/is/proxyBypass", 

	operations =  @ApiOperation ( 
			httpMethod = "GET", 
			authorizations={
					@Authorization("Basic")
			},
			nickname = "getProxyBypass", 
			value = "Retrieves the list of all available proxybypass addresses in API Gateway.",   
			produces = "application/json",
			responses = {
					@ApiResponse(
							code = 200, 
							message = "This status code indicates that the proxybypass has been successfully retireved from API Gateway.", 
							response = ProxyBypass.class,
							addExamples = true
							
					),
					
					@ApiResponse(
							code = 400, 
							message = "This status code indicates invalid request or bad input."
					),
					
					@ApiResponse(
							code = 401, 
							message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					), 
					 
					@ApiResponse(
							code = 404, 
							message = "This status code indicates that the requested resource is not found."
					), 
					
					@ApiResponse(
							code = 405, 
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
					),
					
					@ApiResponse(	 
							code = 500, 
							message ="This status code indicates an error occurred while retrieving the available proxybypass"
							+ " from API Gateway." 
					)
			}))
	
	public void handleGetRequest(IData pipeline) throws Exception {     
		// This cursor is used only to write the response field; it is destroyed at the end.
		IDataCursor pipelineCursor = pipeline.getCursor();  
		
		ProxyBypassManager proxyBypassManager = (ProxyBypassManager) BeanConfigUtil.getInstance().getBean("proxyBypassManager");
		// May be null when nothing has been stored; the checks below cover that.
		ProxyBypass proxyByPass = proxyBypassManager.getProxyBypass();
		// Starts as an empty list, so when the manager returns null an empty String[0] is still
		// written and callers see the key with no entries.
		List<String> proxyByPassAddresses = new ArrayList<String>(); 
		if(proxyByPass!=null) {
			proxyByPassAddresses = proxyByPass.getProxyBypassAddresses();
		}
		// Null only when a stored ProxyBypass has no address list, and in that case the key is
		// left out of the pipeline altogether.
		if(proxyByPassAddresses!=null) {
			// Converts to the array form that the request side reads; for example, three stored
			// addresses become a String[3] in the same order.
			IDataUtil.put(pipelineCursor, "proxyBypassAddresses", proxyByPassAddresses.toArray(new String[proxyByPassAddresses.size()]));
		}
		pipelineCursor.destroy();
	}
	
	
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// DELETE is not supported on this resource, so the call always ends in this exception.
		throw new MethodNotAllowedException("Method not allowed");
	}
	
	
	/**
	 * Shared by POST and PUT; builds the ProxyBypass from the pipeline and saves it through the
	 * manager bean.
	 */
	private void saveProxyBypass(IData pipeline) throws Exception{
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Returns null when the field is missing, and both null and an empty array lead to an
		// empty list below.
		String[] addresses = IDataUtil.getStringArray(pipelineCursor, "proxyBypassAddresses");
		List<String> proxyBypassAddresses =new ArrayList<String>(0);
		if(addresses != null && addresses.length > 0) {
			// Arrays.asList gives a fixed-size view backed by the request array, so later code
			// must not add or remove entries.
			proxyBypassAddresses = Arrays.asList(addresses);
		} 
		
		ProxyBypass proxyBypass = new ProxyBypass();
		proxyBypass.setProxyBypassAddresses(proxyBypassAddresses);
		// Stamps the ProxyBypass with the name of the user invoking the service, taken from the
		// current InvokeState.
		proxyBypass.setCaller(InvokeState.getCurrentUser().getName());
		
		ProxyBypassManager proxyBypassManager = (ProxyBypassManager) BeanConfigUtil.getInstance().getBean("proxyBypassManager");		
		//save the proxyBypass 
		proxyBypassManager.saveProxyBypass(proxyBypass); 
		
		// Skipped if saveProxyBypass throws, because the exception leaves the method first.
		pipelineCursor.destroy();
	}
}
