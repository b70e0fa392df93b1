/*
 * Checks that the publish info manager calls a listener set on it for a create, an update and a
 * delete, in that order. Each call is recorded with the entity id. The listener list is replaced
 * with an empty one in finally, so the test listener is not left on the shared bean.
 */
package com.zallador.apigateway.core.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.events.GatewayRegistrableEventListener;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

class PublishInfoManagerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** A registered listener hears of each create, update and delete of a publish info. */
    @Test
    void registeredListenerIsCalled() throws Exception {
        PublishInfoManager manager = BeanConfigUtil.getInstance().getBean("publishInfoManager");
        List<String> seen = new ArrayList<>();
        // The listener takes PublishInfo items with String sub-items.
        List<GatewayRegistrableEventListener<PublishInfo, String>> listeners = new ArrayList<>();
        listeners.add(new GatewayRegistrableEventListener<PublishInfo, String>() {
            public void onCreate(PublishInfo item) { seen.add("create " + item.getEntityId()); }
            public void onUpdate(PublishInfo item, PublishInfo previous) { seen.add("update " + item.getEntityId()); }
            public void onDelete(PublishInfo item) { seen.add("delete " + item.getEntityId()); }
            // Load and the register events are ignored, so only the three calls appear in the
            // recorded list.
            public void onLoad(PublishInfo item) { }
            public void onRegister(PublishInfo item, List<String> subItems) { }
            public void onUnRegister(PublishInfo item, List<String> subItems) { }
            public void onReRegister(PublishInfo item, List<String> subItems) { }
        });
        // Replaces the manager's listener list for the calls below.
        manager.setListeners(listeners);
        try {
            PublishInfo info = new PublishInfo("pubtest-api", new HashMap<>(), new ArrayList<>());
            manager.createPublishInfo(info);
            // Passes a copy made with PublishInfo's copy constructor as the new value and the
            // original object as the previous one.
            manager.updatePublishInfo(new PublishInfo(info), info);
            manager.removePublishInfo("pubtest-api");
        } finally {
            manager.setListeners(new ArrayList<>());
        }
        // Checked after the listeners are cleared. The list holds only what the three manager
        // calls recorded.
        assertEquals(List.of("create pubtest-api", "update pubtest-api", "delete pubtest-api"), seen);
    }
}
