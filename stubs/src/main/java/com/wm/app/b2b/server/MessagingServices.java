// Stand-in for the host server's messaging services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The host's built-in services for JMS connection aliases and JMS triggers (wm.server.jms) and for web service
 * endpoint aliases (wm.server.ws). They work on the host's own state kept here: the connection aliases, the provider
 * and consumer endpoint aliases, and the triggers; a provider endpoint brings its trigger (the transportInfo's
 * jmsTriggerName) and takes it along when deleted. The host keeps settings as text. Enabling a connection alias checks
 * that the JNDI provider alias it looks its connection factory up in exists; each connection alias is also one of the
 * host's runtime connection aliases (JMSSubsystem), which opens its connection when first used, while it is enabled.
 */
final class MessagingServices {

    private static final String ILLEGAL_ALIAS = "Web Service Endpoint alias contains illegal characters.";

    /** The JMS connection aliases, by alias name: their settings, with the name under "aliasName". */
    private static final Map<String, IData> CONNECTIONS = new ConcurrentSkipListMap<>();

    /** The provider and the consumer web service endpoint aliases, by alias name. */
    private static final Map<String, IData> PROVIDERS = new ConcurrentSkipListMap<>();
    private static final Map<String, IData> CONSUMERS = new ConcurrentSkipListMap<>();

    /** The JMS triggers, by trigger name. */
    private static final Map<String, IData> TRIGGERS = new ConcurrentSkipListMap<>();

    private MessagingServices() {
    }

    static void register() {
        Service.register("wm.server.jms", "getConnectionAliasReport", MessagingServices::getConnectionAliasReport);
        Service.register("wm.server.jms", "createConnectionAlias", pipeline -> setConnectionAlias(pipeline, true));
        Service.register("wm.server.jms", "updateConnectionAlias", pipeline -> setConnectionAlias(pipeline, false));
        Service.register("wm.server.jms", "deleteConnectionAlias", pipeline -> {
            CONNECTIONS.remove(String.valueOf(string(pipeline, "aliasName")));
            JMSSubsystem.getInstance().getRuntimeConfiguration().removeConnectionAlias(string(pipeline, "aliasName"));
            return pipeline;
        });
        Service.register("wm.server.jms", "enableConnectionAlias", pipeline -> enableConnectionAlias(pipeline, true));
        Service.register("wm.server.jms", "disableConnectionAlias", pipeline -> enableConnectionAlias(pipeline, false));
        Service.register("wm.server.jms", "getTriggerReport", MessagingServices::getTriggerReport);
        Service.register("wm.server.jms", "updateWSETrigger", MessagingServices::updateWSETrigger);
        Service.register("wm.server.jms", "enableJMSTriggers", pipeline -> enableTriggers(pipeline, true));
        Service.register("wm.server.jms", "disableJMSTriggers", pipeline -> enableTriggers(pipeline, false));
        Service.register("wm.server.ws", "addProviderEndpoint", pipeline -> addEndpoint(pipeline, PROVIDERS));
        Service.register("wm.server.ws", "addConsumerEndpoint", pipeline -> addEndpoint(pipeline, CONSUMERS));
        Service.register("wm.server.ws", "getProviderEndpoint", pipeline -> {
            put(pipeline, "endpoint", text(endpoint(pipeline, PROVIDERS)));
            return pipeline;
        });
        // The consumer endpoint is answered with its fields in the pipeline itself.
        Service.register("wm.server.ws", "getConsumerEndpoint", pipeline -> {
            IDataUtil.merge(text(endpoint(pipeline, CONSUMERS)), pipeline);
            return pipeline;
        });
        Service.register("wm.server.ws", "deleteProviderEndpoint", pipeline -> {
            IData removed = PROVIDERS.remove(endpointName(pipeline, PROVIDERS));
            TRIGGERS.remove(String.valueOf(string(transportInfo(removed), "jmsTriggerName")));
            return pipeline;
        });
        Service.register("wm.server.ws", "deleteConsumerEndpoint", pipeline -> {
            CONSUMERS.remove(endpointName(pipeline, CONSUMERS));
            return pipeline;
        });
        Service.register("wm.server.ws", "listAllProviderEndpoints", pipeline -> listEndpoints(pipeline, PROVIDERS));
        Service.register("wm.server.ws", "listAllConsumerEndpoints", pipeline -> listEndpoints(pipeline, CONSUMERS));
    }

