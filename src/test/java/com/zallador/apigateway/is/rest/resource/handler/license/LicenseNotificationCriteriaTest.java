/*
 * Takes one notification criterion through create, update, read and delete using RestCalls, then
 * sends two bad requests. The criterion is found again by the test's own email address, which
 * keeps it apart from any other criteria in the index. RestCalls.status is read straight after the
 * call it belongs to, because the next call replaces it.
 */
package com.zallador.apigateway.is.rest.resource.handler.license;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;

/** /licenseNotificationCriteria: when to tell whom about the licence's usage, kept in the licence index. */
class LicenseNotificationCriteriaTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /**
     * Lists every criterion and picks the one with the test's email. It answers null when the list
     * is absent or holds no such entry, which is how the test checks that the delete took effect.
     */
    static IData ours() throws Exception {
        IData[] all = value(call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "GET", null, null), "notificationCriteriaList", "$rootArray");
        return all == null ? null : Arrays.stream(all).filter(c -> "licensetest@example.com".equals(value(c, "email"))).findFirst().orElse(null);
    }

    @Test
    void criteriaAreCreatedUpdatedAndDeleted() throws Exception {
        call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "POST", null, null, "notificationCriteria",
                doc("notifyAt", 80, "email", "licensetest@example.com", "notificationType", "email"));
        assertEquals(201, RestCalls.status);
        // The id comes from the server, so it is read back from the list. The PUT then carries it
        // inside the document, not in the path.
        String id = value(ours(), "id");
        call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "PUT", null, null, "notificationCriteria",
                doc("id", id, "notifyAt", 90, "email", "licensetest@example.com", "notificationType", "email"));
        IData stored = call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "GET", id, null);
        // The cast to Object makes the call use String.valueOf(Object), whatever type value
        // infers. "90" shows that the PUT replaced the 80 set by the POST.
        assertEquals("90", String.valueOf((Object) value(stored, "notificationCriteria", "notifyAt")));
        // The posted document named no user, so the stored "admin" was filled in on the server
        // side.
        assertEquals("admin", value(stored, "notificationCriteria", "user"));
        call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "DELETE", id, null);
        assertEquals(204, RestCalls.status);
        assertEquals(null, ours());
        // Criteria without a document are a bad request; deleting without an id is one as well.
        assertThrows(BadRequestException.class, () -> call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "POST", null, null));
        // Unlike a POST without a document, a DELETE without an id does not throw; it answers with
        // status 400.
        call(ResourceType.LICENSE_NOTIFICATION_CRITERIA, "DELETE", null, null);
        assertEquals(400, RestCalls.status);
    }
}
