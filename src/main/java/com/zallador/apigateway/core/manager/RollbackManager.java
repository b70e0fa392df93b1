/*
 * Stores rollback records for stage promotions and carries out rollbacks. createRollback copies
 * the given record's fields into a new record with a generated id and the current promotion time,
 * saves it, notifies the cluster and writes an audit event. updateRollback does the actual
 * rollback. It collects the assets the promotion newly created, exports them as a backup archive,
 * deletes them through the manager bean mapped to each asset type, and then imports the record's
 * stored export. If the delete or the import fails, the backup is imported back and the error is
 * rethrown. Every method that changes data writes a success or a failure audit event.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.stage.AssetObject;
import com.zallador.apigateway.api.model.stage.PrintArchiveResult;
import com.zallador.apigateway.api.model.stage.Rollback;
import com.zallador.apigateway.approval.manager.ApprovalManagerImpl;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.core.acdl.ACDLGenerator;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * RollbackManager class manages all operations related to rollback like create, delete
 * get, update rollback entries from different stages.
 */
public class RollbackManager extends BaseManager<Rollback> {

	public static final String BEAN_NAME = "rollbackManager";

	private final static PGLoggingResources LOG_RES = new PGLoggingResources(RollbackManager.class,
			ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);

	private final static PGLogger logger = LOG_RES.logger();

	static {
		// Maps each search type to the Spring bean name that deleteDiffAssets looks up through
		// getManagerBasedOnType to delete assets of that type.
		gatewayManagerMap.put(SearchFactory.TYPES.API, "apiManager");
		gatewayManagerMap.put(SearchFactory.TYPES.ALIAS, "aliasManager");
		gatewayManagerMap.put(SearchFactory.TYPES.GROUPS, "groupManager");
		gatewayManagerMap.put(SearchFactory.TYPES.USERS, "userManager");
		gatewayManagerMap.put(SearchFactory.TYPES.POLICY, "policyManager");
		gatewayManagerMap.put(SearchFactory.TYPES.ASSERTION, "assertionManager");
		gatewayManagerMap.put(SearchFactory.TYPES.APPLICATION, "applicationManager");
		gatewayManagerMap.put(SearchFactory.TYPES.POLICY_ACTION, "policyActionManager");
		gatewayManagerMap.put(SearchFactory.TYPES.PACKAGE, "packageManager");
        gatewayManagerMap.put(SearchFactory.TYPES.PLAN, "planManager");
        gatewayManagerMap.put(SearchFactory.TYPES.ADMINISTRATOR_SETTING, "configManager");
		gatewayManagerMap.put(SearchFactory.TYPES.PORTAL_GATEWAY, "portalGatewayManager");
		gatewayManagerMap.put(SearchFactory.TYPES.OAUTH2_SCOPE_DATA, "coreOAuth2Manager");
		gatewayManagerMap.put(SearchFactory.TYPES.GATEWAY_SCOPE, "scopeManager");
		gatewayManagerMap.put(SearchFactory.TYPES.ACCESSPROFILES, "accessProfileManager");
		gatewayManagerMap.put(SearchFactory.TYPES.SUBSCRIPTION, "subscriptionManager");
		gatewayManagerMap.put(SearchFactory.TYPES.OUTBOUND_PROXY, "outboundProxySettingsManager");
		gatewayManagerMap.put(SearchFactory.TYPES.URL_ALIAS, "urlAliasesManager");
		gatewayManagerMap.put(SearchFactory.TYPES.KEYSTORE, "keyStoreManager");
		gatewayManagerMap.put(SearchFactory.TYPES.TRUSTSTORE, "trustStoreManager");
		gatewayManagerMap.put(SearchFactory.TYPES.KERBEROS_SETTING, "kerberossettingsmanager");
		gatewayManagerMap.put(SearchFactory.TYPES.JNDI_PROVIDER_ALIAS, "jndiSettingsManager");
		gatewayManagerMap.put(SearchFactory.TYPES.JMS_CONNECTION_ALIAS, "jmsSettingsManager");
		gatewayManagerMap.put(SearchFactory.TYPES.WEB_SERVICE_ENDPOINT_ALIAS, "jmsWebserviceEndpointManager");
		gatewayManagerMap.put(SearchFactory.TYPES.RULE, "ruleManager");
	}

	@Autowired
	SearchFactory searchFactory;

	/**
	 * Get rollback details based on the rollback id.
	 *
	 * @param rollbackId the unique id
	 * @return the rollback object with respect to the specified rollback id
	 *
	 */
	public Rollback getRollback(String rollbackId) {
		Rollback rollback;
		// A null id returns null without a lookup or a log entry.
		if (rollbackId == null) {
			return null;
		}
		// The flag is read once, so the trace strings are built only when tracing is on.
		boolean isTraceEnabled = logger.isTraceEnabled();
		if(isTraceEnabled){
			logger.traceString( "read rollback entry - " + rollbackId);			
		}
		// This is null when no record exists; callers such as updateRollback rely on that.
		rollback = getPersistenceHandler().getEntity(rollbackId);
		if(rollback == null && isTraceEnabled){
			logger.traceString("could not able to locate the rollback - " + rollbackId);
		}
		return rollback;
	}

