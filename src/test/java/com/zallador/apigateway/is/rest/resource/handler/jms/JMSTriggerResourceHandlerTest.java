/*
 * Tests the JMS trigger resource by comparing the gateway's view with the server's trigger report,
 * which serverTrigger fetches through wm.server.jms getTriggerReport. The first test gets its
 * trigger by posting a provider web-service endpoint through the endpoint resource. It then
 * disables, updates and enables the trigger, and shows that deleting the endpoint removes the
 * trigger on both sides. The second test registers a trigger through the JMSTriggerManager bean
 * instead of the REST handler, and the server then fails to enable it.
 */
package com.zallador.apigateway.is.rest.resource.handler.jms;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.core.manager.JMSTriggerManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.init.BeanConfigUtil;

class JMSTriggerResourceHandlerTest {

    /**
     * The server-side name of the trigger that comes with endpoint alias triggertesttrg: the alias
     * follows the wseTrigger_ prefix in the wm.namespace.ws namespace.
     */
    private static final String TRIGGER = "wm.namespace.ws:wseTrigger_triggertesttrg";

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void triggerOfAProviderEndpointIsKeptByGatewayAndServer() throws Exception {
        // A provider endpoint brings its trigger.
        call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", JMSWebserviceEndpointResourceHandlerTest.provider("triggertesttrg", "t"));
        try {
            // The gateway reports enabled as the string "true", while serverTrigger returns the
            // report's Boolean, hence the mix of literal types in these assertions.
            assertEquals("true", call(ResourceType.JMS_TRIGGER, "GET", "$resourceID", TRIGGER).get("jmsTrigger", "enabled"));
            assertEquals(true, call(ResourceType.JMS_TRIGGER, "PUT", "$resourceID", TRIGGER, "$path", "disable").get("result"));
            assertEquals(false, serverTrigger("enabled"));
            assertEquals("false", call(ResourceType.JMS_TRIGGER, "GET", "$resourceID", TRIGGER).get("jmsTrigger", "enabled"));

            // A full update keyed by triggerName, made in one PUT: destination q2, concurrent
            // processing with 4 threads and 2 connections, and enabled true.
            HandlerCall update = call(ResourceType.JMS_TRIGGER, "PUT", "json", "{\"triggerName\":\"" + TRIGGER + "\","
                    + "\"destinationName\":\"q2\",\"enabled\":\"true\",\"isConcurrent\":\"true\",\"maxExecutionThreads\":\"4\","
                    + "\"connectionCount\":\"2\"}");
            assertEquals(200, update.status);
            assertEquals("q2", serverTrigger("destinationsString"));
            // The gateway's maxExecutionThreads of 4 appears on the server as
            // maxConcurrentThreads.
            assertEquals("4", serverTrigger("maxConcurrentThreads"));
            assertEquals(true, serverTrigger("enabled"));
            assertEquals("4", call(ResourceType.JMS_TRIGGER, "GET", "$resourceID", TRIGGER).get("jmsTrigger", "maxExecutionThreads"));

            // An update of an unknown trigger gives 500, while enabling an unknown one gives 404.
            assertEquals(500, call(ResourceType.JMS_TRIGGER, "PUT", "json", "{\"triggerName\":\"triggertestnone\"}").status);
            assertEquals(404, call(ResourceType.JMS_TRIGGER, "PUT", "$resourceID", "triggertestnone", "$path", "enable").status);
        } finally {
            call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "DELETE", "$resourceID", "triggertesttrg");
        }
        // The trigger goes with its endpoint.
        assertNull(serverTrigger("enabled"));
        assertEquals(404, call(ResourceType.JMS_TRIGGER, "GET", "$resourceID", TRIGGER).status);
    }

    /** Enabling a trigger that the server cannot enable fails and leaves the gateway's trigger disabled. */
    @Test
    void failedEnableLeavesTheTriggerDisabled() throws Exception {
        // Creating through the manager bean bypasses the REST handler. The trigger starts with
        // enabled set to the string "false".
        JMSTriggerManager manager = BeanConfigUtil.getInstance().getBean(JMSTriggerManager.BEAN_NAME);
        JMSTrigger trigger = new JMSTrigger();
        trigger.setTriggerName("triggertestunknown");
        trigger.setEnabled("false");
        manager.create(trigger);
        try {
            assertEquals(false, call(ResourceType.JMS_TRIGGER, "PUT", "$resourceID", "triggertestunknown", "$path", "enable").get("result"));
            assertEquals("false", call(ResourceType.JMS_TRIGGER, "GET", "$resourceID", "triggertestunknown").get("jmsTrigger", "enabled"));
        } finally {
            manager.delete("triggertestunknown");
        }
    }

    /** A field of the server's trigger report, null when the server has no such trigger. */
    private static Object serverTrigger(String field) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "triggerName", TRIGGER);
        try {
            // HandlerCall.value walks the report's trigger document to the requested field. An
            // exception from the service call gives null.
            return HandlerCall.value(Service.doInvoke("wm.server.jms", "getTriggerReport", input), "trigger", field);
        } catch (Exception e) {
            return null;
        }
    }
}
