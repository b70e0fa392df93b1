// Stand-in for the host server's port (listener) services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringSet;
import com.wm.util.Values;

/**
 * The host's services for its ports: the listeners of ListenerAdmin (wm.server.net.listeners, wm.server.ports), the
 * access mode of each port and the service nodes it lists (wm.server.portAccess: "type" include or exclude, "nodes")
 * and its IP access rules (wm.server.net: "hostAccessMode" include or exclude, hosts "allow" and "deny"; the listener
 * key "global" names the server-wide rules). A listener is a record of its settings, with no socket behind it; its key
 * is HTTPListener@PORT, or HTTPSListener@PORT for protocol HTTPS. A failed request answers status "failed" and message.
 */
final class PortServices {

    private static final String NET = "wm.server.net.listeners";

    private static final String NOT_FOUND = "No listener defined for specified key: ";

    /** Keys of a request that are not settings of the listener. */
    private static final Set<String> REQUEST_KEYS = new LinkedHashSet<>(Arrays.asList("$resourceID", "$path",
        "$createOnCluster", "requestServiceStatus", "status", "message", "isSuccess", "listenerKey", "newlistenerKey",
        "enable", "oldPkg"));

    /** The server-wide IP access rules. */
    private static final Values GLOBAL = new Values(new Object[][] {{"key", "global"}, {"hostAccessMode", "include"}});

    private static String primary;

    private PortServices() {
    }

    static void register() {
        Service.register(NET, "addListener", PortServices::addListener);
        Service.register(NET, "getListener", PortServices::getListener);
        Service.register(NET, "updateListener", PortServices::updateListener);
        Service.register(NET, "updateApiGatewayListener", PortServices::updateListener);
        Service.register(NET, "enableListener", pipeline -> enable(pipeline, true));
        Service.register(NET, "disableListener", pipeline -> enable(pipeline, false));
        Service.register(NET, "deleteListener", PortServices::deleteListener);
        Service.register(NET, "setPrimaryListener", PortServices::setPrimaryListener);
        Service.register(NET, "getPrimaryListener", PortServices::getPrimaryListener);
        Service.register("wm.server.ports", "listListeners", PortServices::listListeners);
        Service.register("wm.server.portAccess", "setType", pipeline -> access(pipeline, "port", (port, cursor) ->
            port.put("type", IDataUtil.getString(cursor, "type"))));
        Service.register("wm.server.portAccess", "addNodes", pipeline -> access(pipeline, "port", (port, cursor) -> {
            StringSet nodes = nodes(port);
            for (String node : String.valueOf(IDataUtil.getString(cursor, "services")).split("\n")) {
                if (!node.trim().isEmpty()) {
                    nodes.add(node.trim());
                }
            }
        }));
        Service.register("wm.server.portAccess", "deleteNode", pipeline -> access(pipeline, "port", (port, cursor) -> {
            StringSet nodes = new StringSet();
            for (String node : nodes(port).getStrings()) {
                if (!node.equals(IDataUtil.getString(cursor, "node"))) {
                    nodes.add(node);
                }
            }
            port.put("nodes", nodes);
        }));
        Service.register("wm.server.portAccess", "getPort", pipeline -> access(pipeline, "port", (port, cursor) -> {
            IDataUtil.put(cursor, "type", port.getString("type") == null ? "include" : port.getString("type"));
            IDataUtil.put(cursor, "nodeList", nodes(port).getStrings());
        }));
        Service.register("wm.server.net", "changeIPAccessType", pipeline -> access(pipeline, "listenerKey",
            (port, cursor) -> port.put("hostAccessMode", IDataUtil.getString(cursor, "newtype"))));
        Service.register("wm.server.net", "ipRuleList", pipeline -> access(pipeline, "listenerKey", (port, cursor) -> {
            IDataUtil.put(cursor, "hostAccessMode", port.getString("hostAccessMode") == null ? "include"
                : port.getString("hostAccessMode"));
            IDataUtil.put(cursor, "allow", hosts(port, "allow").toArray(new String[0]));
            IDataUtil.put(cursor, "deny", hosts(port, "deny").toArray(new String[0]));
        }));
        Service.register("wm.server.net", "ipRuleAdd", pipeline -> access(pipeline, "listenerKey", (port, cursor) -> {
            for (String list : new String[] {"allow", "deny"}) {
                hosts(port, list).addAll(split(IDataUtil.get(cursor, list)));
            }
        }));
        Service.register("wm.server.net", "ipRuleDelete", pipeline -> access(pipeline, "listenerKey", (port, cursor) -> {
            for (String list : new String[] {"allow", "deny"}) {
                hosts(port, list).removeAll(split(IDataUtil.get(cursor, list)));
                hosts(port, list).removeAll(split(IDataUtil.get(cursor, list + "List")));
            }
        }));
    }

