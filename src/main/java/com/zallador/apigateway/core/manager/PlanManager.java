/*
 * Manages API plans through PlanPersistanceHandler and links them to teams through TeamUtils.
 * Create, update and delete each write one audit log event: FAILED, followed by a rethrow, when
 * the body throws, and SUCCESS once it finishes. Deleting a plan first deletes its policies and
 * its quota enforcement policy through the policyManager bean. Package lookups go through
 * PackagePersistanceHandler. The cluster notify handlers do nothing, so plan changes are not
 * replayed on other nodes.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.persistence.handlers.PackagePersistanceHandler;
import com.zallador.apigateway.core.persistence.handlers.PlanPersistanceHandler;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PlanManager extends AbstractNotificationSender implements IBaseManager, ChangeOwnershipManager<Plan> {

	public static final String BEAN_NAME = "planManager";

	private PlanPersistanceHandler planPersistanceHandler;
	private PackagePersistanceHandler packagePersistanceHandler;

	/**
	 * Both handlers are supplied by the constructor and stored. The static logger declared at the
	 * end of the class is set up during class initialization, so it is ready here.
	 */
	public PlanManager(PlanPersistanceHandler planPersistanceHandler,
			PackagePersistanceHandler packagePersistanceHandler) {
		super(NotifierType.PLAN_MANAGER);
		this.planPersistanceHandler = planPersistanceHandler;
		this.packagePersistanceHandler = packagePersistanceHandler;
		logger.debugString(() -> "initialized");
	}

	public void create(Plan plan) {
		try {
			logger.debugString(() -> "Creating plan");

			// Gives a plan with a null or empty id a fresh UUID. A plan with no creation date gets
			// the current time and a cleared modified date.
			if (CollectionUtils.eitherNullOrEmpty(plan.getId()))
				plan.setId(PGUuidStringGenerator.generate());
			if (plan.getCreationDate() == null) {
				plan.setCreationDate(System.currentTimeMillis());
				plan.setModifiedDate(null);
			}
			planPersistanceHandler.save(plan);
			// Associates the plan with the ids of its own teams after it is saved, so getTeams()
			// must not be null.
			TeamUtils.associateTeamWithAssets(plan, plan.getTeams().stream().map(Team::getId)
					.collect(Collectors.toList()), GatewayEntityType.PLANS);
			logger.debugString(() -> "Successfully created package");
		} catch (final Exception ex) {
			CoreUtils.createAuditlogEvent(plan.getEntityId(), AuditlogObjectType.PLAN_MANAGEMENT.name(), plan, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "Plan create operation has been failed");
			// Only unchecked exceptions can reach this point, so the rethrow needs no throws
			// clause. The SUCCESS event below is written only when the try block finishes.
			throw ex;
		}
		CoreUtils.createAuditlogEvent(plan.getEntityId(), AuditlogObjectType.PLAN_MANAGEMENT.name(), plan, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "Plan has been created successfully");
	}

	public void update(Plan plan) {
		try{
			logger.debugString(() -> "Updating plan - " + plan.getId());

			// A plan that is not stored makes planFromDB null. The next line then throws, which
			// writes a FAILED event and rethrows.
			Plan planFromDB = planPersistanceHandler.get(plan.getId());
			// Policies always come from the stored copy, and quota and creation date do whenever
			// the stored copy has them, so an update cannot change these three. The modified date
			// is set to the current time.
			plan.setPolicies(planFromDB.getPolicies());
			if (planFromDB.getQuota() != null) plan.setQuota(planFromDB.getQuota());
			if (planFromDB.getCreationDate() != null) plan.setCreationDate(planFromDB.getCreationDate());
			plan.setModifiedDate(System.currentTimeMillis());
			planPersistanceHandler.save(plan);
			logger.debugString(() -> "Successfully updated plan - " + plan.getId());

		} catch (final Exception ex) {
			CoreUtils.createAuditlogEvent(plan.getEntityId(), AuditlogObjectType.PLAN_MANAGEMENT.name(), plan, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "Plan update operation has been failed");
			throw ex;
		}
		CoreUtils.createAuditlogEvent(plan.getEntityId(), AuditlogObjectType.PLAN_MANAGEMENT.name(), plan, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "Plan has been updated successfully");
	}

	public Plan get(String planId) {
		logger.debugString(() -> "read plan - " + planId);

		Plan plan = planPersistanceHandler.get(planId);

		if (plan == null) {
			logger.debugString(() -> "could not able to locate the plan - " + planId);
		} else {
			// Team details are added only to a plan that was found; null is returned unchanged.
			TeamUtils.addTeamInfoInPlans(Collections.singletonList(plan));
		}
		return plan;
	}

	/**
	 * List all the available plans
	 */
	public List<Plan> getAll() {
		logger.debugString(() -> "read all available plans");

		List<Plan> planList;
		// With teamwork on, only the plan ids that TeamUtils lists for the current user are
		// queried, through the planRepository bean; otherwise every plan is loaded. Team details
		// are added to the result either way.
		if (TeamUtils.isTeamWorkEnabled()) {
			Set<String> assets = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.PLANS, null);
			GatewayQuery.RootQuery rootQuery = GatewayQueryHelper.buildGetQueryByIds(new ArrayList<>(assets));
			IGatewayRepository repository = (IGatewayRepository) BeanConfigUtil.getInstance()
					.getBean("planRepository");
			planList = repository.findRecords(rootQuery);
		} else {
			planList = planPersistanceHandler.getAll();
		}

		TeamUtils.addTeamInfoInPlans(planList);
		return planList;
	}

	/**
	 * List the plans matching the given key and value pattern, restricted to the given fields
	 */
	public List<Plan> getPlansBasedOnRegex(String[] fields, String key, String value) {

		return planPersistanceHandler.getPlansBasedOnRegex(fields, key, value);

	}

	/**
	 * Delete the given plan
	 */
	public void delete(String planId) throws Exception {
		// The audit events name the plan through a small JSON payload {"planId": id} rather than
		// the plan object, which may not exist.
		final JsonObject payload = new JsonObject();
		payload.addProperty("planId", planId);

		try {
			logger.debugString(() -> "delete plan - " + planId);

			// An unknown id deletes nothing, yet a SUCCESS audit event is still written. A failing
			// policy delete stops the process before the plan itself is removed and writes a
			// FAILED event.
			Plan plan = planPersistanceHandler.get(planId);

			if (plan != null) {
				List<String> policies = plan.getPolicies();
				if (CollectionUtils.neitherNullNorEmpty(policies)) {
					for (String policyId : policies) {
						getPolicyManager().deletePolicy(policyId);
					}
				}

				if (plan.getQuota() != null
						&& CollectionUtils.neitherNullNorEmpty(plan.getQuota().getEnforcementPolicy())) {
					getPolicyManager().deletePolicy(plan.getQuota().getEnforcementPolicy());
				}

				// The plan record and its team access control list are removed only after all its
				// policies are gone.
				planPersistanceHandler.delete(planId);
				TeamUtils.deleteAccessControlListForAssetId(planId);
			}
		} catch (final Exception ex) {
			CoreUtils.createAuditlogEvent(planId, AuditlogObjectType.PLAN_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED, "Plan delete operation has been failed");
			throw ex;
		}
		CoreUtils.createAuditlogEvent(planId, AuditlogObjectType.PLAN_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS, "Plan has been deleted successfully");
	}

	/**
	 * Get the plans with the given ids, restricted to the given fields
	 */
	public List<Plan> getPlansPrecise(Set<String> planIds, String... includeFields) {
		return planPersistanceHandler.getPlansByFieldsFilter(planIds, includeFields);
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		// NA
	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {
		// NA
	}

	@Override
	public void notifyDelete(NotifyData notifyData) {
		// NA
	}

	private PolicyManager getPolicyManager() {
		// Looked up from the bean registry on every call instead of being held as a field.
		return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
	}

	/**
	 * Returns the first package that uses this plan and is active, or null when none is.
	 */
	public Package hasActiveReference(String planId) {
		List<Package> relatedPackagesByPlan = packagePersistanceHandler.relatedPackagesByPlan(planId, null);
		for (Package aPackage : relatedPackagesByPlan) {
			if (aPackage.getActive()) {
				logger.debugString(
						() -> "plan - " + planId + " has reference to active package " + aPackage.getId());
				return aPackage;
			}
		}
		logger.debugString(() -> "plan - " + planId + " do not have any active packages");
		return null;
	}

	/**
	 * Get all packages associated with the given plan.
	 */
	public List<Package> getAssociatedPackages(String planId) {

		return packagePersistanceHandler.relatedPackagesByPlan(planId, null);

	}

	/**
	 * Get packages related to the given plan.
	 */
	public List<Package> getRelatedPackages(String planId) {

		// Same lookup as getAssociatedPackages, except only these five fields are requested
		// instead of passing null.
		return packagePersistanceHandler.relatedPackagesByPlan(planId,
				new String[] { "id", "name", "icon", "deprecated", "active" });

	}

	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// Deletes ids in order; an exception stops the loop, so later ids are left in place.
		for (String id : ids) {
			delete(id);
		}
	}

	@Override
	public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> plans) {
		for (String plan : plans) {
			TeamUtils.getSoftDependencies(dependencies, plan);
		}
	}
	
	@Override
	public void changeOwnership(List<Plan> plans, String newOwner, String ownerType, List<String> newTeams) {
		for (Plan object : plans) {
			try {
				if (CollectionUtils.neitherNullNorEmpty(newTeams)) {
					TeamUtils.associateTeamWithAssets(object, new ArrayList<>(newTeams), null);
				}
			} catch (final Exception e) {
				logger.errorStackTrace(e.getMessage(), e);
			}
		}
	}

	@Override
	public List<Plan> changeOwnership(List<LinkedHashMap> assets) {
		// Converts raw maps, such as parsed JSON objects, into Plan instances with the mapper.
		return mapper.convertValue(assets, new TypeReference<List<Plan>>() {
		});
	}

	/**
	 * Static, so it is set up before any instance is built, which lets the constructor log even
	 * though the field is declared last.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(PlanManager.class, ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();
}
