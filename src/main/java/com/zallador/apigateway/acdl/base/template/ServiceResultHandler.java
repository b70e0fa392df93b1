/*
 * Builds the service result cache template's tokens from the action's first "ttl" and first
 * "max-payload-size" parameter values.
 */
package com.zallador.apigateway.acdl.base.template;

import com.google.common.base.Strings;
import com.zallador.apigateway.acdl.utils.ACDLUtils;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceResultHandler extends AbstractTemplateProcessor {
    private static final String TIME_TO_LIVE = "ttl";
    private static final String MAX_PAYLOAD_SIZE = "max-payload-size";

    private final PolicyAction action;

    public ServiceResultHandler(PolicyAction action) {
        this.action = action;
    }

    @Override
    protected Map<String, Object> getTokenMap() {
        Map<String, Object> stringMap = new HashMap<>();
        List<PolicyActionParameter> policyActionParameters = action.getParameters();
        // Despite its name, cacheSize holds the time-to-live value, not a size.
        String cacheSize = ACDLUtils.getFirstValue(ConvertorHelper.getPolicyParameterValue(TIME_TO_LIVE, policyActionParameters));
        String maxsize = ACDLUtils.getFirstValue(ConvertorHelper.getPolicyParameterValue(MAX_PAYLOAD_SIZE, policyActionParameters));
        // Null or empty values are left out of the map entirely rather than stored as blanks.
        if(!Strings.isNullOrEmpty(cacheSize)){
            stringMap.put(TIME_TO_LIVE, cacheSize);
        }
        if(!Strings.isNullOrEmpty(maxsize)){
            // The token name "maxpayload" differs from the parameter name "max-payload-size", so
            // templates must use the token name.
            stringMap.put("maxpayload", maxsize);
        }
        return stringMap;
    }

    @Override
    protected String getTemplateKey() {
        return action.getTemplateKey();
    }
}
