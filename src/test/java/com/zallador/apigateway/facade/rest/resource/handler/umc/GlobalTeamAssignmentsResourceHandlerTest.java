/*
 * Creates a team and an active team-assignment rule that names it. It then reads the rule through
 * the global team assignments handler, which resolves the rule's team ids into team documents.
 * While active, the rule refuses deletion, so cleanup deactivates it first, then deletes the rule
 * and the team. Once deleted, the rule must be unknown to the handler.
 */
package com.zallador.apigateway.facade.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;

class GlobalTeamAssignmentsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void ruleListsTheTeamsItAssigns() throws Exception {
        String teamId = (String) call(ResourceType.ACCESS_PROFILE, "POST", "name", "assignedTeam").get("id");
        // The rule applies to APIs whose name contains "pet" and assigns the one new team. The id
        // is read from the nested "rule" document of the answer.
        String ruleId = (String) call(ResourceType.RULE, "POST", "json", "{\"name\":\"petTeamRule\","
                + "\"ruleType\":\"teamAssignmentRule\",\"active\":true,\"attributeContexts\":[\"api\"],"
                + "\"ruleLogicalOperator\":\"AND\",\"ruleExpressions\":[{\"attributeName\":\"apiName\","
                + "\"operator\":\"contains\",\"attributeValue\":\"pet\"}],\"teamsAssigned\":[\"" + teamId + "\"]}")
                .get("rule", "id");
        try {
            // The answer's rule lists its teams as documents, not bare ids, so the first one's
            // name can be checked.
            Object[] teams = (Object[]) call(ResourceType.BUSINESS_SERVICE_GLOBAL_TEAM_ASSIGNMENTS, "GET",
                    "$resourceID", ruleId).get("rule", "teams");
            assertEquals("assignedTeam", IDataUtil.getString(((IData) teams[0]).getCursor(), "name"));
            // An active rule stays.
            assertThrows(BadRequestException.class, () -> call(ResourceType.RULE, "DELETE", "$resourceID", ruleId));
        } finally {
            // Deactivation must come before deletion, because deleting an active rule throws
            // BadRequestException, as asserted just above.
            call(ResourceType.RULE, "PUT", "$resourceID", ruleId, "$path", "deactivate");
            call(ResourceType.RULE, "DELETE", "$resourceID", ruleId);
            call(ResourceType.ACCESS_PROFILE, "DELETE", "$resourceID", teamId);
        }
        // After the finally block, a lookup of the deleted rule throws NotFoundException instead
        // of returning an empty rule.
        assertThrows(NotFoundException.class,
                () -> call(ResourceType.BUSINESS_SERVICE_GLOBAL_TEAM_ASSIGNMENTS, "GET", "$resourceID", ruleId));
    }
}