	/**
	 * Creates new rollback entry in rollback persistence store.
	 *
	 * @param rollback the Rollback to be created
	 * @return the new rollback object
	 * @throws Exception during errors.
	 *
	 */
	public Rollback createRollback(Rollback rollback) throws Exception {
		// Null input returns null, and nothing is saved or audited.
		if (rollback == null) {
			return null;
		}
		Rollback newRollback = null;
		try {
			// A new id is always generated, and any id on the passed-in record is ignored.
			String id = PGUuidStringGenerator.generate();
			// populate rollback object
			newRollback = new Rollback.Builder()
					.withId(id)
					.withName(rollback.getName())
					.withDescription(rollback.getDescription())
					.withSourceStage(rollback.getSourceStage())
					.withPromotedAssets(rollback.getPromotedAssets())
					.withExportedData(rollback.getExportedData())
					.withPromotionTime(CommonUtils.getFormattedDate())
					.withPromotionId(rollback.getPromotionId())
					.build();
			// save rollback entry
			getPersistenceHandler().saveEntity(id, newRollback);
			// The notification is sent only after the save succeeds.
			sendCreateNotification(id);
			CoreUtils.createAuditlogEvent(newRollback != null ? newRollback.getId() : "",
					AuditlogObjectType.PROMOTION_MANAGEMENT.name(), newRollback,
					AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS,
					"Rollback has been created successfully");
		} catch (Exception e) {
			// On failure an audit event is written with whatever record had been built, then the
			// original exception is rethrown.
			CoreUtils.createAuditlogEvent(newRollback != null ? newRollback.getId() : "",
					AuditlogObjectType.PROMOTION_MANAGEMENT.name(), newRollback,
					AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED,
					"Rollback create operation has been failed");
			throw e;
		}
		return newRollback;
	}

