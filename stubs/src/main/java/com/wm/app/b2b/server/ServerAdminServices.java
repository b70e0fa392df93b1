// Stand-in for the host server's administration services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

/**
 * The host's built-in services that the package calls: JSON documents (pub.json), users, server settings and outbound
 * proxy aliases (wm.server.*). They work on the host's own state: the users of UserManager, the settings of Config and
 * the proxy aliases kept here.
 */
final class ServerAdminServices {

    private static final String[] PROXY_FIELDS = {"proxyAlias", "host", "port", "username", "password", "protocol",
        "isDefault", "ftpType", "socksVersion"};

    /** The outbound proxy server aliases, by alias name: their fields and "status" (Enabled or Disabled). */
    private static final Map<String, IData> PROXIES = new ConcurrentSkipListMap<>();

    private ServerAdminServices() {
    }

    static void register() {
        Service.register("pub.json", "documentToJSONString", ServerAdminServices::documentToJSONString);
        Service.register("pub.json", "jsonStringToDocument", ServerAdminServices::jsonStringToDocument);
        Service.register("wm.server.access", "userUpdate", ServerAdminServices::userUpdate);
        Service.register("wm.server.query", "getSettings", ServerAdminServices::getSettings);
        Service.register("wm.server.query", "getSetting", ServerAdminServices::getSetting);
        Service.register("wm.server.admin", "setSettings", ServerAdminServices::setSettings);
        Service.register("wm.server.query", "getPasswordSettings", ServerAdminServices::getPasswordSettings);
        Service.register("wm.server.proxy", "getProxyServerList", ServerAdminServices::getProxyServerList);
        Service.register("wm.server.proxy", "createProxyServerAlias", ServerAdminServices::createProxyServerAlias);
        Service.register("wm.server.proxy", "deleteProxyServerAlias", pipeline -> {
            PROXIES.remove(String.valueOf(alias(pipeline)));
            return pipeline;
        });
        Service.register("wm.server.proxy", "enableProxyServerAlias", pipeline -> setProxyStatus(pipeline, "Enabled"));
        Service.register("wm.server.proxy", "disableProxyServerAlias", pipeline -> setProxyStatus(pipeline, "Disabled"));
    }

    // pub.json:documentToJSONString - document; answers jsonString.
    private static IData documentToJSONString(IData pipeline) throws Exception {
        // Only "document" is read here, so options of the public pub.json:documentToJSONString
        // such as prettyPrint are ignored and the JSON always comes out in the coder's default
        // layout.
        IDataCursor cursor = pipeline.getCursor();
        IData document = IDataUtil.getIData(cursor, "document");
        byte[] json = new IDataJSONCoder().encodeToBytes(document == null ? new Values() : Values.use(document));
        IDataUtil.put(cursor, "jsonString", new String(json, StandardCharsets.UTF_8));
        cursor.destroy();
        return pipeline;
    }

    // pub.json:jsonStringToDocument - jsonString; answers document.
    private static IData jsonStringToDocument(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        String json = IDataUtil.getString(cursor, "jsonString");
        IDataUtil.put(cursor, "document", json == null ? null
                : new IDataJSONCoder().decodeFromBytes(json.getBytes(StandardCharsets.UTF_8)));
        cursor.destroy();
        return pipeline;
    }

    // wm.server.access:userUpdate - username, password, active, changeOnLogin; answers success and message.
    private static IData userUpdate(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String name = IDataUtil.getString(cursor, "username");
        User user = UserManager.getUser(name);
        if (user != null) {
            String password = IDataUtil.getString(cursor, "password");
            if (password != null) {
                user.setPassword(password);
                user.setPasswordUpdatedOn();
            }
            Object active = IDataUtil.get(cursor, "active");
            if (active != null) {
                user.setEnabled(Boolean.parseBoolean(active.toString()));
            }
            String changeOnLogin = IDataUtil.getString(cursor, "changeOnLogin");
            if (changeOnLogin != null) {
                user.setChangeOnLogin(changeOnLogin);
            }
        }
        IDataUtil.put(cursor, "success", user != null);
        IDataUtil.put(cursor, "message", user != null ? "User " + name + " updated" : "No user " + name);
        cursor.destroy();
        return pipeline;
    }

