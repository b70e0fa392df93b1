/*
 * Declares the REST operations for mobile application configurations through annotations alone.
 * The PUT and GET handlers carry @Path metadata for /configurations/mobileApp, and every handler
 * body leaves the pipeline untouched. The Swagger-style annotations give each operation's HTTP
 * method, nickname, Basic authorization, JSON media types, parameters and response codes.
 */
package com.zallador.apigateway.is.rest.resource.handler.swagger;

import com.zallador.apigateway.api.model.swaggerDoc.MobileApplicationConfiguration;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.wm.data.IData;

import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletResponse;

/**
 * Describes the REST operations for saving and reading the mobile application configurations.
 * 
 */

public class MobileApplicationsResourceHandler implements IResourceHandler {

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    /**
     * Describes PUT with a required JSON body parameter named mobileApp of type
     * MobileApplicationConfiguration. It answers 200 with that type, or 401, 405 or 400.
     */
    @Override
    @Path(operations = @ApiOperation(httpMethod = "PUT", nickname = "saveMobileApplicationConfigurations", authorizations = @Authorization("Basic"),
    responses = {@ApiResponse(code = HttpServletResponse.SC_OK, response = MobileApplicationConfiguration.class), @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED),
    		@ApiResponse(code = HttpServletResponse.SC_METHOD_NOT_ALLOWED),@ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST)},
    produces = "application/json",
    consumes = "application/json", params = {@Parameter(name = "mobileApp", paramType = "body", required = true, dataType = "com.zallador.apigateway.api.model.swaggerDoc.MobileApplicationConfiguration" )} ),
    		value = "/configurations/mobileApp")
    public void handlePutRequest(IData pipeline) throws Exception {
    	
    }

    /**
     * Describes GET on the same path with no parameters, answering 200 with a
     * MobileApplicationConfiguration, or 400 or 401.
     */
    @Override
    @Path(operations = @ApiOperation(httpMethod = "GET", nickname = "getMobileApplicationConfigurations", authorizations = @Authorization("Basic"),
    responses = {@ApiResponse(code = HttpServletResponse.SC_OK, response = MobileApplicationConfiguration.class),@ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST),
    		@ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED)},
    produces = "application/json",
    consumes = "application/json"), value = "/configurations/mobileApp")
    			public void handleGetRequest(IData pipeline) throws Exception {
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // Returns 0 without looking at the pipeline.
        return 0;
    }
}
