/*
 * Evaluates team-assignment rules against an object and collects the team ids of the rules that
 * match; in reverse, it finds the entity ids of stored assets matched by active rules that assign
 * any of the given teams. Matching goes through evaluateRule with the config bean fetched in the
 * constructor, and active rules come from the ruleManager bean on each call. Outputs of several
 * rules merge as a set union, so duplicates drop out and order is not kept.
 */
package com.zallador.apigateway.core.rule;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.api.model.rule.TeamAssignmentRule;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Rule Processor class for TeamAssignmentRule Type
 */
public class TeamAssignmentRuleProcessor extends AbstractRuleProcessor {

    private AbstractRuleConfig ruleConfig;
    private static final PGLogger logger = new PGLoggingResources(AbstractRuleProcessor.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS).logger();

    /**
     * The config is looked up by bean name at construction, so the bean container must be ready
     * first; setRuleConfig can replace it.
     */
    public TeamAssignmentRuleProcessor() {
        // Can this be injected also instead of using BeanConfigUtil for getting instance
        this.ruleConfig = (TeamAssignmentRuleConfig) BeanConfigUtil.getInstance().getBean("teamAssignmentRuleConfig");
    }

    @Override
    public List<String> getRuleOutput(Object evaluatedObject, Rule rule) {

        if (evaluateRule(evaluatedObject, rule, getRuleConfig())) {
            return getRuleOutputOnSuccess(rule);
        }
        return getRuleOutputOnFailure(rule);

    }

    @Override
    public List<String> getRuleOutputOnSuccess(Rule rule) {
        // Copies the rule's team list so callers can change the result without touching the rule.
        return new ArrayList<>(((TeamAssignmentRule) rule).getTeamsAssigned());
    }

    @Override
    public List<String> getRuleOutputOnFailure(Rule rule) {
        // If the rule match fails, no teams are assigned.
        return new ArrayList<>();
    }

    @Override
    public List<String> getAllRuleOutput(Object evaluatedObject) {

        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");

        List<Rule> rules = ruleManager.getActiveRulesByRuleType(RuleType.teamAssignmentRule);

        return getMultiRuleOutput(evaluatedObject, rules);
    }

    @Override
    public List<String> getMultiRuleOutput(Object evaluatedObject, List<Rule> rules) {

        // Stays null until a rule matches; failing rules leave it as it is.
        Set multiRuleOutput = null;

        for (Rule rule : rules) {

            if (evaluateRule(evaluatedObject, rule, getRuleConfig())) {
                // For rules A [t1,t2] matching, B [t2,t3] failing and C [t3] matching, the set
                // grows to {t1,t2}, then {t1,t2,t3}.
                multiRuleOutput = combineRuleOutputOnSuccess(multiRuleOutput, rule);
            } else {
                multiRuleOutput = combineRuleOutputOnFailure(multiRuleOutput, rule);
            }
        }

        if (multiRuleOutput == null) {
            logger.debugString("No teams matched");
        }

        // Copies the set into a new list; with no match the caller gets an empty list, not null.
        return multiRuleOutput != null ? new ArrayList<>(multiRuleOutput) : new ArrayList<>();
    }

    @Override
    public Set<String> combineRuleOutputOnSuccess(Object currentRuleOutput, Rule rule) {

        if (currentRuleOutput == null) {
            // The first match gets a fresh HashSet, so later addAll calls never change the rule's
            // own list.
            return new HashSet<>(((TeamAssignmentRule) rule).getTeamsAssigned());
        }

        ((Set) currentRuleOutput).addAll(((TeamAssignmentRule) rule).getTeamsAssigned());
        // Later matches add into the set that was passed in and return that same set.
        return (Set<String>) currentRuleOutput;
    }

    @Override
    public Set<String> combineRuleOutputOnFailure(Object currentRuleOutput, Rule rule) {
        // A failed rule leaves the current output unchanged.
        return (Set<String>) currentRuleOutput;
    }

    @Override
    public void applyRuleChanges(Rule oldRule, Rule newRule) {

        // Nothing to apply here for team assignment rules.

    }

    public Set<String> getAssetIdsForTeams(Set<String> teamIds, IGatewayRepository gatewayRepository) {

        Set<String> teamAssets = new HashSet<>();
        List<GatewayEntity> allAssets = new ArrayList<>();

        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");

        // Rules are fetched before the repository check; an empty rule list or a null repository
        // returns an immutable empty set, while the later returns are mutable HashSets.
        List<Rule> rules = ruleManager.getActiveRulesByRuleType(RuleType.teamAssignmentRule);

        if (CollectionUtils.eitherNullOrEmpty(rules) || gatewayRepository == null) {
            return Collections.emptySet();
        }

        String[] field = {"name", "description", "id", "applicationID", "apiName", "apiDescription", "type", "apiDefinition.apiTags", "apiDefinition.type"};

        // Loads every asset record once, limited to the fields above, and reuses it for all rules.
        allAssets.addAll(gatewayRepository.findRecords(GatewayQueryHelper.getQueryForSpecificFields(field, 0, -1)));
        // if no assets, then return there itself!
        if (CollectionUtils.eitherNullOrEmpty(allAssets)) {
            return teamAssets;
        }

        for (Rule rule : rules) {

            List<String> teamIdsFromRule = ((TeamAssignmentRule) rule).getTeamsAssigned();

            if (!CollectionUtils.eitherNullOrEmpty(teamIdsFromRule)) {
                // Only rules assigning at least one requested team are evaluated; for teamIds
                // {t1}, a rule with [t1,t4] qualifies and one with [t4] is skipped.
                if (!Collections.disjoint(teamIdsFromRule, teamIds)) {

                    // Each asset is evaluated against the rule; ids go into one set, so an asset
                    // matched by several rules appears once.
                    teamAssets.addAll(allAssets.stream()
                            .filter(asset -> evaluateRule(asset, rule, getRuleConfig()))
                            .map(asset -> asset.getEntityId())
                            .collect(Collectors.toSet()));
                }
            }
        }

        return teamAssets;
    }

    public AbstractRuleConfig getRuleConfig() {
        return ruleConfig;
    }

    public void setRuleConfig(AbstractRuleConfig ruleConfig) {
        this.ruleConfig = ruleConfig;
    }

}
