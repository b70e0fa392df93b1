/*
 * Manages gateway rules: it validates, stores, updates and deletes them, looks them up by id, type
 * or field value, and reports which access profiles depend on team assignment rules. Create,
 * update and delete first check cluster synchronization. Each of them then changes the persistence
 * handler, sends a cluster notification so other nodes can react, and writes a success audit
 * event. Any failure writes a failed audit event and is rethrown. Lookups by rule type go through
 * the ruleTypeToRule reverse index and then load each rule by id, so they depend on that index
 * being in step with stored rules.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.api.model.rule.TeamAssignmentRule;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.validators.IRuleValidator;
import com.zallador.apigateway.core.validators.RuleValidatorFactory;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.rule.IRuleManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the base manager to the rule notifier and rule entity type, so notifications and
 * persistence share the same rule store.
 */
public class RuleManager extends BaseManager<Rule> implements IRuleManager {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final PGLogger logger = LOG_RES.logger();
	
	public RuleManager() {
		super(NotifierType.RULE_MANAGER, GatewayEntityType.RULE);
	}

	/**
	 * Runs validation before anything is stored, so an invalid rule never reaches persistence and
	 * only a failed audit event is written. The owner is always overwritten with the current
	 * invoking user. The id is generated only when it is null or empty, and before saving, so the
	 * saved entity, the notification and the audit event all carry the same id.
	 */
	public void createRule(Rule rule) throws Exception {
		try {
			checkAliveClusterSynchronization();
			IRuleValidator ruleValidator = RuleValidatorFactory.getInstance().getRuleValidator(rule);
			ruleValidator.validate(rule);
			setOwnerForRule(rule);
			if(rule.getId()==null || rule.getId().isEmpty()) {
				rule.setId(PGUuidStringGenerator.generate());
			}
			getPersistenceHandler().saveEntity(rule.getEntityId(), rule);
			this.sendCreateNotification(rule.getId());
			logger.infoString("Rule created successfully with id "+rule.getId());		
			CoreUtils.createAuditlogEvent(rule.getEntityId(), AuditlogObjectType.RULE_MANAGEMENT.name(),
					rule, AuditlogActionType.CREATE.name(),
					AuditlogEventStatus.SUCCESS, "Rule has been created successfully");
		} catch (Exception e) {
			logger.errorStackTrace("Exception in createRule", e);
			CoreUtils.createAuditlogEvent(rule.getEntityId(), AuditlogObjectType.RULE_MANAGEMENT.name(),
					rule, AuditlogActionType.CREATE.name(),
					AuditlogEventStatus.FAILED, "Rule create operation has failed");
			throw e;
		}
	}

	/**
	 * Returns null, not an exception, when no rule has this id; callers here treat null as "not
	 * found".
	 */
	public Rule getRuleById(String id) {
		logger.traceString(()-> "Retrieving rule with id: "+id);
		return getPersistenceHandler().getEntity(id);
	}

	public List<Rule> getRules() {
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	public List<Rule> getRulesByRuleType(RuleType ruleType) {
		return getRulesByRuleType(ruleType, false);
	}

	/**
	 * Builds a single equals match of key to value, for example key "active" and value "true", and
	 * limits the returned fields to the given array.
	 */
	public List<Rule> getRulesByQuery(String[] fields, String key,
			String value) {
		GatewayQuery.RootQuery rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
				.withQuery(
						new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<>(new GatewayQuery.EqualsQuery()).withValue(value)
								.withKey(key).build())
				.withIncludedFields(fields).build();

		return getPersistenceHandler().getAllByQuery(rootQuery);
	}
	
	/**
	 * Queries the list of active rules from persistence store.
	 * @return List<Rule>
	 */
	public List<Rule> getActiveRules() {		
		return getRulesByQuery(null, "active","true");
	}

	public List<Rule> getActiveRulesByRuleType(RuleType ruleType) {		
		return getRulesByRuleType(ruleType, true);
	}

	/**
	 * A null rule type or an empty index entry gives an empty list, never null. For example, if
	 * the index holds ids r1, r2 and r3, r2 no longer loads and r3 is inactive, then
	 * activeRulesOnly=true yields [r1] and false yields [r1, r3].
	 */
	private List<Rule> getRulesByRuleType(RuleType ruleType, boolean activeRulesOnly) {
		List<Rule> ruleList = new ArrayList<>();
		if (ruleType == null)
			return ruleList;
		// Get the list of ruleIds having this ruleType
		IReverseMap ruleTypeToRuleMap = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.ruleTypeToRule);
		Collection<String> ruleIds = ruleTypeToRuleMap.get(ruleType.toString());
		
		if (CollectionUtils.eitherNullOrEmpty(ruleIds))
			return ruleList;
		// Fetch each rule by rule Id
		for (String ruleId : ruleIds) {
			Rule rule = getRuleById(ruleId);
			// Skips an id the index still lists but for which no stored rule is found.
			if (rule == null)
				continue;
			if (!activeRulesOnly || rule.isActive())
				ruleList.add(rule);
		}
		return ruleList;
	}


