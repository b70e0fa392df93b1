/*
 * Manages access profiles, which the audit messages call teams. Each write is validated, mirrored
 * into ISAccessProfileManager, saved through the inherited persistence handler and announced to
 * other cluster nodes, and an audit event records success or failure. When teamwork is enabled, a
 * team's admin section becomes two generated entries: a group "teamAdminUsersGroup"+id holding the
 * admin users, and an access profile "teamAdminAccessProfile"+id that lists that group plus any
 * admin group ids. isTeamAdmin checks users against that generated profile. The notify methods run
 * on receiving nodes: they reload the saved entity and repeat the team admin and IS steps there.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.umc.ISAccessProfileManager;
import com.zallador.apigateway.core.umc.ISGroupManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.exceptions.BadRequestException;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Manager class to manage access profiles.
 *
 */
public class AccessProfileManager extends BaseManagerWithCacheAccess<AccessProfile> {

    /**
     * Bean name under which validateAccessProfile looks up the manager whose profiles it checks
     * for name clashes.
     */
    public static final String BEAN_NAME = "accessProfileManager";
    /**
     * Prefix joined to a team id to form both the id and the name of the generated admin users
     * group; team "T1" gives "teamAdminUsersGroupT1".
     */
    public static final String STR_TEAM_ADMIN_USERS_GROUP = "teamAdminUsersGroup";
    /**
     * Prefix for the generated team admin access profile's id and name; team "T1" gives
     * "teamAdminAccessProfileT1".
     */
    public static final String STR_TEAM_ADMIN_ACCESSPROFILE = "teamAdminAccessProfile";
    /**
     * Group type set on every generated team admin users group.
     */
    public static final String STR_SYSTEM_LOCAL = "systemDefinedLocal";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AccessProfileManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Receives every create, update and delete mirrored from this manager. Unlike isGroupManager
     * it has no lazy lookup, so the setter must be called before any write.
     */
    private ISAccessProfileManager isAccessProfileManager;
    /**
     * Filled on first use by getIsGroupManager, so code should go through the getter rather than
     * read this field.
     */
    private ISGroupManager isGroupManager = null;


    /**
     * Constructor to initialize notifier type and assign it to {@link NotifierType} - {@link NotifierType#ACCESSPROFILE_MANAGER}
     */
    public AccessProfileManager() {
        // Gives the base manager the notifier type for cluster messages and the entity type it
        // caches and persists.
        super(NotifierType.ACCESSPROFILE_MANAGER, GatewayEntityType.ACCESS_PROFILES);
    }

    /**
     *
     * @return IsAccessProfileManager
     */
    public ISAccessProfileManager getIsAccessProfileManager() {
        return isAccessProfileManager;
    }

    /**
     * @param isAccessProfileManager - {@link ISAccessProfileManager} reference
     */
    public void setIsAccessProfileManager(ISAccessProfileManager isAccessProfileManager) {
        this.isAccessProfileManager = isAccessProfileManager;
    }

    /**
     *
     * @return isGroupManager, looked up from the bean configuration when not set
     */
    public ISGroupManager getIsGroupManager() {
        if (isGroupManager == null) {
            // The bean found under "ISGroupManager" is kept in the field, so the lookup runs only
            // while the field is still null.
            isGroupManager = (ISGroupManager) BeanConfigUtil.getInstance().getBean("ISGroupManager");
        }
        return isGroupManager;
    }

    /**
     * @param isGroupManager - {@link ISGroupManager} reference
     */
    public void setIsGroupManager(ISGroupManager isGroupManager) {
        this.isGroupManager = isGroupManager;
    }


