/*
 * Creates an access profile, a team, with one directory group id and one unknown group id. It then
 * reads the team back through the business-service access-profile handler, first by id and then in
 * the full listing. The team is deleted in a finally block even when an assertion fails.
 */
package com.zallador.apigateway.facade.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

class AccessProfileResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void teamIsReadWithItsDirectoryGroup() throws Exception {
        // "privilege" is passed as the string "1"; the id comes back in the POST answer.
        String teamId = (String) call(ResourceType.ACCESS_PROFILE, "POST", "name", "profiletestTeam", "groupIds",
                new String[] {"ldapProfiletestAdmins", "noSuchGroup"}, "privilege", "1").get("id");
        try {
            HandlerCall team = call(ResourceType.BUSINESS_SERVICE_ACCESS_PROFILE, "GET", "$resourceID", teamId);
            assertEquals("profiletestTeam", team.get("name"));
            IData[] groups = (IData[]) team.get("groups");
            // Only one group comes back: the unknown group id is dropped rather than reported.
            assertEquals(1, groups.length);
            // The kept group is reported with type "LDAP/CDS" and its name as sent.
            assertEquals("LDAP/CDS", value(groups[0], "type"));
            assertEquals("ldapProfiletestAdmins", value(groups[0], "name"));
            // A GET without a resource id lists all access profiles, and the new team must be
            // among them.
            IData[] all = (IData[]) call(ResourceType.BUSINESS_SERVICE_ACCESS_PROFILE, "GET").get("accessProfiles");
            assertTrue(Arrays.stream(all).anyMatch(profile -> teamId.equals(value(profile, "id"))));
        } finally {
            call(ResourceType.ACCESS_PROFILE, "DELETE", "$resourceID", teamId);
        }
    }
}