	/**
	 * Validation comes before the existence check, so an invalid payload for an unknown id fails
	 * validation rather than reporting not found. The old rule is loaded only to prove the id
	 * exists; the new rule replaces it whole, with the owner reset to the current user.
	 */
	public void updateRule(Rule rule) throws Exception{
		try {
			checkAliveClusterSynchronization();
			IRuleValidator ruleValidator = RuleValidatorFactory.getInstance().getRuleValidator(rule);
			ruleValidator.validate(rule);
			Rule oldRule = getRuleById(rule.getId());
			if(oldRule == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0216");
				LOG_RES.logger().errorString(msg);
				throw new NotFoundException(msg.getMessage());
			}		
			setOwnerForRule(rule);
			getPersistenceHandler().saveEntity(rule.getEntityId(), rule);
			logger.infoString("Rule with id "+rule.getId()+" updated successfully.");
			sendUpdateNotification(rule.getId());
			CoreUtils.createAuditlogEvent(rule.getEntityId(), AuditlogObjectType.RULE_MANAGEMENT.name(),
					rule, AuditlogActionType.UPDATE.name(),
					AuditlogEventStatus.SUCCESS, "Rule has been updated successfully");
		}catch(Exception e) {
			logger.errorStackTrace("Exception occured in update rule", e);
			// This failure audit event is keyed by rule.getId(), while the success event above
			// uses rule.getEntityId().
			CoreUtils.createAuditlogEvent(rule.getId(), AuditlogObjectType.RULE_MANAGEMENT.name(),
					rule, AuditlogActionType.UPDATE.name(),
					AuditlogEventStatus.FAILED, "Rule update operation has failed");
			throw e;
		}	
	}

	/**
	 * The synchronization check sits outside the try, so a failure there is thrown without an
	 * audit event.
	 */
	public void deleteRule(String id) throws Exception{
		checkAliveClusterSynchronization();
		// The audit payload holds only the id, because the rule may not exist when a failure is
		// audited.
		JsonObject payload = new JsonObject();
		payload.addProperty("id", id);
		try {
			logger.traceString("Rule.deleteRule()-> Delete the Rule: "+id);
			Rule rule = getRuleById(id);
			if(rule == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0216");
				LOG_RES.logger().errorString(msg);
				throw new NotFoundException(msg.getMessage());
			}
			// Only inactive rules can be deleted; an active rule is rejected with a bad request
			// before anything is removed.
			if(rule.isActive()) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0218");
				LOG_RES.logger().errorString(msg);
				throw new BadRequestException(msg.getMessage());
			}
			getPersistenceHandler().deleteEntity(id);
			logger.infoString("Rule with id "+rule.getId()+" deleted.");	
			NotifyData notifyData = new NotifyData(getType(), id);
			// Attaches the deleted rule as the old object, because it can no longer be read back
			// by id once the notification is handled.
			notifyData.setOldObject(rule);
			this.sendDeleteNotification(notifyData);
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.RULE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.DELETE.name(),
					AuditlogEventStatus.SUCCESS, "Rule has been deleted successfully");
		}catch(Exception e) {
			logger.errorStackTrace("Exception in deleteRule", e);
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.RULE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.DELETE.name(),
					AuditlogEventStatus.FAILED, "Rule delete operation has failed");
			throw e;
		}	
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		if (LOG_RES.logger().isDebugEnabled())
			logger.debugString(() -> "RuleManager notifyCreate:" + notifyData);
		super.notifyCreate(notifyData);
	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {
		if (LOG_RES.logger().isDebugEnabled())
			logger.debugString(() -> "RuleManager notifyUpdate: " + notifyData);
		super.notifyUpdate(notifyData);
	}

	@Override
	public void notifyDelete(NotifyData notifyData) {
		if (LOG_RES.logger().isDebugEnabled())
			logger.debugString(() -> "RuleManager notifyDelete: " + notifyData);

		// Unloads the deleted id from this node's persistence handler before base delete handling
		// runs.
		getPersistenceHandler().unload(notifyData.getId());

		super.notifyDelete(notifyData);
	}
	
	/**
	 * If no serverManager bean is registered, the rule keeps whatever owner it already had.
	 */
	public void setOwnerForRule(Rule rule){
		ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");	
		if (serverManager != null){
			rule.setOwner(serverManager.getCurrentInvokeStateUser());
		}
	}
	
	/**
	 * Expects every id to name a TeamAssignmentRule, because each loaded rule is cast to that
	 * type. For example, if rule r1 assigns teams [t1, t2] and t2 has no access profile, then only
	 * t1's id, name and description are added, and the search recurses for [t1]. A team assigned
	 * by two rules is added twice.
	 */
	@Override
	public void getSoftDependencies(Map<String, List<Map<String, String>>> responseMap, List<String> values) {

		if (CollectionUtils.isEmpty(values))
			return;
		AccessProfileManager accessProfileManager = (AccessProfileManager) ConfigProvider.getInstance()
				.getBeanProvider().getBean("accessProfileManager");
		List<String> teams = new ArrayList<>();
		List<Map<String, String>> dependentAssets = new ArrayList<>();
		for (String ruleId : values) {
			TeamAssignmentRule teamAssignmentRule = (TeamAssignmentRule) getRuleById(ruleId);
			/* If the rule is unknown or has no applicable teams, consider the next rule */
			if (teamAssignmentRule == null || CollectionUtils.isEmpty(teamAssignmentRule.getTeamsAssigned()))
				continue;
			for (String teamId : teamAssignmentRule.getTeamsAssigned()) {
				AccessProfile accessProfile = accessProfileManager.get(teamId);
				/* If there are no applicable access profiles for this team, consider the next team information */
				if (accessProfile == null)
					continue;
				Map<String, String> teamInfo = new HashMap<>();
				teamInfo.put("id", accessProfile.getId());
				teamInfo.put("name", accessProfile.getName());
				teamInfo.put("description", accessProfile.getDescription());
				dependentAssets.add(teamInfo);
				teams.add(teamId);
			}
		}
		// The accessprofiles entry is added, and the recursion runs, only when at least one team
		// resolved to an access profile.
		if (CollectionUtils.isEmpty(teams))
			return;
		responseMap.put("accessprofiles", dependentAssets);
		/* Find out all the soft dependencies of the accessprofile */
		accessProfileManager.getSoftDependencies(responseMap, teams);
	}
}
