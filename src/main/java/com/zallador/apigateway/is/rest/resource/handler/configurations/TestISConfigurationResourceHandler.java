/*
 * Tests an Integration Server or portal URL: POST reads credentials and a target URL, then
 * resolves the password through a password-store handle derived from the configuration name,
 * portal ID or stage ID. It sets the error text for the request and performs an authenticated GET.
 * The result goes into the pipeline as a boolean "status" plus either the 200 response code or a
 * 500 error. handlePostRequest must set HTTP_STATUS_ERROR_MESSAGE before validateISURL runs,
 * because every error path reads it.
 */
package com.zallador.apigateway.is.rest.resource.handler.configurations;

import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.axiom.util.base64.Base64Utils;
import org.apache.commons.lang.StringUtils;

public class TestISConfigurationResourceHandler implements IResourceHandler {
    /**
     * Used to reject URLs whose host is on the deny list.
     */
    private static LogUtils log = new LogUtils(TestISConfigurationResourceHandler.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();
    /**
     * Provides the masked placeholder value for a handle, which getPassword compares with the
     * incoming password.
     */
    private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();
    /**
     * Looked up from the bean configuration when the handler is constructed; getPassword uses it
     * to fetch stored passwords.
     */
    IPasswordManager passMan = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
    public static final int HTTP_STATUS_200 = 200;
    public static final int HTTP_STATUS_500 = 500;
    public static final int HTTP_STATUS_401 = 401;
    public static final int HTTP_STATUS_403 = 403;
    public static final String HTTP_STATUS_IS_MESSAGE = " Integration Server test failed ";
    public static final String HTTP_STATUS_PORTAL_MESSAGE = " Portal configuration test failed ";
    /**
     * Instance field set on each POST to the portal or Integration Server text, then used by every
     * error response in validateISURL.
     */
    public String HTTP_STATUS_ERROR_MESSAGE = "";

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String stageId = IDataUtil.getString(pipelineCursor, "stageId");
        String isConfigName = IDataUtil.getString(pipelineCursor, "name");
        String portalId = IDataUtil.getString(pipelineCursor, "portalId");
        boolean isPortal = IDataUtil.getBoolean(pipelineCursor, "isPortal");
        String isURL = IDataUtil.getString(pipelineCursor, "url");
        String userName = IDataUtil.getString(pipelineCursor, "username");
        String password = IDataUtil.getString(pipelineCursor, "password");
        // A Base64-encoded password is decoded as UTF-8 before the placeholder comparison.
        if (CommonUtils.isBase64Encoded(password)) {
            password= new String(Base64Utils.decode(password),
                    StandardCharsets.UTF_8);
        }

        String passwordHandle = null;
        // The configuration name takes precedence over the portal ID, which takes precedence over
        // the stage ID. Name "dev1" gives "IS_PWD_HANDLEdev1" and portal ID "p7" gives
        // "p7APIPORTAL"; if all three are empty the handle stays null.
        if(StringUtils.isNotEmpty(isConfigName)){
            passwordHandle =  "IS_PWD_HANDLE" + isConfigName;
        } else if(StringUtils.isNotEmpty(portalId)){
            passwordHandle =  portalId+"APIPORTAL";
        } else if(StringUtils.isNotEmpty(stageId)){
            passwordHandle =  stageId;
        }
        
		if (isPortal) {
			HTTP_STATUS_ERROR_MESSAGE = HTTP_STATUS_PORTAL_MESSAGE;
		} else {
			HTTP_STATUS_ERROR_MESSAGE = HTTP_STATUS_IS_MESSAGE;
		}
		// getPassword runs before validateISURL, so a failed store lookup throws before the URL is
		// even checked.
		validateISURL(pipeline, userName, getPassword(password, passwordHandle), isURL);

    }

    private void validateISURL(IData pipeline, String username, String password, String url) throws Exception {
        // Both aliases are read before the pipeline is cleared below.
        IDataCursor pipelineCursor = pipeline.getCursor();
        String  keystoreAlias = IDataUtil.getString(pipelineCursor, "keystoreAlias");
        String keyAlias = IDataUtil.getString(pipelineCursor, "keyAlias");
        if (url == null) {
            throw new BadRequestException("The url parameter is required.");
        }
        url = URLDecoder.decode(url, "UTF-8");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        // Any exception raised by logAndThrowException is rethrown as a BadRequestException with
        // the same message.
        if (BaseCommonUtils.isIPDenied(url)) {
            try {
                log.logAndThrowException("0001.0199", new Object[] { url }, "info", "badRequest");
            } catch (Exception e) {
                throw new BadRequestException(e.getMessage());
            }
        }
        try {
            // When both credentials are empty, no request is made and a 500 is written without
            // setting "status"; a single empty value still proceeds.
            if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
                responseUtils.populateErrorResponse(HTTP_STATUS_500, new Exception(HTTP_STATUS_ERROR_MESSAGE),
                        pipeline);
                return;
            }
            IData auth = com.zallador.apigateway.is.util.CommonUtils.createAuthIData(username, password);
            IData invokeResponseData = com.zallador.apigateway.is.util.CommonUtils.invokeGatewayClient(url, "get",
                    auth, null, null, null, keystoreAlias, keyAlias);
            IDataCursor resultCursor = invokeResponseData.getCursor();
            IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
            // A missing or non-numeric status throws here and is handled by the catch below. Only
            // exactly 200 counts as success, so 201 or 302 fall through to "FAILED".
            int responseCode = Integer.parseInt(IDataUtil.getString(header, "status"));
            if (responseCode == HTTP_STATUS_200) {
                IDataUtil.put(pipeline.getCursor(), "status", true);
                setResponse(responseCode);
            } else {
                String responseStatus = null;
                // A 401 or 403 on an Integration Server test yields " Integration Server test
                // failed : Unauthorized user".
                if (responseCode == HTTP_STATUS_401 || responseCode == HTTP_STATUS_403) {
                    responseStatus = HTTP_STATUS_ERROR_MESSAGE + ": Unauthorized user";
                } else {
                    responseStatus = "FAILED";
                }
                IDataUtil.put(pipeline.getCursor(), "status", false);
                responseUtils.populateErrorResponse(HTTP_STATUS_500, new Exception(responseStatus),
                        pipeline);
            }
        } catch (Exception e) {
            // Any failure in the call or in parsing the response marks status false and returns
            // the generic per-request message.
            IDataUtil.put(pipeline.getCursor(), "status", false);
            responseUtils.populateErrorResponse(HTTP_STATUS_500, new Exception(HTTP_STATUS_ERROR_MESSAGE),
                    pipeline);
        }
    }

    /**
     * Records the success code on the shared response utility instance.
     */
    private void setResponse(int responseCode) {
        APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(responseCode);

    }

    /**
     * Only POST performs the test; the other verbs do nothing.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {

    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {

    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }

    // When the client sends back the masked placeholder, use the stored password instead
    private String getPassword(String incomingPassword, String passwordHandle) {
        // If the incoming value equals the masked placeholder for this handle, the real password
        // is fetched from the store and a failure names the handle. Any other value is used as
        // typed.
        if (maskedPwdReader.readSecret(passwordHandle).equals(incomingPassword)) {
            try {
                return passMan.retrievePassword(passwordHandle);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to retrieve the stored password for " + passwordHandle, e);
            }
        } else {
            return incomingPassword;
        }
    }
}
