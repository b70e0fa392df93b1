package com.zallador.pg.mediators.factory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

import com.zallador.pg.config.PGSendMediatorFactory;

/**
 * Creates mediators through the Synapse mediator factories (the built-in ones and those registered
 * with Synapse, such as {@link BaseValidateAPISpecMediatorFactory} and {@link JMSRoutingMediatorFactory}),
 * with the gateway's {@link PGSendMediatorFactory} for the send mediator and
 * {@link EnforcementActionsMediatorFactory} for the identify-and-authorize mediator and {@link PgMenPolicyMediatorFactory} for
 * the monitoring and limiting (sla, monitor) mediators.
 */
public class SynapseMediatorProvider implements IMediatorProvider {

    static {
        loadMediatorFactories();
    }

    @Override
    public Mediator getMediator(OMElement element, Properties properties) {
        return MediatorFactoryFinder.getInstance().getMediator(element, properties);
    }

    /**
     * Synapse 2.1 looks its factory extensions up with sun.misc.Service, which Java 9 and later lack: the finder then
     * holds the built-in factories but stays uninitialized and fails on every call. The extensions are registered here
     * with ServiceLoader instead, and the finder is marked initialized.
     */
    @SuppressWarnings("rawtypes")
    private static synchronized void loadMediatorFactories() {
        try {
            MediatorFactoryFinder.getInstance();
        } catch (NoClassDefFoundError e) {
            try {
                Field initialized = MediatorFactoryFinder.class.getDeclaredField("initialized");
                initialized.setAccessible(true);
                initialized.setBoolean(null, true);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Synapse mediator factories cannot be loaded", ex);
            }
            Map<QName, Class> extensions = MediatorFactoryFinder.getInstance().getFactoryMap();
            for (MediatorFactory factory : ServiceLoader.load(MediatorFactory.class)) {
                extensions.put(factory.getTagQName(), factory.getClass());
            }
        }
        Map<QName, Class> factories = MediatorFactoryFinder.getInstance().getFactoryMap();
        // The gateway's send factory takes the place of synapse's own.
        factories.put(PGSendMediatorFactory.SEND_Q, PGSendMediatorFactory.class);
        factories.put(EnforcementActionsMediatorFactory.ENFORCEMENT_ACTIONS_Q, EnforcementActionsMediatorFactory.class);
        factories.put(PgMenPolicyMediatorFactory.SLA_Q, PgMenPolicyMediatorFactory.class);
        factories.put(PgMenPolicyMediatorFactory.MONITOR_Q, PgMenPolicyMediatorFactory.class);
        factories.put(XSLTTransformationMediatorFactory.XSLT_TRANSFORMATION_Q, XSLTTransformationMediatorFactory.class);
        factories.put(BaseValidateAPISpecMediatorFactory.VALIDATE_API_SPEC_Q, BaseValidateAPISpecMediatorFactory.class);
        factories.put(ConditionalErrorProcessingMediatorFactory.FAULT_CRITERIA_ALL_Q, ConditionalErrorProcessingMediatorFactory.class);
    }
}
