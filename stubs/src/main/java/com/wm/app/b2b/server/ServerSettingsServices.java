// Stand-in for the host server's settings services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.util.IDataMap;

/**
 * The host's built-in services for its settings (wm.server.*): audit loggers, JNDI aliases, Kerberos settings, OAuth
 * settings, keystores and truststores, and HTTP URL aliases. They work on the host's own state: the loggers of
 * AuditConfigurator, the stores of ISKeyStoreManager, the lifetimes of OAuthUtil, the aliases of URLAliasAdmin, and
 * the JNDI aliases and Kerberos settings kept here.
 */
final class ServerSettingsServices {

    private static final String[] KERBEROS_FIELDS = {"kerberosRealm", "kerberosKDC", "useSubjectCreds", "kerberosConfig"};

    /** The JNDI provider aliases, by alias name: their fields, with the name under "aliasName". */
    private static final Map<String, IData> JNDI_ALIASES = new ConcurrentSkipListMap<>();

    /** The Kerberos settings of the server (the fields of KERBEROS_FIELDS that were written). */
    private static final IData KERBEROS = IDataFactory.create();

    private ServerSettingsServices() {
    }

    static void register() {
        Service.register("wm.server.auditing", "getAuditLoggerDetails", ServerSettingsServices::getAuditLoggerDetails);
        Service.register("wm.server.auditing", "setAuditLoggerDetails", ServerSettingsServices::setAuditLoggerDetails);
        Service.register("wm.server.jndi", "getJNDIAliasData", ServerSettingsServices::getJNDIAliasData);
        Service.register("wm.server.jndi", "setJNDIAliasData", ServerSettingsServices::setJNDIAliasData);
        Service.register("wm.server.jndi", "deleteJNDIAliasData", pipeline -> {
            JNDI_ALIASES.remove(String.valueOf(string(pipeline, "jndiAliasName")));
            return pipeline;
        });
        Service.register("wm.server.kerberossettings", "readKerberosSettings", pipeline -> copyKerberos(KERBEROS, pipeline));
        Service.register("wm.server.kerberossettings", "writeKerberosSettings", pipeline -> {
            // The settings stay only in memory, in KERBEROS, and only the four fields of
            // KERBEROS_FIELDS are copied, each turned to a string; the host persists its Kerberos
            // settings.
            copyKerberos(pipeline, KERBEROS);
            return pipeline;
        });
        Service.register("wm.server.oauth", "setOAuthSettings", pipeline -> {
            OAuthUtil.setOAuthSettings(new IDataMap(pipeline));
            return pipeline;
        });
        Service.register("wm.server.security.keystore", "listKeyStores",
            pipeline -> listStores(pipeline, "keyStores", ISKeyStoreManager.getInstance().listKeyStoreNames()));
        Service.register("wm.server.security.keystore", "listTrustStores",
            pipeline -> listStores(pipeline, "trustStores", ISKeyStoreManager.getInstance().listTrustStoreNames()));
        Service.register("wm.server.httpUrlAlias", "addAlias", ServerSettingsServices::addAlias);
        Service.register("wm.server.httpUrlAlias", "updateAlias", pipeline -> {
            URLAliasAdmin.removeAlias(string(pipeline, "oldAlias"));
            return addAlias(pipeline);
        });
        Service.register("wm.server.httpUrlAlias", "deleteAlias", pipeline -> {
            URLAliasAdmin.removeAlias(string(pipeline, "alias"));
            return pipeline;
        });
    }

