package com.zallador.pg.mediators.factory;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Creates a mediator from its XML configuration.
 */
public interface IMediatorProvider {

    /**
     * @param element the configuration of the mediator
     * @param properties what the mediator factories may need besides the XML (e.g. "PolicyAction")
     * @return the mediator
     */
    Mediator getMediator(OMElement element, Properties properties);
}
