package com.zallador.pg.axis2;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.CustomXmlSchemaURIResolver;
import org.apache.synapse.util.resolver.ResourceMap;

/**
 * Resolves the schemas imported by the WSDL of a SOAP API: through the resource map of the API when
 * it has one, else from their location.
 */
public class PGCustomURIResolver extends CustomXmlSchemaURIResolver {

    public PGCustomURIResolver() {
        super();
    }

    public PGCustomURIResolver(ResourceMap resourceMap, SynapseConfiguration synCfg) {
        super(resourceMap, synCfg);
    }
}
