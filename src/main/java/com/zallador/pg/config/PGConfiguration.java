package com.zallador.pg.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.config.SynapseConfiguration;

/**
 * The gateway's Synapse configuration (bean "pgconfiguration"), with the handlers run when an API
 * is created or deleted.
 */
public class PGConfiguration extends SynapseConfiguration {

    private List<ICreationHandler> creationHandlers = new ArrayList<>();

    public List<ICreationHandler> getCreationHandlers() {
        return creationHandlers;
    }

    public void setCreationHandlers(List<ICreationHandler> creationHandlers) {
        this.creationHandlers = creationHandlers == null ? new ArrayList<>() : creationHandlers;
    }
}
