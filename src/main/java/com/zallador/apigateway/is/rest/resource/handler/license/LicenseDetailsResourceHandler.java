/*
 * Serves the /is/license REST resource. GET gathers license data from four Integration Server
 * query services and places it in the pipeline. PUT passes one or both supplied license file paths
 * to an admin service and reports the outcome. Both methods work only on the pipeline document the
 * caller hands in, reading request fields from it and leaving response fields in it. POST and
 * DELETE are refused with MethodNotAllowedException.
 */
package com.zallador.apigateway.is.rest.resource.handler.license;

import com.zallador.apigateway.api.model.swaggerDoc.is.LicenseDetail;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import org.apache.commons.lang.StringUtils;

/**
 * This Class is responsible for interacting with REST API call to get/update License Details. Its PUT path is
 * /is/license, GET path is /is/license
 *
 */
public class LicenseDetailsResourceHandler implements IResourceHandler {

    /**
     * Updates the license details/file path of API Gateway servers.
     *
     * @description <br>PUT /is/license <br>
     * Updates the license file paths of API Gateway servers
     *
     * @param pipeline
     * @throws Exception
     */
    @Override
    @Path(value = "/is/license", operations = @ApiOperation(httpMethod = "PUT",
            authorizations = @Authorization("Basic"), nickname = "updateLicenseDetails",
            value = "Updates the license details in API Gateway.", consumes = "application/json",
            produces = "application/json",
            params = @Parameter(value = "The request payload for updating license details in APIGateway.",
                    name = "body", required = true, paramType = "body",
                    dataType = "com.zallador.apigateway.api.model.swaggerDoc.is.LicenseDetail", addExamples = true),
            responses = {@ApiResponse(code = 200,
                    message = "This status code indicates that the configured license details have been successfully persisted in API Gateway."),
                    @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                    @ApiResponse(code = 401,
                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                    @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                    @ApiResponse(code = 405,
                            message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                    @ApiResponse(code = 500,
                            message = "This status code indicates an error occurred while persisting the license details in API Gateway.")}))
    public void handlePutRequest(IData pipeline) throws Exception {
        // The cursor is taken before the pipeline is cleared and is reused afterwards to write the
        // result fields onto the same pipeline object.
        IDataCursor cursor = pipeline.getCursor();

        // Either request field may be absent; IDataUtil.getString then yields null, which the
        // empty checks below treat like an empty string.
        String apigatewayLicensePath = IDataUtil.getString(cursor, "APIGatewayLicensePath");
        String terraCottaLicensePath = IDataUtil.getString(cursor, "TerraCottaLicensePath");

        // Either path alone is enough; the request is rejected before any service runs only when
        // both paths are null or empty.
        if (StringUtils.isEmpty(apigatewayLicensePath) && StringUtils.isEmpty(terraCottaLicensePath)) {
            throw new BadRequestException("No license path provided.");
        }

        // Set license info
        IData input = IDataFactory.create();
        // A fresh input document carries only the settings being changed, so a path left empty is
        // not written and the admin service receives no key for it.
        IDataCursor inputCursor = input.getCursor();
        if (StringUtils.isNotEmpty(apigatewayLicensePath)) {
            // The API Gateway path is passed under the key LicenseKeyFile rather than under its
            // request field name.
            IDataUtil.put(inputCursor, "LicenseKeyFile", apigatewayLicensePath);
        }
        if (StringUtils.isNotEmpty(terraCottaLicensePath)) {
            // The Terracotta path is passed under a server property name rather than under its
            // request field name.
            IDataUtil.put(inputCursor, "watt.server.terracotta.license.path", terraCottaLicensePath);
        }

        // The returned document is not kept; status and message are read below from the same input
        // document that was handed to the service.
        Service.doInvoke("wm.server.admin", "setAllLicenseSettings", input);

        boolean isSuccess = true;
        // Success is assumed unless status equals FAILURE in any letter case, so a missing status
        // or any other value leaves isSuccess true, while "failure" sets it false.
        if ("FAILURE".equalsIgnoreCase(IDataUtil.getString(inputCursor, "status"))) {
            isSuccess = false;
        }
        // The message is passed through exactly as read and may be null when no message field is
        // present.
        String message = IDataUtil.getString(inputCursor, "message");

        // Clearing must come before the two puts below; if it came after them it would also remove
        // isSuccess and message, leaving an empty response.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        IDataUtil.put(cursor, "isSuccess", isSuccess);
        IDataUtil.put(cursor, "message", message);
    }

    /**
     * fetches the license details/file path of API Gateway servers.
     *
     * @description <br>GET /is/license <br>
     * fetches the license details of API Gateway servers
     * The format of response will have license parameters, expiry date, license settings
     *
     * @param pipeline
     * @throws Exception
     */
    @Override
    @Path(value = "/is/license", operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"),
            nickname = "getLicenseDetails", value = "Retrieves the license details from API Gateway.",
            produces = "application/json",
            responses = {@ApiResponse(code = 200,
                    message = "This status code indicates that the license has been successfully retrieved from API Gateway.",
                    response = LicenseDetail.class, addExamples = true),
                    @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                    @ApiResponse(code = 401,
                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                    @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                    @ApiResponse(code = 405,
                            message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                    @ApiResponse(code = 500,
                            message = "This status code indicates an error occurred while fetching the configured license details from API Gateway.")}))
    public void handleGetRequest(IData pipeline) throws Exception {
        // Each query service is called with its own empty input document, and only its named
        // top-level field is copied into the pipeline.
        IData getLicenseInfo = Service.doInvoke("wm.server.query", "getLicenseInfo", IDataFactory.create());
        IDataUtil.put(pipeline.getCursor(), "LicenseInfo", IDataUtil.get(getLicenseInfo.getCursor(), "LicenseInfo"));

        // The license details are copied under the same key name the query service used.
        IData getLicenseDetails = Service.doInvoke("wm.server.query", "getLicenseDetails", IDataFactory.create());
        IDataUtil.put(pipeline.getCursor(), "LicenseDetails",
                IDataUtil.get(getLicenseDetails.getCursor(), "LicenseDetails"));

        // The Terracotta data is not passed through as it is but reshaped below into a new
        // document whose keys contain spaces.
        IData terracottaLicenseInformation =
                Service.doInvoke("wm.server.query", "getTerracottaLicenseInformation", IDataFactory.create());
        IDataCursor terracottaCursor = terracottaLicenseInformation.getCursor();

        IData terracottaLicenseInfoOutput = IDataFactory.create();
        IDataCursor terracottaOutCursor = terracottaLicenseInfoOutput.getCursor();
        // The license-file value is read once here and again for the settings document further
        // down.
        IDataUtil.put(terracottaOutCursor, "License File",
                IDataUtil.get(terracottaCursor, "terracottaLicenseFileSet"));

        // The flag is turned into text, so a true value appears as BigMemory set to yes and false
        // as no.
        boolean isBigMemoryLicensed = IDataUtil.getBoolean(terracottaCursor, "isBigMemoryLicensed");
        IDataUtil.put(terracottaOutCursor, "BigMemory", isBigMemoryLicensed ? "yes" : "no");
        IDataUtil.put(terracottaOutCursor, "Expiration Date", IDataUtil.get(terracottaCursor, "expirationDate"));

        // The reshaped document becomes the TerracottaLicenseInformation field of the response.
        IDataUtil.put(pipeline.getCursor(), "TerracottaLicenseInformation", terracottaLicenseInfoOutput);

        IData licenseSettings = Service.doInvoke("wm.server.query", "getLicenseSettings", IDataFactory.create());
        IDataCursor licenseSettingsCursor = licenseSettings.getCursor();
        // The Terracotta license-file value is also added into the settings document, so
        // LicenseSettings carries it alongside the server's own settings; this relies on the
        // Terracotta query having run first.
        IDataUtil.put(licenseSettingsCursor, "terracottaLicenseFileSet",
                IDataUtil.get(terracottaCursor, "terracottaLicenseFileSet"));
        IDataUtil.put(pipeline.getCursor(), "LicenseSettings", licenseSettings);
    }

    /**
     * This method throws method not allowed exceptions and this request is not supported
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        // POST is not supported on this resource; the exception names the handler and method.
        throw new MethodNotAllowedException("LicenseDetailsResourceHandler.handlePostRequest");
    }

    /**
     * This method throws method not allowed exceptions and this request is not supported
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // DELETE is refused the same way, so no int result is ever returned.
        throw new MethodNotAllowedException("LicenseDetailsResourceHandler.handleDeleteRequest");
    }
}
