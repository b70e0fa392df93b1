package com.zallador.apigateway.core.rule;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Represents the Rule Config for a RuleType
 * Contains apis to
 * 1) Get List of Context names
 * 2) Get List of attribute names for a given context
 * 3) Get the attribute method for a given context and attribute name
 * 4) Get a matching context name on a given object
 */
public interface IRuleConfig {

    List<String> getAttributeContextNames();

    List<String> getAttributeNames(String attributeContext);

    /**
     * In AbstractRuleConfig this returns null for an unconfigured pair.
     */
    Method getAttributeMethod(String attributeContext, String attributeName);

    /**
     * Returns null when no configured context class matches.
     */
    String getMatchingAttributeContext(Object evaluatedObject);
}
