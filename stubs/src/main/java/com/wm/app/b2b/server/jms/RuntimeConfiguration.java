// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;

/**
 * The JMS connection aliases defined on the host.
 */
public class RuntimeConfiguration {

    private final Map<String, ConnectionAlias> aliases = new ConcurrentHashMap<>();

    /** Defines (or replaces) the alias of that name on the connection factory. */
    public ConnectionAlias addConnectionAlias(String name, ConnectionFactory factory) {
        ConnectionAlias alias = new ConnectionAlias(name, factory);
        ConnectionAlias old = aliases.put(name, alias);
        if (old != null) {
            old.close();
        }
        return alias;
    }

    public boolean doesConnectionAliasExist(String name) {
        return name != null && aliases.containsKey(name);
    }

    public ConnectionAlias getConnectionAlias(String name) throws JMSSubsystemException {
        ConnectionAlias alias = name == null ? null : aliases.get(name);
        if (alias == null) {
            throw new JMSSubsystemException("JMS connection alias not found: " + name);
        }
        return alias;
    }

    public void startConnectionAlias(ConnectionAlias alias) throws JMSSubsystemException {
        alias.start();
    }
}
