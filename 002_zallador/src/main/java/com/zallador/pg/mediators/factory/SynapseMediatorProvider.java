package com.zallador.pg.mediators.factory;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

/**
 * Creates mediators through the Synapse mediator factories (the built-in ones and those registered
 * with Synapse, such as {@link BaseValidateAPISpecMediatorFactory} and {@link JMSRoutingMediatorFactory}).
 */
public class SynapseMediatorProvider implements IMediatorProvider {

    @Override
    public Mediator getMediator(OMElement element, Properties properties) {
        return MediatorFactoryFinder.getInstance().getMediator(element, properties);
    }
}
