/*
 * Turns a conditional error-processing policy action into a fault-criteria-all element in the
 * synapse namespace. convert parses an empty root, then looks up three optional parameter groups
 * in the action. It hands each nested parameter to the inherited addChild, together with a
 * template key and the root, in a fixed order: pre-processing steps first, then the custom failure
 * messages inside the error transformation configuration, then post-processing steps. Both
 * stream-reader entry points throw, so callers must go through convert.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.errorProcessing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractListOMElementConvertor;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.util.AXIOMUtil;

public class ConditionalErrorProcessingOMElementConvertor extends AbstractListOMElementConvertor {

    /**
     * Logger and localized message lookup, bound to the policy-management facility, used only when
     * conversion fails.
     */
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    ConditionalErrorProcessingOMElementConvertor.class,
                    ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    String IDENTIFIER = "conditionalErrorProcessing";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OMElement convert(PolicyAction action) throws Exception {
        OMElement element = null;
        try {

            element = AXIOMUtil.stringToOM(
                    "<fault-criteria-all xmlns=\"http://ws.apache.org/ns/synapse\"></fault-criteria-all>");

            // pre-processing steps
            PolicyActionParameter preProcessingSteps = ConvertorHelper.getPolicyParameterByID("preProcessingSteps",
                    action.getParameters());
            // A missing group, or a group without nested parameters, is skipped, so an action with
            // none of the three groups yields an empty fault-criteria-all element.
            if (preProcessingSteps != null && preProcessingSteps.getParameters() != null) {
                for (PolicyActionParameter preProcessingStep : preProcessingSteps.getParameters()) {
                    // Each step passes its own template key, so the key handed to addChild follows
                    // that step's template.
                    addChild(preProcessingStep, preProcessingStep.getTemplateKey(), element);
                }
            }

            // fault message processing
            PolicyActionParameter errorTransformationElement =
                    ConvertorHelper.getPolicyParameterByID("errorTransformationConfiguration", action.getParameters());
            if (errorTransformationElement != null && errorTransformationElement.getParameters() != null) {
                PolicyActionParameter makeFaultElement = ConvertorHelper
                        .getPolicyParameterByID("customFailureMessages", errorTransformationElement.getParameters());
                // Unlike the step loops, the key passed here is the fixed string
                // customFailureMessages, not the parameter's template key.
                if (makeFaultElement != null)
                    addChild(makeFaultElement, "customFailureMessages", element);
            }

            // post processing steps
            PolicyActionParameter postProcessingSteps = ConvertorHelper.getPolicyParameterByID("postProcessingSteps",
                    action.getParameters());

            if (postProcessingSteps != null && postProcessingSteps.getParameters() != null) {
                for (PolicyActionParameter postProcessingStep : postProcessingSteps.getParameters()) {
                    addChild(postProcessingStep, postProcessingStep.getTemplateKey(), element);
                }
            }

            return element;
        } catch (OMException e) {
            // Only OMException is caught here. It is logged with the action's template key and
            // rethrown as a plain Exception carrying a localized message and the original cause,
            // while any other exception passes through unchanged.
            LOG_RES.logger().error("0002.9999", "Error occured during Policy action conversion for"
                    + action.getTemplateKey() + " Reason:" + e.getMessage());
            String msg = LOG_RES.getLocalizedMessage("0002.0016", new Object[] {e.getMessage()});
            throw new Exception(msg, e);
        }
    }

}
