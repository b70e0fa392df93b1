/*
 * Handles an authorization request. After the same HTTPS-aware client validation as the token
 * flow, it runs the authorize service either in this server or on the server named by the auth
 * server alias. It then enriches the pipeline with a scopeDetails list and, when a session exists,
 * the session's secure CSRF token. A BadRequestException is logged and written into the pipeline
 * as an HTTP 400 error response; other exceptions propagate, and no cleanup of the pipeline is
 * done.
 */
package com.zallador.apigateway.is.oauth2;

import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.AuthorizationUtil;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.config.Scope;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.remote.RemoteISCall;
import com.zallador.pg.utils.Utils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class AuthorizeHelper {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthorizeHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    public void authorize(IData pipeline) throws Exception {

        APIGatewayServiceResponseUtils apiGatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();

        try {
            boolean isHTTPSRequire = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_oauth2_isHTTPS"));
            LOG_RES.logger().debugString(() -> "The value of pg_oauth2_isHTTPS is " + isHTTPSRequire);
            AuthorizationUtil.validateClient(pipeline, isHTTPSRequire);
            String authServer = Config.getProperty("local", "watt.server.oauth.authServer.alias");
            // The property defaults to local when unset, which runs the service in-process; any
            // other value is passed on as the alias of a remote server.
            if ("local".equals(authServer)) {
                localAuthorize(pipeline);
            } else {
                remoteAuthorize(authServer, pipeline);
            }

            // Fetch the secure CSRF token from the session, if any,
            // and add it to the pipeline
            InvokeState invokeState = InvokeState.getCurrentState();
            // The CSRF step is skipped without error when there is no invocation state or no
            // session, so the authorize result already in the pipeline still stands.
            if (invokeState == null) {
                return;
            }
            Session session = invokeState.getSession();
            if (session == null) {
                return;
            }

            pipeline.getCursor().insertAfter("X-CSRF-TOKEN", session.get("secureCSRFToken"));

        } catch (BadRequestException ex) {
            LOG_RES.logger().errorStackTrace(ex.getMessage(), ex);
            apiGatewayServiceResponseUtils.populateErrorResponse(HttpURLConnection.HTTP_BAD_REQUEST, ex, pipeline);
        }

    }

    private void localAuthorize(IData pipeline) throws Exception {

        CommonUtils.invokeISServiceRuntime("pub.oauth", "authorize", pipeline);

        populateResult(pipeline);
    }

    public void remoteAuthorize(String authServer, IData pipeline) {

        // The response mapper returns the remote output as-is and the supplier hands over the
        // whole pipeline as input; the output is then merged into the caller's pipeline so
        // populateResult sees the returned scopes.
        IData outPipe = new RemoteISCall<IData>(authServer).call("pub.oauth:authorize", out -> out, () -> pipeline);

        IDataUtil.merge(outPipe, pipeline);

        populateResult(pipeline);

    }

    private void populateResult(IData pipeline) {

        IDataMap pipe = new IDataMap(pipeline);
        String[] scopes = pipe.getAsStringArray("scopes");

        // When there are no scopes, no scopeDetails key is written at all.
        if (scopes == null || scopes.length == 0) {
            return;
        }

        List<IData> scopeDetails = new ArrayList<>();

        for (String scope : scopes) {

            IData scopeDetail = IDataFactory.create();

            IDataUtil.put(scopeDetail.getCursor(), "scopeName", scope);

            Scope isScope = ConfigStore.getInstance().getScopeMapping(scope);
            // Scopes without a mapping are dropped: for scopes a and b where only a is mapped,
            // scopeDetails holds one entry with scopeName a and the description of a as
            // scopeValues.
            if (isScope != null) {
                String scopeDisplayName = isScope.getDescription();
                IDataUtil.put(scopeDetail.getCursor(), "scopeValues", scopeDisplayName);

                scopeDetails.add(scopeDetail);
            }
        }

        IDataUtil.put(pipeline.getCursor(), "scopeDetails", scopeDetails.toArray(new IData[scopeDetails.size()]));
    }
}
