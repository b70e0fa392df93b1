/*
 * Exercises the approval request resource with approval switched on for createApplication, using
 * the approvers group that the setup names. Setup stores that configuration once, and teardown
 * removes it together with the application id named in the request payload. The helper request()
 * files a request for that application and returns its id, and listed() scans the full request
 * list for an id. One test approves one request and rejects another; the other checks refusals,
 * and that a failed action leaves the request pending.
 */
package com.zallador.apigateway.is.rest.resource.handler.approval;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;

/**
 * /approvals: with approval enabled for an event and approvers the requestor is not one of, a request stays pending,
 * is listed, and is approved or rejected by an administrator.
 */
class ApprovalRequestResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        call(ResourceType.APPROVAL_CONFIG, "POST", "json", "{\"approvalConfig\":{\"eventType\":\"createApplication\",\"isEnabled\":true,"
                + "\"approversGroupId\":\"API-Gateway-Providers\",\"approvalMode\":\"anyone\",\"approvedEmailConfiguration\":{},"
                + "\"rejectedEmailConfiguration\":{},\"initiateApprovalRequestEmailConfiguration\":{}}}");
    }

    @AfterAll
    static void stop() throws Exception {
        call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "createApplication");
        call(ResourceType.APPLICATION, "DELETE", "ids", "approvalTest-app");
    }

    private static String request() throws Exception {
        // The event payload travels as a string that holds JSON: the triple-escaped quotes become
        // \" in the request body, so approvalEventPayloadAsString arrives as text rather than as a
        // nested document.
        return (String) call(ResourceType.APPROVAL, "POST", "json", "{\"approvalRequest\":{\"approvalEvent\":\"createApplication\","
                + "\"approvalEventPayloadAsString\":\"{\\\"applicationID\\\":\\\"approvalTest-app\\\",\\\"name\\\":\\\"approvalTest-app\\\"}\"}}")
                .get("approvalRequest", "id");
    }

    private static boolean listed(String id) throws Exception {
        IData[] all = (IData[]) call(ResourceType.APPROVAL, "GET").get("approvalRequests");
        return Arrays.stream(all).anyMatch(r -> id.equals(IDataUtil.getString(r.getCursor(), "id")));
    }

    @Test
    void pendingRequestsAreApprovedOrRejected() throws Exception {
        String approved = request();
        assertEquals("pending", call(ResourceType.APPROVAL, "GET", "$resourceID", approved).get("approvalRequest", "status"));
        assertTrue(listed(approved));
        // Approval goes through the approve path segment and answers with the new status;
        // afterwards the request drops out of the list that listed() reads.
        assertEquals("approved", call(ResourceType.APPROVAL, "PUT", "$resourceID", approved, "$path", "approve").get("status"));
        assertTrue(!listed(approved));

        String rejected = request();
        // Rejection uses the bulk form instead: an ids array, an action and an approver comment.
        // Once the request is rejected, reading its id yields no approvalRequest document rather
        // than an error.
        call(ResourceType.APPROVAL, "PUT", "ids", new String[] {rejected}, "action", "reject", "approverComment", "no");
        assertNull(call(ResourceType.APPROVAL, "GET", "$resourceID", rejected).get("approvalRequest"));
    }

    @Test
    void badApprovalRequestsAreRefused() throws Exception {
        // No request document; an unknown action (the request stays pending); an unknown request.
        assertThrows(BadRequestException.class, () -> call(ResourceType.APPROVAL, "POST", "approvalEvent", "createApplication"));
        String id = request();
        assertThrows(Exception.class, () -> call(ResourceType.APPROVAL, "PUT", "$resourceID", id, "$path", "hold"));
        assertEquals("pending", call(ResourceType.APPROVAL, "GET", "$resourceID", id).get("approvalRequest", "status"));
        // Removes the still-pending request so it does not linger in later listings.
        assertEquals(204, call(ResourceType.APPROVAL, "DELETE", "$resourceID", id).status);
        assertThrows(Exception.class, () -> call(ResourceType.APPROVAL, "PUT", "$resourceID", "approvalTest-none", "$path", "approve"));
    }
}
