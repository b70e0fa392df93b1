package com.zallador.pg.axis2;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;

/**
 * The Synapse environment of the gateway (bean "pgsynapseenvironment"), shared by all the message
 * contexts the gateway creates.
 */
public class PGSynapseEnvironment extends Axis2SynapseEnvironment {

    public PGSynapseEnvironment(SynapseConfiguration synapseConfiguration) {
        super(synapseConfiguration);
        setInitialized(true);
    }

    public PGSynapseEnvironment(ConfigurationContext configurationContext, SynapseConfiguration synapseConfiguration) {
        super(configurationContext, synapseConfiguration);
        setInitialized(true);
    }
}
