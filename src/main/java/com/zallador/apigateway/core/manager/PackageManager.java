/*
 * Manages the lifecycle of API packages (create, update, read, delete, activate and deactivate)
 * and keeps other cluster nodes in step. Writes go through the persistence handler, and create,
 * update, delete, activate and deactivate each record a success or failure audit event around the
 * work. Activation and deactivation call the runtime manager and the default package handler, mark
 * the stored package active or inactive, and broadcast a cluster notification. Receiving nodes
 * replay only the runtime step, with the save-and-notify flag off, so they neither persist nor
 * re-broadcast. An update to an active package diffs its API ids against the stored copy and
 * pushes the additions and removals to the runtime and, on the originating node, to each
 * subscribed application's registered APIs.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.handlers.DefaultPackageHandler;
import com.zallador.apigateway.core.persistence.handlers.PackagePersistanceHandler;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The PACKAGE_MANAGER notifier type passed to the parent constructor tags outgoing notifications,
 * and the notify callbacks below handle the package messages built by the send helpers.
 */
public class PackageManager extends AbstractNotificationSender implements IPackageManager, IBaseManager, ChangeOwnershipManager<Package> {
	

	private PackagePersistanceHandler packagePersistanceHandler;
	private PlanManager planManager;
	private APIManager apiManager;
	/**
	 * Built by the constructor rather than injected; its onCreate, onExpansion and onShrink hooks
	 * run during create, deploy and undeploy respectively.
	 */
	private DefaultPackageHandler defaultHandler;
	/**
	 * Applies deploy, undeploy and API-list changes to the running gateway; the persistence
	 * handler only stores the package.
	 */
	private IPackageRuntimeManager runtimeManager;
	
	
	/**
	 * Package-private, so only code in this package can build the manager; the logger is static
	 * and already usable here.
	 */
	PackageManager(PackagePersistanceHandler persistenceHandler, PlanManager planManager, APIManager apiManager,
			IPackageRuntimeManager runtimeManager) {
		super(NotifierType.PACKAGE_MANAGER);
		this.packagePersistanceHandler = persistenceHandler;
		this.planManager = planManager;
		this.apiManager = apiManager;
		this.defaultHandler = new DefaultPackageHandler();
		this.runtimeManager = runtimeManager;
		logger.debugString(()->"initialized");
	}

	/**
	 * Assigns an id when none is given, prunes unknown API and plan ids, lets the default handler
	 * act on policy-less packages, stamps the creation date, saves, then links teams. The success
	 * audit sits after the try block, so it is written only when nothing threw; any exception
	 * writes a FAILED audit event and is rethrown unchanged.
	 */
	public void create(Package packageObj) throws Exception {
		try {
			logger.debugString(()->"Creating package");
			if (CollectionUtils.eitherNullOrEmpty(packageObj.getId())) {
				// We are generating a UUID for package
				packageObj.setId(PGUuidStringGenerator.generate());
			}
			// validate edits the package's API and plan id sets in place, so the saved record
			// keeps only ids that resolve to stored APIs and plans.
			this.validate(packageObj);
			// A package that arrives with its own policy ids is left alone by the default handler;
			// only a null or empty list triggers onCreate.
			if (CollectionUtils.eitherNullOrEmpty(packageObj.getPolicyIds())) {
				this.defaultHandler.onCreate(packageObj);
			}
			// A caller-supplied creation date and modified date are both kept; only when the date
			// is missing is it set to now and the modified date cleared.
			if (packageObj.getCreationDate() == null) {
				packageObj.setCreationDate(System.currentTimeMillis());
				packageObj.setModifiedDate(null);
			}
			this.packagePersistanceHandler.save(packageObj);
			// Team linking runs after the save; if it throws, the package is already stored, yet
			// the FAILED audit is written and the exception rethrown.
			TeamUtils.associateTeamWithAssets(packageObj,
					packageObj.getTeams().stream().map(t -> t.getId()).collect(Collectors.toList()),
					GatewayEntityType.PACKAGES);
			logger.debugString(()->"Successfully created package");
		}
		catch (Exception ex) {
			CoreUtils.createAuditlogEvent(packageObj.getEntityId(),
					AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					packageObj, AuditlogActionType.CREATE.name(),
					AuditlogEventStatus.FAILED,
					"Package create operation has been failed");
			throw ex;
		}
		CoreUtils.createAuditlogEvent(packageObj.getEntityId(),
				AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
				packageObj, AuditlogActionType.CREATE.name(),
				AuditlogEventStatus.SUCCESS,
				"Package has been created successfully");
	}