    // wm.server.jms:getConnectionAliasReport - aliasName: answers that alias's settings; without it answers aliasDataList.
    private static IData getConnectionAliasReport(IData pipeline) throws ServiceException {
        String name = string(pipeline, "aliasName");
        if (name == null) {
            List<IData> aliases = new ArrayList<>();
            for (IData alias : CONNECTIONS.values()) {
                aliases.add(report(alias));
            }
            put(pipeline, "aliasDataList", aliases.toArray(new IData[0]));
            return pipeline;
        }
        IData alias = CONNECTIONS.get(name);
        if (alias == null) {
            throw new ServiceException("No JMS connection alias " + name);
        }
        IDataUtil.merge(report(alias), pipeline);
        return pipeline;
    }

    // The settings of a connection alias as reported: all but the password.
    private static IData report(IData alias) {
        IData copy = text(alias);
        IDataCursor cursor = copy.getCursor();
        IDataUtil.remove(cursor, "password");
        cursor.destroy();
        return copy;
    }

    // wm.server.jms:createConnectionAlias / updateConnectionAlias - aliasName and the settings; answers success, message.
    private static IData setConnectionAlias(IData pipeline, boolean create) {
        String name = string(pipeline, "aliasName");
        if (name == null || name.trim().isEmpty()) {
            return result(pipeline, false, "aliasName is required");
        }
        if (create == CONNECTIONS.containsKey(name)) {
            return result(pipeline, false, "JMS connection alias " + name + (create ? " already exists" : " does not exist"));
        }
        CONNECTIONS.put(name, text(pipeline));
        runtimeAlias(name);
        return result(pipeline, true, "JMS connection alias " + name + (create ? " created" : " updated"));
    }

    // wm.server.jms:enableConnectionAlias / disableConnectionAlias - aliasName; answers success, message.
    private static IData enableConnectionAlias(IData pipeline, boolean enable) {
        String name = string(pipeline, "aliasName");
        IData alias = name == null ? null : CONNECTIONS.get(name);
        if (alias == null) {
            return result(pipeline, false, "No JMS connection alias " + name);
        }
        // Association type 0: the connection factory is looked up in a JNDI provider alias.
        String jndiAlias = string(alias, "jndi_jndiAliasName");
        if (enable && "0".equals(string(alias, "associationType"))) {
            IData lookup = IDataFactory.create();
            put(lookup, "jndiAliasName", jndiAlias);
            try {
                Service.doInvoke("wm.server.jndi", "getJNDIAliasData", lookup);
            } catch (Exception e) {
                return result(pipeline, false, "JMS connection alias " + name + " cannot be enabled: " + e.getMessage());
            }
        }
        put(alias, "enabled", Boolean.toString(enable));
        if (!enable) {
            runtimeAlias(name);
        }
        return result(pipeline, true, "JMS connection alias " + name + (enable ? " enabled" : " disabled"));
    }

    // The runtime alias of the settings, new each time they change or the alias is disabled (the old one's connection closed).
    private static void runtimeAlias(String name) {
        JMSSubsystem.getInstance().getRuntimeConfiguration().addConnectionAlias(name, () -> connect(name));
    }

