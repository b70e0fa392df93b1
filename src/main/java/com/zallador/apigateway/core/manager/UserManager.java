/*
 * Keeps gateway users in step across an external user store reached through the ISUserManager
 * delegate, the local persistence store and the other cluster nodes. Each create, update or delete
 * first calls checkAliveClusterSynchronization, then applies the change to the delegate, saves or
 * deletes the local entity and sends a cluster notification keyed by user id that carries the
 * login id and caller. It then writes a success or failure audit event. On receiving nodes,
 * notifyCreate, notifyUpdate and notifyDelete replay the change on their own delegate from the
 * persisted entity or the notified login name. Lookups read the persistence store or the search
 * repository.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.core.umc.ISUserManager;
import com.zallador.pg.config.IConfigurationManager;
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
import java.util.stream.Collectors;

/**
 * This class handles the CRUD operations of a User. The user management will be performed by invoking an 'Integration Server'
 * When the user is modified, the corresponding change should be notified to other clusternodes using the 'Notification Manager'
 * The User management operations are trigged from clusternodes other than the designated one is get notified using this manager
 *
 */
public class UserManager extends BaseManagerWithCacheAccess<User> {

    public static final String BEAN_NAME = "userManager";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(UserManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Delegate for the external user store, injected through the setter. It must be set before any
     * write or notify method runs, or those calls fail with a NullPointerException.
     */
    private ISUserManager isUserManager;
    public static final String STR_IS_PASSWORD_CHANGED = "isUserPasswordChanged";
    /**
     * Static, so it is shared by every instance in the JVM. It becomes "true" after the
     * Administrator's first-time password change has been recorded in the "misc" configuration,
     * which keeps that configuration save to one per JVM run.
     */
    private static String isPasswordChangedAfterFirstLogin;

    private static final String STR_LOGIN_NAME = "loginName";
    private static final String STR_CALLER = "caller";
    private static final String STR_LOGIN_ID = "loginId";
    private static final String STR_USERS = "users";

    /**
     * Resolved from the "configManager" bean when the class initializes, so that bean must already
     * exist by then.
     */
    private static final IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance()
            .getBean("configManager");

    public UserManager() {
        super(NotifierType.USER_MANAGER, GatewayEntityType.USERS);
    }

    public ISUserManager getIsUserManager() {
        return isUserManager;
    }

    public void setIsUserManager(ISUserManager isUserManager) {
        this.isUserManager = isUserManager;
    }

    public void create(User user) throws Exception {
        this.create(user, false);
    }

    /**
     * The delegate's returned user replaces the argument, so the entity that is persisted,
     * notified and audited is the one the delegate produced. Any failure is audited as FAILED and
     * rethrown. The SUCCESS audit is written only after the notification has been sent.
     */
    public void create(User user, boolean isImportOperation) throws Exception {
        try {
            logger.traceString("Creating User");
            checkAliveClusterSynchronization();
            user = isUserManager.create(user, isImportOperation);
            getPersistenceHandler().saveEntity(user.getEntityId(), user);

            // The receiving node's notifyCreate re-reads the entity by this id, so the save must
            // come before the notification.
            NotifyData notifyData = new NotifyData(NotifierType.USER_MANAGER, user.getId());
            notifyData.setProperty(STR_LOGIN_NAME, user.getLoginId());
            notifyData.setProperty(STR_CALLER, user.getCaller());
            sendCreateNotification(notifyData);
            logger.traceString("Succesfully created User");
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(user.getEntityId(),
                    AuditlogObjectType.USER_MANAGEMENT.name(), user, AuditlogActionType.CREATE.name(),
                    AuditlogEventStatus.FAILED, "User create operation has been failed");
            throw e;
        }

        CoreUtils.createAuditlogEvent(user.getEntityId(), AuditlogObjectType.USER_MANAGEMENT.name(),
                user, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS,
                "User has been created successfully");
    }

    public void update(User user) throws Exception {
        update(user, false);
    }

    public void update(User user, boolean isImportOperation) throws Exception {
        update(user, isImportOperation, false, false);
    }

    /**
     * The two flags change behaviour. isFromISPasswordChangeListener skips the delegate call
     * entirely. isFirstTimePasswordChangeInvocation is forwarded to the delegate and to other
     * nodes, and can record the Administrator's first password change. A null user returns
     * silently, before any cluster check or audit event.
     */
    public void update(User user, boolean isImportOperation, boolean isFirstTimePasswordChangeInvocation, boolean isFromISPasswordChangeListener) throws Exception {
        try {

            logger.traceString("Updating User");
            if (user == null) {
                logger.debugString("User is null so cannot perform update operation.");
                return;
            }

            User userFromDb = this.get(user.getId());

            // An Administrator id, or a stored copy marked system-defined, forces systemDefined to
            // true on the incoming user. A client payload therefore cannot clear the flag that
            // delete relies on to refuse removal.
            if ("Administrator".equals(user.getId()) || (userFromDb != null && userFromDb.isSystemDefined())) {
                user = new User.Builder(user).withSystemDefined(true).build();
            }
            checkAliveClusterSynchronization();
            boolean isUserPasswordModified = false;
            // Captured before the password rewriting below and forwarded to other nodes as
            // oldHashedPwd.
            String existingHashedPwd = user.getHashedPassword();
            // The password is normalized by user type. SSO users get an empty password. For local
            // users, a password equal to hiddenPassword counts as unchanged and the stored hash is
            // put back as the password. Any other type does the same substitution but tolerates a
            // null password and never marks the password as modified.
            if ("SSO".equals(user.getType())) {
                user = new User.Builder(user).withPassword("").build();

            } else if ("local".equals(user.getType())) {

                isUserPasswordModified = !user.getHiddenPassword().equals(user.getPassword());
                if (!isUserPasswordModified) {
                    user = new User.Builder(user).withPassword(user.getHashedPassword()).build();
                }

            } else {
                if (user.getPassword() != null && user.getPassword().equals(user.getHiddenPassword())) {
                    user = new User.Builder(user).withPassword(user.getHashedPassword()).build();
                }
            }

            logger.debugString(() -> "isFromISPasswordChangeListener ");
            // When the change comes from the password change listener, the delegate is not called,
            // and the hidden password replaces the password before the user is saved.
            if(!isFromISPasswordChangeListener) {
                user = isUserManager.update(user, isImportOperation, isFirstTimePasswordChangeInvocation);
            } else {
                user = new User.Builder(user).withPassword(user.getHiddenPassword()).build();
            }
            getPersistenceHandler().saveEntity(user.getEntityId(), user);
            NotifyData notifyData = new NotifyData(NotifierType.USER_MANAGER, user.getId());
            notifyData.setProperty(STR_LOGIN_NAME, user.getLoginId());
            notifyData.setProperty(STR_CALLER, user.getCaller());
            notifyData.setProperty("isUserPasswordModified", isUserPasswordModified);
            notifyData.setProperty("oldHashedPwd", existingHashedPwd);
            String username = user.getLoginId();
            // Sent as the string "true" because notifyUpdate compares the property with
            // "true".equals.
            if (isFirstTimePasswordChangeInvocation) {
                logger.debugString(() -> "isFirstTimePasswordChangeInvocation ");
                notifyData.setProperty("isFirstTimePasswordChangeInvocation", "true");
                // Only a first-time change whose login id is "Administrator" updates the tracker
                // flag, and the static field keeps that to a single save per JVM.
                if ("Administrator".equals(username)) {
                    //To ensure updateFirstTimeLoginPasswordTrackerFlag is invoked only once
                    if (!"true".equals(isPasswordChangedAfterFirstLogin)) {
                        updateFirstTimeLoginPasswordTrackerFlag(username);
                        isPasswordChangedAfterFirstLogin = "true";
                    }
                }
            }
            sendUpdateNotification(notifyData);
        } catch (Exception e) {
            // The audit object falls back to a placeholder user when user is null.
            if(user != null){
                CoreUtils.createAuditlogEvent(user.getEntityId(),
                        AuditlogObjectType.USER_MANAGEMENT.name(), user, AuditlogActionType.UPDATE.name(),
                        AuditlogEventStatus.FAILED, "User update operation has been failed");
            }else {
                CoreUtils.createAuditlogEvent("", AuditlogObjectType.USER_MANAGEMENT.name(),
                        new User.Builder().withId("NullUser").build(), AuditlogActionType.UPDATE.name(),
                        AuditlogEventStatus.FAILED, "User update operation has been failed");
            }
            throw e;
        }
        CoreUtils.createAuditlogEvent(user.getEntityId(),
                AuditlogObjectType.USER_MANAGEMENT.name(), user, AuditlogActionType.UPDATE.name(),
                AuditlogEventStatus.SUCCESS, "User has been updated successfully");

    }

    /**
     * Copies the "misc" properties into a new HashMap before setting isUserPasswordChanged to
     * "true", so the map returned by the configuration is not modified. It then saves a new
     * configuration with only the id, the user name and those properties. A save failure is logged
     * at debug level and swallowed, so the calling update still succeeds.
     */
    private void updateFirstTimeLoginPasswordTrackerFlag(String loginId) {
        Configuration configuration = configurationManager.getConfiguration("misc");
        Map<String, Object> properties = configuration.getProperties();
        properties = new HashMap<>(properties);
        properties.put(STR_IS_PASSWORD_CHANGED, "true");
        configuration = new Configuration.Builder().withConfigId("misc").withUserName(loginId)
                .withProperties(properties).build();
        try {
            configurationManager.save(configuration);
        } catch (Exception e) {
            logger.debugStackTrace(() -> "Exception occured while saving Configuration ", e);
        }
    }

    /**
     * Returns null when no entity exists for the id. The trace check is read once so both trace
     * messages use the same decision.
     */
    public User get(String userId) {
        final boolean isTraceEnabled = logger.isTraceEnabled();

        if (isTraceEnabled) {
            logger.traceString("read user - " + userId);
        }

        final User user = getPersistenceHandler().getEntity(userId);

        if (user == null && isTraceEnabled) {
            logger.traceString("could not able to locate the user - " + userId);
        }

        return user;
    }

    /**
     * Sorts the fetched list in place by login id, ignoring case. For example, "bob" sorts before
     * "Carol" because both are compared as lowercase ("bob" < "carol").
     */
    public List<User> getAll() {
        logger.traceString("read all available users");

        List<User> allUsers = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        Collections.sort(allUsers, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.getLoginId().toLowerCase().compareTo(user2.getLoginId().toLowerCase());
            }
        });
        return allUsers;

    }

    /**
     * The Administrator user and system defined users are never deleted.
     */
    public void delete(String userId, boolean importOperation) throws Exception {
        // The cluster check runs before any validation. A blank id throws BadRequestException
        // without an audit event. The Administrator id, an unknown id and a system-defined user
        // each log a FAILED audit and return without throwing, so callers cannot tell these cases
        // from success. The importOperation flag only changes the audit message.
        logger.infoString("UserManager.delete called for user : " + userId + " and importOperation : " + importOperation);
        String auditLogErrorMessage = importOperation ? "User delete operation has been failed during import." : "User delete operation has been failed.";

        checkAliveClusterSynchronization();

        if (CollectionUtils.isBlank(userId)) {
            logger.info("0004.0086");
            String err = LOG_RES.newMessage("0004.0086").getMessage();
            throw new BadRequestException(err);
        }

        // The user may not exist, so the audit object is a small JSON payload holding just the id
        // instead of the entity.
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", userId);

        // Refused by id alone, before any lookup.
        if("Administrator".equals(userId)) {
            logger.warnString("Administrator user cannot be deleted");
            CoreUtils.createAuditlogEvent(userId, AuditlogObjectType.USER_MANAGEMENT.name(),
                    payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                    auditLogErrorMessage);
            return;
        }

        try {
            final User user = this.get(userId);
            if (user == null) {
                logger.traceString("delete user - Could not locate user - " + userId);
                CoreUtils.createAuditlogEvent(userId, AuditlogObjectType.USER_MANAGEMENT.name(),
                        payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                        auditLogErrorMessage);
                return;
            }

            if (user.isSystemDefined()) {
                logger.warnString("User : " + userId + " cannot be deleted.");
                CoreUtils.createAuditlogEvent(userId, AuditlogObjectType.USER_MANAGEMENT.name(),
                        payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                        auditLogErrorMessage);
                return;
            }
            // The delegate is called first. If it throws, the local entity, team admins and
            // password-expiry settings are left untouched. The team and password-expiry cleanup
            // runs only after the notification has been sent.
            isUserManager.delete(user);
            getPersistenceHandler().deleteEntity(userId);
            NotifyData notifyData = new NotifyData(NotifierType.USER_MANAGER, user.getId());
            notifyData.setProperty(STR_LOGIN_NAME, user.getLoginId());
            notifyData.setProperty(STR_CALLER, user.getCaller());
            sendDeleteNotification(notifyData);
            TeamUtils.updateTeamAdminsWithDeletedUser(userId);
            CoreUtils.removeUserFromPwdExpirySetting(user.getLoginId());
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(userId, AuditlogObjectType.USER_MANAGEMENT.name(),
                    payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                    auditLogErrorMessage);
            throw e;
        }
        CoreUtils.createAuditlogEvent(userId, AuditlogObjectType.USER_MANAGEMENT.name(),
                payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
                "User has been deleted successfully");

    }

    public void delete(String userId) throws Exception {
        this.delete(userId, false);
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Deletes one id at a time in list order, never as an import operation. The first
        // exception stops the loop, and earlier deletions stay done.
        for (String id : ids) {
            delete(id);
        }
    }

    /**
     * Resolves the login ids of the users with the given ids.
     */
    public List<String> getUserLoginIdsByIds(List<String> userIds) {
        // Null input gives an empty list. Duplicate ids collapse through the HashSet, and only the
        // loginId field is requested, so the result order follows the repository's answer, not the
        // input.
        if (userIds == null) {
            return new ArrayList<>();
        }

        SearchFactory searchFactory = (SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
        return searchFactory.getUserRepository()
                .findByIds(new HashSet<>(userIds), new String[]{"loginId"})
                .stream()
                .map(User::getLoginId)
                .collect(Collectors.toList());
    }

    /**
     * Fills dependencies under the "users" key with one map per found user holding its id and
     * loginId. Newly found users come before any entries already stored under that key, and the
     * combined list replaces the old one. An empty values list leaves dependencies untouched.
     */
    public void getUsersByIds(Map<String, List<Map<String, String>>> dependencies,
                                     List<String> values) {
        if (values.isEmpty()) {
            return;
        }
        List<Map<String, String>> dependentAssets = new ArrayList<>();
        SearchFactory searchFactory = (SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
        dependentAssets.addAll(searchFactory.getUserRepository().findByIds(new HashSet<>(values), new String[]{"id", "loginId"}).stream().map(each -> {
            Map<String, String> map = new HashMap<>();
            map.put("id", each.getId());
            map.put("loginId", each.getLoginId());
            return map;
        }).collect(Collectors.toList()));
        if (dependencies.containsKey(STR_USERS)) {
            dependentAssets.addAll(dependencies.get(STR_USERS));
        }
        dependencies.put(STR_USERS, dependentAssets);
    }

    /**
     * Builds a single key/value filter. For example, ("loginId", "bob") is passed as the map
     * {loginId=bob}.
     */
    public List<User> getUsersByAttribute(String searchKey, String searchValue) {
        SearchFactory searchFactory = (SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
        HashMap<String, String> searchAttr = new HashMap<>();
        searchAttr.put(searchKey, searchValue);
        return searchFactory.getUserRepository().byFilter(searchAttr);
    }

    /*
     * Below overridden notifier methods will be used by the receiver node to handle the notifications to
     * create/update/delete users remotely which are initiated from the sending node
     */

    @Override
    public void notifyCreate(final NotifyData notifyData) {
        // The base handling runs first. The entity is then reloaded locally, given the notified
        // caller and its stored hash as password, and created on this node's delegate as an import
        // operation. A missing entity is skipped, and errors are only logged so the notification
        // flow continues.
        super.notifyCreate(notifyData);
        final String id = notifyData.getId();
        if (LOG_RES.logger().isDebugEnabled()) {
            logger.debugString(() -> "UserNotificationSender notifyCreate: cache for id: " + id);
        }
        try {
            User user = getPersistenceHandler().getEntity(id);
            if (user != null) {
                user = new User.Builder(user).withCaller((String) notifyData.getProperty(STR_CALLER))
                        .withPassword(user.getHashedPassword()).build();
                isUserManager.create(user, true);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyUpdate(final NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        final String id = notifyData.getId();
        if (LOG_RES.logger().isDebugEnabled()) {
            logger.debugString(() -> "UserNotificationSender notifyUpdate: cache for id: " + id);
        }
        try {
            User user = getPersistenceHandler().getEntity(id);
            if (user != null) {
                // Restores the flags the sending node put into the notification, so this node's
                // delegate sees the same modified-password state, old hash and first-time marker.
                // It is applied as an import operation.
                String isFirstLoginPasswordChange = (String) notifyData.getProperty("isFirstTimePasswordChangeInvocation");
                user = new User.Builder(user).withCaller((String) notifyData.getProperty(STR_CALLER))
                        .withPassword(user.getHashedPassword())
                        .withIsUserPasswordModified((Boolean) notifyData.getProperty("isUserPasswordModified"))
                        .withOldHashedPwd((String) notifyData.getProperty("oldHashedPwd"))
                        .build();
                isUserManager.update(user, true, "true".equals(isFirstLoginPasswordChange));
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyDelete(final NotifyData notifyData) {
        // Deletes on the delegate by the notified login name, not the id. The base notifyDelete
        // runs last here, whereas create and update call the base handling first. Delegate errors
        // are logged, and the base handling still runs.
        final String id = (String) notifyData.getProperty(STR_LOGIN_NAME);
        if (LOG_RES.logger().isDebugEnabled()) {
            logger.debugString(() -> "UserNotificationSender notifydelete: cache for id: " + id);
        }
        try {
            if (id != null) {
                isUserManager.delete(id);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
        super.notifyDelete(notifyData);
    }

    /**
     * Exact match on the loginId.keyword field. Null or empty input returns null without a query,
     * and a query error is logged and treated as not found. When several users match, the first
     * returned wins.
     */
    public User getUserFromLoginId(String name) {
        if (CollectionUtils.eitherNullOrEmpty(name)) {
            return null;
        }
        List<User> userList = null;
        try {
            userList = getPersistenceHandler().getAllByQuery(new GatewayQuery.RootQuery.RootQueryBuilder().
                    withQuery((new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())).
                            withValue(name).withKey("loginId.keyword").build()).build());
        } catch (final Exception e) {
            logger.errorString("Error while fetching group. Group name : " + name);
            logger.debugStackTrace(e.getMessage(), e);
        }
        if (userList == null || userList.isEmpty()) {
            return null;
        }
        return userList.get(0);
    }

}
