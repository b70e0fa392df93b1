/*
 * Starts the gateway once, serves a login page on a free local port, and creates the test user.
 * Each test drives validateUser through serve, so the service runs on a server thread under a
 * chosen caller. The test then reads the answer from the pipeline it passed in and the response
 * code from the invoke state. loginUrl is read at every validateUser call, which lets the third
 * test point it at another page and then restore it.
 */
package apigateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * apigateway.login:validateUser, behind the licence check: the login handler of restResourceHandlerFactory asks the
 * host's login page (played here on 127.0.0.1) with the user's credentials and answers the host's session id.
 */
class LoginTest {

    /**
     * The session id the login page sets as the ssnid cookie; the tests expect it back unchanged
     * in the answer.
     */
    private static final String SESSION = "a1b2c3";

    private static HttpServer loginPage;

    private static String loginUrl;

    /**
     * Written on the HttpServer's handler thread and read by the test thread after the call, hence
     * volatile.
     */
    private static volatile String forwardedUserAgent;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        // The host's login page: Basic credentials checked by the host's authentication, a session cookie on success.
        loginPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loginPage.createContext("/", exchange -> {
            forwardedUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Expects an Authorization header in Basic form; splitting with limit 2 keeps any
            // later colon inside the password.
            String basic = exchange.getRequestHeaders().getFirst("Authorization").substring("Basic ".length());
            String[] credentials = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8).split(":", 2);
            User user = AuthenticationManager.authenticate_JAAS(
                    ISCredentials.create(credentials[0], credentials[1].toCharArray()), null, null, "MEDIATOR_INBOUND_BASIC");
            if (user != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "ssnid=" + SESSION + "; Path=/");
            }
            // Length -1 sends no body; a 401 goes out without a cookie, which the wrong-password
            // test relies on.
            exchange.sendResponseHeaders(user != null ? 200 : 401, -1);
            exchange.close();
        });
        loginPage.start();
        // Port 0 at create picks a free port, so the URL is built from the bound address after
        // start.
        loginUrl = "http://127.0.0.1:" + loginPage.getAddress().getPort() + "/invoke/wm.server/connect";

        // The user is made as an administrator makes one: POST /users through the USER handler.
        IData user = IDataFactory.create();
        IDataCursor cursor = user.getCursor();
        IDataUtil.put(cursor, "loginId", "loginTester");
        IDataUtil.put(cursor, "firstName", "Login");
        IDataUtil.put(cursor, "password", "s3cret!");
        RestResourceHandlerFactory factory = BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
        serve("Administrator", () -> factory.getResourceHandler(ResourceType.USER).handlePostRequest(user));
    }

    @AfterAll
    static void stop() {
        loginPage.stop(0);
    }

    private interface Request {
        void run() throws Exception;
    }

    /** Runs the request as the host runs an HTTP request: on a server thread, as the caller; returns its state. */
    private static InvokeState serve(String caller, Request request) throws Exception {
        // Builds a GET header with a fixed User-Agent and binds an HTTPState to this state, so the
        // code under test sees an HTTP request from 127.0.0.1.
        InvokeState state = InvokeState.create();
        HttpHeader header = new HttpHeader(HttpHeader.REQUEST, HttpHeader.getRequestType("GET"), "/rest/apigateway");
        header.addField("User-Agent", "LoginTest-browser");
        new HTTPState(state, new HTTPRequest(header, null), null, "HTTP", "127.0.0.1", 5555, "127.0.0.1");
        state.setUser(UserManager.getUser(caller));
        // A one-element array carries an exception out of the lambda; it is rethrown on the
        // calling thread after join.
        Exception[] failure = new Exception[1];
        // The state is current only around the ServerThread's construction and is cleared right
        // after, so the test thread holds no invoke state while the request runs.
        InvokeState.setCurrentState(state);
        ServerThread thread = new ServerThread(() -> {
            try {
                request.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        InvokeState.setCurrentState(null);
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return thread.getInvokeState();
    }

    /** apigateway.login:validateUser with the login form's fields; checks the response code and returns the answer. */
    private static IDataCursor validateUser(String user, String password, int responseCode) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        // The form sends user and password Base64-encoded and the login URL URL-encoded, and the
        // test sends them the same way.
        IDataUtil.put(cursor, "user", Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        IDataUtil.put(cursor, "pwd", Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
        IDataUtil.put(cursor, "loginURL", URLEncoder.encode(loginUrl, "UTF-8"));
        // Runs as the Default user, not as the user logging in; the service writes its answer into
        // this same pipeline, which is read back below.
        InvokeState state = serve("Default", () -> Service.doInvoke("apigateway.login", "validateUser", pipeline));
        // Compares the code kept under Service.RESPONSE_CODE in the returned state: 200 for a good
        // login, 401 for a wrong password.
        assertEquals(responseCode, state.getPrivateData(Service.RESPONSE_CODE));
        return pipeline.getCursor();
    }

    @Test
    void userLogsInWithTheHostSession() throws Exception {
        IDataCursor answer = validateUser("loginTester", "s3cret!", 200);
        assertEquals("SUCCESS", IDataUtil.getString(answer, "status"));
        assertEquals(SESSION, IDataUtil.getString(answer, "ssnid"));
        assertEquals("No", IDataUtil.getString(answer, "changePasswordOnLogin"));
        // Checks that the User-Agent set in serve reached the login page, that is, the service
        // passed on the caller's header.
        assertEquals("LoginTest-browser", forwardedUserAgent);
    }

    @Test
    void wrongPasswordIsUnauthorized() throws Exception {
        IDataCursor answer = validateUser("loginTester", "guess", 401);
        assertEquals("UNAUTHORIZED", IDataUtil.getString(answer, "status"));
        assertNull(IDataUtil.getString(answer, "ssnid"));
    }

    /** The Administrator's first password change is recorded in the misc configuration: no later login asks for one again. */
    @Test
    void changedAdministratorPasswordIsNotAskedForAgain() throws Exception {
        // This page accepts any credentials and always sets the cookie, so the password "changed"
        // still yields 200.
        HttpServer adminPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adminPage.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "ssnid=" + SESSION + "; Path=/");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        adminPage.start();
        IConfigurationManager configs = BeanConfigUtil.getInstance().getBean("configManager");
        Configuration misc = configs.getConfiguration("misc");
        Map<String, Object> changed = new HashMap<>(misc.getProperties());
        changed.put("isUserPasswordChanged", "true");
        // Marks the password as already changed in the misc configuration; the old misc is kept to
        // be put back in finally.
        configs.putConfiguration(new Configuration.Builder(misc).withProperties(changed).build());
        User administrator = UserManager.getUser("Administrator");
        String changeOnLogin = administrator.getChangeOnLogin();
        // With changeOnLogin set to Yes on the host user, both calls must still answer No because
        // misc records the change; the second call checks that this holds on a later login.
        administrator.setChangeOnLogin("Yes");
        String hostPage = loginUrl;
        // validateUser reads the static loginUrl at each call, so swapping it sends these logins
        // to adminPage.
        loginUrl = "http://127.0.0.1:" + adminPage.getAddress().getPort() + "/invoke/wm.server/connect";
        try {
            assertEquals("No", IDataUtil.getString(validateUser("Administrator", "changed", 200), "changePasswordOnLogin"));
            assertEquals("No", IDataUtil.getString(validateUser("Administrator", "changed", 200), "changePasswordOnLogin"));
        } finally {
            // Puts back the URL, the user flag and the configuration, which the other tests share,
            // and stops the extra page.
            loginUrl = hostPage;
            administrator.setChangeOnLogin(changeOnLogin);
            configs.putConfiguration(misc);
            adminPage.stop(0);
        }
    }
}
