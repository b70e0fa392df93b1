/*
 * Turns each assertion identifier in a policy action into a WS-SecurityPolicy assertion.
 * getRampartPolicy walks the action's values in order and hands each one to getPolicyComponent.
 * That method looks the identifier up in the assertion manager bean and serializes the stored
 * configuration to XML. A Neethi assertion builder, chosen by the element's qualified name, then
 * builds the assertion from that XML.
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.assertion.IAssertionManager;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.neethi.Assertion;
import org.apache.neethi.AssertionBuilderFactory;
import org.apache.neethi.PolicyBuilder;
import org.apache.neethi.PolicyComponent;
import org.apache.neethi.builders.AssertionBuilder;

/**
 * This class will have the responsibility of generating a policy component
 * based on the reference identifier from the AssertionManager
 *
 */
public class CustomAssertionConvertor implements RampartPolicyConvertor {
    private SecurityAssertionsStore store;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            CustomAssertionConvertor.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Returns a collection of rampart components, one for each assertion
     * identifier in the action values, built from the configurations stored in
     * the assertion manager
     */
    @Override
    public List<PolicyComponent> getRampartPolicy(PolicyActionParameter action) throws Exception {
        List<PolicyComponent> assertionsToReturn = new ArrayList<>();

        List<String> values = action.getValues();

        // Each value adds exactly one entry, in order, so the list size equals the value count. A
        // null or empty identifier adds a null entry instead of being skipped.
        for (String name : values) {
            assertionsToReturn.add(getPolicyComponent(name));
        }

        return assertionsToReturn;
    }

    private PolicyComponent getPolicyComponent(String id) throws Exception {
        Assertion returnAssertion = null;

        // A null or empty identifier bypasses the lookup entirely, and this method returns null
        // for it.
        if (id != null && !id.isEmpty()) {
            // The manager is fetched from the bean registry again on every call rather than kept
            // in a field.
            IAssertionManager assertionManager = (IAssertionManager) BeanConfigUtil.getInstance()
                    .getBean("assertionManager");

            AssertionConfiguration tokenAssertionConfiguration = assertionManager
                    .getAssertion(id);

            // An unknown identifier aborts the whole conversion with an exception whose localized
            // message includes the id.
            if (tokenAssertionConfiguration == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0002.0050", new Object[] { id });
                throw new Exception(msg.getMessage());
            }

            OMElement configurationElement = tokenAssertionConfiguration
                    .convertConfigurationElementToXML();

            // A fresh PolicyBuilder supplies the factory. Because the builder is picked by the
            // root element's QName, the stored XML's root element decides which assertion type is
            // produced.
            AssertionBuilderFactory assertFac = new PolicyBuilder().getAssertionBuilderFactory();
            AssertionBuilder<OMElement> builder = (AssertionBuilder<OMElement>) assertFac
                    .getBuilder(configurationElement.getQName());
            returnAssertion = builder.build(configurationElement, assertFac);
        }

        return returnAssertion;
    }

    public SecurityAssertionsStore getStore() {
        return store;
    }

    public void setStore(SecurityAssertionsStore store) {
        this.store = store;
    }

}