    // wm.server.query:getSettings - every server setting, by its key.
    private static IData getSettings(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        for (Map.Entry<String, String> setting : Config.getProperties().entrySet()) {
            IDataUtil.put(cursor, setting.getKey(), setting.getValue());
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.query:getSetting - property (a setting's key); answers property: the setting's value.
    private static IData getSetting(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "property", Config.getProperty(IDataUtil.getString(cursor, "property")));
        cursor.destroy();
        return pipeline;
    }

    // wm.server.admin:setSettings - the watt.* keys of the pipeline; an empty value removes the setting.
    static IData setSettings(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        while (cursor.next()) {
            if (cursor.getKey().startsWith("watt.") && cursor.getValue() != null) {
                String value = cursor.getValue().toString();
                Config.setProperty(cursor.getKey(), value.isEmpty() ? null : value);
            }
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.query:getPasswordSettings - the watt.server.enablePasswordChange and watt.server.password.* settings.
    private static IData getPasswordSettings(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        for (Map.Entry<String, String> setting : Config.getProperties().entrySet()) {
            String key = setting.getKey();
            if (key.equals("watt.server.enablePasswordChange") || key.startsWith("watt.server.password.")) {
                IDataUtil.put(cursor, key, setting.getValue());
            }
        }
        cursor.destroy();
        return pipeline;
    }

    // wm.server.proxy:getProxyServerList - answers proxyServerList: one document per alias, under its name.
    private static IData getProxyServerList(IData pipeline) {
        IData list = IDataFactory.create();
        IDataCursor listCursor = list.getCursor();
        for (Map.Entry<String, IData> proxy : PROXIES.entrySet()) {
            IData copy = IDataFactory.create();
            IDataUtil.merge(proxy.getValue(), copy);
            IDataUtil.put(listCursor, proxy.getKey(), copy);
        }
        listCursor.destroy();
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "proxyServerList", list);
        cursor.destroy();
        return pipeline;
    }

    // wm.server.proxy:createProxyServerAlias - the alias fields; creates or replaces the alias (a new one is enabled).
    // A default alias ("isDefault" Y) stops being so for the others of its protocol.
    private static IData createProxyServerAlias(IData pipeline) throws ServiceException {
        String alias = alias(pipeline);
        if (alias == null || alias.trim().isEmpty()) {
            throw new ServiceException("proxyAlias is required");
        }
        IData proxy = IDataFactory.create();
        IDataCursor in = pipeline.getCursor();
        IDataCursor out = proxy.getCursor();
        for (String field : PROXY_FIELDS) {
            Object value = IDataUtil.get(in, field);
            if (value != null) {
                IDataUtil.put(out, field, value.toString());
            }
        }
        IData old = PROXIES.get(alias);
        IDataUtil.put(out, "status", old == null ? "Enabled" : IDataUtil.getString(old.getCursor(), "status"));
        if ("Y".equals(IDataUtil.getString(out, "isDefault"))) {
            String protocol = IDataUtil.getString(out, "protocol");
            for (IData other : PROXIES.values()) {
                IDataCursor otherCursor = other.getCursor();
                if (protocol != null && protocol.equals(IDataUtil.getString(otherCursor, "protocol"))) {
                    IDataUtil.put(otherCursor, "isDefault", "N");
                }
                otherCursor.destroy();
            }
        } else if (IDataUtil.getString(out, "isDefault") == null) {
            IDataUtil.put(out, "isDefault", "N");
        }
        in.destroy();
        out.destroy();
        PROXIES.put(alias, proxy);
        return pipeline;
    }

    private static IData setProxyStatus(IData pipeline, String status) throws ServiceException {
        IData proxy = PROXIES.get(String.valueOf(alias(pipeline)));
        if (proxy == null) {
            throw new ServiceException("No proxy server alias " + alias(pipeline));
        }
        IDataCursor cursor = proxy.getCursor();
        IDataUtil.put(cursor, "status", status);
        cursor.destroy();
        return pipeline;
    }

    private static String alias(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String alias = IDataUtil.getString(cursor, "proxyAlias");
        cursor.destroy();
        return alias;
    }
}
