/*
 * Tests the promotion set handler: a set is saved with an owner, updated, read back and deleted,
 * and sets with no assets or with an unknown stage are refused. The first test creates its own
 * stage and removes it in a finally block, since a set's destinationStages must name a stage that
 * exists.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;

/** /promotionSets: saved selections of assets and destination stages. */
class PromotionSetResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void promotionSetIsSavedUpdatedAndDeleted() throws Exception {
        // The created stage's id is what goes into destinationStages; compare
        // promotionSetToUnknownStageIsRefused.
        String stageId = (String) call(ResourceType.STAGE, "POST", "json", "{\"name\":\"promotionSetTest-stage\","
                + "\"url\":\"http://127.0.0.1:1\",\"username\":\"u\",\"password\":\"p\"}").get("stage", "id");
        // Template with an optional id prefix and a description: String.format(set, "", "first")
        // gives {"description":"first","destinationStages":[...],...}, while the PUT form puts
        // "id":"<id>", in front.
        String set = "{%s\"description\":\"%s\",\"destinationStages\":[\"" + stageId + "\"],"
                + "\"promotedAssets\":{\"approval_configuration\":[\"createApplication\"]}}";
        try {
            HandlerCall created = call(ResourceType.PROMOTIONSET, "POST", "json", String.format(set, "", "first"));
            String id = (String) created.get("promotionSet", "id");
            // The owner is the calling user, Administrator, although the body does not name one.
            assertEquals("Administrator", created.get("promotionSet", "owner"));

            call(ResourceType.PROMOTIONSET, "PUT", "$resourceID", id, "json", String.format(set, "\"id\":\"" + id + "\",", "second"));
            // Reading the set back shows the PUT replaced the description.
            assertEquals("second", call(ResourceType.PROMOTIONSET, "GET", "$resourceID", id).get("promotionSet", "description"));

            assertEquals(204, call(ResourceType.PROMOTIONSET, "DELETE", "$resourceID", id).status);
            assertThrows(NotFoundException.class, () -> call(ResourceType.PROMOTIONSET, "GET", "$resourceID", id));
            // After the delete, a PUT with the old id is not found rather than creating the set
            // again.
            assertThrows(NotFoundException.class, () -> call(ResourceType.PROMOTIONSET, "PUT", "$resourceID", id, "json",
                    String.format(set, "\"id\":\"" + id + "\",", "third")));
            // No assets to promote.
            assertThrows(BadRequestException.class, () -> call(ResourceType.PROMOTIONSET, "POST", "json", "{\"destinationStages\":[\""
                    + stageId + "\"],\"promotedAssets\":{\"approval_configuration\":[]}}"));
        } finally {
            // Runs even when an assertion fails, so the stage does not linger into later runs.
            call(ResourceType.STAGE, "DELETE", "$resourceID", stageId);
        }
    }

    @Test
    void promotionSetToUnknownStageIsRefused() {
        assertThrows(BadRequestException.class, () -> call(ResourceType.PROMOTIONSET, "POST", "json",
                "{\"destinationStages\":[\"noSuchStage\"],\"promotedAssets\":{\"approval_configuration\":[\"createApplication\"]}}"));
    }
}
