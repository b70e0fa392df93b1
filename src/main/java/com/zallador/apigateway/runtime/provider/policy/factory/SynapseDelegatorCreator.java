/*
 * Turns a PolicyAction into an IPolicyDelegator that wraps a Synapse Mediator. The template key
 * picks the route: a registered OMElementConvertor turns the action into an OMElement that the
 * IMediatorProvider builds the mediator from. Otherwise the PolicyActionMediatorFactory registered
 * under that key builds it directly. Actions that ProxyPolicyCreator recognises get a
 * ProxyDelegator and all others a plain SynapseDelegator. The convertor manager, mediator provider
 * and factory map are injected through setters and must be set before createDelegator runs.
 */
package com.zallador.apigateway.runtime.provider.policy.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertor;
import com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertorManager;
import com.zallador.apigateway.runtime.provider.policy.ProxyDelegator;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.factory.IMediatorProvider;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.policy.IPolicyDelegatorFactory;

import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Generic (synapse) policy action factory, where you can register specific factories as a Map. The
 * template key is used to determine the correct policy factory.
 *
 */
public class SynapseDelegatorCreator implements IPolicyDelegatorFactory {

    /**
     * Both stay null when no logging provider exists at class load.
     */
    private static ILoggingResources LOG_RES = null;
    private static ILogger logger = null;
    static {
        if (ConfigProvider.getInstance().getLoggingProvider() != null) {
            LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(SynapseDelegatorCreator.class,
                    ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
            logger = LOG_RES.logger();
        }
    }

    public static final String BEAN_NAME = "synapseDelegatorCreator";
    /**
     * Fallback factories keyed by template key, consulted only when no convertor is registered for
     * that key.
     */
    private Map<String, PolicyActionMediatorFactory> policyActionFactories;
    private OMElementConvertorManager omelementConvertorManager;
    private IMediatorProvider mediatorProvider;

    /**
     * Creates the mediator based upon the provided policy action data object. The mediator is
     * built either through a registered OMElement convertor or through the policy action factory
     * registered for the template key.
     */
    @Override
    public IPolicyDelegator createDelegator(PolicyAction action) throws Exception {

        // The delegator is created first, a ProxyDelegator keeping the action id, but receives its
        // mediator only after the mediator is built below.
        SynapseDelegator synapseDelegator = ProxyPolicyCreator.isProxyPolicAction(action) ? new ProxyDelegator(action.getId()) : new SynapseDelegator();

        Mediator mediator = null;
        // Convert the PolicyAction data object to an OMElement, that will be
        // transformed into a Mediator object below.
        String templateKey = action.getTemplateKey();
        // A convertor takes precedence: a factory registered under the same key is ignored
        // whenever a convertor exists.
        OMElementConvertor omElementConvertor = omelementConvertorManager.getOMElementConvertor(templateKey);
        if (omElementConvertor != null) {
            logger.debugString(() -> "OMElementConvertor " + omElementConvertor.getClass());
            OMElement omElement = null;
            try {
                omElement = omElementConvertor.convert(action);
                Properties properties = new Properties();
                // Passes the original action under the key "PolicyAction" next to the XML, so the
                // mediator provider can reach it.
                properties.put("PolicyAction", action);
                mediator = mediatorProvider.getMediator(omElement, properties);
            } catch (XMLStreamException e) {
                // XML stream failures are rethrown as a plain Exception. Its localized message is
                // built from the action id and the cause's message, and the cause is kept.
                String msg = LOG_RES.getLocalizedMessage("0002.0015", new Object[] { action.getId(), e.getMessage() });
                throw new Exception(msg, e);
            }
        } else {
            PolicyActionMediatorFactory policyActionMediatorFactory = policyActionFactories.get(templateKey);
            mediator = policyActionMediatorFactory.createMediator(action);
        }

        // Either route may yield null; that case becomes an exception, so a delegator is never
        // returned without a mediator.
        if (mediator == null) {
            String msg = LOG_RES.getLocalizedMessage("0002.0016", new Object[] { action.getId() });
            throw new Exception(msg);
        }
        synapseDelegator.setMediator(mediator);
        return synapseDelegator;
    }

    public void shutdown() {
        // Clears the injected map object itself, so any other holder of that same map sees it
        // emptied.
        policyActionFactories.clear();
        policyActionFactories = null;
    }

    public boolean validateAssertion(OMElement element) {
        // Returns false for every element.
        return false;
    }

    public Map<String, PolicyActionMediatorFactory> getPolicyActionFactories() {
        return policyActionFactories;
    }

    public void setPolicyActionFactories(Map<String, PolicyActionMediatorFactory> policyActionFactories) {
        // Stores the map as given; shutdown later clears this same object.
        this.policyActionFactories = policyActionFactories;
    }

    public IMediatorProvider getMediatorProvider() {
        return mediatorProvider;
    }

    public void setMediatorProvider(IMediatorProvider mediatorProvider) {
        this.mediatorProvider = mediatorProvider;
    }

    public OMElementConvertorManager getOmelementConvertorManager() {
        return omelementConvertorManager;
    }

    public void setOmelementConvertorManager(OMElementConvertorManager omelementConvertorManager) {
        this.omelementConvertorManager = omelementConvertorManager;
    }

}