	/**
	 * When no stored package has the id, nothing is saved or sent, but the success audit event is
	 * still written because it sits after the try block.
	 */
	public void update(Package newPackage) throws BadRequestException {
		try {
			logger.debugString(()->"Updating package");
			// The stored copy is read before anything changes; it is the baseline for the name
			// check, the plan and API diffs and the cluster notification.
			Package oldPackage = this.packagePersistanceHandler
					.get(newPackage.getId());
			if (oldPackage != null) {
				this.validate(newPackage);
				// The stored package's active flag, not the new one, decides whether the
				// active-state checks run.
				boolean hotEdit = oldPackage.getActive();
				if (hotEdit) {
					logger.debugString(()->"validating package for name change when package is in active state");
					// Example: an active package stored as "Gold" and submitted as "Platinum"
					// throws here, before anything is saved.
					if (!newPackage.getName().equals(oldPackage.getName())) {
						throw new BadRequestException(
								"Package name cannot be changed when package is in active state");
					}
					logger.debugString(()->"Validating package for plan removal");
					// Throws if any plan dropped by this edit still has subscribers; plans that
					// are only added are not checked.
					validateRemovedPackage(newPackage, oldPackage);
				}
				// Policy ids and the active flag always come from the stored copy, so update never changes them.
				newPackage.setPolicyIds(oldPackage.getPolicyIds());
				newPackage.setActive(oldPackage.getActive());
				// If the stored copy has no creation date, the caller's value is kept as sent.
				if (oldPackage.getCreationDate() != null) {
					newPackage.setCreationDate(oldPackage.getCreationDate());
				}
				newPackage.setModifiedDate(System.currentTimeMillis());
				this.packagePersistanceHandler.save(newPackage);
				// Must use the stored copy read above as the old side of the diff; passing false
				// makes this node also rewrite the subscriptions' registered APIs.
				if(hotEdit) {
					this.associateAPIsToActivePackage(newPackage, oldPackage, false);
				}
				// Sent for inactive packages too; receivers act only when the reloaded package is
				// active, and they diff against the old package carried in the message.
				sendUpdateNotification(newPackage, oldPackage);
				logger.debugString(()->"Successfully updated package");
			}
		}
		catch (Exception ex) {
			CoreUtils.createAuditlogEvent(newPackage.getEntityId(),
					AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					newPackage, AuditlogActionType.UPDATE.name(),
					AuditlogEventStatus.FAILED,
					"Package update operation has been failed");
			throw ex;
		}
		CoreUtils.createAuditlogEvent(newPackage.getEntityId(),
				AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
				newPackage, AuditlogActionType.UPDATE.name(),
				AuditlogEventStatus.SUCCESS,
				"Package has been updated successfully");

	}
	

