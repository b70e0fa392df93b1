// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.jms;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;

/**
 * The JMS connection aliases defined on the host.
 */
public class RuntimeConfiguration {

    private final Map<String, ConnectionAlias> aliases = new ConcurrentHashMap<>();

    /** Defines (or replaces, closing the old one's connection) the alias of that name, opening its connection so. */
    public ConnectionAlias addConnectionAlias(String name, Callable<Connection> connector) {
        ConnectionAlias alias = new ConnectionAlias(name, connector);
        ConnectionAlias old = aliases.put(name, alias);
        if (old != null) {
            old.close();
        }
        return alias;
    }

    public void removeConnectionAlias(String name) {
        ConnectionAlias old = name == null ? null : aliases.remove(name);
        if (old != null) {
            old.close();
        }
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
