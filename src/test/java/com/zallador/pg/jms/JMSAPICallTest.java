/*
 * Starts a non-persistent ActiveMQ broker and an HTTP native service that pushes each request it
 * receives onto a blocking queue. The main test builds the host's connection chain in order: a
 * JNDI alias, then a JMS alias that uses it, then enables that alias. It then creates an OpenAPI
 * API, adds an enableJmsORAmqp policy action to the transport stage of the API's policy, and
 * activates the API. Two messages sent to the queue must arrive at the native service as POST
 * /native/orders. Cleanup runs in reverse order of creation. The second test checks that an action
 * naming an unknown alias is refused.
 */
package com.zallador.pg.jms;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;

/**
 * JMS-enabled APIs: a REST API whose policy carries an enableJmsORAmqp action is invoked by each message on its queue.
 * The host's JMS connection alias reaches the broker (ActiveMQ, served in process on 127.0.0.1) through its JNDI alias;
 * the message goes through the gateway to the API's native service (played here on 127.0.0.1).
 */
class JMSAPICallTest {

    private static BrokerService broker;

    private static HttpServer nativeService;

    /**
     * A thread-safe queue, because the server thread adds to it while the test thread waits on it
     * with a timeout.
     */
    private static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the broker pick a free port; the real address is read later from the
        // connector's publishable connect string.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends status 201 with no body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        nativeService.start();
    }

    @AfterAll
    static void stop() throws Exception {
        nativeService.stop(0);
        broker.stop();
    }

    @Test
    void messagesOnTheQueueReachTheNativeService() throws Exception {
        String brokerUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
        // The JNDI alias uses ActiveMQ's initial context factory with the broker URL as provider.
        // Its result is not checked; a bad alias shows up in the JMS alias steps instead.
        HandlerCall.call(ResourceType.JNDI_SETTINGS, "POST", "json", "{\"jndiAliasName\":\"jmscalltestjndi\",\"initialContextFactory\":"
                + "\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\",\"providerURL\":\"" + brokerUrl + "\"}");
        // The JMS alias finds the broker by looking up "ConnectionFactory" through the JNDI alias
        // created above, so it must be created after it. A status of 201 means it was created.
        assertEquals(201, HandlerCall.call(ResourceType.JMS_SETTINGS, "POST", "json", "{\"aliasName\":\"jmscalltestjms\",\"associationType\":\"0\","
                + "\"jndi_jndiAliasName\":\"jmscalltestjndi\",\"jndi_connectionFactoryLookupName\":\"ConnectionFactory\",\"producerMaxRetryAttempts\":\"3\"}").status);
        assertEquals(true, HandlerCall.call(ResourceType.JMS_SETTINGS, "PUT", "$resourceID", "jmscalltestjms", "$path", "enable").get("result"));

        // A random queue name keeps messages from other runs off this API's queue.
        String queue = "jmscalltestorders-" + UUID.randomUUID();
        String id = createApi("jmscalltest-jms-" + UUID.randomUUID());
        // The action is created on its own first, because the policy refers to it only by id.
        String actionId = value(call(ResourceType.POLICYACTION, "POST", null, null, "policyAction", enableJms("jmscalltestjms", queue)),
                "policyAction", "id");
        // The action goes into the transport stage of the API's policy, as a client adds it.
        String policyId = ((Object[]) value(call(ResourceType.API, "GET", id, null), "apiResponse", "api", "policies"))[0].toString();
        IData policy = value(call(ResourceType.POLICY, "GET", policyId, null), "policy");
        // The array is copied into an ArrayList because Arrays.asList gives a fixed-size list that
        // cannot take the new transport stage.
        List<IData> enforcements = new ArrayList<>(Arrays.asList((IData[]) value(policy, "policyEnforcements")));
        enforcements.add(doc("stageKey", "transport", "enforcements", new IData[] {doc("enforcementObjectId", actionId, "order", "0")}));
        IDataUtil.put(policy.getCursor(), "policyEnforcements", enforcements.toArray(new IData[0]));
        call(ResourceType.POLICY, "PUT", policyId, null, "policy", policy);
        // Activation comes after the policy update, so the activated API carries the JMS action.
        assertEquals(Boolean.TRUE, value(call(ResourceType.API, "PUT", id, "activate"), "apiResponse", "api", "isActive"));
        try {
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
            // Closing the connection after both sends is enough; a producer does not need the
            // connection to be started.
            try (Connection connection = factory.createConnection()) {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createQueue(queue));
                producer.send(session.createTextMessage("{\"item\":1}"));
                producer.send(session.createTextMessage("{\"item\":2}"));
            }
            List<String> received = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Each poll waits up to 30 seconds; a message that never arrives adds null to the
                // list and makes the comparison below fail.
                received.add(seen.poll(30, TimeUnit.SECONDS));
            }
            // Sorting removes any dependence on arrival order; "{\"item\":1}" sorts before
            // "{\"item\":2}".
            received.sort(null);
            // The native base path /native plus the action's resource /orders gives the path, and
            // the message body arrives unchanged.
            assertEquals(Arrays.asList("POST /native/orders {\"item\":1}", "POST /native/orders {\"item\":2}"), received);
        } finally {
            call(ResourceType.API, "PUT", id, "deactivate");
            call(ResourceType.API, "DELETE", id, null);
            // The JMS alias is deleted before the JNDI alias it refers to, the reverse of the
            // order they were created in.
            HandlerCall.call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "jmscalltestjms");
            HandlerCall.call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "jmscalltestjndi");
        }
    }

    /** An action naming a connection alias the host does not have is refused by its validator. */
    @Test
    void refusesAnActionWithoutItsConnectionAlias() {
        BadRequestException refused = assertThrows(BadRequestException.class, () -> call(ResourceType.POLICYACTION, "POST", null, null,
                "policyAction", enableJms("jmscalltestnone", "jmscalltestq")));
        // The refusal message names the missing alias.
        assertTrue(refused.getMessage().contains("jmscalltestnone"), refused.getMessage());
    }

    /**
     * Builds the enableJmsORAmqp action: a connectionAlias value plus nested source details giving
     * the queue, the resource /orders, the method POST and the content type application/json.
     */
    private static IData enableJms(String alias, String queue) {
        return doc("names", new IData[] {doc("value", "jmscalltest jms", "locale", "en")}, "templateKey", "enableJmsORAmqp", "parameters",
                new IData[] {doc("templateKey", "connectionAlias", "values", new String[] {alias}),
                    doc("templateKey", "jmsOrAmqpSourceDetails", "parameters", new IData[] {
                        doc("templateKey", "sourceName", "values", new String[] {queue}),
                        doc("templateKey", "sourceType", "values", new String[] {"queue"}),
                        doc("templateKey", "resource", "values", new String[] {"/orders"}),
                        doc("templateKey", "httpMethods", "values", new String[] {"POST"}),
                        doc("templateKey", "content-type", "values", new String[] {"application/json"})})});
    }

    /** Creates a REST API with POST /orders whose native service is the test's; returns its id. */
    private static String createApi(String name) throws Exception {
        // An OpenAPI 3.0.1 definition whose server URL is the native service's /native base and
        // whose only path is POST /orders, answering 201.
        IData definition = doc("openapi", "3.0.1", "info", doc("title", name, "version", "1.0"),
                "servers", new IData[] {doc("url", "http://127.0.0.1:" + nativeService.getAddress().getPort() + "/native")},
                "paths", doc("/orders", doc("post", doc("responses", doc("201", doc("description", "ok"))))));
        return value(call(ResourceType.API, "POST", null, null, "type", "openapi", "apiDefinition", definition, "apiName", name),
                "apiResponse", "api", "id");
    }
}
