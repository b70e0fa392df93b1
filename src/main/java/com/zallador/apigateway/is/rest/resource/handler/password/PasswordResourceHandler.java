/*
 * Exposes master-password administration over REST by delegating to services in the
 * wm.server.internalOutboundPasswords folder. A PUT picks one of three services from the
 * $resourceID pipeline value: update, reset or setExpiry. A GET without a resource id fetches the
 * password properties. The invoked services read and write the same pipeline, so this handler only
 * validates and prepares inputs in it. For an update, that means Base64-decoding both passwords
 * and replacing them as WmSecureString values. The swagger annotations document the paths; POST
 * does nothing and DELETE returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.password;

import com.zallador.apigateway.api.model.swaggerDoc.MasterPasswordExpiryIntervalResponse;
import com.zallador.apigateway.api.model.swaggerDoc.MasterPasswordProperties;
import com.zallador.apigateway.api.model.swaggerDoc.MasterPasswordResetResponse;
import com.zallador.apigateway.api.model.swaggerDoc.MasterPasswordUpdateResponse;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.security.WmSecureString;

import io.swagger.annotations.Authorization;

import java.util.Base64;

public class PasswordResourceHandler implements IResourceHandler {

    /**
     * Folder of the invoked services; the four constants below are service names inside it.
     */
    private static final String STR_OUTBOUND_PASSWORD_ADMINISTRATOR = "wm.server.internalOutboundPasswords";

    private static final String STR_UPDATE_MASTER_PASSWORD = "updateMasterPassword";
	private static final String STR_RESET_MASTER_PASSWORD = "resetAllPasswords";
    private static final String STR_SET_EXPIRATION_INTERVAL = "setMasterExpireInterval";
    private static final String STR_GET_SUMMARY = "getMasterPasswordProperties";

    /**
     * Values matched against $resourceID with case-sensitive equals, so "Update" is not accepted.
     */
    public static final String STR_RESOURCE_UPDATE = "update";
    private static final String STR_RESOURCE_RESET = "reset";
    public static final String STR_RESOURCE_EXPIRY = "setExpiry";
    public static final String OLD_PASSWORD = "oldPassword";
    public static final String NEW_PASSWORD = "newPassword";
    
    /**
     * These paths appear only in the swagger annotations; routing here depends on $resourceID
     * alone.
     */
    private static final String MASTER_PASSWORD_GET_PROPERTIES = "/masterPassword";
    private static final String MASTER_PASSWORD_UPDATE_EXPIRY = "/masterPassword/setExpiry";
    private static final String MASTER_PASSWORD_UPDATE = "/masterPassword/update";
    private static final String MASTER_PASSWORD_RESET = "/masterPassword/reset";
    
    /**
     * POST is a no-op and leaves the pipeline untouched.
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {

    }

    @Override
    @Paths(value = {
    				@Path(value = MASTER_PASSWORD_UPDATE_EXPIRY, operations = 
    						@ApiOperation(value = "Updates the expiry interval of the master password in API Gateway", httpMethod = "PUT"
    				, nickname = "UpdateExpiryInterval", 
    				consumes = "application/json", produces = "application/json", authorizations = { @Authorization(value = "Basic") },
    						params = {
                                    @Parameter(paramType = "body", name = "expireInterval", required = true, dataType = "com.zallador.apigateway.api.model.swaggerDoc.MasterPasswordExpiryInterval"             )},
    						responses = {
    								   @ApiResponse(code = 200, response = MasterPasswordExpiryIntervalResponse.class, message = "This status code indicates that the master password expiry interval has been successfully updated in API Gateway"), 
    								   @ApiResponse(code = 401, message = "This status code indicates that the necessary authentication is not supplied for accessing this resource"),
    								   @ApiResponse(code = 400, message = "This status code indicates that either the required parameters are missing or the parameters passed are incorrect")
    								   }
    						)),
   				@Path(value = MASTER_PASSWORD_UPDATE, operations = 
   						@ApiOperation(value = "Updates the master password in API Gateway.On successful update,"
   								+ "all the old passwords available in the system will be encrypted using this new master password", httpMethod = "PUT"
   						, nickname = "UpdateMasterPassword", 
   						consumes = "application/json", produces = "application/json",authorizations = { @Authorization(value = "Basic")
                                }, params = {
                                        @Parameter(paramType = "body", name = "MasterPasswordUpdate", required = true, dataType = "com.zallador.apigateway.api.model.swaggerDoc.MasterPasswordUpdate")},
                                       
   						responses = {
   								@ApiResponse(code = 200, response = MasterPasswordUpdateResponse.class, message = "This status code indicates that the master password has been successfully updated"), 
   								@ApiResponse(code = 401, message = "This status code indicates that the necessary authentication is not supplied for accessing this resource"),
   								@ApiResponse(code = 400, message = "This status code indicates that either the required parameters are missing or the parameters passed are incorrect")
   								}
   						)),
    				@Path(value = MASTER_PASSWORD_RESET, operations = 
    							@ApiOperation(value = "Resets the master password to the default value in API Gateway."
    									+ "This should be performed when the master password is lost and after a successful reset, it is recommended to change the master password again to a secure value", 
    									httpMethod = "PUT"
    							, nickname = "ResetMasterPassword", produces = "application/json", authorizations = { @Authorization(value = "Basic") } ,
    							
    							responses = {
    									@ApiResponse(code = 200, response = MasterPasswordResetResponse.class, message = "This status code indicates that the master password has been successfully updated to default value."), 
    									@ApiResponse(code = 401, message = "This status code indicates that the necessary authentication is not supplied for accessing this resource"),
    									@ApiResponse(code = 400, message = "This status code indicates that either the required parameters are missing or the parameters passed are incorrect")
    									}
    							))
    })
    public void handlePutRequest(IData pipeline) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();
        String resourceId = IDataUtil.getString(pipelineCursor, "$resourceID");
        // A PUT on the bare resource, with no sub-resource id, is refused.
        if (resourceId == null) {
            throw new MethodNotAllowedException("");
        }
        if (STR_RESOURCE_UPDATE.equals(resourceId)) {
            String encodedOldPassword = IDataUtil.getString(pipelineCursor, OLD_PASSWORD);
            String encodedNewPassword = IDataUtil.getString(pipelineCursor, NEW_PASSWORD);
            // Both passwords are required, and the check runs before any decoding, so a missing
            // field gives BadRequestException rather than a decoding error.
            if (encodedOldPassword == null || encodedNewPassword == null) {
                throw new BadRequestException("Mandatory params is missing in payload");
            }
            // The standard Base64 decoder is used, and the bytes are read as UTF-8; for example
            // "YWJj" decodes to "abc". Input that is not valid Base64 makes the decoder throw
            // IllegalArgumentException.
            String decodedOldPassword = new String(Base64.getDecoder().decode(encodedOldPassword), "UTF-8");
            String decodedNewPassword = new String(Base64.getDecoder().decode(encodedNewPassword), "UTF-8");
            // The decoded values overwrite the encoded strings under the same keys. The update
            // service therefore reads plain-text passwords, wrapped in WmSecureString.
            IDataUtil.put(pipelineCursor, OLD_PASSWORD, new WmSecureString(decodedOldPassword));
            IDataUtil.put(pipelineCursor, NEW_PASSWORD, new WmSecureString(decodedNewPassword));
            Service.doInvoke(STR_OUTBOUND_PASSWORD_ADMINISTRATOR, STR_UPDATE_MASTER_PASSWORD, pipeline);
        } else if (STR_RESOURCE_RESET.equals(resourceId)) {
        	// Reset takes no payload, and the pipeline is passed on as received.
        	Service.doInvoke(STR_OUTBOUND_PASSWORD_ADMINISTRATOR, STR_RESET_MASTER_PASSWORD, pipeline);
        } else if (STR_RESOURCE_EXPIRY.equals(resourceId)) {
            // The expiry service reads its interval from the pipeline as sent. The annotation
            // documents it as the expireInterval body field.
            Service.doInvoke(STR_OUTBOUND_PASSWORD_ADMINISTRATOR, STR_SET_EXPIRATION_INTERVAL, pipeline);
        } else {
            // Any other sub-resource id is a bad request rather than a not-allowed method.
            throw new BadRequestException("Not a valid resource");
        }
    }
    
    @Override
	@Path(value = MASTER_PASSWORD_GET_PROPERTIES, operations = 
			@ApiOperation(value = "This retrieves the master password properties in API Gateway.", 
			httpMethod = "GET",
			nickname = "getMasterPasswordProperties", 
			consumes = "application/json", 
			produces = "application/json",
			authorizations = { @Authorization(value = "Basic") }, 
			responses = {
					   @ApiResponse(code = 200, response = MasterPasswordProperties.class, message = "This status code indicates that the master password properties are retrieved successfully"), 
					   @ApiResponse(code = 401, message = "This status code indicates that the necessary authentication is not supplied for accessing this resource")
					   })
			)
	public void handleGetRequest(IData pipeline) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();
        String resourceId = IDataUtil.getString(pipelineCursor, "$resourceID");
        // Only the bare resource supports GET; a GET with any sub-resource id is refused.
        if (resourceId == null) { 
            Service.doInvoke(STR_OUTBOUND_PASSWORD_ADMINISTRATOR, STR_GET_SUMMARY, pipeline);
        } else {
            throw new MethodNotAllowedException("");
        }
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // DELETE performs nothing and reports 0.
        return 0;
    }
}
