/*
 * Maps a policy action's template key to the processor that renders its HTML.
 */
package com.zallador.apigateway.acdl.base.template;

import com.zallador.apigateway.api.model.policy.PolicyAction;

public interface PolicyHTMLTemplateProcessor {

    String getHTML();

    public static PolicyHTMLTemplateProcessor getGenerator(PolicyAction action){
        switch(action.getTemplateKey()){
            case "evaluatePolicy":
                return new EvaluatePolicyHandler(action);
            case "throttle":
                return new ThrottlePolicyHandler(action);
            case "inboundAuthTransport":
                return new InboudAuthHandler(action);
            case "serviceResultCache":
                return new ServiceResultHandler(action);
            default:
        }
        // Any other key, such as a typo in letter case, gives null, so callers must check before
        // calling getHTML.
        return null;
    }

}
