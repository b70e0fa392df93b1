/*
 * Persists access control lists through BaseManager's persistence handler and sends a cluster
 * notification after each create, update or delete. Every write calls
 * checkAliveClusterSynchronization first, then saves or deletes, then notifies. On any exception
 * it records a FAILED audit event and rethrows; on success it records a SUCCESS audit event. Null
 * input to a write returns with only an info log and no audit event. Reads go by id, by a reverse
 * map from asset id, by entity type, by a list of ids or over all entries. bulkUpdate applies
 * update to each item of a list.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AccessControlListManager  extends BaseManager<AccessControlList> {

	public static final String BEAN_NAME = "accessControlListManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AccessControlListManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();

	public AccessControlListManager() {
		super(NotifierType.ACCESS_CONTROL_LIST_MANAGER, GatewayEntityType.ACCESS_CONTROL_LIST);
	}

	public void create(AccessControlList accessControlList) throws Exception {
		logger.traceString("AccessControlListManager.create() called");

		if (accessControlList == null) {
			logger.infoString("accessControlList object is null");
			return;
		}
		try {
			logger.traceString(() -> "Creating AccessControlList for asset id : " + accessControlList.getAssetId() +
					" AssetType : " + accessControlList.getGatewayEntityType());

			// The cluster check comes before the save. If it throws, nothing is persisted or
			// notified and only the FAILED audit event is written.
			checkAliveClusterSynchronization();
			getPersistenceHandler().saveEntity(accessControlList.getEntityId(), accessControlList);

			// The notification is keyed by getId, while the save and both audit events use
			// getEntityId.
			NotifyData notifyData = new NotifyData(NotifierType.ACCESS_CONTROL_LIST_MANAGER, accessControlList.getId());
			sendCreateNotification(notifyData);
			logger.traceString("Successfully created AccessControlList");
		} catch (Exception e) {
			// The failure audit is recorded before the original exception is rethrown unchanged to
			// the caller.
			CoreUtils.createAuditlogEvent(accessControlList.getEntityId(),
					AuditlogObjectType.ACCESS_CONTROL_LIST_MANAGEMENT.name(),
					accessControlList,
					AuditlogActionType.CREATE.name(),
					AuditlogEventStatus.FAILED,
					"Access Control List create operation has been failed");
			throw e;
		}

		// The success audit is written outside the try, so an exception from it propagates without
		// a FAILED event.
		CoreUtils.createAuditlogEvent(accessControlList.getEntityId(),
				AuditlogObjectType.ACCESS_CONTROL_LIST_MANAGEMENT.name(),
				accessControlList, AuditlogActionType.CREATE.name(),
				AuditlogEventStatus.SUCCESS,
				"Access Control List has been created successfully");
		logger.traceString("AccessControlListManager.create() completed");
	}

	public void update(AccessControlList accessControlList) throws Exception {
		logger.traceString("AccessControlListManager.update() called");

		if (accessControlList == null) {
			logger.infoString("accessControlList object is null");
			return;
		}

		try {
			logger.debugString(() -> "Updating AccessControlList for asset id : " + accessControlList.getAssetId() +
					" AssetType : " + accessControlList.getGatewayEntityType());

			checkAliveClusterSynchronization();
			getPersistenceHandler().saveEntity(accessControlList.getEntityId(), accessControlList);

			NotifyData notifyData = new NotifyData(NotifierType.ACCESS_CONTROL_LIST_MANAGER, accessControlList.getId());
			sendUpdateNotification(notifyData);
			logger.traceString("Successfully updated AccessControlList");
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(accessControlList.getEntityId(),
					AuditlogObjectType.ACCESS_CONTROL_LIST_MANAGEMENT.name(),
					accessControlList,
					AuditlogActionType.UPDATE.name(),
					AuditlogEventStatus.FAILED,
					"Access Control List update operation has been failed");
			throw e;
		}

		CoreUtils.createAuditlogEvent(accessControlList.getEntityId(),
				AuditlogObjectType.ACCESS_CONTROL_LIST_MANAGEMENT.name(), accessControlList,
				AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
				"Access Control List has been updated successfully");
		logger.traceString("AccessControlListManager.update() completed");
	}

	public void delete(String id) throws Exception {
		logger.traceString("AccessControlListManager.delete() called");

		if (id == null) {
			logger.infoString("id is null");
			return;
		}
		// Delete has no entity object to audit, so a one-property JSON object holding the id is
		// built and passed as a string to both audit events.
		JsonObject payload = new JsonObject();
		payload.addProperty("id", id);

		logger.debugString(() -> "Deleting AccessControlList for id : " + id);
		try {
			checkAliveClusterSynchronization();
			// No existence check comes first; the id goes straight to deleteEntity.
			getPersistenceHandler().deleteEntity(id);

			NotifyData notifyData = new NotifyData(NotifierType.ACCESS_CONTROL_LIST_MANAGER, id);
			sendDeleteNotification(notifyData);
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(id,
					AuditlogObjectType.ACCESS_CONTROL_LIST_MANAGEMENT.name(),
					payload.toString(),
					AuditlogActionType.DELETE.name(),
					AuditlogEventStatus.FAILED,
					"Access Control List delete operation has been failed");
			throw e;
		}

		CoreUtils.createAuditlogEvent(id,AuditlogObjectType.ACCESS_CONTROL_LIST_MANAGEMENT.name(), payload.toString(),
				AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
				"Access Control List has been deleted successfully");
		logger.traceString("AccessControlListManager.delete() completed");
	}


	/**
	 * Returns null for a null asset id or when the reverse map has no ids for the asset. Otherwise
	 * each mapped id is loaded in turn, and the first entry in the collection's iteration order is
	 * returned. For example, with ids [a1, a2] both are fetched and a1's result is returned. That
	 * result is null if getAccessControlList yields null for a1.
	 */
	public AccessControlList  getAccessControlListForAssetId(String assetId) throws Exception {
		logger.traceString("AccessControlListManager.getAccessControlListForAssetId() called");
		if (assetId == null) {
			logger.infoString("assetId list is empty or null");
			return null;
		}

		IReverseMap assetIdToAccessControlListMap  = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.assetIdToAccessControlList);

		Collection<String> accessControlListIds = assetIdToAccessControlListMap.get(assetId);

		if (CollectionUtils.isEmpty(accessControlListIds)) {
			logger.debugString("assetIdToAccessControlList reverse map is empty");
			return null;
		}

		List<AccessControlList> accessControlLists = new ArrayList<>();

		for (String accessControlListId : accessControlListIds) {
			accessControlLists.add(getAccessControlList(accessControlListId));
		}

		if (CollectionUtils.eitherNullOrEmpty(accessControlLists)) {
			return null;
		}
		return accessControlLists.get(0);
	}

	/**
	 * A null id returns null without touching the store. Otherwise the call returns whatever
	 * getEntity yields for the id.
	 */
	public AccessControlList getAccessControlList(String id) throws Exception {
		logger.traceString("AccessControlListManager.getAccessControlListForAssetId() called");

		if (id == null) {
			logger.infoString("assetId list is empty or null");
			return null;
		}

		return getPersistenceHandler().getEntity(id);
	}

	/**
	 * A null type returns an immutable empty list without querying. Otherwise an equals query on
	 * the gatewayEntityType field is built.
	 */
	public List<AccessControlList> getAccessControlListForEntityType(GatewayEntityType gatewayEntityType) {
		logger.traceString("AccessControlListManager.getAccessControlListForEntityType() called for gatewayEntityType " + gatewayEntityType);

		if(gatewayEntityType == null){
			return Collections.emptyList();
		}
		return getPersistenceHandler().getAllByQuery(new GatewayQuery.RootQuery.RootQueryBuilder()
				.withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
						.withValue(gatewayEntityType)
						.withKey("gatewayEntityType")
						.build())
				.build());
	}

	public List<AccessControlList> getAllAccessControlList() {
		logger.traceString("AccessControlListManager.getAllAccessControlList() called");
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	/**
	 * No null or empty check is made on ids before the query is built.
	 */
	public List<AccessControlList> getAccessControlListForIds(List<String> ids) {
		logger.traceString("AccessControlListManager.getAccessControlListForIds() called");
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetQueryByIds(ids));
	}

	/**
	 * Items are updated in list order inside one try, so the first exception stops the loop.
	 * Earlier items stay saved and notified, later ones are skipped, and the error is only logged,
	 * never thrown. Null items return quietly inside update. A null list raises
	 * NullPointerException, which is also only logged.
	 */
	public void bulkUpdate(List<AccessControlList> accessControlList) {
		logger.traceString("AccessControlListManager.bulkUpdate() called");
		try {
			for (AccessControlList item : accessControlList) {
				update(item);
			}
		} catch (Exception e) {
			logger.errorStackTrace(e.getMessage(), e);
		}
		logger.traceString("AccessControlListManager.bulkUpdate() completed");
	}

}