    // Opens the connection of an enabled alias: its connection factory is looked up under its lookup name in the JNDI
    // provider alias it names (context factory, provider URL, principal and credentials), with the alias's user.
    private static Connection connect(String name) throws Exception {
        IData alias = CONNECTIONS.get(name);
        if (alias == null || !"true".equals(string(alias, "enabled"))) {
            throw new ServiceException("JMS connection alias " + name + " is not enabled");
        }
        IData lookup = IDataFactory.create();
        put(lookup, "jndiAliasName", string(alias, "jndi_jndiAliasName"));
        IData jndi = Service.doInvoke("wm.server.jndi", "getJNDIAliasData", lookup);
        String[][] settings = {{Context.INITIAL_CONTEXT_FACTORY, "initialContextFactory"}, {Context.PROVIDER_URL, "providerURL"},
            {Context.SECURITY_PRINCIPAL, "securityPrincipal"}, {Context.SECURITY_CREDENTIALS, "securityCredentials"}};
        Hashtable<String, String> environment = new Hashtable<>();
        for (String[] setting : settings) {
            if (string(jndi, setting[1]) != null) {
                environment.put(setting[0], string(jndi, setting[1]));
            }
        }
        Context context = new InitialContext(environment);
        try {
            ConnectionFactory factory = (ConnectionFactory) context.lookup(string(alias, "jndi_connectionFactoryLookupName"));
            String user = string(alias, "user");
            return user == null || user.isEmpty() ? factory.createConnection() : factory.createConnection(user, string(alias, "password"));
        } finally {
            context.close();
        }
    }

    // wm.server.jms:getTriggerReport - triggerName; answers the trigger's report under "trigger".
    private static IData getTriggerReport(IData pipeline) throws ServiceException {
        IData trigger = trigger(string(pipeline, "triggerName"));
        IData report = text(trigger);
        boolean enabled = Boolean.parseBoolean(string(trigger, "enabled"));
        put(report, "enabled", enabled);
        // No listener runs in the stand-in host, so no thread is busy.
        put(report, "currentThreads", 0);
        put(report, "stateLocalizedString", enabled ? "Enabled" : "Disabled");
        put(pipeline, "trigger", report);
        return pipeline;
    }

    // wm.server.jms:updateWSETrigger - triggerName, aliasName, destinationName and properties (enabled, isConcurrent,
    // maxConcurrentThreads, connectionCount); the values given replace the trigger's.
    private static IData updateWSETrigger(IData pipeline) throws ServiceException {
        IData trigger = trigger(string(pipeline, "triggerName"));
        IData properties = IDataUtil.getIData(pipeline.getCursor(), "properties");
        String[][] fields = {{"aliasName", string(pipeline, "aliasName")},
            {"destinationsString", string(pipeline, "destinationName")}, {"enabled", string(properties, "enabled")},
            {"concurrent", string(properties, "isConcurrent")},
            {"maxConcurrentThreads", string(properties, "maxConcurrentThreads")},
            {"connectionCount", string(properties, "connectionCount")}};
        synchronized (trigger) {
            for (String[] field : fields) {
                if (field[1] != null) {
                    put(trigger, field[0], field[1]);
                }
            }
        }
        return pipeline;
    }

    // wm.server.jms:enableJMSTriggers / disableJMSTriggers - triggerNameList; answers message.
    private static IData enableTriggers(IData pipeline, boolean enable) throws ServiceException {
        String[] names = IDataUtil.getStringArray(pipeline.getCursor(), "triggerNameList");
        List<IData> triggers = new ArrayList<>();
        for (String name : names == null ? new String[0] : names) {
            triggers.add(trigger(name));
        }
        for (IData trigger : triggers) {
            put(trigger, "enabled", Boolean.toString(enable));
        }
        put(pipeline, "message", triggers.size() + " JMS trigger(s) " + (enable ? "enabled" : "disabled"));
        return pipeline;
    }

    private static IData trigger(String name) throws ServiceException {
        IData trigger = name == null ? null : TRIGGERS.get(name);
        if (trigger == null) {
            throw new ServiceException("No JMS trigger " + name);
        }
        return trigger;
    }

