/*
 * Registers two JAAS login contexts in the server's JAAS configuration file at startup. One uses
 * the basic login module, and the other chains a Kerberos login module with a principal mapper.
 * Any failure is logged rather than thrown, so startup goes on.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;

public class JAASConfigInitializer implements Initializer {

    /**
     * JAAS config-file syntax. "requisite" means a failing module ends the login at once.
     */
    private static final String MEDIATOR_INBOUND_BASIC_ENTRY = 
    		
    		  "MEDIATOR_INBOUND_BASIC {" + System.lineSeparator()
            + "	com.wm.app.b2b.server.auth.jaas.BasicLoginModule requisite;" + System.lineSeparator()
            + "};";

    public static final String IS_KERBEROS_INBOUND_FOR_MEDIATOR = "IS_KERBEROS_INBOUND_FOR_MEDIATOR";
    
    /**
     * The principal mapper runs only after the Kerberos module succeeds, and it receives
     * parse_kerberos_principal=true as a module option.
     */
    private static final String contextEntries =
             IS_KERBEROS_INBOUND_FOR_MEDIATOR + " {" + System.lineSeparator()
            + "	com.wm.app.b2b.server.auth.jaas.KerberosLoginModule requisite;" + System.lineSeparator()
            + "	com.wm.app.b2b.server.auth.jaas.KerberosPrincipalMapper requisite" + System.lineSeparator()
            + "		parse_kerberos_principal=true;" + System.lineSeparator()
            + "};";
    
    private final static PGLoggingResources LOG_RES = 
            new PGLoggingResources(JAASConfigInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    
    @Override
    public void initialize() throws RuntimeException {
        try {
            ConfigFileUtil.addToConfigFile("MEDIATOR_INBOUND_BASIC", MEDIATOR_INBOUND_BASIC_ENTRY);
            ConfigFileUtil.addToConfigFile(IS_KERBEROS_INBOUND_FOR_MEDIATOR, contextEntries);
        } catch(Exception e) {
            // If the first entry fails, the second is not attempted, because both calls share one
            // try block.
            LOG_RES.logger().error("0300.0096", new Object[] { e.getMessage() }, e);
        }
    }
}
