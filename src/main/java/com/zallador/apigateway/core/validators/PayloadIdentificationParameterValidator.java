/*
 * Checks the payload identifier settings of conditional error processing, content-based routing
 * and evaluate policy actions by walking each action's parameter tree. At each node the
 * payloadIdentifier children are split from the rest, and the node's template key picks a rule
 * from the static map about whether those identifiers may be empty. The identifiers themselves are
 * then checked for duplicate expression types and valid XPath, and the remaining children are
 * walked recursively. Failures are raised as unchecked RuntimeException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.policy.PolicyParameterTypeChecker;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayloadIdentificationParameterValidator implements IPolicyActionValidator {

  /**
   * Keyed by parent template key. The second lambda argument is true when the parent has no
   * payloadIdentifier children, and a false result rejects the parent; keys not in the map get no
   * emptiness rule.
   */
  static Map<String, IIdentifierValidator> parentsOfPayloadIdentification = new HashMap<>();

  static {
    // These parents are valid only if at least one payloadIdentifier is specified
    parentsOfPayloadIdentification.put("contentRules", (x, y) -> !y);
    parentsOfPayloadIdentification.put("xpathCriteria", (x, y) -> !y);
    parentsOfPayloadIdentification.put("customErrorVariable", (x, y) -> !y);
    
    // payloadIdentifiers are only required when the identification type is payloadElement
    parentsOfPayloadIdentification.put("IdentificationRule", (x, y) -> {
      // A parent without parameters has no identification type and so, like any type other than
      // payloadElement, accepts empty identifiers. For example, identificationType
      // "PayloadElement" matches case-insensitively, so an empty identifier list there is
      // rejected.
      String identificationType = x.getParameters() == null ? null : ConvertorHelper.getValue(ConvertorHelper.getPolicyParameterValue("identificationType", x.getParameters()));
      if ("payloadElement".equalsIgnoreCase(identificationType)) {
        return !y;
      } else {
        return true;
      }
    });
  }

  @Override
  public void validate(PolicyAction policyAction) throws PolicyValidationException {
    for (PolicyActionParameter policyActionParameter : policyAction.getParameters()) {
      validate(policyActionParameter);
    }
  }

  @Override
  public boolean isApplicable(String policyActionTemplateID) {
    return "conditionalErrorProcessing".equals(policyActionTemplateID) || "contentBasedRouting".equals(policyActionTemplateID)
      || "evaluatePolicy".equals(policyActionTemplateID);
  }

  private void validate(PolicyActionParameter parameter) {
    if (parameter == null) {
      return;
    }
    // A null child list is treated as empty, so a leaf node still gets its own emptiness rule
    // applied.
    List<PolicyActionParameter> children = parameter.getParameters() != null ? parameter.getParameters() : new ArrayList<>();

    List<PolicyActionParameter> payloadIdentifiersParameters = new ArrayList<>();
    List<PolicyActionParameter> otherParameters = new ArrayList<>();
    for (PolicyActionParameter parameterFromList : children) {
      if ("payloadIdentifier".equals(parameterFromList.getTemplateKey())) {
        payloadIdentifiersParameters.add(parameterFromList);
      } else {
        otherParameters.add(parameterFromList);
      }
    }


    IIdentifierValidator validatorForParameter = parentsOfPayloadIdentification.get(parameter.getTemplateKey());
    if (validatorForParameter != null && !validatorForParameter.validate(parameter, payloadIdentifiersParameters.isEmpty())) {
      throw new RuntimeException("Empty payloadIdentifiers are not allowed.");
    }

    // payloadIdentifier nodes are not walked recursively; only validateList inspects their
    // children.
    validateList(payloadIdentifiersParameters);

    for (PolicyActionParameter otherParameter : otherParameters) {
      validate(otherParameter);
    }
  }

  private void validateList(List<PolicyActionParameter> parameterList) {
    // addedTypes spans the whole list, so two payloadIdentifiers under one parent may not share an
    // expression type; for example, two xpath identifiers fail on the second.
    List<String> addedTypes = new ArrayList<>();
    for (PolicyActionParameter payloadIdentifierParameter : parameterList) {
      boolean isXPath = false;
      String expressionParameter = null;
      List<PolicyActionParameter> childrenOfPayloadIdentifier = payloadIdentifierParameter.getParameters();

      for (PolicyActionParameter childOfPayloadIdentifier : childrenOfPayloadIdentifier) {
        if ("expressionType".equals(childOfPayloadIdentifier.getTemplateKey())) {
          String expressionType = childOfPayloadIdentifier.getValues().get(0);
          if (addedTypes.contains(expressionType)) {
            throw new RuntimeException("Expression of the same type cannot be present more than once.");
          } else {
            addedTypes.add(expressionType);
          }

          if ("xpath".equalsIgnoreCase(expressionType)) {
            isXPath = true;
          }
        } else if ("expression".equals(childOfPayloadIdentifier.getTemplateKey())) {
          // Only the first value of each expression or expressionType child is read, and if
          // several expression children exist, the last one wins.
          expressionParameter = childOfPayloadIdentifier.getValues().get(0);
        }
      }

      if (isXPath) {
        if (!PolicyParameterTypeChecker.isXPath(expressionParameter)) {
          throw new RuntimeException("Invalid XPath values provided.");
        }
      }
    }
  }
}