	/**
	 * Rolls back the promotion recorded under id, with imports done as user. Returns null when no
	 * record exists, the stored record unchanged when it has no promoted assets, and otherwise a
	 * saved copy with status Success and a new last rollback time.
	 */
	public Rollback updateRollback(Rollback rollback, String id, String user) throws Exception {
		Rollback newRollback = null;
		// The lookup is outside the try, but a missing record returns before the catch could use
		// it.
		Rollback oldRollback = getRollback(id);
		try {
			if (oldRollback == null) {
				return null;
			}
			Set<PrintArchiveResult> promotedAssets = oldRollback.getPromotedAssets();
			// With no promoted assets there is nothing to undo, so no save, notification or audit
			// happens.
			if (promotedAssets == null) {
				return oldRollback;
			}
			// form a diff map to get the assets going to be created during promotion
			Map<String, List<String>> diffAssets = assetsCreatedDuringPromotion(promotedAssets);
			// export the diffAssets using search context and send it to archive manager
			// if any error occurs re-import back into archive manager
			PromotionManager promotionManager = (PromotionManager) BeanConfigUtil.getInstance().getBean("promotionManager");
			// The search context covers only the newly created assets collected just above.
			SearchContext searchContext = promotionManager.formSearchContext(diffAssets);
			// These assets are exported before anything is deleted, so they can be restored if the
			// rollback fails partway.
			byte[] zipFileDataAsByteArray = promotionManager.convertSearchContextToACDL(searchContext, new ACDLGenerator.IncludeOptions(false, false, false, false));
			ArchiveManager archiveManager = (ArchiveManager) BeanConfigUtil.getInstance().getBean("archiveManager");
			ArchiveLog importLog = null;
			// The status is always Success at this point, because every failure path throws
			// instead.
			String status = "Success";
			try {
				// The new assets are deleted first, then the export stored in the record is
				// imported, in that order.
				deleteDiffAssets(diffAssets);
				try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(oldRollback.getExportedData()))) {
					importLog = archiveManager.importArchive(zipStream, "*", true, user);
				}
				// The import result is logged as JSON at debug level only.
				if (importLog != null) {
					logger.debugString(new ObjectMapper().writeValueAsString(importLog.getArchiveResult()));
				}
			} catch (Exception e) {
				// re-import back the exported asset when any error has occured
				try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipFileDataAsByteArray))) {
					// The backup export from before the deletion is imported again, undoing what
					// the failed rollback changed.
					archiveManager.importArchive(zipStream, "*", true, user);
				}
				// The error is rethrown with only its message; the outer catch writes the failure
				// audit and rethrows again.
				throw new Exception(e.getMessage());
			}
			// populate rollback object
			newRollback = new Rollback.Builder()
					.withId(id)
					.withName(oldRollback.getName())
					.withSourceStage(oldRollback.getSourceStage())
					.withPromotedAssets(promotedAssets)
					.withExportedData(oldRollback.getExportedData())
					.withDescription(oldRollback.getDescription())
					.withStatus(status)
					.withLastRollbackTime(CommonUtils.getFormattedDate())
					.withPromotionTime(oldRollback.getPromotionTime())
					.withPromotionId(oldRollback.getPromotionId())
					.build();
			// save rollback entry
			getPersistenceHandler().saveEntity(id, newRollback);
			// The cluster is notified only after the updated record is saved.
			sendUpdateNotification(id);
			CoreUtils.createAuditlogEvent(oldRollback.getId(), AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
					newRollback, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
					"Rollback has been updated successfully");
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(oldRollback.getId(), AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
					newRollback, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED,
					"Rollback update operation has been failed");
			throw new Exception(e.getMessage());
		}
		return newRollback;
	}

	/**
	 * For each asset type, the type name is resolved and its manager is asked to delete the ids. A
	 * name with no manager falls back to the access-profile manager only when it is "Team"; any
	 * other unresolved type is skipped silently. The ids under "approval_configuration" are
	 * deleted after the loop by the approval manager bean. A failing delete throws out of the
	 * loop, and updateRollback then restores the backup.
	 */
	private void deleteDiffAssets(Map<String, List<String>> diffAssets) throws Exception {
		for (Map.Entry<String, List<String>> eachAsset : diffAssets.entrySet()) {
			SearchFactory.TYPES type = SearchFactory.TYPES.getType(eachAsset.getKey());
			IBaseManager gatewayManager = getManagerBasedOnType(type);
			if (gatewayManager == null) {
				if (eachAsset.getKey().equalsIgnoreCase("Team")) {
					gatewayManager = getManagerBasedOnType(SearchFactory.TYPES.ACCESSPROFILES);
				}
				if (gatewayManager == null) {
					continue;
				}
			}
			gatewayManager.deleteEntities(eachAsset.getValue());
		}
		if (diffAssets.containsKey("approval_configuration")) {
			ApprovalManagerImpl approvalManager =
					(ApprovalManagerImpl) BeanConfigUtil.getInstance().getBean("approvalManager");
			approvalManager.deleteEntities(diffAssets.get("approval_configuration"));
		}
	}

	/**
	 * Groups the ids of assets that were created, not overwritten, and did not fail, by asset
	 * type. For example, (type A, a1 new), (type A, a2 overwritten), (Alias, x1 new) and (type B,
	 * b1 Failed) give {A:[a1], Alias:[x1]}. The LinkedHashMap keeps the order in which types first
	 * appear, and aliases are added last, so deleteDiffAssets deletes them after every other type.
	 */
	private Map<String, List<String>> assetsCreatedDuringPromotion(Set<PrintArchiveResult> promotedAssets) {
		Map<String, List<String>> diffAssets = new LinkedHashMap<>();
		List<String> aliases = new ArrayList<>();

		for (PrintArchiveResult promotedAsset : promotedAssets) {
			AssetObject assetObject = promotedAsset.getAssetObject();
			if (assetObject != null && !assetObject.getOverwritten()
					&& !"Failed".equals(assetObject.getStatus())) {
				String assetObjectId = assetObject.getId();
				String assetType = promotedAsset.getAssetType();

				if ("Alias".equals(assetType)) {
					aliases.add(assetObjectId);
				} else if (!diffAssets.containsKey(assetType)) {
					List<String> Lists = new ArrayList<>();
					Lists.add(assetObjectId);
					diffAssets.put(assetType, Lists);
				} else {
					diffAssets.get(assetType).add(assetObjectId);
				}
			}
		}

		if (!aliases.isEmpty()) {
			diffAssets.put("Alias", aliases);
		}

		return diffAssets;
	}

	/**
	 * Delete the existing rollback entry for the specified id.
	 *
	 * @param id the unique id
	 */
	public void deleteRollback(String id) {
		// This payload is the object written to the audit event for both success and failure.
		JsonObject payload = new JsonObject();
		payload.addProperty("rollbackId", id);
		try {
			getPersistenceHandler().deleteEntity(id);
			// The notification is sent only if the delete did not throw.
			sendDeleteNotification(id);
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.ROLLBACK_ENTRY_DELETE.name(), AuditlogEventStatus.SUCCESS,
					"Rollback has been deleted successfully");
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.PROMOTION_MANAGEMENT.name(),
					payload.toString(), AuditlogActionType.ROLLBACK_ENTRY_DELETE.name(), AuditlogEventStatus.FAILED,
					"Rollback delete operation has been failed");
			throw e;
		}
	}

	/**
	 * Returns all the rollback entries from the persistence store.
	 *
	 * @return list of all rollbacks
	 */
	public List<Rollback> getAllRollbacks() {
		// Rollbacks are returned in ascending order of name.
		GatewayQuery.SortBy sortBy = new GatewayQuery.SortBy("name", GatewayQuery.GatewaySortOrder.ASC);
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery(sortBy));
	}

	public RollbackManager() {
		// Binds this manager to its cluster notifier type and its persisted entity type.
		super(NotifierType.ROLLBACK_MANAGER, GatewayEntityType.ROLLBACK);
	}
}
