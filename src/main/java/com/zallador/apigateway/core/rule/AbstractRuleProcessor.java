package com.zallador.apigateway.core.rule;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleExpression;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Abstract class which represents the Rule Logic/Operations for a given @{@link RuleType}.
 */
public abstract class AbstractRuleProcessor {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractRuleProcessor.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Only a getter whose generic return type has exactly this name takes the list branch.
     * ArrayList<String> or a raw List falls through, and its expressions evaluate to false.
     */
    public static final String LIST_OF_STRING_RETURN_TYPE = "java.util.List<java.lang.String>";

    /**
     * This method does the processing of a given rule and returns the rule output.
     *
     * @param evaluatedObject
     * @param rule
     * @return
     */
    public abstract Object getRuleOutput(Object evaluatedObject, Rule rule);

    /**
     * This method process different rules and returns combined rule output.
     *
     * @param evaluatedObject
     * @return
     */
    public abstract Object getAllRuleOutput(Object evaluatedObject);

    /**
     * This method process given list of rules and returns combined rule output.
     *
     * @param evaluatedObject
     * @param rules
     * @return
     */
    public abstract Object getMultiRuleOutput(Object evaluatedObject, List<Rule> rules);

    /**
     * This method returns a rule output on rule success.
     *
     * @param rule
     * @return
     */
    public abstract Object getRuleOutputOnSuccess(Rule rule);

    /**
     * This method returns a rule output on rule failure.
     *
     * @param rule
     * @return
     */
    public abstract Object getRuleOutputOnFailure(Rule rule);

    /**
     * This method combines the rule output on success.
     *
     * @param currentRuleOutput
     * @param rule
     * @return
     */
    public abstract Object combineRuleOutputOnSuccess(Object currentRuleOutput, Rule rule);

    /**
     * This method combines rule output on failure.
     *
     * @param currentRuleOutput
     * @param rule
     * @return
     */
    public abstract Object combineRuleOutputOnFailure(Object currentRuleOutput, Rule rule);

    /**
     * This method determines which changes needed to be updated/deleted/added to existing datastore records if needed
     * and applies those changes.
     *
     * @param oldRule
     * @param newRule
     */
    public abstract void applyRuleChanges(Rule oldRule, Rule newRule);

    /**
     * @param evaluatedObject
     * @param rule
     * @param ruleConfig
     * @return boolean
     *         true: if rule is applicable to the evaluated object, false otherwise.
     */
    public static boolean isRuleApplicable(Object evaluatedObject, Rule rule, AbstractRuleConfig ruleConfig) {

        // An object whose class matches no configured context never satisfies any rule.
        String attributeContextForThisObject = ruleConfig.getMatchingAttributeContext(evaluatedObject);

        if (attributeContextForThisObject == null) {
            return false;
        }

        return rule.getAttributeContexts().contains(attributeContextForThisObject) ? true : false;
    }

    /**
     * Method to evaluate the rule
     *
     * @param evaluatedObject
     * @param rule
     * @param ruleConfig
     * @return boolean
     *         true if the rule matches the object, false otherwise
     */
    public static boolean evaluateRule(Object evaluatedObject, Rule rule, AbstractRuleConfig ruleConfig) {

        if (!isRuleApplicable(evaluatedObject, rule, ruleConfig)) {
            return false;
        }

        // A rule without expressions matches every object it applies to.
        if (CollectionUtils.eitherNullOrEmpty(rule.getRuleExpressions())) {
            return true;
        }

        // AND starts from true and OR from false, so each is neutral for its operator. With any
        // other operator the loop never changes the result, and the rule evaluates to false. The
        // operator must be non-null once expressions exist.
        boolean combinedResult;
        if (rule.getRuleLogicalOperator().equals("AND")) {
            combinedResult = true;
        } else if (rule.getRuleLogicalOperator().equals("OR")) {
            combinedResult = false;
        } else {
            // TODO: exception to be thrown
            combinedResult = false;
        }

        // This is the same context that isRuleApplicable just matched.
        String attributeContext = ruleConfig.getMatchingAttributeContext(evaluatedObject);

        for (RuleExpression ruleExp : rule.getRuleExpressions()) {

            String attributeName = ruleExp.getAttributeName();

            Method attributeMethod = ruleConfig.getAttributeMethod(attributeContext, attributeName);

            // Unconfigured attributes are ignored, not failed. If every attribute is unknown, an
            // AND rule yields true and an OR rule yields false.
            if (attributeMethod == null) {
                continue;
            }

            boolean expressionResult = false;
            String operator = ruleExp.getOperator();
            String valueToMatch = ruleExp.getAttributeValue();

            if (String.class.equals(attributeMethod.getReturnType())) {

                String attributeValue = (String) getAttributeValueFromObject(evaluatedObject, attributeMethod);
                // A null value is treated as "", so "equals" matches an empty valueToMatch.
                // "contains", "startsWith" and "endsWith" with an empty valueToMatch also match.
                if (attributeValue == null) {
                    attributeValue = "";
                }

                expressionResult = evaluateExpression(attributeValue, operator, valueToMatch);

            } else if (LIST_OF_STRING_RETURN_TYPE.equals(attributeMethod.getGenericReturnType().getTypeName())) {

                List<String> attributeValueList = (List<String>) getAttributeValueFromObject(evaluatedObject, attributeMethod);

                // One matching element is enough. A null or empty list leaves the expression
                // false.
                if (attributeValueList != null && !attributeValueList.isEmpty()) {

                    for (String attributeValue : attributeValueList) {

                        expressionResult = evaluateExpression(attributeValue, operator, valueToMatch);

                        if (expressionResult) {
                            break;
                        }
                    }
                }
            }

            if (rule.getRuleLogicalOperator().equals("AND")) {
                combinedResult = combinedResult && expressionResult;

                // return false for "AND" logic rule once the result is false.
                if (!combinedResult) {
                    return false;
                }
            } else if (rule.getRuleLogicalOperator().equals("OR")) {

                // OR does not stop early; every remaining expression is still evaluated.
                combinedResult = combinedResult || expressionResult;
            }
        }

        return combinedResult;
    }

