/*
 * Validates throttle policy actions through their consumerIds parameter. At least one consumer
 * must be given, and the names returned by ConsumerType.getAllNames may not be mixed with any
 * other consumer id. Violations are thrown as IllegalArgumentException rather than
 * PolicyValidationException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ThrottlePolicyActionValidator implements IPolicyActionValidator {

    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ThrottlePolicyActionValidator.class,
                    ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();

    @Override
    public void validate(PolicyAction policyAction) throws PolicyValidationException {

        // A null action is accepted without any checks.
        if (policyAction == null) {
            return;
        }

        logger.traceString(
                () -> "Executing throttle policy action validation for policy action - " + policyAction.getId() + ", template key - "
                        + policyAction.getTemplateKey());

        List<String> consumerIds = ConvertorHelper.getPolicyParameterValue("consumerIds", policyAction.getParameters());

        // A missing or empty consumer list is rejected before the set logic below runs.
        if (CollectionUtils.eitherNullOrEmpty(consumerIds)) {
            throw new IllegalArgumentException("Consumer must be specified.");
        }

        if (!consumerIds.isEmpty()) {
            // Lowercasing before collecting into a set makes the ids case-insensitive and
            // collapses duplicates, so ["App", "app"] counts as one consumer.
            Set<String> consumerIdSet = consumerIds.stream().map(String::toLowerCase).collect(Collectors.toSet());
            int initialLength = consumerIdSet.size();
            // Example: with ids [a, b], where a is in getAllNames(true), the set size is 2 and the
            // removal succeeds, so the action is rejected. A lone listed name (size 1) passes, and
            // so do ids that contain no listed name (nothing removed). Two listed names together
            // are also rejected, because the initial size is 2.
            boolean removed = consumerIdSet.removeAll(ConsumerType.getAllNames(true));
            if (removed && initialLength > 1) {
                throw new IllegalArgumentException("Policy action contains mutually exclusive consumer names."
                        + String.join(",", ConsumerType.getAllNames(false).toArray(new String[0])) + " cannot be used together and "
                        + "with application in API gateway");
            }
        }
    }

    @Override
    public boolean isApplicable(String policyActionTemplateID) {
        // The template id is matched case-insensitively here.
        return "throttle".equalsIgnoreCase(policyActionTemplateID);
    }
}
