/*
 * Keeps Integration Server groups in step with gateway Group objects through the IS UserManager.
 * create adds a new IS group, and update either creates the group or re-syncs the members of the
 * existing one. The delete methods remove the group by name and save. The sync turns the group's
 * user IDs into gateway users, drops IDs whose user no longer exists and collects login IDs. It
 * then removes IS members missing from those login IDs, adds the resolved users that exist in IS,
 * and saves the UserManager.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.umc.ISGroupManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.UserManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Implementation class for IS group manager
 */
public class ISGroupManagerImpl implements ISGroupManager {

    private static final PGLoggingResources logRes = new PGLoggingResources(ISGroupManagerImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void create(Group group) throws Exception {
        // A null result from addGroup is reported as a bad request; nothing is added or saved in
        // that case.
        com.wm.app.b2b.server.Group isGroup = UserManager.addGroup(group.getName());
        if (isGroup == null) {
            throw new BadRequestException("Group with name " + group.getName() + " already exist or invalid group name ");
        }
        addNewUsersAndRemoveUnAssignedUsers(group, isGroup);
    }

    @Override
    public void update(Group group) throws Exception {
        // A null group is ignored without error.
        if (group == null) {
            return;
        }
        com.wm.app.b2b.server.Group isGroup = UserManager.getGroup(group.getName());
        if (isGroup == null) {
            create(group);
        } else {
            addNewUsersAndRemoveUnAssignedUsers(group, isGroup);
        }
    }

    public void delete(Group group) throws Exception {
        delete(group.getName());
    }

    public void delete(String groupName) throws Exception {
        UserManager.deleteGroup(groupName);
        // Deletion is written out at once by saving the UserManager.
        UserManager.save();
    }

    /**
     * adding new users to IS group and remove the unassigned users from IS group
     *
     * @param group
     * @param isGroup
     */
    private void addNewUsersAndRemoveUnAssignedUsers(Group group, com.wm.app.b2b.server.Group isGroup) {
        // This list is changed in place by removeAll below, so the list held by the group itself
        // may shrink.
        List<String> userIds = group.getUserIds();
        List<String> userIdsTobeDeleted = new ArrayList<>();
        List<String> userLoginIdsTobeAdded = new ArrayList<>();
        List<User> usersTobeAdded = new ArrayList<>();

        if (userIds != null) {
            com.zallador.apigateway.core.manager.UserManager userManager = (com.zallador.apigateway.core.manager.UserManager) BeanConfigUtil.getInstance().getBean("userManager");

            for (String userId : userIds) {
                // IDs the gateway user manager cannot resolve are gathered for removal from the
                // group's ID list.
                User user = userManager.get(userId);
                if(user == null){
                    userIdsTobeDeleted.add(userId);
                    continue;
                }
                userLoginIdsTobeAdded.add(user.getLoginId());
                usersTobeAdded.add(user);
            }
            // Example: IDs [u1, u2, u3] where u2 no longer resolves leave [u1, u3], and the login
            // IDs of u1 and u3 are the ones kept in IS.
            userIds.removeAll(userIdsTobeDeleted);
            logRes.logger().traceString("userIds set to APIGwGroup in addNewUsersAndRemoveUnAssignedUsers(): "+userIds);
            group.setUserIds(userIds); // drop ids of users that no longer exist
            // The list is reused to collect IS members to remove. When userIds is null the login
            // list stays empty, so every current IS member is marked for removal.
            userIdsTobeDeleted = new ArrayList<>(); //init with empty
        }

        Enumeration membership = isGroup.membership();
        while (membership.hasMoreElements()) {
            String userId = (String) membership.nextElement();
            // Membership is compared by login ID. A member whose login is not among the resolved
            // users, such as one added in IS directly, is removed.
            if (!userLoginIdsTobeAdded.contains(userId)) {
                userIdsTobeDeleted.add(userId);
            }
        }

        logRes.logger().traceString("isGroup: "+group.getName()+" UserIDsToBeDeleted: "+userIdsTobeDeleted);
        logRes.logger().traceString("isGroup: "+group.getName()+" UserIDsToBeAdded: "+usersTobeAdded);

        // Removal runs before addition over disjoint sets. A single save then persists both, and a
        // failed save is only traced, never thrown.
        removeUsersFromISGroup(isGroup, userIdsTobeDeleted);
       addUsersInISGroup(isGroup,usersTobeAdded);
        boolean resp =  UserManager.save();
        if(resp){
            logRes.logger().traceString("user manager save successful");
        }else {
            logRes.logger().traceString("user manager save failed");
        }

    }

    /**
     * Adding users to given IS Group
     * @param group
     * @param users
     */
    private void addUsersInISGroup(com.wm.app.b2b.server.Group group, List<User> users) {
        // The try wraps the whole loop, so one exception stops adding the remaining users and is
        // only logged. Users missing in IS are skipped silently.
        try{
            for(User localUser : users){
                com.wm.app.b2b.server.User user = UserManager.getUser(localUser.getLoginId());
                if(user !=null){
                    logRes.logger().traceString("Retrieved user: "+localUser.getLoginId()+" from IS, User exist add to the IS group: "+group.getName());
                    group.add(user);
                }
            }
        }catch (Exception e){
            logRes.logger().errorString("Exception occurred while adding user to IS group: "+group.getName()+" "+e.getMessage());
        }

    }

    /**
     * remove the users from IS group
     *
     * @param group
     * @param userIds
     */
    private void removeUsersFromISGroup(com.wm.app.b2b.server.Group group, List<String> userIds) {
        // users are never removed from the 'Everybody' group
        if("Everybody".equals(group.getName())) {
            return;
        }
        // Login IDs unknown to IS are skipped; only existing IS users are removed from the group.
        for (String userId : userIds) {
            com.wm.app.b2b.server.User user = UserManager.getUser(userId);
            if (user != null) {
                logRes.logger().traceString("user removed from group: " + user.getName());
                group.remove(user);
            }
        }
    }

}
