// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.jms;

import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A JMS connection alias of the host: the named way to open its connection (as the alias's settings
 * say) and the one connection the host keeps open with it.
 */
public class ConnectionAlias {

    private final String name;
    private final Callable<Connection> connector;
    private Connection connection;
    private boolean started;

    public ConnectionAlias(String name, Callable<Connection> connector) {
        this.name = name;
        this.connector = connector;
    }

    public String getName() {
        return name;
    }

    /** True once the alias's connection is open. */
    public synchronized boolean isConnected() {
        return connection != null;
    }

    /** Opens the connection if it is not open yet. */
    public synchronized void connect() throws JMSSubsystemException {
        if (connection == null) {
            try {
                connection = connector.call();
            } catch (JMSException e) {
                throw new JMSSubsystemException("Cannot connect JMS connection alias " + name + ": " + JMSUtil.jmsExceptionToString(e), e);
            } catch (Exception e) {
                throw new JMSSubsystemException("Cannot connect JMS connection alias " + name + ": " + e.getMessage(), e);
            }
        }
    }

    /** Starts delivery of incoming messages on the connection. */
    public synchronized void start() throws JMSSubsystemException {
        connect();
        if (!started) {
            try {
                connection.start();
                started = true;
            } catch (JMSException e) {
                throw new JMSSubsystemException("Cannot start JMS connection alias " + name + ": " + JMSUtil.jmsExceptionToString(e), e);
            }
        }
    }

    /**
     * A new session on the alias's connection for the named asset (a trigger or producer).
     */
    public Session createSession(String asset, int acknowledgeMode) throws JMSSubsystemException {
        connect();
        try {
            synchronized (this) {
                return connection.createSession(false, acknowledgeMode);
            }
        } catch (JMSException e) {
            throw new JMSSubsystemException("Cannot create a session for " + asset + " on " + name + ": " + JMSUtil.jmsExceptionToString(e), e);
        }
    }

    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                // the connection is dropped either way
            }
            connection = null;
            started = false;
        }
    }
}
