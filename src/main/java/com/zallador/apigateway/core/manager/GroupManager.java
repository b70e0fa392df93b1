/*
 * Keeps user groups in step in two places, the persistence store and an ISGroupManager, and writes
 * a success or failed audit log event for create, update and delete. create, update and delete
 * call checkAliveClusterSynchronization, then ISGroupManager, then persistence, then send a
 * cluster notification. The notifyCreate, notifyUpdate and notifyDelete handlers receive those
 * notifications and apply the same change to ISGroupManager. Four fixed group ids, and any group
 * flagged system-defined, cannot be deleted. Soft dependencies of groups are their member users,
 * looked up through the search repository and handed to UserManager.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.umc.ISGroupManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupManager extends BaseManagerWithCacheAccess<Group> implements IBaseManager {

	public static final String BEAN_NAME = "groupManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(GroupManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Set through setIsGroupManager. Every create, update, delete and notify path dereferences it,
	 * so it must be set before any of them runs.
	 */
	private ISGroupManager isGroupManager;

	public GroupManager() {
		super(NotifierType.GROUP_MANAGER, GatewayEntityType.GROUPS);
	}

	public ISGroupManager getIsGroupManager() {
		return isGroupManager;
	}

	public void setIsGroupManager(ISGroupManager isGroupManager) {
		this.isGroupManager = isGroupManager;

	}

	/**
	 * ISGroupManager is called before the entity is saved, so a failure there leaves nothing
	 * persisted. Any exception writes a FAILED audit event and is rethrown; the SUCCESS event is
	 * written only after the whole try block completes.
	 */
	public void create(Group _group) throws Exception {
		try {
			logger.traceString("Creating Group");
			checkAliveClusterSynchronization();
			isGroupManager.create(_group);
			getPersistenceHandler().saveEntity(_group.getEntityId(), _group);
			sendCreateNotification(_group.getId());
			logger.traceString("Succesfully created Group");
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(_group.getEntityId(), AuditlogObjectType.GROUPS_MANAGEMENT.name(), _group,
					AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "Group create operation has been failed");
			throw e;
		}
		CoreUtils.createAuditlogEvent(_group.getEntityId(), AuditlogObjectType.GROUPS_MANAGEMENT.name(), _group,
				AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "New Group has been created successfully");
	}

	public void update(Group _group) throws Exception {
		try {
			// The null check sits inside the try, so a null group returns without writing any
			// audit event.
			if (_group == null) {
				logger.debugString("Group is null so cannot perform update operation.");
				return;
			}
			logger.traceString("Updating Group" + _group.getName());
			checkAliveClusterSynchronization();
			Group groupFromDB = getPersistenceHandler().getEntity(_group.getId());
			// The four fixed ids, or a stored copy already flagged system-defined, force the flag
			// on the incoming group. An update therefore cannot clear the flag that delete later
			// checks.
			if ("API-Gateway-Providers".equals(_group.getId()) || "API-Gateway-Administrators".equals(_group.getId())
					|| "Administrators".equals(_group.getId()) || "Everybody".equals(_group.getId())
					|| (groupFromDB != null && groupFromDB.isSystemDefined())) {
				_group.setSystemDefined(true);
			}
			// A group that is not in the store is neither passed to ISGroupManager nor saved, yet
			// the method still goes on to write the SUCCESS audit event.
			if (null != groupFromDB) {
				isGroupManager.update(_group);
				getPersistenceHandler().saveEntity(_group.getEntityId(), _group);
				sendUpdateNotification(_group.getId());
			}
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(_group.getEntityId(), AuditlogObjectType.GROUPS_MANAGEMENT.name(), _group,
					AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "Group update operation has been failed");
			throw e;
		}

		CoreUtils.createAuditlogEvent(_group.getEntityId(), AuditlogObjectType.GROUPS_MANAGEMENT.name(), _group,
				AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "Group has been updated successfully");

	}

	public Group get(String groupId) {
		if (logger.isTraceEnabled()) {
			logger.traceString("get group  " + groupId);
		}
		Group _group = getPersistenceHandler().getEntity(groupId);

		if (_group == null) {
			logger.traceString("No group exists with id " + groupId);
		}
		return _group;
	}

	public List<Group> getAll() {
		logger.traceString("read all available groups");
		List<Group> allGroups = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		// Sorts the returned list in place, ignoring case, so beta and Alpha come back as Alpha,
		// beta.
		Collections.sort(allGroups, new Comparator<Group>() {
			@Override
			public int compare(Group group1, Group group2) {
				return group1.getName().toLowerCase().compareTo(group2.getName().toLowerCase());
			}
		});
		return allGroups;
	}

	public void delete(String groupId, boolean importOperation) throws Exception {
		logger.infoString("GroupManger.delete called for group : " + groupId + " and importOperation : " + importOperation);
		// importOperation changes only the text of the failure audit message, not the steps taken.
		String auditLogErrorMessage = importOperation ? "Group delete operation has been failed during import."
				: "Group delete operation has been failed.";
		// A blank id returns before any audit event is written.
		if (CollectionUtils.isBlank(groupId)) {
			logger.debugString("Group id is empty. Cannot perform delete operation.");
			return;
		}
		// This small JSON object, holding only the groupId, is the audit payload for every delete
		// outcome below.
		JsonObject payload = new JsonObject();
		payload.addProperty("groupId", groupId);

		// The built-in ids are refused with a FAILED audit event before the cluster check or the
		// lookup runs. The comparison is case-sensitive.
		if (groupId.equals("Administrators") || groupId.equals("API-Gateway-Administrators")
				|| groupId.equals("API-Gateway-Providers") || groupId.equals("Everybody")) {
			logger.warnString("Group : " + groupId + "cannot be deleted");
			CoreUtils.createAuditlogEvent(groupId, AuditlogObjectType.GROUPS_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(),
					AuditlogEventStatus.FAILED, auditLogErrorMessage);
			return;
		}

		try {
			logger.traceString("delete group  ");
			checkAliveClusterSynchronization();
			Group _group = get(groupId);
			// Missing and system-defined groups both log a FAILED audit event and return normally,
			// so deleteEntities goes on to the next id.
			if (_group == null) {
				logger.infoString("delete group - Could not locate group - " + groupId);
				CoreUtils.createAuditlogEvent(groupId, AuditlogObjectType.GROUPS_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(),
						AuditlogEventStatus.FAILED, auditLogErrorMessage);
				return;
			}
			if (_group.isSystemDefined()) {
				logger.warnString("Group : " + groupId + " cannot be deleted because its system defined.");
				CoreUtils.createAuditlogEvent(groupId, AuditlogObjectType.GROUPS_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(),
						AuditlogEventStatus.FAILED, auditLogErrorMessage);
				return;
			}
			// Order: ISGroupManager, then the store, then the notification, then the team admin
			// update. The store entry is already gone when the notification goes out, so the group
			// name is attached for notifyDelete to use.
			isGroupManager.delete(_group);
			getPersistenceHandler().deleteEntity(groupId);

			NotifyData notifyData = new NotifyData(NotifierType.GROUP_MANAGER, _group.getId());
			notifyData.setProperty("name", _group.getName());
			sendDeleteNotification(notifyData);
			TeamUtils.updateTeamAdminsWithDeletedGroup(groupId);
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(groupId, AuditlogObjectType.GROUPS_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(),
					AuditlogEventStatus.FAILED, auditLogErrorMessage);
			throw e;
		}
		CoreUtils.createAuditlogEvent(groupId, AuditlogObjectType.GROUPS_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(),
				AuditlogEventStatus.SUCCESS, "Group has been deleted successfully");
	}

	public void delete(String groupId) throws Exception {
		delete(groupId, false);
	}

	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// Any exception thrown by delete ends the loop, and the ids after it are not processed.
		for (String id : ids) {
			delete(id);
		}
	}

	@Override
	public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {
		// Only the userIds field is requested for each group, and the ids are merged into a set,
		// so a user in two groups is passed to UserManager once.
		SearchFactory searchFactory = (SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
		Set<String> userIds = new HashSet<>();
		searchFactory.getGroupRepository().findByIds(new HashSet<>(values), new String[]{"userIds"}).stream()
				.forEach(each -> userIds.addAll(new HashSet<String>(each.getUserIds())));
		UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		userManager.getUsersByIds(dependencies, new ArrayList<>(userIds));
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		super.notifyCreate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.debugString(() -> "GroupNotificationSender notifyCreate: cache for id: " + id);
		}

		try {
			Group group = getPersistenceHandler().getEntity(id);
			if (group != null) {
				isGroupManager.create(group);
			}
		} catch (Exception e) {
			logger.errorStackTrace("0400.0001", e);
		}
	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {
		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.debugString(() -> "GroupNotificationSender notifyUpdate: cache for id: " + id);
		}
		try {
			Group group = getPersistenceHandler().getEntity(id);
			if (group != null) {
				isGroupManager.update(group);
			}
		} catch (Exception e) {
			logger.errorStackTrace("0400.0001", e);
		}
	}

	@Override
	public void notifyDelete(NotifyData notifyData) {
		// The name property set by delete is used instead of the id, because the sender removed
		// the entity from the store before notifying. Without that property, ISGroupManager is
		// left untouched.
		String id = (String) notifyData.getProperty("name");
		if(LOG_RES.logger().isDebugEnabled()) {
			logger.debugString(()->"GroupNotificationSender notifydelete: cache for id: "+id);
		}
		try {
			if (id != null) {
				isGroupManager.delete(id);
			}
		} catch (Exception e) {
			logger.errorStackTrace("0400.0001", e);
		}
		// Unlike create and update, the base delete handler runs last, after ISGroupManager has
		// been updated.
		super.notifyDelete(notifyData);
	}

	/**
	 * A null or empty name returns null. A failed query is logged and also gives null; when
	 * several groups share the name, the first result is returned.
	 */
	public Group getGroupFromName(String name) throws Exception {
		if (CollectionUtils.eitherNullOrEmpty(name)) {
			return null;
		}
		List<Group> groupList = null;
		try {
			groupList = getPersistenceHandler().getAllByQuery(new GatewayQuery.RootQuery.RootQueryBuilder()
					.withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery()).withValue(name).withKey("name").build())
					.build());
		} catch (Exception e) {
			logger.errorString("Error while fetching group. Group name : " + name);
			logger.debugStackTrace(e.getMessage(), e);
		}
		if (groupList != null && !groupList.isEmpty()) {
			return groupList.get(0);
		}
		return null;
	}
}
