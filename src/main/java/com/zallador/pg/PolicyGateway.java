package com.zallador.pg;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;

import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Entry to the gateway's mediation runtime: its Synapse configuration and environment (beans
 * "pgconfiguration" and "pgsynapseenvironment") and the Axis2 configuration of the host (through the
 * bean "configurationcontextsupplier").
 */
public final class PolicyGateway {

    public static final String TARGET_NAME_PROPERTY = "apigateway.targetName";

    private static final PolicyGateway INSTANCE = new PolicyGateway();

    private PolicyGateway() {
    }

    public static PolicyGateway getInstance() {
        return INSTANCE;
    }

    public static PGConfiguration getPGConfiguration() {
        return (PGConfiguration) BeanConfigUtil.getInstance().getBean("pgconfiguration");
    }

    public static PGSynapseEnvironment getPGSynapseEnvironment() {
        return (PGSynapseEnvironment) BeanConfigUtil.getInstance().getBean("pgsynapseenvironment");
    }

    /**
     * @return the Axis2 configuration of the host, or null when it is not available yet
     */
    public static AxisConfiguration getAxisConfiguration() {
        Object supplier = BeanConfigUtil.getInstance().getBean("configurationcontextsupplier");
        if (supplier instanceof IConfigurationContextSupplier) {
            ConfigurationContext context = ((IConfigurationContextSupplier) supplier).getConfigurationContext();
            if (context != null) {
                return context.getAxisConfiguration();
            }
        }
        PGConfiguration configuration = getPGConfiguration();
        return configuration != null ? configuration.getAxisConfiguration() : null;
    }

    /**
     * @return the name this gateway answers pings with: the system property
     *         "apigateway.targetName", else the host name
     */
    public String getTargetName() {
        String name = System.getProperty(TARGET_NAME_PROPERTY);
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