    /**
     * Order matters: validate, check the cluster, handle team admin entries, create in the IS
     * layer, save, then notify. Any exception writes a FAILED audit event and is rethrown.
     */
    public void create(AccessProfile accessProfile) throws Exception {
        try{
            // Runs before the cluster check, so an empty or duplicate name fails at once with
            // BadRequestException and still leaves a FAILED audit entry.
            validateAccessProfile(accessProfile);
            logger.traceString("Creating AccessProfile");
            //Check if the other nodes are active or not.
            checkAliveClusterSynchronization();

            // With teamwork off or no admin section, teamAdmin is cleared, so the saved entity
            // never carries admin data that has no generated group or profile.
            if(TeamUtils.isTeamWorkEnabled() && accessProfile.getTeamAdmin() != null){
                createTeamAdmin(accessProfile.getId(),accessProfile.getTeamAdmin());
            }else{
                accessProfile.setTeamAdmin(null);
            }
            this.getIsAccessProfileManager().create(accessProfile);
            getPersistenceHandler().saveEntity(accessProfile.getEntityId(), accessProfile);
            // Submit notification to other nodes.
            sendCreateNotification(accessProfile.getId());
            logger.traceString("Succesfully created AccessProfile");

        }catch (Exception e) {
            CoreUtils.createAuditlogEvent(accessProfile.getEntityId(), AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), accessProfile, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED,
                    "Team create operation has been failed");
            throw e;
        }
        // Placed after the try block, so the SUCCESS event is written only when no step threw.
        CoreUtils.createAuditlogEvent(accessProfile.getEntityId(), AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), accessProfile, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS,
                "New team has been created successfully");
    }

    /**
     * To validate accessProfile for create or update. It's will check if the the access profile name already exist or empty
     * @param accessProfile - accessProfile object
     * @throws BadRequestException exception
     */
    protected void validateAccessProfile(AccessProfile accessProfile) throws BadRequestException {
        // Names are checked against profiles from the bean registered as accessProfileManager, not
        // against this instance.
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean(AccessProfileManager.BEAN_NAME);
        String aclId = accessProfile.getId();
        String aclName = accessProfile.getName();
        // A null name or one made only of whitespace is rejected as empty.
        if (aclName != null && !aclName.trim().isEmpty()) {
            List<AccessProfile> allACLs = accessProfileManager.getAll();
            for (AccessProfile acl : allACLs) {
                // Skipping the profile's own id lets an update keep its current name. A new
                // profile's id matches none of the stored ones, so every stored profile is
                // compared.
                if(acl.getId().equals(aclId)) 
                    continue;
                // The comparison ignores case, so "Sales" clashes with another team's "sales".
                if(aclName.toLowerCase().equals(acl.getName().toLowerCase())) 
                    throw new BadRequestException("Team with same name already exist");
            }
        } else {
            throw new BadRequestException("Team name cannot be empty");
        }
    }

    /**
     * Same pattern as create, except that the team admin entries are updated or deleted and
     * nothing is written for an id that has no stored profile.
     */
    public void update(AccessProfile accessProfile) throws Exception {
        try{

            // A null profile returns from inside the try block, so no audit event is written for
            // it.
            if (accessProfile == null) {
                logger.debugString("AccessProfile is null so cannot perform update operation.");
                return;
            }

            validateAccessProfile(accessProfile);
            logger.traceString("Updating AccessProfile");
            //Check if the other nodes are active or not.
            checkAliveClusterSynchronization();
            // The stored copy decides two things: whether the system defined flag is kept, and
            // whether any update happens at all.
            AccessProfile accessProfileFromDB  = getPersistenceHandler().load(accessProfile.getId());


            // The three built-in team ids are always marked system defined, and a flag already
            // stored as true is kept. An update therefore cannot clear it, and delete refuses such
            // profiles.
            if("API-Gateway-Providers".equals(accessProfile.getId()) ||
                    "Administrators".equals(accessProfile.getId()) ||
                    "Default".equals(accessProfile.getId())) {
                accessProfile.setSystemDefined(true);
            }else {
                if(accessProfileFromDB != null && accessProfileFromDB.isSystemDefined()) {
                    accessProfile.setSystemDefined(true);
                }
            }

            if(accessProfileFromDB != null) {
                AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();
                if(TeamUtils.isTeamWorkEnabled()){
                    if(teamAdmin != null) {
                        // An admin section with neither users nor groups counts as a removal: both
                        // generated entries are deleted, just as when the section is missing.
                        if((teamAdmin.getUserIds() == null || teamAdmin.getUserIds().isEmpty())
                                && (teamAdmin.getGroupIds() == null || teamAdmin.getGroupIds().isEmpty())) {
                            deleteTeamAdmin(accessProfile.getId());
                        }else {
                            updateTeamAdmin(accessProfile.getId(),accessProfile.getTeamAdmin());
                        }
                    }else{
                        deleteTeamAdmin(accessProfile.getId());
                    }
                }else{
                    // With teamwork off, admin data is dropped before the IS update and the save,
                    // whatever the client sent.
                    accessProfile.setTeamAdmin(null);
                }
                this.getIsAccessProfileManager().update(accessProfile);
                getPersistenceHandler().saveEntity(accessProfile.getEntityId(), accessProfile);
                // Submit notification to other nodes.
                sendUpdateNotification(accessProfile.getId());
            }

        }catch (Exception e) {
            CoreUtils.createAuditlogEvent(accessProfile.getEntityId(), AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), accessProfile, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED,
                    "Team update operation has been failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(accessProfile.getEntityId(), AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), accessProfile, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
                "Team has been updated successfully");
    }

    /**
     * Reads straight from the persistence handler and returns null for an unknown id; trace
     * messages are built only when tracing is on.
     */
    public AccessProfile get(final String accessProfileId) {
        boolean isTraceEnabled = logger.isTraceEnabled();
        if (isTraceEnabled) {
            logger.traceString("read accessProfile - " + accessProfileId);
        }

        AccessProfile accessProfile = getPersistenceHandler().getEntity(accessProfileId);
        if(accessProfile == null && isTraceEnabled) {
            logger.traceString("could not able to locate the accessProfile - " + accessProfileId);
        }
        return accessProfile;
    }


    /**
     * Returns a new list, sorted by lowercased name, that callers may change. Each profile must
     * have a non-null name, because compare lowercases both names.
     */
    public List<AccessProfile> getAll() {
        logger.traceString("read all available accessProfiles");
        final List<AccessProfile> allACLs = new ArrayList<AccessProfile>(getPersistenceHandler().values());
        //sort the result in ascending order
        Collections.sort(allACLs, new Comparator<AccessProfile>() {
            public int compare(AccessProfile acl1, AccessProfile acl2) {
                return acl1.getName().toLowerCase().compareTo(acl2.getName().toLowerCase());
            }
        });
        return allACLs;
    }

    /**
     * Blank ids return after only a debug log. Built-in ids, unknown ids and system defined
     * profiles each get a FAILED audit event and stop there, before anything is removed.
     */
    public void delete(final String accessProfileId, boolean importOperation) throws Exception {
        logger.infoString("AccessProfileManager.delete called for group : "+accessProfileId+" and importOperation : "+importOperation);
        // The import variant uses its own failure text so audit readers can tell import deletions
        // apart.
        String auditLogErrorMessage = importOperation ? "Team delete operation has been failed during import." : "Team delete operation has been failed.";
        if (CollectionUtils.isBlank(accessProfileId)) {
            logger.debugString("accessProfileId id is empty. Cannot perform delete operation.");
            return;
        }
        // The audit object is a small JSON holding only the id, because the profile may not exist
        // or may not be loaded yet.
        final JsonObject payload = new JsonObject();
        payload.addProperty("accessProfileId", accessProfileId);

        // Checked on the trimmed id and before any cluster check or lookup, so " Default " is
        // refused as well.
        if("Administrators".equals(accessProfileId.trim()) ||
                "API-Gateway-Providers".equals(accessProfileId.trim()) ||
                "Default".equals(accessProfileId.trim())) {
            logger.warnString("Team "+accessProfileId+" should not be deleted.");
            CoreUtils.createAuditlogEvent(accessProfileId, AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                    auditLogErrorMessage);
            return;
        }

        try{
            logger.traceString("delete accessProfile - " + accessProfileId);
            checkAliveClusterSynchronization();
            AccessProfile accessProfile = get(accessProfileId);

            if(accessProfile == null) {
                logger.infoString("Could not locate AccessProfile - " + accessProfileId);
                CoreUtils.createAuditlogEvent(accessProfileId, AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                        auditLogErrorMessage);
                return;
            }
            if(accessProfile.isSystemDefined()) {
                logger.warnString("AccessProfile : "+accessProfileId+" cannot be deleted because its system defined.");
                CoreUtils.createAuditlogEvent(accessProfileId, AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                        auditLogErrorMessage);
                return;
            }
            // Removal runs from the saved entity to the IS entry, then the generated admin group
            // and profile, and only then notifies other nodes.
            getPersistenceHandler().deleteEntity(accessProfileId);
            this.getIsAccessProfileManager().delete(accessProfile);
            deleteTeamAdmin(accessProfileId);
            // Name and id travel as properties because the entity is already gone from
            // persistence; notifyDelete reads exactly these two keys.
            NotifyData notifyData = new NotifyData(NotifierType.ACCESSPROFILE_MANAGER,accessProfileId);
            notifyData.setProperty("name", accessProfile.getName());
            notifyData.setProperty("id", accessProfileId);
            sendDeleteNotification(notifyData);
            // Runs last, after the notification, and passes the deleted id to TeamUtils for its
            // ACL handling.
            TeamUtils.updateDeletedAccessProfileIdInAcl(accessProfileId);
        }catch (Exception e) {
            CoreUtils.createAuditlogEvent(accessProfileId, AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                    auditLogErrorMessage);
            throw e;
        }
        CoreUtils.createAuditlogEvent(accessProfileId, AuditlogObjectType.ACCESS_PROFILES_MANAGEMENYT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
                "Team has been deleted successfully");
    }

    /**
     * Non-import delete; deleteEntities calls this form for each id.
     */
    public void delete(final String accessProfileId) throws Exception {
        this.delete(accessProfileId, false);
    }

    /**
     * Example: team T with users [u1] and groups [g1] creates group teamAdminUsersGroupT holding
     * u1, then profile teamAdminAccessProfileT with groups [g1, teamAdminUsersGroupT].
     */
    public void createTeamAdmin(String accessProfileId, AccessProfile.TeamAdmin teamAdmin) throws Exception {
        if(teamAdmin == null){
            return;
        }
        List<String> userIds = teamAdmin.getUserIds();
        List<String> groupIds = teamAdmin.getGroupIds();
        // Works on a copy, so adding the generated group id leaves the caller's TeamAdmin list
        // unchanged; that object is later saved with the profile.
        if(groupIds == null){
            groupIds  = new ArrayList<>(1);
        }else{
            groupIds  = new ArrayList<>(teamAdmin.getGroupIds());
        }
        if(userIds != null && !userIds.isEmpty()){
            Group group = getTeamAdminGroup(accessProfileId, userIds);
            getIsGroupManager().create(group);
            groupIds.add(group.getId());
        }
        // When there are neither users nor groups, no admin profile is created; a group is created
        // only when users are given.
        if(!groupIds.isEmpty()){
            AccessProfile accessProfile = new AccessProfile();
            String teamAdminAccessProfileId = AccessProfileManager.STR_TEAM_ADMIN_ACCESSPROFILE+accessProfileId;
            accessProfile.setId(teamAdminAccessProfileId);
            accessProfile.setName(teamAdminAccessProfileId);
            accessProfile.setGroupIds(groupIds);
            this.getIsAccessProfileManager().create(accessProfile);
        }
    }


    /**
     * Mirrors createTeamAdmin, but updates the users group and creates or updates the admin
     * profile as needed.
     */
    public void updateTeamAdmin(String accessProfileId, AccessProfile.TeamAdmin teamAdmin) throws Exception {
        if(teamAdmin == null){
            return;
        }
        List<String> userIds = teamAdmin.getUserIds();
        List<String> groupIds = teamAdmin.getGroupIds();
        if(groupIds == null){
            groupIds  = new ArrayList<>(1);
        }else{
            groupIds  = new ArrayList<>(teamAdmin.getGroupIds());
        }
        if(userIds != null && !userIds.isEmpty()){
            Group group = getTeamAdminGroup(accessProfileId, userIds);
            getIsGroupManager().update(group);
            // The contains check stops the generated group id from being listed twice when the
            // caller already included it among the group ids.
            if(!groupIds.contains(group.getId())){
                groupIds.add(group.getId());
            }
        }
        if(!groupIds.isEmpty()){
            AccessProfile accessProfile = new AccessProfile();
            String teamAdminAccessProfileId = AccessProfileManager.STR_TEAM_ADMIN_ACCESSPROFILE+accessProfileId;
            accessProfile.setId(teamAdminAccessProfileId);
            accessProfile.setName(teamAdminAccessProfileId);
            accessProfile.setGroupIds(groupIds);
            // isAclExists chooses between update and create, so an admin section added to a team
            // for the first time in an update still gets its profile.
            if (this.getIsAccessProfileManager().isAclExists(teamAdminAccessProfileId)) {
                this.getIsAccessProfileManager().update(accessProfile);
            } else {
                this.getIsAccessProfileManager().create(accessProfile);
            }
        }
    }


    /**
     * Both ids are derived from the team id alone, and both deletes are sent even if the entries
     * were never created. Update, delete and the notify handlers all rely on this.
     */
    public void deleteTeamAdmin(String accessProfileId) throws Exception {
        String groupId = AccessProfileManager.STR_TEAM_ADMIN_USERS_GROUP+accessProfileId;
        String teamAdminAccessProfileId = AccessProfileManager.STR_TEAM_ADMIN_ACCESSPROFILE+accessProfileId;
        getIsGroupManager().delete(groupId);
        this.getIsAccessProfileManager().delete(teamAdminAccessProfileId);
    }

    /**
     * check whether give users is belongs to team admin access profile
     */
    public boolean isTeamAdmin(String loggedinUserLoginId, String accessProfileId) {
        // Membership is checked against the generated admin profile; with teamwork off every user
        // gets false.
        if(TeamUtils.isTeamWorkEnabled()) {
            String teamAdminAccessProfileId = AccessProfileManager.STR_TEAM_ADMIN_ACCESSPROFILE+accessProfileId;
            return this.getIsAccessProfileManager().isTeamAdmin(loggedinUserLoginId,teamAdminAccessProfileId);
        }else{
            return false;
        }
    }

    /**
     * fetch the access profiles for which the given user is team admin
     */
    public List<AccessProfile> getAccessProfilesOfTeamAdmin(String loggedinUserLoginId){
        // Returns an empty list for an empty login id or when no profiles exist. Otherwise
        // isTeamAdmin runs once per profile, and the result keeps getAll's name order.
        List<AccessProfile> accessProfileListForTeamAdmin = new ArrayList<>();
        if(StringUtils.isEmpty(loggedinUserLoginId)) {
            return accessProfileListForTeamAdmin;
        }

        List<AccessProfile> accessProfileList = getAll();
        if(CollectionUtils.eitherNullOrEmpty(accessProfileList)) {
            return accessProfileListForTeamAdmin;
        }
        for(AccessProfile accessProfile : accessProfileList) {
            if(isTeamAdmin(loggedinUserLoginId, accessProfile.getId())){
                accessProfileListForTeamAdmin.add(accessProfile);
            }
        }
        return accessProfileListForTeamAdmin;
    }

    /**
     * build the team admin users group
     */
    private Group getTeamAdminGroup(String accessProfileId, List<String> userIds) {
        // Id and name are both the prefix plus the team id; the group is system defined, of type
        // systemDefinedLocal, and takes the given user id list as is.
        Group group = new Group();
        String groupId = AccessProfileManager.STR_TEAM_ADMIN_USERS_GROUP+accessProfileId;
        group.setId(groupId);
        group.setName(groupId);
        group.setType(AccessProfileManager.STR_SYSTEM_LOCAL);
        group.setUserIds(userIds);
        group.setSystemDefined(true);
        return group;
    }

    @Override
    public void notifyCreate(NotifyData notifyData) {
        // The base handling runs first, then the entity is reloaded by id. Errors are logged and
        // not rethrown, so a failure on this node does not reach the sender.
        super.notifyCreate(notifyData);
        String id = notifyData.getId();
        if(LOG_RES.logger().isDebugEnabled()) {
            logger.debugString(() -> "AccessProfileNotificationSender notifyCreate: cache for id: " + id);
        }
        try {
            AccessProfile accessProfile = get(id);
            if (accessProfile != null) {
                AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();
                if(teamAdmin != null) {
                    // No teamwork check is needed here because create has already cleared
                    // teamAdmin when teamwork was off.
                    createTeamAdmin(id,teamAdmin);
                }
                this.getIsAccessProfileManager().create(accessProfile);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        String id = notifyData.getId();
        if(LOG_RES.logger().isDebugEnabled()) {
            logger.debugString(() -> "AccessProfileNotificationSender notifyUpdate: cache for id: " + id);
        }
        try {
            AccessProfile accessProfile = get(id);
            if (accessProfile != null) {
                AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();
                // Uses the same test as update: a missing admin section, or one with neither users
                // nor groups, deletes the generated entries.
                if(teamAdmin != null
                        && !((teamAdmin.getUserIds() == null || teamAdmin.getUserIds().isEmpty())
                        && (teamAdmin.getGroupIds() == null || teamAdmin.getGroupIds().isEmpty()))){
                    // A missing or empty team admin removes the generated entries, matching what
                    // update does locally.
                    updateTeamAdmin(id,teamAdmin);
                }else{
                    deleteTeamAdmin(id);
                }
                this.getIsAccessProfileManager().update(accessProfile);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyDelete(NotifyData notifyData) {
        // The entity is already deleted on the sending node, so only the name and id properties
        // set by delete are available here.
        String name = (String) notifyData.getProperty("name");
        String id = (String) notifyData.getProperty("id");
        logger.debugString(() -> "AccessProfileNotificationSender notifyDelete: cache for name: " + name);
        logger.debugString(() -> "AccessProfileNotificationSender notifyDelete: cache for id: " + id);
        try {
            if(StringUtils.isNotBlank(name)) {
                this.getIsAccessProfileManager().delete(name);
            }

            if(StringUtils.isNotBlank(id)) {
                deleteTeamAdmin(id);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
        // The base handling runs after the IS and team admin cleanup here, whereas create and
        // update call it first.
        super.notifyDelete(notifyData);
    }


    /**
     * Gives callers the inherited persistence handler, typed for access profiles.
     */
    public PersistenceHandler.GatewayPersistenceHandler<String, AccessProfile> getAccessProfilePersistenceHandler() {
        return getPersistenceHandler();
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Deletes one id at a time with the non-import message. An exception ends the loop, and
        // the ids before it stay deleted.
        for (final String id : ids) {
            this.delete(id);
        }
    }


    /**
     * Fills dependencies with the groups, and the team admin users, linked to the given profile
     * ids. GroupManager adds its own dependencies, and the resulting groups are merged under the
     * "groups" key.
     */
    @Override
    public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {

        List<Map<String, String>> dependentAssets = new ArrayList<>();
        Set<String> groupIds = new HashSet<>();
        SearchFactory searchFactory = (SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
        // Only the groupIds field is loaded from the search repository; the set removes duplicate
        // group ids across profiles.
        searchFactory.getAccessProfileRepository().findByIds(new HashSet<>(values), new String[]{"groupIds"}).stream()
                .forEach(each -> groupIds.addAll(new HashSet<>(each.getGroupIds())));
        // When none of the profiles lists a group, the method returns before team admin users or
        // groups are collected, so dependencies is left unchanged.
        if (groupIds.isEmpty()) {
            return;
        }
        List<String> teamAdminUsers = new ArrayList<>();
        List<String> teamAdminGroups = new ArrayList<>();
        for (String item : values) {
            AccessProfile accessProfile = get(item);
            AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();
            if(teamAdmin == null) {
                continue;
            }
            if(CollectionUtils.neitherNullNorEmpty(teamAdmin.getUserIds())) {
                teamAdminUsers.addAll(teamAdmin.getUserIds());
            }
            if(CollectionUtils.neitherNullNorEmpty(teamAdmin.getGroupIds())) {
                teamAdminGroups.addAll(teamAdmin.getGroupIds());
            }
        }

        // Admin groups join the same set, so a group that is both a member group and an admin
        // group appears once.
        groupIds.addAll(teamAdminGroups);
        dependentAssets.addAll(searchFactory.getGroupRepository()
                .findByIds(new HashSet<>(groupIds), new String[]{"id","name","description"}).stream()
                .map(each -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", each.getId());
                    map.put("name", each.getName());
                    map.put("description", each.getDescription());

                    return map;
                }).collect(Collectors.toList()));

        GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
        groupManager.getSoftDependencies(dependencies, new ArrayList<>(groupIds));

        // A missing or empty "groups" entry is replaced; otherwise these groups are appended to
        // what GroupManager already added.
        if (CollectionUtils.eitherNullOrEmpty(dependencies.get("groups"))) {
            dependencies.put("groups", dependentAssets);
        } else {
            dependencies.get("groups").addAll(dependentAssets);
        }

        UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
        // Admin users are collected into a list, not a set, so a user who is admin of several
        // teams is passed more than once.
        userManager.getUsersByIds(dependencies, new ArrayList<>(teamAdminUsers));
    }
}