    // wm.server.auditing:getAuditLoggerDetails - loggerName; answers isEnabled ("true" or "false").
    private static IData getAuditLoggerDetails(IData pipeline) {
        boolean enabled = AuditConfigurator.instance().getAuditLogger(string(pipeline, "loggerName")).isEnabled();
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "isEnabled", Boolean.toString(enabled));
        cursor.destroy();
        return pipeline;
    }

    // wm.server.auditing:setAuditLoggerDetails - loggerName, isEnabled; the other details are not kept.
    private static IData setAuditLoggerDetails(IData pipeline) throws ServiceException {
        String name = string(pipeline, "loggerName");
        if (name == null) {
            throw new ServiceException("loggerName is required");
        }
        String enabled = string(pipeline, "isEnabled");
        if (enabled != null) {
            AuditConfigurator.instance().getAuditLogger(name).setEnabled(Boolean.parseBoolean(enabled));
        }
        return pipeline;
    }

    // wm.server.jndi:getJNDIAliasData - jndiAliasName: answers that alias's fields; without it answers aliasDataAry.
    private static IData getJNDIAliasData(IData pipeline) throws ServiceException {
        String name = string(pipeline, "jndiAliasName");
        if (name == null) {
            List<IData> aliases = new ArrayList<>();
            for (IData alias : JNDI_ALIASES.values()) {
                IData copy = IDataFactory.create();
                IDataUtil.merge(alias, copy);
                aliases.add(copy);
            }
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "aliasDataAry", aliases.toArray(new IData[0]));
            cursor.destroy();
            return pipeline;
        }
        IData alias = JNDI_ALIASES.get(name);
        if (alias == null) {
            throw new ServiceException("No JNDI alias " + name);
        }
        IDataUtil.merge(alias, pipeline);
        return pipeline;
    }

    // wm.server.jndi:setJNDIAliasData - jndiAliasName and the alias fields; creates or replaces the alias.
    private static IData setJNDIAliasData(IData pipeline) throws ServiceException {
        String name = string(pipeline, "jndiAliasName");
        if (name == null || name.trim().isEmpty()) {
            throw new ServiceException("jndiAliasName is required");
        }
        IData alias = IDataFactory.create();
        IDataUtil.merge(pipeline, alias);
        IDataCursor cursor = alias.getCursor();
        IDataUtil.remove(cursor, "jndiAliasName");
        IDataUtil.remove(cursor, "isNew");
        IDataUtil.remove(cursor, "passwordChanged");
        IDataUtil.put(cursor, "aliasName", name);
        cursor.destroy();
        // The alias is kept only in this map, for the life of the JVM; the host also saves its
        // JNDI aliases to its configuration, so there they outlive a restart.
        JNDI_ALIASES.put(name, alias);
        return pipeline;
    }

    private static IData copyKerberos(IData from, IData to) {
        synchronized (KERBEROS) {
            IDataCursor in = from.getCursor();
            IDataCursor out = to.getCursor();
            for (String field : KERBEROS_FIELDS) {
                Object value = IDataUtil.get(in, field);
                if (value != null) {
                    IDataUtil.put(out, field, value.toString());
                }
            }
            in.destroy();
            out.destroy();
        }
        return to;
    }

    // wm.server.security.keystore:listKeyStores / listTrustStores - answers one document (keyStoreName) per store.
    private static IData listStores(IData pipeline, String key, String[] names) {
        IData[] stores = new IData[names.length];
        for (int i = 0; i < names.length; i++) {
            stores[i] = IDataFactory.create();
            IDataCursor storeCursor = stores[i].getCursor();
            IDataUtil.put(storeCursor, "keyStoreName", names[i]);
            storeCursor.destroy();
        }
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, key, stores);
        cursor.destroy();
        return pipeline;
    }

    // wm.server.httpUrlAlias:addAlias - alias, urlPath, package, portMapStringList ("port#urlPath" entries).
    private static IData addAlias(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String[] portMap = IDataUtil.getStringArray(cursor, "portMapStringList");
        List<IData> ports = new ArrayList<>();
        for (String entry : portMap == null ? new String[0] : portMap) {
            String[] items = entry.split("#");
            if (items.length == 2) {
                IData port = IDataFactory.create();
                IDataCursor portCursor = port.getCursor();
                IDataUtil.put(portCursor, "port", items[0]);
                IDataUtil.put(portCursor, "urlPath", items[1]);
                portCursor.destroy();
                ports.add(port);
            }
        }
        try {
            // URLAliasAdmin here only puts the alias in an in-memory map and writes nothing to the
            // named package, whereas the host also records the alias in that package's
            // configuration.
            URLAliasAdmin.addToPackageAndRegister(IDataUtil.getString(cursor, "alias"), IDataUtil.getString(cursor, "urlPath"),
                    IDataUtil.getString(cursor, "package"), ports.toArray(new IData[0]));
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e.getMessage());
        } finally {
            cursor.destroy();
        }
        return pipeline;
    }

    private static String string(IData pipeline, String key) {
        IDataCursor cursor = pipeline.getCursor();
        String value = IDataUtil.getString(cursor, key);
        cursor.destroy();
        return value;
    }
}