	/**
	 * Compares the stored and new plan sets and rejects the update if any removed plan has
	 * subscribers. Example: old {p1,p2}, new {p2,p3} gives to-add {p3} and to-remove {p1}; if p1
	 * has one subscription the method throws "Plan - <p1 name> has subscription. Plan(s) cannot be
	 * removed." Errors for every offending plan are collected before one exception is thrown, and
	 * removed plan ids with no stored plan are skipped.
	 */
	private void validateRemovedPackage(Package newPackage,
			Package oldPackage) {
		Set<String> oldPlans = oldPackage.getPlanIds();
		Set<String> newPlans = newPackage.getPlanIds();
		Set<String> newPlansToAdd = new HashSet<>();
		Set<String> oldPlansToRemove = new HashSet<>();
		setChangedProperties(oldPlans, newPlans, newPlansToAdd);
		setChangedProperties(newPlans, oldPlans, oldPlansToRemove);
		logger.debugString(()->"List of new Plans to be added to the packages - "
				+ newPackage.getName() + " are - " + newPlansToAdd);
		logger.debugString(()->"List of new Plans to be removed from the packages - "
				+ newPackage.getName() + " are - " + oldPlansToRemove);
		StringBuilder planError = new StringBuilder();
		oldPlansToRemove.forEach(planId -> {
			Plan plan = this.getPlanManager().get(planId);
			if (plan != null) {
				List<Application> subscriptions = this.getSubscriptions(newPackage.getId(), planId);
				if (CollectionUtils.neitherNullNorEmpty(subscriptions)) {
					logger.debugString(()->"Available subscriptions for package - " + newPackage.getName()+" , plan - " + plan.getName() + ", - " + subscriptions);
					planError.append("Plan - ").append(plan.getName()).append(" has subscription.");
				}
				else {
					logger.debugString(()->"No available subscriptions for package - "
							+ newPackage.getName() + " , plan - " + plan.getName());
				}
			}
		});
		if (planError.length() > 0) {
			throw new BadRequestException(planError.toString() +
					" Plan(s) cannot be removed.");
		}
	}
	
	/**
	 * Writes set2 minus set1 into mergedSet. A null set2 adds nothing, and a null set1 makes all
	 * of set2 count as changed. Example: set1 {a,b}, set2 {b,c} gives {c}.
	 */
	private void setChangedProperties(Set<String> set1, Set<String> set2, Set<String> mergedSet) {
		if(set2 != null) {
			mergedSet.addAll(set2);
			if(set1 != null) {
				mergedSet.removeAll(set1);
			}
		}
	}
	
	/**
	 * Diffs the API ids of the new and old package, applies the change to the runtime, and on the
	 * originating node also to subscriptions. isClusterUpdate is true when called from
	 * notifyUpdate, so the subscription registrations are rewritten once, by the node that made
	 * the edit.
	 */
	private void associateAPIsToActivePackage(Package newPackage, Package oldPackage, boolean isClusterUpdate) {
		Set<String> toAddAPIList = new HashSet<>();
		Set<String> toRemoveAPIList = new HashSet<>();
		Set<String> packageAPIIds = newPackage.getApiIds();

		Set<String> packageFromDBAPIIds = oldPackage.getApiIds();
		// Added = new minus stored and removed = stored minus new; e.g. stored {a1,a2} and new
		// {a2,a3} give add {a3}, remove {a1}.
		setChangedProperties(packageFromDBAPIIds, packageAPIIds, toAddAPIList);
		setChangedProperties(packageAPIIds, packageFromDBAPIIds, toRemoveAPIList);
		
		logger.debugString(() -> "New APIs to add to package - " + newPackage.getName()
				+ " are - " + toAddAPIList);
		logger.debugString(() -> "old APIs to remove from package - " + newPackage.getName()
				+ " are - " + toRemoveAPIList);

		//add/remove APIs to package runtime
		this.runtimeManager.updateAPIListInPackageRuntime(newPackage, toAddAPIList, toRemoveAPIList);

		if(!isClusterUpdate) {
			//dynamic add/remove APIs to/from subscription's registered APIs
			associateAPIsToSubscription(newPackage, toAddAPIList, toRemoveAPIList);
		}
	}

