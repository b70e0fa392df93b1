/*
 * Shows that a cache reload drops entries the data store no longer holds. A group is indexed
 * straight into the repository and read through the manager. It is then deleted from the
 * repository only, so the manager still returns it until the cache resource reloads the GROUPS
 * type.
 */
package com.zallador.apigateway.is.rest.resource.handler.cache;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

class CacheResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void reloadBringsTheCacheToWhatTheDataStoreHolds() throws Exception {
        GatewayElasticsearchRepository<Group> store = BeanConfigUtil.getInstance().getBean("groupRepository");
        GroupManager groups = BeanConfigUtil.getInstance().getBean("groupManager");
        Group group = new Group();
        group.setId("cachedGroup");
        group.setName("cachedGroup");
        group.setUserIds(new ArrayList<>());
        store.index(group, true);
        assertNotNull(groups.get("cachedGroup"));
        // Removed from the data store behind the cache's back.
        store.delete("cachedGroup");
        // Still found, because the manager answers from its cache.
        assertNotNull(groups.get("cachedGroup"));
        // The unknown type beside GROUPS does not make the reload fail: the call throws nothing
        // and the check below passes.
        call(ResourceType.CACHE, "PUT", "types", new String[] {"GROUPS", "noSuchType"});
        assertNull(groups.get("cachedGroup"));
    }
}
