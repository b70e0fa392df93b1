package com.zallador.apigateway.core.rule;

/**
 * This represents Rule Config for TeamAssignmentRule Type
 * Configured as Bean
 */
public class TeamAssignmentRuleConfig extends AbstractRuleConfig {

    /**
     * Must match the bean name looked up in TeamAssignmentRuleProcessor's constructor.
     */
    public static final String BEAN_NAME = "teamAssignmentRuleConfig";
}
