package com.zallador.apigateway.core.manager;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.ChangeOwnerRequest;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.init.BeanConfigUtil;

class OrchestrationManagerTest {

    private static OrchestrationManager manager;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        manager = BeanConfigUtil.getInstance().getBean(OrchestrationManager.BEAN_NAME);
    }

    private static ChangeOwnerRequest request(String currentOwner, String newOwner, String... ids) {
        return new ChangeOwnerRequest.Builder(newOwner, null, "api").withCurrentOwner(currentOwner)
                .withAssetIds(Arrays.asList(ids)).build();
    }

    private static String owner(String id) throws Exception {
        return value(call(ResourceType.API, "GET", id, null), "apiResponse", "api", "owner");
    }

    /** With a current owner and asset ids, only the named assets of that owner change. */
    @Test
    void currentOwnerWithIdsChangesOnlyTheNamedAssets() throws Exception {
        String first = RestCalls.createApi("coretestOwnerFirst");
        String second = RestCalls.createApi("coretestOwnerSecond");
        try {
            manager.changeOwnership(request(null, "coretestowner", first, second));
            manager.changeOwnership(request("coretestowner", "coretestnew", first));
            assertEquals("coretestnew", owner(first));
            assertEquals("coretestowner", owner(second));
        } finally {
            call(ResourceType.API, "DELETE", first, null);
            call(ResourceType.API, "DELETE", second, null);
        }
    }
}