    private interface Change {
        void apply(Values port, IDataCursor cursor);
    }

    /** Applies the change to the port named by the key's value ("global" for the server-wide rules). */
    private static synchronized IData access(IData pipeline, String key, Change change) {
        IDataCursor cursor = pipeline.getCursor();
        String listenerKey = IDataUtil.getString(cursor, key);
        Values port = "global".equals(listenerKey) ? GLOBAL : com.wm.app.b2b.server.PortManager.getPort(listenerKey);
        if (port == null) {
            failed(cursor, NOT_FOUND + listenerKey);
        } else {
            change.apply(port, cursor);
            IDataUtil.put(cursor, "isSuccess", "true");
        }
        cursor.destroy();
        return pipeline;
    }

    private static StringSet nodes(Values port) {
        if (!(port.get("nodes") instanceof StringSet)) {
            port.put("nodes", new StringSet());
        }
        return (StringSet) port.get("nodes");
    }

    @SuppressWarnings("unchecked")
    private static Set<String> hosts(Values port, String list) {
        if (!(port.get(list) instanceof Set)) {
            port.put(list, new LinkedHashSet<String>());
        }
        return (Set<String>) port.get(list);
    }

    /** Hosts given as a comma-separated text or an array. */
    private static List<String> split(Object hosts) {
        List<String> list = new ArrayList<>();
        for (Object host : hosts instanceof Object[] ? (Object[]) hosts
                : hosts == null ? new Object[0] : hosts.toString().split(",")) {
            if (host != null && !host.toString().trim().isEmpty()) {
                list.add(host.toString().trim());
            }
        }
        return list;
    }

    private static void failed(IDataCursor cursor, String message) {
        IDataUtil.put(cursor, "status", "failed");
        IDataUtil.put(cursor, "isSuccess", "false");
        IDataUtil.put(cursor, "message", message);
    }

    private static void succeeded(IDataCursor cursor, String message) {
        IDataUtil.put(cursor, "status", "success");
        IDataUtil.put(cursor, "isSuccess", "true");
        IDataUtil.put(cursor, "message", message);
    }

    private static String keyOf(Values settings) {
        boolean https = "HTTPS".equalsIgnoreCase(settings.getString("protocol"))
            || "true".equalsIgnoreCase(settings.getString("ssl"));
        return (https ? "HTTPSListener@" : "HTTPListener@") + settings.getString("port");
    }

    /** Copies the settings of the request into the listener's. */
    private static void copySettings(IDataCursor cursor, Values settings) {
        for (boolean more = cursor.first(); more; more = cursor.next()) {
            if (!REQUEST_KEYS.contains(cursor.getKey())) {
                settings.put(cursor.getKey(), cursor.getValue());
            }
        }
    }

