/*
 * Serves a token request. It reads whether HTTPS is required from the extended configuration,
 * validates the client against the request data, and may authenticate a legacy client_credentials
 * caller from body fields. It then asks the OAuth2 manager bean to write the token into the same
 * IData. A BadRequestException from any of these steps is logged and turned into an HTTP 400 error
 * response in the IData, while other exceptions propagate. In every case the finally block strips
 * the pipeline, callStack, contentStream and client_secret entries before the IData is returned.
 */
package com.zallador.apigateway.is.oauth2;

import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.AuthorizationUtil;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;

import java.net.HttpURLConnection;

public class AccessTokenHelper {

    /**
     * Keys for the client credentials sent in the request body; CLIENT_SECRET is also the key
     * deleted in the cleanup step.
     */
    private static String CLIENT_ID = "client_id";
    private static String CLIENT_SECRET = "client_secret";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AccessTokenHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Both managers are looked up by bean name each time an instance is created, so the bean
     * configuration must already be initialised before construction.
     */
    private final IOAuth2Manager oAuthManager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
    private final IAuthenticationManager authManager = (IAuthenticationManager) BeanConfigUtil.getInstance().getBean("authenticationManager");


    public void getAccessToken(IData idata) throws Exception{

        APIGatewayServiceResponseUtils apiGatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();

        try {
            // A missing or non-true property value parses to false, so HTTPS enforcement is off
            // unless the property is set to true.
            boolean isHTTPSRequire = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_oauth2_isHTTPS"));
            LOG_RES.logger().debugString(()->"The value of pg_oauth2_isHTTPS is " + isHTTPSRequire);
            AuthorizationUtil.validateClient(idata,isHTTPSRequire);
            // Runs after validation and before fetchAccessToken, so a client authenticated from
            // the body is already the current user when the token is fetched.
            supportOldClientCredentialsFlow(idata);
            oAuthManager.fetchAccessToken(idata);

        }catch (BadRequestException ex){
            LOG_RES.logger().errorStackTrace(ex.getMessage(), ex);
            apiGatewayServiceResponseUtils.populateErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST,ex, idata);
        } finally {
            removeUnwantedElementsFromIdata(idata);
        }
    }

    private void supportOldClientCredentialsFlow(IData idata) {
        IDataCursor cursor = idata.getCursor();
        String grantType = IDataUtil.getString(cursor, "grant_type");
        // Any other grant type, or a missing one, leaves both the IData and the current user
        // untouched.
        if (!"client_credentials".equals(grantType)) {
            return;
        }

        // Legacy client credentials flow: when the request carries no
        // Authorization header, authenticate the client with the client_id
        // and client_secret sent in the body and make it the current user
        boolean result = false;
        InvokeState is = InvokeState.getCurrentState();
        ProtocolInfoIf pi = is.getProtocolInfoIf();

        if (pi instanceof ProtocolState) {
            ProtocolState ps = (ProtocolState) pi;
            HttpHeader reqHdr = ps.getReqHdr();
            if (reqHdr != null) {
                String authHdr = reqHdr.getFieldValue("Authorization");

                if (authHdr == null) {
                    String clientID = IDataUtil.getString(cursor, CLIENT_ID);
                    String clientSecret = IDataUtil.getString(cursor, CLIENT_SECRET);
                    // Both values must be present; with only one of them no authentication is
                    // attempted and the current user stays as it was.
                    if (clientID != null && clientSecret != null) {
                        result = authManager.isUserAuthenticated(null, clientID, clientSecret.toCharArray());

                        // If that worked
                        if (result) {
                            User clientUser = new User(clientID);
                            InvokeState.setCurrentUser(clientUser);
                        }
                    }
                }
            }
        }
    }

    /**
     *  This method removes data from the idata which is not required for downstream services (pipeline, contentStream etc.)
     *  It also removes the client secret.
     *
     * @param idata
     */
    private void removeUnwantedElementsFromIdata(IData idata) {
        if (idata != null) {
            IDataCursor cursor = idata.getCursor();
            IDataUtil.remove(cursor, "pipeline");
            IDataUtil.remove(cursor, CLIENT_SECRET);
            IDataUtil.remove(cursor,"callStack");
            IDataUtil.remove(cursor,"contentStream");
        }
    }

}
