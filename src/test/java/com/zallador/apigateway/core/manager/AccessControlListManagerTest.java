/*
 * Checks that the access control list manager deletes a list it just created, and that the delete
 * is recorded in the cluster notifier cache. The manager is taken from the bean container after
 * the gateway has started.
 */
package com.zallador.apigateway.core.manager;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

class AccessControlListManagerTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the gateway once for the class, before any test looks up the manager bean.
        GatewayStart.behindLicenceCheck();
    }

    /** Deleting a list tells the other nodes of the cluster, as creating it does. */
    @Test
    void deleteIsSentToTheCluster() throws Exception {
        AccessControlListManager manager = BeanConfigUtil.getInstance().getBean(AccessControlListManager.BEAN_NAME);
        AccessControlList list = new AccessControlList("acltest-list", "acltest-asset", GatewayEntityType.APIS, new ArrayList<>());
        manager.create(list);
        manager.delete(list.getId());

        assertNull(manager.getAccessControlList(list.getId()));
        // The notifier cache is keyed by the notifier type, a colon and the list id, for example
        // ACCESS_CONTROL_LIST_MANAGER:<id>. After a create and then a delete, the entry under that
        // key must be marked as a delete.
        Object sent = ClusterNotifier.getPgmenCacheManager().getClusterNotifierCache()
                .getNotifyData(NotifierType.ACCESS_CONTROL_LIST_MANAGER + ":" + list.getId());
        // The failure message shows the cached entry as text.
        assertTrue(((NotifyCacheData) sent).isDelete(), String.valueOf(sent));
    }
}