	/**
	 * For every plan of the package and every subscription on that plan, reads the application's
	 * consumed API list, appends the added ids, drops the removed ones and registers the resulting
	 * list again for that application.
	 */
	private void associateAPIsToSubscription(Package newPackage, Set<String> toAddAPIList,
			Set<String> toRemoveAPIList) {
		logger.debugString(
				() -> "Removing association of removed APIs from subscription of packages and plans for package - "
						+ newPackage.getName());
		// getPlans reloads the package from storage; it is called after update has saved, so the
		// plan set is the updated one.
		Set<Plan> plans = this.getPlans(newPackage.getId());
		plans.forEach(plan -> {
			this.getSubscriptions(newPackage.getId(), plan.getId()).forEach(subscription -> {
				logger.debugString(() -> "APIs - " + toRemoveAPIList + " removed from package - "
						+ newPackage.getName() + ", plan - " + plan.getName() + ", for subscription - "
						+ subscription.getName());
				List<String> consumedAPIs = getApplicationManager().getRegisteredApplicationManager()
						.getConsumedAPIs(subscription.getApplicationID());
				// Each list is applied only when non-empty, so a diff with no additions or no
				// removals skips that step.
				if (CollectionUtils.neitherNullNorEmpty(toAddAPIList)) {
					consumedAPIs.addAll(toAddAPIList);
				}
				if (CollectionUtils.neitherNullNorEmpty(toRemoveAPIList)) {
					consumedAPIs.removeAll(toRemoveAPIList);
				}
				logger.debugString(() -> "Register API - " + consumedAPIs + " to package - " + newPackage.getName()
						+ ", plan - " + plan.getName() + ", for subscription - " + subscription.getName());
				this.getApplicationManager().registerApplications(subscription.getApplicationID(), consumedAPIs, null,
						true, true);
			});
		});
	}
	

	/**
	 * Returns null when no package has the id; otherwise the package comes back with its team
	 * information filled in.
	 */
	@Override
	public Package get(String packageId) {
		logger.debugString(()->"read package - "+packageId);
		Package packageObj = this.packagePersistanceHandler.get(packageId);
		if(packageObj==null) {
			logger.debugString(()->"could not able to locate the package - "+packageId);
			return null;
		}
		TeamUtils.addTeamInfoInPackage(Collections.singletonList(packageObj));
		return packageObj;
	}

	/**
	 * With teamwork on and excludeTeam false, only the packages the current user has access to are
	 * read, by id, from the package repository bean; otherwise every stored package is returned.
	 * Either list gets team information added.
	 */
	public List<Package> getAll(boolean excludeTeam) {
		logger.debugString(()->"read all available packages");
		List<Package> packageList;

		if (TeamUtils.isTeamWorkEnabled() && !excludeTeam) {
			Set<String> assets = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.PACKAGES, null);
			GatewayQuery.RootQuery rootQuery = GatewayQueryHelper.buildGetQueryByIds(new ArrayList<>(assets));
			IGatewayRepository<Package> repository = (IGatewayRepository<Package>) BeanConfigUtil.getInstance()
					.getBean("packageRepository");
			packageList = repository.findRecords(rootQuery);
		} else {
			packageList = this.packagePersistanceHandler.getAll();
		}

