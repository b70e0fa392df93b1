/*
 * Checks a rule's common fields and collects one localized message per problem in a single buffer,
 * logging each at info level instead of stopping at the first. Rule expressions are checked last
 * through validateRuleExpressions, which subclasses can override because it is public and not
 * final. If anything was collected, all messages are thrown together in one BadRequestException;
 * otherwise validate returns true.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleExpression;
import com.zallador.apigateway.api.model.rule.RuleLogicalOperator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

/**
 * Basic validator for {@link Rule} class. It validates if mandatory fields are
 * not null and in case of specific implementation it is capable of specific logic
 * validation.
 *
 * @param <T> The concrete implementation. Use this to add some specific validation rules
 */
public class RuleValidator<T extends Rule> implements IRuleValidator<T> {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleValidator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final PGLogger logger = LOG_RES.logger();
    private static final String MSG_KEY_0001_0130 = "0001.0130";

    @Override
    public boolean validate(T rule) {
        // Messages are appended with no separator, so the thrown text runs them together.
        StringBuilder err = new StringBuilder();
        if (CollectionUtils.eitherNullOrEmpty(rule.getRuleType())) {
            err.append(LOG_RES.newMessage(MSG_KEY_0001_0130, "ruleType").getMessage());
            logger.info(MSG_KEY_0001_0130, "ruleType");
        }

        if (CollectionUtils.eitherNullOrEmpty(rule.getName())) {
            err.append(LOG_RES.newMessage(MSG_KEY_0001_0130, "name").getMessage());
            logger.info(MSG_KEY_0001_0130, "name");
        }

        if (CollectionUtils.eitherNullOrEmpty(rule.getAttributeContexts())) {
            err.append(LOG_RES.newMessage(MSG_KEY_0001_0130, "attributeContexts").getMessage());
            logger.info(MSG_KEY_0001_0130, "attributeContexts");
        }

        if (CollectionUtils.eitherNullOrEmpty(rule.getRuleLogicalOperator())) {
            err.append(LOG_RES.newMessage(MSG_KEY_0001_0130, "ruleLogicalOperator").getMessage());
            logger.info(MSG_KEY_0001_0130, "ruleLogicalOperator");
        } else {
            // A non-empty operator must match a RuleLogicalOperator constant name exactly, case
            // included; otherwise valueOf throws IllegalArgumentException, which becomes an error
            // listing all allowed values.
            try {
                RuleLogicalOperator.valueOf(rule.getRuleLogicalOperator());
            } catch (IllegalArgumentException ex) {
                err.append(LOG_RES.newMessage("0001.0067", rule.getRuleLogicalOperator() + " for Rule Logical Operator.", RuleLogicalOperator.values()).getMessage());
                logger.info("0001.0067", rule.getRuleLogicalOperator() + " for Rule Logical Operator.", RuleLogicalOperator.values());
            }

        }

        // Runs even when earlier fields failed, so one exception can report both field and
        // expression problems.
        validateRuleExpressions(rule, err);

        if (err.length() > 0) {
            throw new BadRequestException(err.toString());
        }

        return true;
    }

    /**
     * Appends an error to {@code err} for the first rule expression that lacks
     * an attribute name, operator or attribute value.
     *
     * @param rule
     * @param err
     */
    public void validateRuleExpressions(T rule, StringBuilder err) {
        for (RuleExpression re : rule.getRuleExpressions()) {
            if (CollectionUtils.eitherNullOrEmpty(re.getAttributeName())
                    || CollectionUtils.eitherNullOrEmpty(re.getOperator())
                    || CollectionUtils.eitherNullOrEmpty(re.getAttributeValue())) {
                // The message names the three fields together, not which one was missing.
                err.append(LOG_RES.newMessage(MSG_KEY_0001_0130, "attributeName / operator / attributeValue").getMessage());
                logger.info(MSG_KEY_0001_0130, "attributeName / operator / attributeValue");
                break;
            }
        }
    }

}
