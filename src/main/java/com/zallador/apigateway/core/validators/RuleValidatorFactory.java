/*
 * Maps each rule type to a supplier of its validator, and hands out validators through one shared
 * factory instance; teamAssignmentRule is the only type registered.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class RuleValidatorFactory {

    private static RuleValidatorFactory ruleValidatorFactory = new RuleValidatorFactory();

    private static Map<RuleType, Supplier<IRuleValidator>> validators;

    static {
        validators = new HashMap<>();
        validators.put(RuleType.teamAssignmentRule, () -> new TeamAssignmentRuleValidator());
        // Wrapping after the puts freezes the registry, so any later put on it throws
        // UnsupportedOperationException.
        validators = Collections.unmodifiableMap(validators);
    }

    private RuleValidatorFactory() {}

    public static RuleValidatorFactory getInstance() {
        return ruleValidatorFactory;
    }

    /**
     * The rule's type string must exactly match a RuleType constant name, because valueOf throws
     * IllegalArgumentException otherwise. Each call asks the supplier for a new validator
     * instance.
     */
    public IRuleValidator getRuleValidator(Rule rule) {
        Supplier<IRuleValidator> validatorSupplier = validators.get(RuleType.valueOf(rule.getRuleType()));
        return validatorSupplier.get();
    }
}
