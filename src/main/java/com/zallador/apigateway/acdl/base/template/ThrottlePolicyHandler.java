/*
 * Builds the throttle template's tokens: a hard limit taken from the action's flattened "value"
 * parameter, and an interval string combining the alert interval and its unit.
 */
package com.zallador.apigateway.acdl.base.template;

import com.zallador.apigateway.acdl.utils.ACDLUtils;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThrottlePolicyHandler extends AbstractTemplateProcessor {

    private static final String TOKEN_THROTTLING_HARDLIMIT = "hardlimit";
    private static final String TOKEN_THROTTLING_HARDLIMIT_INTERVAL = "hardinterval";

    private PolicyAction action;

    public ThrottlePolicyHandler(PolicyAction action) {
        this.action = action;
    }

    @Override
    protected Map<String, Object> getTokenMap() {
        Map<String, Object> stringMap = new HashMap<>();
        List<PolicyActionParameter> policyActionParameters = action.getParameters();
        Map<String, String> valuesMap = new HashMap<>();
        // The parameters are flattened into valuesMap, and the quota is read from its "value" key.
        // If that key is absent, the hard limit token is put as null.
        ConvertorHelper.getParameterValuesFromCollection(policyActionParameters, valuesMap);
        String quota = valuesMap.get("value");
        ConvertorHelper.getParameterValuesFromCollection(policyActionParameters, valuesMap);
        String alertInterval = ACDLUtils.getFirstValue(ConvertorHelper.getPolicyParameterValue("alertInterval", policyActionParameters));
        String alertIntervalUnit = ACDLUtils.getFirstValue(ConvertorHelper.getPolicyParameterValue("alertIntervalUnit", policyActionParameters));
        stringMap.put(TOKEN_THROTTLING_HARDLIMIT, quota);
        // For example, an interval of "1" with unit "MINUTES" gives "1 MINUTES". A missing part
        // prints as "null" because String.format renders null that way.
        stringMap.put(TOKEN_THROTTLING_HARDLIMIT_INTERVAL, String.format("%s %s", alertInterval, alertIntervalUnit));
        return stringMap;

    }

    @Override
    protected String getTemplateKey() {
        return action.getTemplateKey();
    }
}
