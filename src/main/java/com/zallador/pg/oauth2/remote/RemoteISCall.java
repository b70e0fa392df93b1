package com.zallador.pg.oauth2.remote;

import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class RemoteISCall<T> {
    private static final String secEventType = "AUTHENTICATION";
    private static final String FAILURE = "FAILURE";
    private final String authServer;

    public RemoteISCall(String authServer) {
        this.authServer = authServer;
    }

    public T call(String service, RemoteConfigStore.IDataOutputWriter<T> writer, RemoteConfigStore.IDataInput dataInput) {
        // The input lambda runs here, once per call.
        IData input = dataInput.getInput();
        IDataMap pipe = new IDataMap(input);
        String msg;
        User stateUser = null, sessionUser = null;
        Session session = InvokeState.getCurrentSession();
        if (session != null) sessionUser = session.getUser();

        User adminUser = UserManager.getUser("Administrator");


        // Changes the session user only if a session exists and its user is not an administrator;
        // the original was saved in sessionUser above so it can be restored.
        setSessionUser(adminUser);

        stateUser = InvokeState.getCurrentUser();
        // Applies the same rule to the invoke-state user, whose original value, possibly null, is
        // kept in stateUser.
        if (stateUser == null || !stateUser.isAdministrator()) {
            InvokeState.setCurrentUser(adminUser);
        }

        // Control keys of the remote invoke: the alias to reach, the target service, the session
        // scope and the close flag.
        pipe.put("$close", "true");
        pipe.put("$alias", authServer);
        pipe.put("$service", service);
        pipe.put("$scope", "SESSION");

        IData output = null;
        try {
            output = CommonUtils.invokeISServiceRuntime("pub.remote", "invoke", pipe.getIData());
        } catch (Throwable t) {
            // Records HTTP code 500 with its recommended reason, error "28" and message key
            // ISS.0010.8050, with the alias and the cause as arguments; the same message is
            // formatted again for the server error log.
            setError("500", null, "28", "ISS.0010.8050", new String[]{authServer, t.getLocalizedMessage()});
            msg = OAuthUtil.formatMessage("ISS.0010.8050", new String[]{authServer, t.getLocalizedMessage()}, true);
            Server.logError(Server.getErrorText(t), msg);

            return null;
        } finally {
            // Runs on both success and failure, so the users swapped in above never outlive this
            // call.
            if (session != null) session.setUser(sessionUser);
            InvokeState.setCurrentUser(stateUser);
        }

        if (output == null) return null;

        IDataMap outpipe = new IDataMap(output);

        // The remote side reports failure as an oauth_error document in the output, not as an
        // exception. It is copied onto the local invoke state and written to the security audit
        // log as an AUTHENTICATION FAILURE event.
        IData oauthError = outpipe.getAsIData("oauth_error");
        if (oauthError == null) {
            return writer.write(outpipe.getIData());
        } else {
            InvokeState.getCurrentState().setOAuthError(oauthError);
            IDataMap err = new IDataMap(oauthError);
            Object args = err.get("msgArgs");
            String msg2 = OAuthUtil.formatMessage(err.getAsString("msgKey"), args == null ? null : (Object[]) args, true);
            AuditLogManager.securityLog(secEventType, msg2, FAILURE);
            return null;
        }

    }

    private void setSessionUser(User adminUser) {
        Session session = InvokeState.getCurrentSession();

        if (session == null) return;
        User sessionUser = null;

        sessionUser = session.getUser();
        if (sessionUser == null || !sessionUser.isAdministrator()) {
            session.setUser(adminUser);
        }
    }

    public void callOneWay(String service, RemoteConfigStore.IDataInput input) {
        // The writer ignores the output, but errors are still recorded by call.
        call(service, c -> null, input);
    }

    private static void setError(String code, String reason, String error, String msgKey, String[] args) {
        // A null reason is derived from the HTTP code, so "500" gets the standard reason text for
        // 500.
        if (reason == null) reason = HTTPServerUtil.getRecomendedReason(code);
        InvokeState.getCurrentState().setOAuthError(IDataFactory.create(new Object[][]{
                {"code", code}, {"reason", reason}, {"error", error},
                {"msgKey", msgKey}, {"msgArgs", args}
        }));
    }
}
