package com.zallador.pg.axis2;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.CustomWSDLLocator;
import org.apache.synapse.util.resolver.ResourceMap;
import org.xml.sax.InputSource;

/**
 * Locates the WSDL documents imported by the WSDL of a SOAP API: through the resource map of the API
 * when it has one, else from their location relative to the base URI.
 */
public class PGCustomWSDLLocator extends CustomWSDLLocator {

    public PGCustomWSDLLocator(InputSource baseInputSource, String baseURI) {
        super(baseInputSource, baseURI);
    }

    public PGCustomWSDLLocator(InputSource baseInputSource, String baseURI, ResourceMap resourceMap,
            SynapseConfiguration synCfg) {
        super(baseInputSource, baseURI, resourceMap, synCfg);
    }
}
