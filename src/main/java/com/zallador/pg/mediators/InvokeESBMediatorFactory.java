/*
 * Builds an InvokeESBMediator from a policy action's parameters. Each "invokeISService" parameter
 * group is turned into one ESBService, in the order the helper returns them. The action's template
 * key then selects the policy stage the mediator is bound to. An action with no service groups, or
 * a template key outside the known set, raises a PGException and produces no mediator.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;

/**
 * Factory for InvokeESBMediator
 */
public class InvokeESBMediatorFactory extends PolicyActionMediatorFactory {

    /**
     * Logging resources are tied to the policy-management facility, and the logger is shared by
     * every factory instance.
     */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(InvokeESBMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    protected final static PGLogger logger = LOG_RES.logger();

    public InvokeESBMediatorFactory() {
    }

    @Override
    public Mediator createMediator(PolicyAction action) {
        List<PolicyActionParameter> parameters = action.getParameters();
        return createMediator(parameters, action.getTemplateKey());
    }

    /**
     * templateKey must be non-null, because a switch on a null String throws NullPointerException
     * before any case is tested.
     */
    public Mediator createMediator(List<PolicyActionParameter> parameters, String templateKey) {
        // Get all the IS service details.
        List<PolicyActionParameter> isServiceList = ConvertorHelper.getAllPolicyParametersByID(
                "invokeISService", parameters);

        // Every service group yields an entry, even one with no serviceName, so the list is empty
        // only when no "invokeISService" group exists.
        List<ESBService> esbServiceList = new ArrayList<ESBService>();
        if(!isServiceList.isEmpty()) {
            for(PolicyActionParameter isService : isServiceList) {
                ESBService service = getESBServiceFromParam(isService);
                esbServiceList.add(service);
            }
        }

        // The same message code is both logged and carried by the exception.
        if(esbServiceList.isEmpty()) {
            logger.info("0002.0021");
            throw new PGException(InvokeESBMediatorFactory.class, "0002.0021");
        }

        InvokeESBMediator mediator = new InvokeESBMediator();

        String stageKey;
        // Several template keys share one stage. For example, "mashupRouting" maps to
        // "requestPayloadProcessing" and "responseTransformation" maps to "responseProcessing".
        // "preProcessing", "postProcessing" and "customPolicy" keep their own key as the stage.
        switch(templateKey) {
            case "preProcessing":
            case "postProcessing":
                stageKey = templateKey;
                break;
            case "requestInvokeESB":
            case "requestTransformation":
            case "mashupRouting":
            case "mashupAggregator":
                stageKey = "requestPayloadProcessing";
                break;
            case "responseInvokeESB":
            case "responseTransformation":
                stageKey = "responseProcessing";
                break;
            case "customPolicy":
                stageKey = templateKey;
                break;
            default:
                // The error carries the mediator class name and the rejected key for the message
                // text.
                throw new PGException(InvokeESBMediatorFactory.class, "0002.0103", InvokeESBMediator.class.getName(), templateKey);
        }
        mediator.setPolicyStageKey(stageKey);

        mediator.setEsbServices(esbServiceList);
        return mediator;
    }

    /**
     * Converts PolicyActionParameter to ESBService.
     */
    private ESBService getESBServiceFromParam(PolicyActionParameter isService){
        // These defaults stand when a parameter is absent. A null serviceName then leaves
        // interface and service unset in the ESBService.
        String serviceName = null;
        String runAsUser = null;
        boolean complyToISSpec = false;

        List<PolicyActionParameter> parameters = isService.getParameters();

        // Only the first value of each parameter is used, and any further values are ignored.
        List<String> serviceNameList = ConvertorHelper.getPolicyParameterValue(
                "serviceName", parameters);
        if(serviceNameList != null && !serviceNameList.isEmpty()) {
            serviceName = serviceNameList.get(0);
        }

        List<String> complyToISSpecList = ConvertorHelper.getPolicyParameterValue(
                "complyToISSpec", parameters);
        if(complyToISSpecList != null && !complyToISSpecList.isEmpty()) {
            String s = complyToISSpecList.get(0);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such
            // as "yes" or "1" turns compliance off.
            complyToISSpec = Boolean.parseBoolean(s);
        }

        List<String> runAsUserList = ConvertorHelper.getPolicyParameterValue(
                "runAsUser", parameters);
        if(runAsUserList != null && !runAsUserList.isEmpty()) {
            runAsUser = runAsUserList.get(0);
        }

        ESBService service = new ESBService();
        service.setServiceName(serviceName);
        service.setRunAsUser(runAsUser);
        service.setComplyToISSpec(complyToISSpec);

        // The debug text comes from ESBService.toString.
        logger.debugString("\nInvokeESBMediatorFactory->IS Service Details:\n" + service);

        return service;
    }

}
