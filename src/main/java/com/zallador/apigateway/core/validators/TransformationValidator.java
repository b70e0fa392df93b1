/*
 * Validates transformation and conditional error processing actions. Each condition's variable,
 * operator and value are checked, then the addOrModify entries, remove entries, status codes and
 * status messages. addOrModify variables and remove entries go through CoreUtils.validateLHS.
 * Condition variables and values, addOrModify values, non-numeric status codes and status messages
 * go through validateRHS.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.scope.TransformationConditionOperator;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.common.VariableUtils;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

public class TransformationValidator implements IPolicyActionValidator {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(TransformationValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    @Override
    public void validate(PolicyAction policyAction) throws PolicyValidationException {
        List<PolicyActionParameter> parameters = policyAction.getParameters();

        List<PolicyActionParameter> conditions = ConvertorHelper.getAllPolicyParametersByID("transformationCondition", parameters);
        for (PolicyActionParameter condition : conditions) {
            List<PolicyActionParameter> childParams = condition.getParameters();
            // Each condition must have a transformationVariable child and a
            // transformationConditionOperator child, each with at least one value; only the first
            // value of each is used. The condition variable gets the RHS check, not the LHS one.
            String conditionVariable = ConvertorHelper.getPolicyParameterByID("transformationVariable", childParams).getValues().get(0);
            CoreUtils.validateRHS(conditionVariable);
            String operatorStr = ConvertorHelper.getPolicyParameterByID("transformationConditionOperator", childParams).getValues().get(0);
            String conditionValue = null;
            PolicyActionParameter conditionValueParam = ConvertorHelper.getPolicyParameterByID("transformationConditionValue",
                    childParams);
            // The condition value is optional. When it is present, only its first entry is used
            // and checked.
            if (conditionValueParam != null && conditionValueParam.getValues() != null && !conditionValueParam.getValues().isEmpty()) {
                conditionValue = conditionValueParam.getValues().get(0);
                CoreUtils.validateRHS(conditionValue);
            } else {
                // valueOf parses the operator only when the value is missing; when a value is
                // supplied, the raw operator string goes straight to validateVariableCondition.
                // Example: exists or notExists with no value passes, while any other operator with
                // no value throws with message 0004.0080.
                TransformationConditionOperator operator = TransformationConditionOperator.valueOf(operatorStr);
                // condition value is required for all operators EXCEPT "exists" and
                // "not exists"
                if (operator != TransformationConditionOperator.exists && operator != TransformationConditionOperator.notExists) {
                    throw new PolicyValidationException(LOG_RES.newMessage("0004.0080", new Object[]{operator}).getMessage());
                }
            }
            // conditionValue is still null here when the condition had no value.
            VariableUtils.validateVariableCondition(conditionVariable, operatorStr, conditionValue);
        }

        List<PolicyActionParameter> addOrModifyParams = ConvertorHelper.getAllPolicyParametersByID("addOrModify", parameters);
        for (PolicyActionParameter addOrModifyParam : addOrModifyParams) {
            List<PolicyActionParameter> childParams = addOrModifyParam.getParameters();
            // Each addOrModify entry needs both a transformationVariable child and a
            // transformationValue child, and only the first value of each is checked.
            CoreUtils.validateLHS(ConvertorHelper.getPolicyParameterByID("transformationVariable", childParams).getValues().get(0));
            CoreUtils.validateRHS(ConvertorHelper.getPolicyParameterByID("transformationValue", childParams).getValues().get(0));
        }

        // remove, statusCodeOptional and statusMessage are each looked up as a single parameter
        // through the all-levels search, unlike the per-entry lists above. Every value of that
        // parameter is checked.
        PolicyActionParameter removeParam = ConvertorHelper.getPolicyParameterByIDAtAllLevels("remove", parameters);
        if (removeParam != null && removeParam.getValues() != null) {
            for (String param : removeParam.getValues()) {
                CoreUtils.validateLHS(param);
            }
        }

        PolicyActionParameter statusCodeParam = ConvertorHelper.getPolicyParameterByIDAtAllLevels("statusCodeOptional", parameters);
        if (statusCodeParam != null && statusCodeParam.getValues() != null) {
            for (String param : statusCodeParam.getValues()) {
                try {
                    // A value that parses as an integer, such as "404", is accepted as is.
                    // Anything else, for example "abc" or null, makes valueOf throw, and the value
                    // falls to the RHS check instead.
                    Integer.valueOf(param);
                } catch (Exception ex) {
                    CoreUtils.validateRHS(param);
                }
            }
        }

        PolicyActionParameter statusMessageParam = ConvertorHelper.getPolicyParameterByIDAtAllLevels("statusMessage", parameters);
        if (statusMessageParam != null && statusMessageParam.getValues() != null) {
            for (String param : statusMessageParam.getValues()) {
                CoreUtils.validateRHS(param);
            }
        }
    }

    @Override
    public boolean isApplicable(String policyActionTemplateID) {
        // Three template ids share these rules, and each is matched case-sensitively.
        return "requestTransformation".equals(policyActionTemplateID)
                || "responseTransformation".equals(policyActionTemplateID)
                || "conditionalErrorProcessing".equals(policyActionTemplateID);
    }
}
