// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.jms;

/**
 * The host's JMS subsystem.
 */
public class JMSSubsystem {

    private static final JMSSubsystem INSTANCE = new JMSSubsystem();

    private final RuntimeConfiguration runtimeConfiguration = new RuntimeConfiguration();

    public static JMSSubsystem getInstance() {
        return INSTANCE;
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }
}