    // wm.server.ws:addProviderEndpoint / addConsumerEndpoint - alias (oldAlias when it replaces one), description,
    // transportInfo, messageInfo and the other settings; answers message.
    private static IData addEndpoint(IData pipeline, Map<String, IData> endpoints) {
        String alias = string(pipeline, "alias");
        String oldAlias = string(pipeline, "oldAlias");
        if (alias == null || !alias.matches("[\\w-]+")) {
            put(pipeline, "message", ILLEGAL_ALIAS);
            return pipeline;
        }
        if (oldAlias == null && endpoints.containsKey(alias)) {
            put(pipeline, "message", "Web Service Endpoint alias " + alias + " already exists.");
            return pipeline;
        }
        IData endpoint = text(pipeline);
        IDataCursor cursor = endpoint.getCursor();
        IDataUtil.remove(cursor, "oldAlias");
        cursor.destroy();
        if (oldAlias != null && !oldAlias.equals(alias)) {
            IData old = endpoints.remove(oldAlias);
            TRIGGERS.remove(String.valueOf(string(transportInfo(old), "jmsTriggerName")));
        }
        endpoints.put(alias, endpoint);
        String triggerName = string(transportInfo(endpoint), "jmsTriggerName");
        if (endpoints == PROVIDERS && triggerName != null && !TRIGGERS.containsKey(triggerName)) {
            IData trigger = IDataFactory.create();
            put(trigger, "triggerName", triggerName);
            put(trigger, "enabled", "true");
            put(trigger, "concurrent", "false");
            put(trigger, "maxConcurrentThreads", "1");
            put(trigger, "connectionCount", "1");
            TRIGGERS.put(triggerName, trigger);
        }
        put(pipeline, "message", "Web Service Endpoint alias " + alias + " saved.");
        return pipeline;
    }

    private static String endpointName(IData pipeline, Map<String, IData> endpoints) throws ServiceException {
        String alias = string(pipeline, "alias");
        if (alias == null || !endpoints.containsKey(alias)) {
            throw new ServiceException("No Web Service Endpoint alias " + alias);
        }
        return alias;
    }

    private static IData endpoint(IData pipeline, Map<String, IData> endpoints) throws ServiceException {
        return endpoints.get(endpointName(pipeline, endpoints));
    }

    private static IData transportInfo(IData endpoint) {
        return endpoint == null ? null : IDataUtil.getIData(endpoint.getCursor(), "transportInfo");
    }

    // wm.server.ws:listAllProviderEndpoints / listAllConsumerEndpoints - answers endpoints.
    private static IData listEndpoints(IData pipeline, Map<String, IData> endpoints) {
        List<IData> list = new ArrayList<>();
        for (IData endpoint : endpoints.values()) {
            list.add(text(endpoint));
        }
        put(pipeline, "endpoints", list.toArray(new IData[0]));
        return pipeline;
    }

    private static IData result(IData pipeline, boolean success, String message) {
        put(pipeline, "success", Boolean.toString(success));
        put(pipeline, "message", message);
        return pipeline;
    }

    /** A copy of the document as the host keeps settings: numbers and flags as text, inner documents copied alike. */
    private static IData text(IData document) {
        IData copy = IDataFactory.create();
        IDataCursor in = document.getCursor();
        IDataCursor out = copy.getCursor();
        while (in.next()) {
            Object value = in.getValue();
            if (value instanceof IData) {
                value = text((IData) value);
            } else if (value instanceof Number || value instanceof Boolean) {
                value = value.toString();
            }
            out.insertAfter(in.getKey(), value);
        }
        in.destroy();
        out.destroy();
        return copy;
    }

    private static void put(IData document, String key, Object value) {
        IDataCursor cursor = document.getCursor();
        IDataUtil.put(cursor, key, value);
        cursor.destroy();
    }

    private static String string(IData document, String key) {
        if (document == null) {
            return null;
        }
        IDataCursor cursor = document.getCursor();
        String value = IDataUtil.getString(cursor, key);
        cursor.destroy();
        return value;
    }
}
