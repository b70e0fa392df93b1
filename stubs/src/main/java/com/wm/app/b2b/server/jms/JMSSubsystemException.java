// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.jms;

/**
 * Failure of the host's JMS subsystem (unknown alias, connection or session failure).
 */
public class JMSSubsystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public JMSSubsystemException(String message) {
        super(message);
    }

    public JMSSubsystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