    /**
     * This method call the @attributeMethod method on the passed @evaluatedObject object.
     *
     * @param evaluatedObject
     * @param attributeMethod
     * @return Object
     */
    public static Object getAttributeValueFromObject(Object evaluatedObject, Method attributeMethod) {

        try {
            // Invoked with no arguments. Any failure is logged and null is returned, and the
            // caller treats null as "" or as an empty list.
            Object attributeValue = attributeMethod.invoke(evaluatedObject);
            return attributeValue;
        } catch (Exception e) {
            logger.errorString("Could not get the attribute value. Error while invoking the method[" + attributeMethod + "]");
            logger.errorString(e.getMessage());
        }

        return null;
    }

    /**
     * Method to evaluate the expression in a rule.
     *
     * @param attributeValue
     *            - attribute value of the managed item
     * @param operator
     *            - condition that needs to be performed for the evaluate to be success
     * @param valueToMatch
     *            - actual value against which operation needs to be performed
     * @return boolean
     *         true if the expression matches true
     */
    public static boolean evaluateExpression(String attributeValue, String operator, String valueToMatch) {

        // The operator must be non-null, because a null in the switch throws NullPointerException.
        // Comparisons are case-sensitive, and an unknown operator yields false.
        if (attributeValue == null || valueToMatch == null) {
            return false;
        }

        switch (operator) {
            case "equals":
                return attributeValue.equals(valueToMatch);
            case "contains":
                return attributeValue.contains(valueToMatch);
            case "startsWith":
                return attributeValue.startsWith(valueToMatch);
            case "endsWith":
                return attributeValue.endsWith(valueToMatch);
        }

        return false;
    }

    /**
     * Method to return rule processor for the given ruleType
     *
     * @param ruleType
     * @return the rule processor for the rule type
     */
    public static AbstractRuleProcessor getRuleProcessor(RuleType ruleType) {

        // Only teamAssignmentRule is supported, and each call builds a new processor that looks up
        // its config bean. ruleType must be non-null for the error message.
        if (ruleType == RuleType.teamAssignmentRule) {
            return new TeamAssignmentRuleProcessor();
        } else {
            LocalizedMessage msg = LOG_RES.newMessage("0300.0217", new Object[]{"RuleProcessor not configured for RuleType [" + ruleType.toString() + "]"});
            LOG_RES.logger().errorString(msg);
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    public static void applyRuleChanges(final RuleType ruleType, Rule oldRule, Rule newRule) {
        // Every static helper below creates a fresh processor per call.
        getRuleProcessor(ruleType).applyRuleChanges(oldRule, newRule);
    }

    public static Object getAllRuleOutput(final Object evaluatedObject, final RuleType ruleType) {
        return getRuleProcessor(ruleType).getAllRuleOutput(evaluatedObject);
    }

    public static Object getMultiRuleOutput(final Object evaluatedObject, final List<Rule> rules, final RuleType ruleType) {
        return getRuleProcessor(ruleType).getMultiRuleOutput(evaluatedObject, rules);
    }
}
