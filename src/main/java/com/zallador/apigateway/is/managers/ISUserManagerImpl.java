/*
 * Keeps Integration Server user accounts in step with gateway User models. SSO users are handled
 * by login id only. Local users are written either through the wm.server.access flow services or
 * directly through UserManager. The direct route is taken for cluster sync, startup or import
 * calls, or when the password already equals its hash, and it stores the given hash without
 * password validation. Both routes make sure the thread has an InvokeState and set its current
 * user from the model's caller before touching accounts, then return a rebuilt User carrying the
 * hash read from the stored account. Access profiles and groups are found by testing the user
 * against each defined one through the authorization manager.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.umc.ISUserManager;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.ISAuthorizationManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PasswordEntry;
import com.wm.app.b2b.server.PasswordExpiryManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ISUserManagerImpl implements ISUserManager {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ISUserManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final ILogger LOGGER = LOG_RES.logger();
    private static final String ADD_USER = "wm.server.access:userAdd";
    private static final String UPDATE_USER = "wm.server.access:userUpdate";
    private static final String STR_USERNAME = "username";
    private static final String STR_PASSWORD = "password";
    private static final String STR_SUCCESS = "success";
    private static final String STR_MESSAGE = "message";
    private static final String STR_DEFAULT = "Default";
    private static final String STR_CHANGE_ON_LOGIN = "changeOnLogin";
    private static final String STR_NO = "No";

    /**
     * This method creates a new user in Integration Server and returns user object with hashed password
     *
     * @param user
     * @return
     * @throws Exception
     */
    @Override
    public User create(User user) throws Exception {
        // SSO users are only registered by login id; no password or flags are stored, and the
        // model is returned unchanged.
        if ("SSO".equals(user.getType())) {
            UserManager.addUser(user.getLoginId());
            return user;
        }
        // Non-SSO users always go through the userAdd flow service here; isCreate true lets a
        // failed save remove the entry it added.
        return invokeFlowService(ADD_USER, user, true, false);
    }

    /**
     * This method updates the specified user in Integration Server and returns user object with hashed password.
     *
     * @param user
     * @return
     * @throws Exception
     */
    @Override
    public User update(User user) throws Exception {

        // SSO users have nothing to update, so the model comes back as is; others take the
        // non-forced path, which still writes directly when the password equals its hash.
        if (!"SSO".equals(user.getType())) {
            return update(user,false);

        }
        return user;
    }

    /**
     * This method creates a new user in Integration Server and returns user object with hashed password.
     *
     * @param user
     * @return
     * @throws Exception
     */
    @Override
    public User create(User user, boolean isCluserSyncOrServerStartupInvocationOrImportOperation) throws Exception {
        if ("SSO".equals(user.getType())) {
            UserManager.addUser(user.getLoginId());
            return user;
        } else {
            // For cluster sync, startup or import, the given hash is copied straight into a new
            // account instead of sending a password through userAdd, so no password validation
            // runs.
            if (isCluserSyncOrServerStartupInvocationOrImportOperation) {
                InvokeState is = InvokeState.getCurrentState();
                // A thread without an invoke state gets a fresh one so a current user can be set
                // on it.
                if (is == null) {
                    is = new InvokeState();
                    InvokeState.create();
                    InvokeState.setCurrentState(is);

                }
                // The account is added on behalf of the caller named in the model.
                InvokeState.setCurrentUser(new com.wm.app.b2b.server.User(user.getCaller()));
                com.wm.app.b2b.server.User isUser = UserManager.addUser(user.getLoginId());
                isUser.setPassword(user.getHashedPassword());
                isUser.setAllowDigestAuth(user.isAllowDigestAuth());
                isUser.setEnabled(user.isActive());
                // The returned model carries the hash as the account now stores it.
                user = new User.Builder(user).withHashedPassword(isUser.getPassword()).build();

                return user;
            }
        }
        return invokeFlowService(ADD_USER, user, true, false);
    }

    @Override
    public List<String> getAccessProfiles(MessageContext synCtx) {

        // The user name is taken from the request's Authorization header and then resolved like
        // the string overload.
        String authHeader = BaseCommonUtils.getAuthHeader(synCtx);
        String user = RuntimeHttpUtils.getUser(authHeader);
        return getAccessProfiles(user);
    }

    @Override
    public List<String> getAccessProfiles(String user) {
        // Names keep the order in which the access profile manager lists its profiles.
        List<String> accessProfiles = new ArrayList<>();
        List<AccessProfile> accessProfileList = getAccessProfileObjects(user);
        for (AccessProfile accessProfile : accessProfileList) {
            accessProfiles.add(accessProfile.getName());
        }
        return accessProfiles;

    }

    /**
     * Each group known to the group manager is tested on its own with a one-element list, and
     * matching names are returned in the manager's order.
     */
    public List<String> getGroups(String user) {
        GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
        List<Group> allGroups = groupManager.getAll();
        ISAuthorizationManager authMgr = (ISAuthorizationManager) ConfigProvider.getInstance().getBeanProvider().getBean("authorizationManager");

        List<String> groups = new ArrayList<>();
        for (Group group : allGroups) {
            String groupName = group.getName();
            if (authMgr.isUserInGroups(user, Collections.singletonList(groupName))) {
                groups.add(groupName);

            }

        }
        return groups;
    }

    /**
     * This method updates the specified user in Integration Server and returns user object with hashed password.
     *
     * @param user
     * @return
     * @throws Exception
     */
    @Override
    public User update(User user, boolean isCluserSyncOrServerStartupInvocationOrImportOperation) throws Exception {
        // Delegates with the first-time password change flag off.
        return update(user,isCluserSyncOrServerStartupInvocationOrImportOperation,false);
    }

    /**
     * This method updates the specified user in Integration Server and returns user object with hashed password.
     *
     * @param user
     * @return
     * @throws Exception
     */
    @Override
    public User update(User user, boolean isCluserSyncOrServerStartupInvocationOrImportOperation, boolean isFirstTimePasswordChangeInvocation) throws Exception {
        if ("SSO".equals(user.getType())) {
            return user;
        } else {
            // Validation is bypassed when the caller asks for it or when the password field
            // already holds the hash; for example, a model whose password and hashedPassword are
            // the same stored hash is written straight back instead of being sent to userUpdate as
            // a plain password.
            boolean invokeAPIToIgnoreValidation = isCluserSyncOrServerStartupInvocationOrImportOperation;
            if (user.getPassword().equals(user.getHashedPassword())) {
                invokeAPIToIgnoreValidation = true;
            }
            if (invokeAPIToIgnoreValidation) {
                InvokeState is = InvokeState.getCurrentState();
                if (is == null) {
                    is = new InvokeState();
                    InvokeState.create();
                    InvokeState.setCurrentState(is);
                }

                // The account is read before the current user changes, and a missing one is
                // created, so this path can also restore a user that exists only in the model.
                com.wm.app.b2b.server.User isUser = UserManager.getUser(user.getLoginId());
                InvokeState.setCurrentUser(new com.wm.app.b2b.server.User(user.getCaller()));
                if (isUser == null) {
                    isUser = UserManager.addUser(user.getLoginId());
                }
                isUser.setPassword(user.getHashedPassword());
                isUser.setAllowDigestAuth(user.isAllowDigestAuth());
                isUser.setEnabled(user.isActive());

                // Only local users whose password changed get a new password timestamp and are
                // dropped from the expired list; their previous hash is pushed into history when
                // one is given.
                if ("local".equals(user.getType()) && user.isUserPasswordModified()) {
                    LOGGER.traceString("Updating last updated date for user password date since it is modified.");
                    PasswordExpiryManager.getInstance().removeUserFromExpiredList(user.getLoginId());
                    isUser.setPasswordUpdatedOn();

                    //Now add the old password to Password history
                    if (CollectionUtils.neitherNullNorEmpty(user.getOldHashedPwd())) {
                        PasswordEntry entry = new PasswordEntry(user.getOldHashedPwd());
                        isUser.addPasswordInHistory(entry);
                    }
                }
                // For Administrator during a first-time password change, changeOnLogin is set to
                // No.
                if ("Administrator".equals(user.getLoginId()) && isFirstTimePasswordChangeInvocation) {
                    isUser.setChangeOnLogin(STR_NO);
                }

                user = new User.Builder(user).withHashedPassword(isUser.getPassword()).build();
                return user;
            } else {
                // Otherwise userUpdate stores the password; isCreate false keeps a failed update
                // from deleting the account.
                return invokeFlowService(UPDATE_USER, user, false, isFirstTimePasswordChangeInvocation);
            }
        }
    }

    /**
     * This method deletes the user in Integration Server
     *
     * @param user
     * @throws Exception
     */
    @Override
    public void delete(User user) throws Exception {
        delete(user.getLoginId());
    }

    @Override
    public void delete(String userId) throws Exception {
        // The store is saved right after the deletion so the removal is written out.
        UserManager.deleteUser(userId);
        UserManager.save();
    }

    /**
     * Builds the service input from the model, runs the given wm.server.access service as the
     * caller, and turns a false success flag into a BadRequestException carrying the service's
     * message. On success it applies active to the stored account, saves, and returns the model
     * with the stored hash and the hidden password.
     */
    private User invokeFlowService(String flowService, User user, boolean isCreate, boolean isFirstLoginPasswordChange) throws Exception {
        IData userData = IDataFactory.create();
        IDataCursor idc = userData.getCursor();
        idc.insertAfter(STR_USERNAME, user.getLoginId());
        idc.insertAfter(STR_PASSWORD, user.getPassword());
        idc.insertAfter("active", user.isActive());
        idc.insertAfter("allowDigestAuth", user.isAllowDigestAuth());
        // changeOnLogin=No is sent only for Administrator during a first-login password change.
        if ("Administrator".equals(user.getLoginId()) && isFirstLoginPasswordChange) {

            idc.insertAfter(STR_CHANGE_ON_LOGIN, STR_NO);

        }

        InvokeState is = InvokeState.getCurrentState();
        // With no invoke state yet, or with the thread still running as the Default user, a
        // present hash replaces the plain password in the model.
        if (is == null) {
            is = new InvokeState();
            InvokeState.create();
            InvokeState.setCurrentState(is);

            //No invoke state yet, so use the hashed password if present
            if (user.getHashedPassword() != null) {
                user = new User.Builder(user).withPassword(user.getHashedPassword()).build();
            }
        } else {
            //The current user is still the Default user, so use the hashed password if present
            if (InvokeState.getCurrentUser() != null && InvokeState.getCurrentUser().getName().equalsIgnoreCase(STR_DEFAULT) && user.getHashedPassword() != null) {
                user = new User.Builder(user).withPassword(user.getHashedPassword()).build();
            }
        }
        // Overwrites the password inserted above, because the model may have been rebuilt with the
        // hash.
        IDataUtil.put(idc, STR_PASSWORD, user.getPassword());
        InvokeState.setCurrentUser(UserManager.getUser(user.getCaller()));

        // Checked before the invoke so that a failed create can tell whether it added the entry
        // itself.
        boolean userExisted = UserManager.getUser(user.getLoginId()) != null;
        Service.doInvoke(NSName.create(flowService), userData);

        idc.destroy();
        // A new cursor is taken after the invoke to read the success and message outputs from the
        // same IData.
        idc = userData.getCursor();

        boolean isSuccess = IDataUtil.getBoolean(idc, STR_SUCCESS);
        if (!isSuccess) {
            String message = IDataUtil.getString(idc, STR_MESSAGE);
            // A failed create deletes the login id again unless it existed before, so no entry is
            // left behind for a user that was not saved.
            if (isCreate && !userExisted) {
                String logMessage = "Deleting user " + user.getLoginId() + "as save failed with " + message;
                LOGGER.debugString(() -> logMessage);
                UserManager.deleteUser(user.getLoginId());
            }

            throw new BadRequestException(message);
        }
        // The stored hash is read back only when the account exists; active is applied again and
        // the user store saved.
        com.wm.app.b2b.server.User isUser = UserManager.getUser(user.getLoginId());
        if (isUser != null) {
            isUser.setEnabled(user.isActive());
            user = new User.Builder(user).withHashedPassword(isUser.getPassword()).build();
            UserManager.save();
        }
        // The returned model holds the hidden password rather than the one sent to the service.
        user = new User.Builder(user).withPassword(user.getHiddenPassword()).build();

        return user;
    }

    @Override
    public String getCurrentInvokingUser() throws Exception {
        // With no current user an empty string is returned, not null.
        if (InvokeState.getCurrentUser() == null) {
            return "";
        }
        return InvokeState.getCurrentUser().getName();
    }

    @Override
    public void setCurrentInvokingUser(String userName) throws Exception {
        // An empty name means Default, and a name with no stored account also falls back to the
        // Default account.
        if (StringUtils.isEmpty(userName)) {
            userName = "Default";
        }
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState == null) {
            invokeState = new InvokeState();
            InvokeState.setCurrentState(invokeState);
        }
        com.wm.app.b2b.server.User user = UserManager.getUser(userName);
        if (user == null) {
            user = UserManager.getUser("Default");
        }
        invokeState.setUser(user);
    }


    /**
     * Tests the user against each access profile by name and returns the matching profile objects
     * in the manager's order.
     */
    public List<AccessProfile> getAccessProfileObjects(String user) {
        AccessProfileManager aclManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        List<AccessProfile> allAcls = aclManager.getAll();

        ISAuthorizationManager authMgr = (ISAuthorizationManager) ConfigProvider.getInstance().getBeanProvider().getBean("authorizationManager");
        List<AccessProfile> accessProfiles = new ArrayList<>();
        for (AccessProfile acl : allAcls) {
            String aclName = acl.getName();
            if (authMgr.isUserInAccessProfile(user, Collections.singletonList(aclName))) {
                accessProfiles.add(acl);

            }
        }
        return accessProfiles;

    }


    /**
     * Returns the stored account's changeOnLogin value, or No when no account has this login id.
     */
    public static String getChangePasswordOnLoginForUser(String userLoginId){
        com.wm.app.b2b.server.User user = UserManager.getUser(userLoginId);
        if(user!=null){
            return user.getChangeOnLogin();
        }
        return STR_NO;
    }

}
