/*
 * Starts a native SOAP service on a free loopback port that records the path, SOAPAction header
 * and body of each request. It answers with an echoResponse, or with a SOAP fault and status 500
 * when the recorded text contains "fail". activate creates and activates a SOAP API from
 * SOAPAPIActivationTest.WSDL pointed at a given native URL. call builds a raw POST to
 * /ws/{name}/{version} and passes it to the host's HTTPDispatch under a Default-user invoke state,
 * then returns only the response body. The three tests cover a normal answer and a native fault, a
 * refused connection, and a read timeout that is lowered through the extended configuration.
 */
package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A SOAP call the host hands to its "ws" directive at the API's endpoint goes through an active SOAP API to the native
 * service, and the native answer (an answer or a SOAP fault) comes back to the client.
 */
class SOAPAPICallTest {

    /**
     * %1$s is the element name, used for both the opening and closing tag, and %2$s is its text.
     * For example, format(ENVELOPE, "echo", "ping") puts <e:echo xmlns:e='urn:echo'>ping</e:echo>
     * in the body.
     */
    static final String ENVELOPE = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
            + "<e:%1$s xmlns:e='urn:echo'>%2$s</e:%1$s></s:Body></s:Envelope>";

    static final String FAULT = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><s:Fault>"
            + "<faultcode>s:Server</faultcode><faultstring>native fault</faultstring></s:Fault></s:Body></s:Envelope>";

    private static HttpServer nativeService;

