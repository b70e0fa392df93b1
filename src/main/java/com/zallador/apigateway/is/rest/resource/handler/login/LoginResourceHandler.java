/*
 * Handles login and logout GET requests by forwarding either credentials or a session id to a
 * remote URL taken from the pipeline, then writing the outcome back into the pipeline.
 * handleGetRequest routes to doISLogoff or validateUser. Login decodes Base64 credentials, sends
 * them as Basic authorization through a Jersey client, and on 200 pulls the ssnid value out of the
 * Set-Cookie headers. Both paths store a status string, set the HTTP response code through
 * APIGatewayServiceResponseUtils, record an audit event through CoreUtils and close their client
 * in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.login;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.is.managers.ISUserManagerImpl;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class LoginResourceHandler implements IResourceHandler {

    public static final int HTTP_STATUS_200 = 200;
    public static final int HTTP_STATUS_500 = 500;
    public static final String SET_COOKIE = "Set-Cookie";
    public static final int HTTP_STATUS_401 = 401;
    public static final int HTTP_STATUS_403 = 403;
    /**
     * Serves as the pipeline key for the session id, as the substring searched for in Set-Cookie
     * segments, and as the cookie name sent on logout.
     */
    public static final String SSN_ID = "ssnid";
    /**
     * Separator within a cookie segment; login takes the piece after the first '=' as the session
     * id.
     */
    public static final String EQUAL = "=";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(LoginResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Looked up once at class load from the bean registry; it is read only when resolving the
     * Administrator password-change flag.
     */
    private static final IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    /**
     * Key in the "misc" configuration; a value equal to "true" in any case means the Administrator
     * password counts as already changed.
     */
    private static final String STR_IS_PASSWORD_CHANGED = "isUserPasswordChanged";
    private static final String STR_CHANGE_ON_LOGIN = "changePasswordOnLogin";
    private static final String STR_YES = "Yes";
    private static final String STR_NO = "No";

    /**
     * Only GET does work here; POST and PUT always throw UnsupportedOperationException.
     */
    @Override public void handlePostRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override public void handlePutRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String user = IDataUtil.getString(pipelineCursor, "user");
        String password = IDataUtil.getString(pipelineCursor, "pwd");
        String loginUrl = IDataUtil.getString(pipelineCursor, "loginURL");
        String logoutUrl = IDataUtil.getString(pipelineCursor, "logoutUrl");
        String inputSsnid = IDataUtil.getString(pipelineCursor, "ssnid");
        // Logout needs both logoutUrl and ssnid to be non-empty; if either is missing the request
        // is treated as a login, even when an ssnid was supplied.
        if (!StringUtils.isEmpty(logoutUrl) && !StringUtils.isEmpty(inputSsnid)) {
            doISLogoff(inputSsnid, logoutUrl, pipelineCursor);
        } else {
            validateUser(pipeline, user, password, loginUrl);
        }

    }

    /**
     * user and pwd arrive Base64 encoded and loginURL arrives URL-encoded; these are decoded
     * before the try block, so a null or malformed value throws to the caller instead of yielding
     * a 500 status.
     */
    private void validateUser(final IData pipeline, final String user, final String password,
        String loginUrl) throws UnsupportedEncodingException {
        ClientConfig clientConfig = new ClientConfig();
        final String userName = new String(Base64.getDecoder().decode(user), StandardCharsets.UTF_8);
        final String encodedPwd = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
        loginUrl = URLDecoder.decode(loginUrl, "UTF-8");
        // Decoded name and password are joined with a colon and Base64 encoded again, e.g. "admin"
        // and "pw" become "Basic " plus the encoding of "admin:pw".
        final String authHeader = "Basic " + Base64.getEncoder()
            .encodeToString((userName + ":" + encodedPwd).getBytes(StandardCharsets.UTF_8));
        String ssnId = null;
        String status = null;
        Client client = null;
        JsonObject payload = new JsonObject();
        payload.addProperty("user", userName);
        try {
            // The prefix check is case-sensitive and covers only http: and https:, so any other
            // scheme leaves client null and takes the 500 branch below.
            if (loginUrl.startsWith("http:")) {
                logger.debugString("http connection");
                client = ClientBuilder.newClient(clientConfig);
            } else if (loginUrl.startsWith("https:")) {
                logger.debugString("https connection");
                // https requests use a fresh TLSv1.2 context from getSSLContext plus the hostname
                // verifier from SSLContextUtil.
                client = ClientBuilder.newBuilder()
                    .withConfig(clientConfig)
                    .hostnameVerifier(SSLContextUtil.getHostNameVerifier())
                    .sslContext(getSSLContext())
                    .build();
            }
            // The raw inputs are tested, so the call proceeds unless both user and pwd are empty.
            if (client != null && !(StringUtils.isEmpty(user) && StringUtils.isEmpty(password))) {
                WebTarget webTarget = client.target(loginUrl);
                LOG_RES.logger().infoString((ILogger.LazyDebugString) () -> "login: Authentication process for user: " + user);
                Invocation.Builder invocationBuilder = webTarget.request();
                invocationBuilder.header("Authorization", authHeader);
                // There may be no invoke state outside a service call; when there is one, the
                // caller's User-Agent is copied under both header names.
                final InvokeState state = InvokeState.getCurrentState();
                if (state != null) {
                    final ProtocolState protocolState = (ProtocolState) state.getProtocolInfoIf();
                    final HttpHeader header = protocolState.getRequest().getHeader();
                    final String userAgent = header.getFieldValue("User-Agent");
                    if (userAgent != null) {
                        invocationBuilder.header("User-Agent", userAgent);
                        invocationBuilder.header("userAgent",userAgent);
                    }
                }
                final Response response = invocationBuilder.get();
                LOG_RES.logger().debugString(
                        () -> "login: Response " + response.getStatus() + " from server for user: " + user + " authentication: "
                                + response.readEntity(String.class));
                if (response.getStatus() == 200) {

                    // Every Set-Cookie header is split on ';', and any segment containing "ssnid"
                    // supplies its text after the first '=', with the last match winning:
                    // "ssnid=abc; Path=/" gives "abc". A 200 without Set-Cookie, or "ssnid=" with
                    // no value, throws and ends in the catch block.
                    Iterator itr = response.getHeaders().get(SET_COOKIE).iterator();
                    while (itr.hasNext()) {
                        String[] cookie = itr.next().toString().split(";");
                        for (String value : cookie) {
                            if (value.contains(SSN_ID)) {
                                String id = value.split(EQUAL)[1];
                                LOG_RES.logger().debugString(() -> "The ssnId for user: " + user + " is obtained from server");
                                ssnId = id;
                            }
                        }
                    }
                    status = "SUCCESS";
                    // The flag is always read for the "Administrator" account, whoever logs in;
                    // the misc configuration can override it only when that account itself logs in
                    // with the flag set to Yes, e.g. isUserPasswordChanged "TRUE" turns it into
                    // "No".
                    String changeOnLogin = ISUserManagerImpl.getChangePasswordOnLoginForUser("Administrator");

                    if (STR_YES.equals(changeOnLogin) && "Administrator".equals(userName)) {
                        Configuration configuration = configurationManager.getConfiguration("misc");
                        final Map<String, Object> properties = configuration.getProperties();
                        final String passwordChanged = (String) properties.get(STR_IS_PASSWORD_CHANGED);
                        changeOnLogin = "true".equalsIgnoreCase(passwordChanged) ? STR_NO : STR_YES;
                    }

                    // A missing flag is reported as "No".
                    IDataUtil.put(pipeline.getCursor(), STR_CHANGE_ON_LOGIN, (changeOnLogin == null) ? STR_NO : changeOnLogin);

                    CoreUtils.createAuditlogEvent(ssnId, AuditlogObjectType.USER_MANAGEMENT.name(), payload.toString(), AuditlogActionType.LOGIN.name(),
                            AuditlogEventStatus.SUCCESS, "User logged in successfully");

                    // Returning here keeps the failed audit event after the try block from also
                    // being written.
                    setResponse(pipeline, ssnId, status, response.getStatus());
                    return;
                } else if (response.getStatus() == HTTP_STATUS_401 || response.getStatus() == HTTP_STATUS_403) {
                    status = "UNAUTHORIZED";
                } else {
                    status = "FAILED";
                }

                setResponse(pipeline, ssnId, status, response.getStatus());
            } else {
                // With no client or both credentials empty, the pipeline gets status null and code
                // 500, and no audit event is written.
                setResponse(pipeline, ssnId, status, HTTP_STATUS_500);
                return;
            }
        } catch (Exception e) {
            // Any exception in the try block, including cookie parsing failures, becomes code 500
            // with a FAILED audit event; status stays whatever it held when the exception was
            // thrown.
            LOG_RES.logger().infoString((ILogger.LazyDebugString) () -> "login: Authentication failed for user: " + user + ", " + e);
            setResponse(pipeline, ssnId, status, HTTP_STATUS_500);
            CoreUtils.createAuditlogEvent(ssnId, AuditlogObjectType.USER_MANAGEMENT.name(), payload.toString(), AuditlogActionType.LOGIN.name(),
                    AuditlogEventStatus.FAILED, "User log in operation has been failed");
            return;
        } finally {
            // Runs on every path, including the early returns, so the client is closed once per
            // call.
            if (client != null) {
                client.close();
            }
        }
        // Reached only after a non-200 response from the login server.
        CoreUtils.createAuditlogEvent(ssnId, AuditlogObjectType.USER_MANAGEMENT.name(), payload.toString(), AuditlogActionType.LOGIN.name(),
                AuditlogEventStatus.FAILED, "User log in operation has been failed");

    }

    /**
     * Each put uses a fresh cursor, and null ssnId or status values are passed through unchanged.
     */
    private void setResponse(final IData pipeline, final String ssnId, final String status, final int responseCode) {
        IDataUtil.put(pipeline.getCursor(), SSN_ID, ssnId);
        IDataUtil.put(pipeline.getCursor(), "status", status);
        APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(responseCode);
    }

    /**
     * Built anew on each https login with no key managers, so no client certificate is offered;
     * trust comes from SSLContextUtil.
     */
    private SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, SSLContextUtil.getTrustManager(), new SecureRandom());
        return sslContext;
    }

    /**
     * DELETE performs no action and returns 0.
     */
    @Override public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }

    private boolean doISLogoff(String ssnId, String logoutUrl, IDataCursor pipelineCursor) {

        ClientConfig clientConfig = new ClientConfig();
        // Jersey's compliance validation is suppressed for this client, so checks it would
        // otherwise enforce on this request do not raise errors.
        clientConfig.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, Boolean.TRUE);
        final Client client = ClientBuilder.newClient(clientConfig);
        WebTarget resourceWebTarget = client.target(logoutUrl);
        Invocation.Builder invocationBuilder = resourceWebTarget.request(MediaType.APPLICATION_JSON);
        invocationBuilder.header("userAgent","WmAPIGateway");
        invocationBuilder.header("User-Agent","WmAPIGateway");
        // The session id travels as a cookie named ssnid, while the fixed User-Agent is sent under
        // both header names.
        invocationBuilder = invocationBuilder.cookie(new Cookie(SSN_ID, ssnId));
        JsonObject payload = new JsonObject();
        payload.addProperty("ssnId", ssnId);
        try {
            Response response = invocationBuilder.get();
            // Every status other than 500 counts as logged out, e.g. 200, 302 or 401; only 500
            // reaches the failure path below.
            if (response.getStatus() != HTTP_STATUS_500) {
                // Success stores the id under "ssnId", whereas the failure path below stores it
                // under "ssnid".
                IDataUtil.put(pipelineCursor, "ssnId", ssnId);
                IDataUtil.put(pipelineCursor, "status", "SUCCESS");
                APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(HTTP_STATUS_200);
                CoreUtils.createAuditlogEvent(ssnId, AuditlogObjectType.USER_MANAGEMENT.name(), payload.toString(), AuditlogActionType.LOGOUT.name(),
                        AuditlogEventStatus.SUCCESS, "User logged out successfully");
                return true;
            }
        } finally {
            // The client is closed before the failure path runs; an exception from the request
            // leaves this method after the close, with no status or audit event recorded.
            client.close();
        }
        IDataUtil.put(pipelineCursor, SSN_ID, ssnId);
        IDataUtil.put(pipelineCursor, "status", "FAILED");
        APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(HTTP_STATUS_500);

        CoreUtils.createAuditlogEvent(ssnId, AuditlogObjectType.USER_MANAGEMENT.name(), payload.toString(), AuditlogActionType.LOGOUT.name(),
                AuditlogEventStatus.FAILED, "User log out operation has been failed");
        return false;
    }

}