		TeamUtils.addTeamInfoInPackage(packageList);
		return packageList;
	}
	
	/**
	 * The default applies the team filter whenever teamwork is enabled.
	 */
	public List<Package> getAll() {
		return getAll(false);
	}

	public List<Package> getAssociatedPackagesForAPI(String apiId) {
		return this.packagePersistanceHandler.relatedPackagesByAPI(apiId);
	}

	/**
	 * An active package is undeployed (a failure is logged and ignored), then its policies and
	 * record are deleted directly. That path skips the access-list removal and the audit events
	 * that delete writes. An inactive package goes through delete, and an unknown id does nothing.
	 */
	public void softDelete(String packageId) throws Exception {
		Package packageFromDB = this.packagePersistanceHandler.get(packageId);
		if (packageFromDB != null) {
			Boolean isActive = packageFromDB.getActive();
			if (isActive) {
				try {
					// undeploy with its defaults also saves the package inactive and notifies the
					// cluster before the record is removed below.
					this.undeploy(packageId);
				}
				catch (Exception ex) {
					logger.info("0006.8889", "Not able to undeploy package - "
							+"[id - "+packageId+", name - "
							+packageFromDB.getName()+"] - "
							+ex.getMessage());
				}
				List<String> policyIds = packageFromDB.getPolicyIds();
				if(CollectionUtils.neitherNullNorEmpty(policyIds)) {
					for(String policyId : policyIds) {
						this.getPolicyManager().deletePolicy(policyId);
					}
				}
				this.packagePersistanceHandler.delete(packageId);
			}
			else {
				this.delete(packageId);
			}
		}
	}

	/**
	 * Deletes only a stored, inactive package: its policies first, then the record, then its
	 * access-control list. An active or unknown package is only logged, and the success audit is
	 * still written.
	 */
	public void delete(String packageId) throws Exception {
		// Built before the try so both audit branches can record the package id.
		JsonObject payload = new JsonObject();
		payload.addProperty("packageId", packageId);
		try {
			logger.debugString(()->"delete package - " + packageId);
			Package packageFromDB = this.packagePersistanceHandler
					.get(packageId);
			if (packageFromDB != null && !packageFromDB.getActive()) {
				List<String> policyIds = packageFromDB.getPolicyIds();
				if (CollectionUtils.neitherNullNorEmpty(policyIds)) {
					for (String policyId : policyIds) {
						this.getPolicyManager().deletePolicy(policyId);
					}
				}
				this.packagePersistanceHandler.delete(packageId);
				TeamUtils.deleteAccessControlListForAssetId(packageId);
			}
			else {
				logger.debugString(()->"delete package - Could not locate package - " + packageId);
			}
		}
		catch (Exception ex) {
			CoreUtils.createAuditlogEvent(packageId,
					AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.DELETE.name(),
					AuditlogEventStatus.FAILED,
					"Package delete operation has been failed");
			throw ex;
		}
		CoreUtils.createAuditlogEvent(packageId,
				AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
				payload.toString(), AuditlogActionType.DELETE.name(),
				AuditlogEventStatus.SUCCESS,
				"Package has been deleted successfully");
	}
	
	/**
	 * Looked up from the bean registry on every call rather than held in a field.
	 */
	private PlanManager getPlanManager() {
		return (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
	}
	
	private PolicyManager getPolicyManager() {
		return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
	}
	

	/**
	 * Takes the full activation path: the state is saved, the cluster is notified and the success
	 * audit is written.
	 */
	public boolean deploy(String packageId, boolean forceDeploy)
			throws Exception {
		return this.deploy(packageId, forceDeploy, true);
	}

	/**
	 * Deploys when the stored package is inactive or forceDeploy is set. With
	 * saveAndSendClusterNotification it also runs onExpansion, marks the package active, saves it,
	 * notifies the cluster and audits success. Without it (a cluster replay) only the runtime
	 * deploy runs and no success audit is written. Failures are audited and rethrown. Example: an
	 * already active package with force=false does nothing, yet still gets a success audit and
	 * returns true.
	 */
	public boolean deploy(String packageId, boolean forceDeploy,
			boolean saveAndSendClusterNotification) throws BadRequestException {
		logger.debugString(()->"Deploying package Id - "+packageId+", force deploy - "+forceDeploy+
				", save and send cluster notification  - " + saveAndSendClusterNotification);
		JsonObject payload = new JsonObject();
		payload.addProperty("packageId", packageId);
		try {
			Package packageFromDB = this.packagePersistanceHandler
					.get(packageId);
			if (!packageFromDB.getActive() || forceDeploy) {
				this.runtimeManager.deployPackage(packageFromDB);
				if(saveAndSendClusterNotification) {
					logger.debugString(()->"Saving and sending cluster notification for activation of package id - "+packageId);
					// Runs before the active flag is set and saved, and only on the node that
					// saves, so receiving nodes skip the expansion hook.
					this.defaultHandler.onExpansion(packageFromDB.getApiIds(), packageFromDB);
					packageFromDB.setActive(Boolean.TRUE);
					packageFromDB.setModifiedDate(System.currentTimeMillis());
					this.packagePersistanceHandler.save(packageFromDB);
					logger.traceString(()->"Package id - "+packageId+" saved successfully");
					sendDeployNotification(packageFromDB);
				}
			}
		}
		catch (Exception ex) {
			CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.ACTIVATE.name(), AuditlogEventStatus.FAILED,
					"Package activate operation has been failed");
			throw ex;
		}
		if(saveAndSendClusterNotification) {
			CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.ACTIVATE.name(), AuditlogEventStatus.SUCCESS,
					"Package has been activated successfully");
		}
		return true;
	}

	/**
	 * Unforced, so an already inactive package is left as is; state is saved and the cluster
	 * notified.
	 */
	public boolean undeploy(String packageId) throws Exception {
		return this.undeploy(packageId, false, true);
	}

	/**
	 * Mirrors deploy, except that onShrink runs whether or not the save flag is set, so receiving
	 * nodes run it too. The method returns true whenever no exception escapes; failures are
	 * audited and rethrown.
	 */
	public boolean undeploy(String packageId, boolean forceUndeploy,
			boolean saveAndSendClusterNotification) {
		logger.debugString(()->"Deploying package Id - "+packageId+", force deploy - "+forceUndeploy+
				", save and send cluster notification  - "+saveAndSendClusterNotification);
		JsonObject payload = new JsonObject();
		payload.addProperty("packageId", packageId);
		try {
			Package packageFromDB = this.packagePersistanceHandler
					.get(packageId);
			// Example: an inactive package with forceUndeploy false skips every step; the success
			// audit is still written when the save flag is set.
			if (packageFromDB.getActive() || forceUndeploy) {
				this.runtimeManager.undeployPackage(packageFromDB);
				this.defaultHandler.onShrink(packageFromDB.getApiIds(),
						packageFromDB);
				if(saveAndSendClusterNotification) {
					packageFromDB.setActive(Boolean.FALSE);
					packageFromDB.setModifiedDate(System.currentTimeMillis());
					this.packagePersistanceHandler.save(packageFromDB);
					sendUnDeployNotification(packageFromDB);
				}
			}
		}
		catch (Exception ex) {
			CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.DEACTIVATE.name(), AuditlogEventStatus.FAILED,
					"Package deactivate operation has been failed");
			throw ex;
		}
		if(saveAndSendClusterNotification) {
			CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.DEACTIVATE.name(), AuditlogEventStatus.SUCCESS,
					"Package has been deactivated successfully");
		}
		return true;
	}

	/**
	 * A null id gives an empty set. Otherwise the package is loaded with team info and each plan
	 * id is resolved through the injected plan manager.
	 */
	public Set<Plan> getPlans(String packID) {
		Set<Plan> plans = Sets.newHashSet();
		if (null != packID) {
			Package aPackage = this.get(packID);
			aPackage.getPlanIds().stream().forEach(planId -> {
				plans.add(planManager.get(planId));
			});
		}
		return plans;
	}

	/**
	 * Null ids give an empty list. An exception from the subscription manager is raised as an
	 * IllegalStateException, so callers such as the plan-removal check do not proceed.
	 */
	public List<Application> getSubscriptions(String packRef, String planRef) {
		List<Application> subscribers = Lists.newArrayList();
		if(null != packRef && null != planRef) {
			try {
				subscribers = this.getSubscriptionManager().getSubscribers(packRef, planRef);
			}
			catch (Exception e) {
				throw new IllegalStateException("Unable to read subscriptions for package - " + packRef
						+ ", plan - " + planRef, e);
			}
		}
      return subscribers;
   }

	/**
	 * Soft-deletes the ids in order; an exception stops the loop, so later ids are left untouched.
	 */
	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		for (String id : ids) {
			this.softDelete(id);
		}
	}

	/**
	 * For each package id, records team dependencies, then follows package to subscriptions to
	 * application ids to applications (id, name and description only). All packages share one
	 * list. Packages with no subscriptions or no application ids are skipped. The list is stored
	 * under "subscription" once after the loop, replacing any earlier entry, even when it is
	 * empty.
	 */
	@Override
	public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {

		List<Map<String, String>> dependentAssets = new ArrayList<>();
		SearchFactory searchFactory = (SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
		ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil
				.getInstance().getBean("applicationManager");
		for (String value : values) {
			com.zallador.apigateway.core.utils.TeamUtils.getSoftDependencies(dependencies, value);
			Set<String> subscriptionIds = this.getSubscriptionManager().getSubscriptionsByPackageId(value).stream()
					.map(k -> k.getId()).collect(Collectors.toSet());

			if (CollectionUtils.eitherNullOrEmpty(subscriptionIds)) {
				continue;
			}
			Set<String> applicationIds = new HashSet<>();
			// Each subscription is read with only its appIds, and the per-subscription id
			// collections are flattened into one set, so an application shared by two
			// subscriptions appears once.
			applicationIds.addAll(searchFactory.getSubscriptionRepository()
					.findByIds(subscriptionIds, new String[] { "appIds" }).stream().map(k -> k.getAppIds())
					.collect(Collectors.toList()).stream().flatMap(Collection::stream).collect(Collectors.toList()));

			if (applicationIds.isEmpty()) {
				continue;
			}
			dependentAssets.addAll(applicationManager
					.getApplications(searchFactory.getApplicationRepository().findByIds(applicationIds,
							new String[] { "applicationID", "name", "description" })));
		}
		dependencies.put("subscription", dependentAssets);
	}

	private SubscriptionManager getSubscriptionManager() {
		return (SubscriptionManager) BeanConfigUtil.getInstance().getBean("subscriptionManager");
	}

	private ApplicationManager getApplicationManager() {
		return (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
	}

	/**
	 * Deploy, update and undeploy notifications all go through the inherited
	 * sendUpdateNotification; receivers tell them apart only by the flag set on NotifyData.
	 */
	private void sendDeployNotification(Package packageObj) {
		NotifyData notifyData = new NotifyData(getType(), packageObj.getId());
		notifyData.setPackageDeployment();
		logger.traceString(()->"Sending deploy cluster notification for package id - "+packageObj.getId());
		sendUpdateNotification(notifyData);
	}
	
	private void sendUpdateNotification(Package newPackage, Package oldPackage) {
		NotifyData notifyData = new NotifyData(getType(), newPackage.getId());
		notifyData.setPackageUpdate();
		// Carries the pre-update package so receiving nodes can compute the same API diff without
		// the stored copy, which the edit has already overwritten.
		notifyData.setOldPackage(oldPackage);
		logger.traceString(()->"Sending un deploy cluster notification for package id - "+newPackage.getId());
		sendUpdateNotification(notifyData);
	}
	
	private void sendUnDeployNotification(Package packageObj) {
		NotifyData notifyData = new NotifyData(getType(), packageObj.getId());
		notifyData.setPackageUndeployment();
		sendUpdateNotification(notifyData);
	}
	
	/**
	 * Both flags are checked independently. force=true makes the runtime step run whatever this
	 * node reads as the stored active flag, and a false save flag means no save, no re-broadcast
	 * and no success audit. Exceptions are only logged at debug level, so a failed replay is not
	 * raised to the notification caller.
	 */
	private void handleDeploymentUpdates(NotifyData notifyData, String packageId) {
		try {
			if (notifyData.isPackageDeployment()) {
				logger.debugString(()->"Deploying package in this node.");
				deploy(packageId, true, false);
			}
			if (notifyData.isPackageUndeployment()) {
				logger.debugString(()->"Un Deploying package in this node.");
				undeploy(packageId, true, false);
			}
		} catch (Exception e) {
			logger.debugString(()->"Exception on deploying package in cluster");
		}
	}

	/**
	 * Removes, in place through the iterators, API and plan ids whose lookup returns null.
	 * Example: API ids {a1,a2} with a2 unknown become {a1}. Both id sets must be non-null and
	 * mutable.
	 */
	private void validate(Package packageObj) {
		logger.debugString(()->"validating package ");
		//fetch and remove non-existent APIs
		Iterator<String> iterator = packageObj.getApiIds().iterator();
		while (iterator.hasNext()) {
			String apiRef = iterator.next();
			GatewayAPI api = this.apiManager.getApi(apiRef);
			if (api == null) {
				logger.debugString(()->"skipping api " + apiRef);
				iterator.remove();
			}
		}
		//fetch and remove non-existent plans
		iterator = packageObj.getPlanIds().iterator();
		while (iterator.hasNext()) {
			String planRef = iterator.next();
			Plan plan = this.planManager.get(planRef);
			if (plan == null) {
				logger.debugString(()->"skipping plan " + planRef);
				iterator.remove();
			}
		}
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		// Not using until now
	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {
		logger.debugString(()->"Notify update received for package manager.");
		// Deployment flags are checked first, so a message flagged both as deploy or undeploy and
		// as update is handled only as a deployment.
		if (notifyData.isPackageDeployment()
				|| notifyData.isPackageUndeployment()) {
			logger.debugString(()->"Notify update received for package deployment ? - "
				+ notifyData.isPackageDeployment()
				+ ", undeployment  ? - "
				+ notifyData.isPackageUndeployment());
			handleDeploymentUpdates(notifyData, notifyData.getId());
		} else if(notifyData.isPackageUpdate()) {
			logger.debugString(()->"Notify update received for package update. Package id - "+notifyData.getId());
			// Reloaded from storage because the notification carries only the id and the old
			// package; the current API list comes from the stored record.
			Package newPackage = get(notifyData.getId());
			if(null == newPackage) {
				logger.errorString(()->"Package id - "+notifyData.getId()+" is not available to handle the package update cluster notification");
				return;
			}
			// Boolean.TRUE.equals treats a null active flag as inactive instead of unboxing it.
			if (Boolean.TRUE.equals(newPackage.getActive())) {
				associateAPIsToActivePackage(newPackage, notifyData.getOldPackage(), true);
			}
		}
	}

	@Override
	public void notifyDelete(NotifyData notifyData) {
		// Not using until now
	}

	/**
	 * Only team links are changed, and only when the new-team list is non-empty. A failure for one
	 * package is logged and the loop moves on to the next.
	 */
	@Override
	public void changeOwnership(List<Package> assets, String newOwner, String ownerType, List<String> newTeams) {
		for (Package packageObj : assets) {
			try {
				if (CollectionUtils.neitherNullNorEmpty(newTeams)) {
					TeamUtils.associateTeamWithAssets(packageObj, new ArrayList<>(newTeams), null);
				}
			} catch (Exception ex) {
				logger.errorStackTrace(ex.getMessage(), ex);
			}

		}
	}

	/**
	 * Converts raw maps into Package objects with the inherited mapper; the anonymous
	 * TypeReference keeps the generic element type so each entry becomes a Package.
	 */
	@Override
	public List<Package> changeOwnership(List<LinkedHashMap> assets) {
		return mapper.convertValue(assets, new TypeReference<List<Package>>() {
		});
	}
	
	/**
	 * Logging related fields
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().
            getLoggingResources(PackageManager.class, ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();

}