    private static boolean validPort(String port) {
        try {
            int number = Integer.parseInt(String.valueOf(port));
            return number > 0 && number < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // wm.server.net.listeners:addListener - port, pkg, protocol, portAlias and the other settings, enable ("yes" to
    // start it enabled); answers listenerKey.
    private static synchronized IData addListener(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        Values settings = new Values();
        copySettings(cursor, settings);
        String key = keyOf(settings);
        if (!validPort(settings.getString("port"))) {
            failed(cursor, "Invalid port number: " + settings.getString("port"));
        } else if (ListenerAdmin.getListener(key) != null) {
            failed(cursor, "Port " + settings.getString("port") + " is already in use");
        } else {
            settings.put("key", key);
            settings.put("enabled", String.valueOf("yes".equals(IDataUtil.getString(cursor, "enable"))
                || "true".equals(IDataUtil.getString(cursor, "enable"))));
            ListenerAdmin.addListener(settings);
            IDataUtil.put(cursor, "listenerKey", key);
            succeeded(cursor, key + " successfully added");
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.net.listeners:getListener - listenerKey; answers the listener's settings.
    private static synchronized IData getListener(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        Values port = com.wm.app.b2b.server.PortManager.getPort(IDataUtil.getString(cursor, "listenerKey"));
        if (port == null) {
            IDataUtil.put(cursor, "message", NOT_FOUND + IDataUtil.getString(cursor, "listenerKey"));
        } else {
            for (String setting : settingKeys(port)) {
                IDataUtil.put(cursor, setting, port.get(setting));
            }
        }
        cursor.destroy();
        return pipeline;
    }

    /** The listener's settings as a request gives them (without its access lists). */
    private static List<String> settingKeys(Values port) {
        List<String> keys = new ArrayList<>();
        IDataCursor cursor = port.getCursor();
        while (cursor.next()) {
            if (!Arrays.asList("nodes", "allow", "deny").contains(cursor.getKey())) {
                keys.add(cursor.getKey());
            }
        }
        cursor.destroy();
        return keys;
    }

    // wm.server.net.listeners:updateListener - listenerKey and the new settings; a new port or protocol gives a new
    // key (answered as newlistenerKey).
    private static synchronized IData updateListener(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String key = IDataUtil.getString(cursor, "listenerKey");
        Values port = com.wm.app.b2b.server.PortManager.getPort(key);
        if (port == null) {
            failed(cursor, NOT_FOUND + key);
        } else {
            Values settings = new Values();
            IDataUtil.merge(port, settings);
            copySettings(cursor, settings);
            String newKey = keyOf(settings);
            if (!validPort(settings.getString("port"))) {
                failed(cursor, "Invalid port number: " + settings.getString("port"));
            } else if (!newKey.equals(key) && ListenerAdmin.getListener(newKey) != null) {
                failed(cursor, "Port " + settings.getString("port") + " is already in use");
            } else {
                ListenerAdmin.removeListener(key);
                settings.put("key", newKey);
                ListenerAdmin.addListener(settings);
                IDataUtil.put(cursor, "newlistenerKey", newKey);
                succeeded(cursor, newKey + " successfully updated");
            }
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.net.listeners:enableListener / disableListener - listenerKey.
    private static synchronized IData enable(IData pipeline, boolean enabled) {
        IDataCursor cursor = pipeline.getCursor();
        String key = IDataUtil.getString(cursor, "listenerKey");
        Values port = com.wm.app.b2b.server.PortManager.getPort(key);
        if (port == null) {
            failed(cursor, NOT_FOUND + key);
        } else if (!enabled && key.equals(primary)) {
            failed(cursor, "The primary listener " + key + " cannot be disabled");
        } else {
            port.put("enabled", String.valueOf(enabled));
            succeeded(cursor, key + (enabled ? " enabled." : " disabled."));
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.net.listeners:deleteListener - listenerKey; the primary listener is not deleted.
    private static synchronized IData deleteListener(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String key = IDataUtil.getString(cursor, "listenerKey");
        if (key != null && key.equals(primary)) {
            failed(cursor, "The primary listener " + key + " cannot be deleted");
        } else if (ListenerAdmin.removeListener(key) == null) {
            failed(cursor, NOT_FOUND + key);
        } else {
            succeeded(cursor, key + " successfully deleted");
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.net.listeners:setPrimaryListener - primaryListener (a listener key).
    private static synchronized IData setPrimaryListener(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String key = IDataUtil.getString(cursor, "primaryListener");
        Values port = com.wm.app.b2b.server.PortManager.getPort(key);
        if (port == null) {
            failed(cursor, NOT_FOUND + key);
        } else {
            primary = key;
            succeeded(cursor, "Primary listener changed to " + port.getString("portAlias") + "(" + port.getString("port")
                + ")");
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.net.listeners:getPrimaryListener - answers primary (key, pkg) when one is set.
    private static synchronized IData getPrimaryListener(IData pipeline) {
        Values port = com.wm.app.b2b.server.PortManager.getPort(primary);
        if (port != null) {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "primary", IDataFactory.create(new Object[][] {{"key", primary},
                {"pkg", port.getString("pkg")}}));
            IDataUtil.put(cursor, "primaryListener", primary);
            cursor.destroy();
        }
        return pipeline;
    }

    // wm.server.ports:listListeners - answers listeners: the settings of each.
    private static synchronized IData listListeners(IData pipeline) {
        List<IData> listeners = new ArrayList<>();
        for (ServerListenerIf listener : ListenerAdmin.listListeners()) {
            IData settings = IDataFactory.create();
            IDataCursor settingsCursor = settings.getCursor();
            for (String setting : settingKeys(listener.getProperties())) {
                IDataUtil.put(settingsCursor, setting, listener.getProperties().get(setting));
            }
            settingsCursor.destroy();
            listeners.add(settings);
        }
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "listeners", listeners.toArray(new IData[0]));
        cursor.destroy();
        return pipeline;
    }
}
