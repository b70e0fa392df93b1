package com.zallador.apigateway.is.rest.resource.handler.dashboard;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * /dashboards: the analytics UI's saved dashboards (index ".kibana", which the UI makes; here PUT /dashboards/restore
 * loads the package's saved objects into it), listed by title, the API-specific ones alone, and the custom ones (not shipped)
 * alone.
 */
class DashboardResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    private static List<Object> ids(String filter) throws Exception {
        List<Object> ids = new ArrayList<>();
        for (IData dashboard : (IData[]) call(ResourceType.DASHBOARD, "GET", "$resourceID", filter).get("dashboard")) {
            ids.add(HandlerCall.value(dashboard, "dashboard", "dashboardId"));
        }
        return ids;
    }

    @Test
    void restoredDashboardsAreListed() throws Exception {
        try {
            call(ResourceType.DASHBOARD, "PUT", "$resourceID", "restore");
            for (int i = 0; i < 20 && ids(null).size() < 2; i++) {
                Thread.sleep(500); // the data store shows the documents after its refresh
            }
            assertEquals(List.of("API-Gateway-dashboard", "API-usage-dashboard"), ids(null));
            assertEquals(List.of("API-usage-dashboard"), ids("api"));
            // A dashboard a user made; "custom" lists it alone, without the shipped ones.
            ((ElasticsearchClient) BeanConfigUtil.getInstance().getBean("elasticSearchClient")).createDocument(".kibana", "",
                    "dashboard:Team-dashboard", "{\"type\":\"dashboard\",\"dashboard\":{\"title\":\"Team dashboard\","
                    + "\"kibanaSavedObjectMeta\":{\"searchSourceJSON\":\"{}\"}}}", true);
            assertEquals(List.of("Team-dashboard"), ids("custom"));
        } finally {
            ((ElasticsearchClient) BeanConfigUtil.getInstance().getBean("elasticSearchClient")).deleteIndex(".kibana");
        }
    }
}
