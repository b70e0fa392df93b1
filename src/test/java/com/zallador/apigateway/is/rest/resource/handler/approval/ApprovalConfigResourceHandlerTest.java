/*
 * Drives the approval configuration resource through the handler call helper, after starting the
 * gateway behind its licence check. One test posts, lists, updates, reads back and deletes the
 * configuration for the registerApplication event, relying on its id being the event type. Another
 * sends malformed requests and expects each kind of refusal, and a third posts a configuration
 * with no email sections. Both tests that create registerApplication delete it at the end, so
 * either may run first.
 */
package com.zallador.apigateway.is.rest.resource.handler.approval;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

/** /approvalConfigurations: one configuration per event type. */
class ApprovalConfigResourceHandlerTest {

    /**
     * Template with two slots: the first fills isEnabled unquoted and the second fills
     * approvalMode inside quotes, so String.format(CONFIG, true, "anyone") yields "isEnabled":true
     * and "approvalMode":"anyone".
     */
    private static final String CONFIG = "{\"approvalConfig\":{\"eventType\":\"registerApplication\",\"isEnabled\":%s,"
            + "\"approversGroupId\":\"Administrators\",\"approvalMode\":\"%s\",\"approvedEmailConfiguration\":{},"
            + "\"rejectedEmailConfiguration\":{},\"initiateApprovalRequestEmailConfiguration\":{}}}";

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void configurationIsSavedListedUpdatedAndDeleted() throws Exception {
        // The saved configuration's id is its event type, so registerApplication is the id that
        // later calls address.
        assertEquals("registerApplication",
                call(ResourceType.APPROVAL_CONFIG, "POST", "json", String.format(CONFIG, true, "anyone")).get("approvalConfig", "id"));
        IData[] all = (IData[]) call(ResourceType.APPROVAL_CONFIG, "GET").get("approvalConfigurations");
        assertTrue(Arrays.stream(all).anyMatch(c -> "registerApplication".equals(IDataUtil.getString(c.getCursor(), "id"))));

        // Sets isEnabled to false and the mode to everyone; the GET below proves the stored mode
        // changed.
        call(ResourceType.APPROVAL_CONFIG, "PUT", "$resourceID", "registerApplication", "json", String.format(CONFIG, false, "everyone"));
        assertEquals("everyone", call(ResourceType.APPROVAL_CONFIG, "GET", "$resourceID", "registerApplication")
                .get("approvalConfig", "approvalMode"));

        // A 204 answer carries no document, so only the status is checked; the GET after it shows
        // the configuration is gone.
        assertEquals(204, call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "registerApplication").status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.APPROVAL_CONFIG, "GET", "$resourceID", "registerApplication"));
    }

    @Test
    void badConfigurationRequestsAreRefused() {
        // No event type; no approvalConfig document; an unknown id; DELETE of the whole collection.
        assertThrows(BadRequestException.class, () -> call(ResourceType.APPROVAL_CONFIG, "POST", "json",
                "{\"approvalConfig\":{\"isEnabled\":true}}"));
        // This body lacks the approvalConfig wrapper, so its fields sit at the top level.
        assertThrows(BadRequestException.class, () -> call(ResourceType.APPROVAL_CONFIG, "PUT", "json", "{\"isEnabled\":true}"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "approvalTest-none"));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.APPROVAL_CONFIG, "DELETE"));
    }

    /** The email configurations may be left out. */
    @Test
    void configurationWithoutEmailConfigurationsIsSaved() throws Exception {
        assertEquals("registerApplication", call(ResourceType.APPROVAL_CONFIG, "POST", "json",
                "{\"approvalConfig\":{\"eventType\":\"registerApplication\",\"isEnabled\":false,"
                        + "\"approversGroupId\":\"Administrators\",\"approvalMode\":\"anyone\"}}").get("approvalConfig", "id"));
        assertEquals(204, call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "registerApplication").status);
    }
}