    /**
     * Volatile because the server thread writes it and the test thread reads it after call
     * returns.
     */
    private static volatile String seen;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            seen = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The match covers the whole recorded line, so the word "fail" in the URI, the action
            // or the body all trigger the fault.
            boolean fault = seen.contains("fail");
            byte[] body = (fault ? FAULT : String.format(ENVELOPE, "echoResponse", "pong")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(fault ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nativeService.start();
    }

    @AfterAll
    static void stop() {
        nativeService.stop(0);
    }

    @Test
    void soapCallReachesTheNativeServiceAndItsAnswerComesBack() throws Exception {
        String id = activate("http://127.0.0.1:" + nativeService.getAddress().getPort() + "/native/echo");
        try {
            HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
            String answer = call(id, "ping", response);
            // The SOAPAction header reaches the native service in quotes, just as the client sent
            // it.
            assertTrue(seen.startsWith("/native/echo \"urn:echo\" ") && seen.contains("ping"), seen);
            assertEquals(200, response.getResponseCode());
            assertTrue(answer.contains("echoResponse") && answer.contains("pong"), answer);
            // A native SOAP fault comes back as it is, with its status.
            answer = call(id, "fail", response);
            assertEquals(500, response.getResponseCode());
            assertTrue(answer.contains("native fault"), answer);
        } finally {
            RestCalls.call(ResourceType.API, "PUT", id, "deactivate");
            RestCalls.call(ResourceType.API, "DELETE", id, null);
        }
    }

    @Test
    void unreachableNativeServiceIsAnsweredWithAFault() throws Exception {
        // The test expects the connection to loopback port 1 to be refused, and that refusal to
        // come back as a SOAP fault with status 500.
        String id = activate("http://127.0.0.1:1/native/echo");
        try {
            HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
            String answer = call(id, "ping", response);
            assertEquals(500, response.getResponseCode());
            assertTrue(answer.contains("Fault") && answer.contains("Connection refused"), answer);
        } finally {
            RestCalls.call(ResourceType.API, "PUT", id, "deactivate");
            RestCalls.call(ResourceType.API, "DELETE", id, null);
        }
    }

    @Test
    void nativeServiceThatNeverAnswersTimesOutAfterTheDefaultReadTimeout() throws Exception {
        IConfigurationManager configs = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration extended = configs.getConfiguration("extended");
        // The properties are copied into a new map so the stored extended configuration is left
        // unchanged and can be put back in finally.
        Map<String, Object> props = new HashMap<>(extended.getProperties());
        // The read timeout is set to "1"; the assertion below expects the call to end with "Read
        // timed out".
        props.put(EndpointUtil.DEFAULT_READ_TIMEOUT, "1");
        configs.putConfiguration(new Configuration.Builder(extended).withProperties(props).build());
        // Connections are queued by the system but never answered.
        try (ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String id = activate("http://127.0.0.1:" + stalled.getLocalPort() + "/native/echo");
            try {
                // The call runs preemptively on another thread, so a timeout that never fires
                // fails the test after 20 seconds instead of leaving it hanging.
                String answer = assertTimeoutPreemptively(Duration.ofSeconds(20),
                        () -> call(id, "ping", new HttpHeader(HttpHeader.RESPONSE)));
                assertTrue(answer.contains("Read timed out"), answer);
            } finally {
                // The original configuration is restored before the API is removed, so later tests
                // run with the default read timeout.
                configs.putConfiguration(extended);
                RestCalls.call(ResourceType.API, "PUT", id, "deactivate");
                RestCalls.call(ResourceType.API, "DELETE", id, null);
            }
        }
    }

    /** Creates and activates a SOAP API of the native service at the URL; returns its id. */
    static String activate(String nativeUrl) throws Exception {
        String name = "soapcalltestEcho" + UUID.randomUUID().toString().substring(0, 8);
        // Only the soap:address of the shared WSDL changes; the native URI passed below is the
        // same URL.
        String wsdl = SOAPAPIActivationTest.WSDL.replace("http://127.0.0.1:1/native/echo", nativeUrl);
        IData created = RestCalls.call(ResourceType.API, "POST", null, null, "apiName", name, "apiDefinition",
                doc("type", "soap", "wsdl", wsdl, "nativeUri", new String[] {nativeUrl},
                        "operationsInfo", new IData[] {doc("name", "echo", "namespace", "urn:echo", "enabled", Boolean.TRUE)}));
        String id = value(created, "apiResponse", "api", "id");
        RestCalls.call(ResourceType.API, "PUT", id, "activate");
        return id;
    }

    /** Hands a SOAP request to the API's endpoint, /ws/name/version, to the host's dispatcher as the host does; returns the response body. */
    static String call(String id, String text, HttpHeader responseHeader) throws Exception {
        // The API is read back to get its name and version, because the SOAP endpoint path is
        // /ws/{apiName}/{apiVersion}.
        IData api = RestCalls.call(ResourceType.API, "GET", id, null);
        String url = "/ws/" + value(api, "apiResponse", "api", "apiName") + "/" + value(api, "apiResponse", "api", "apiVersion");
        HttpHeader header = new HttpHeader(HttpHeader.REQUEST, HttpHeader.getRequestType("POST"), url);
        byte[] bytes = String.format(ENVELOPE, "echo", text).getBytes(StandardCharsets.UTF_8);
        header.addField("Host", "127.0.0.1:5555");
        header.addField("Content-Type", "text/xml; charset=UTF-8");
        header.addField("SOAPAction", "\"urn:echo\"");
        // Content-Length is the byte count of the UTF-8 envelope, not its character count.
        header.addField("Content-Length", String.valueOf(bytes.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InvokeState invokeState = new InvokeState();
        invokeState.setSession(new Session("client", 60000, UserManager.getUser("Default")));
        // The invoke state carries a session for the Default user and is made current for this
        // thread, because HTTPDispatch runs on the calling thread.
        InvokeState.setCurrentState(invokeState);
        try {
            HTTPDispatch.dispatch(new HTTPState(invokeState, new HTTPRequest(header, new ByteArrayInputStream(bytes)),
                    new HTTPResponse(new HttpOutputStream(out, responseHeader)), "HTTP", "127.0.0.1", 5555, "127.0.0.1"));
        } finally {
            // Clearing the current state in finally stops the session from leaking into later code
            // on this thread.
            InvokeState.setCurrentState(null);
        }
        String response = out.toString(StandardCharsets.UTF_8);
        // The captured stream holds the status line and headers followed by the body, so the text
        // after the first blank line (CRLF CRLF) is the body. For example, "HTTP/1.1 200
        // OK\r\n...\r\n\r\n<s:Envelope..." returns "<s:Envelope...".
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
