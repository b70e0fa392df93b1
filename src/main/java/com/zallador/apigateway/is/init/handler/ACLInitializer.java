/*
 * Creates missing Integration Server user groups and ACLs at startup from two configured maps,
 * where each map value is a list of names split by the value separator. initialize builds the
 * groups before the ACLs, so an ACL can allow a group created in the same run. An exception from
 * either step is logged and ends the run, so a failure while building groups also skips the ACL
 * step. Groups that already exist are left alone. A missing ACL is created, and an existing one
 * only gains allowed groups it lacks.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

/**
 * This is the handler class to initialize the default ACL group.<br>
 *
 */
public class ACLInitializer implements Initializer {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ACLInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Maps a group name to the user ids that go into it. It must be set before initialize, because
     * prepareDefaultGroups reads it with no null check.
     */
    private Map<String, String> groupUsersMap;

    /**
     * Maps an ACL name to the group names it allows. If it is null or empty, the ACL step is
     * skipped.
     */
    private Map<String, String> aclGroupsMap;

    /**
     * StringTokenizer treats each character of this value as a delimiter. For example, ",;" splits
     * "a;b,c" into a, b and c, and empty tokens between adjacent delimiters are dropped.
     */
    private String valueSeperator = ",";

    @Override
    public void initialize() {
        try {
            prepareDefaultGroups();
            prepareDefaultACLs();
        }
        catch (Exception e) {
            // The logged exception is not rethrown, so the caller of initialize never sees a setup
            // failure.
            LOG_RES.logger().error("0003.0058", e);
        }
    }

    /**
     * This method creates the default groups in the IS user repository if they
     * do not exits.
     *
     * @throws Exception
     */
    private void prepareDefaultGroups() throws Exception {
        for (Iterator<Map.Entry<String, String>> iterator = groupUsersMap.entrySet().iterator(); iterator.hasNext();) {
            Entry<String, String> entry = iterator.next();
            String groupName = entry.getKey();
            String userIds = entry.getValue();
            createGroupIfNotExists(groupName, userIds);
        }
    }

    /**
     * This method creates the group with the given name if not already exists
     * and updates the group with the user information if specified.
     *
     * @param groupName
     * @param users
     * @throws Exception
     */
    private void createGroupIfNotExists(String groupName, String users) throws Exception {
        boolean isSaveRequired = false;
        Group group = UserManager.getGroup(groupName);
        // A group that already exists is not touched, even if the map lists users that are not in
        // it yet.
        if (group == null) {
            group = UserManager.addGroup(groupName);
            isSaveRequired = true;

            if (users != null && !"".equals(users.trim())) {
                StringTokenizer tokenizer = new StringTokenizer(users, valueSeperator);
                while (tokenizer.hasMoreTokens()) {
                    String userId = tokenizer.nextToken();
                    User user = UserManager.getUser(userId);
                    // User ids that are not in the user repository are skipped without any log.
                    if (user != null) {
                        group.add(user);
                    }
                }
            }
        }

        // The repository is saved only when a group was added here.
        if (isSaveRequired) {
            UserManager.save();
        }

    }
    
    /**
     * This method creates the default ACLs.
     *
     * @throws Exception
     */
    private void prepareDefaultACLs() throws Exception {

        if (aclGroupsMap != null && !aclGroupsMap.isEmpty()) {
            boolean isSaveRequired = false;
            for (Iterator<Map.Entry<String, String>> iterator = aclGroupsMap.entrySet().iterator(); iterator.hasNext();) {
                Entry<String, String> entry = iterator.next();
                ACLGroup aclGroup = ACLManager.getGroup(entry.getKey());
                String groupNames = entry.getValue();
                // A null value is handled like an empty list.
                if (groupNames == null) {
                    groupNames = "";
                }
                // Built once before the branch; whichever branch runs reads this tokenizer.
                StringTokenizer tokenizer = new StringTokenizer(groupNames, valueSeperator);

                if (aclGroup == null) {

                    Group[] allow = null;
                    Group[] deny = new Group[0];

                    // A blank list creates the ACL with no allowed and no denied groups.
                    if ("".equals(groupNames.trim())) {
                        allow = new Group[0];
                    }
                    else {
                        // The array is sized for every token and then cut to the groups found. For
                        // "a,b,c" where b does not exist, the length is 3, index ends at 2, and
                        // copyOf leaves [a, c].
                        allow = new Group[tokenizer.countTokens()];

                        int index = 0;
                        while (tokenizer.hasMoreTokens()) {
                            String groupName = tokenizer.nextToken();
                            Group group = UserManager.getGroup(groupName);
                            if (group != null) {
                                allow[index++] = group;
                            }
                        }
                        allow = Arrays.copyOf(allow, index);

                    }
                    ACLManager.addGroup(entry.getKey(), allow, deny);
                }
                else {
                    if ("".equals(groupNames.trim())) {
                        // An existing ACL with a blank list is left unchanged.
                        continue;
                    }

                    while (tokenizer.hasMoreTokens()) {
                        String groupName = tokenizer.nextToken();
                        // The allow list is read again for each token, and its elements are cast
                        // to String group names.
                        Enumeration allowList = aclGroup.getAllowList();
                        boolean isGroupExists = false;

                        while (allowList.hasMoreElements()) {
                            String grpName = (String) allowList.nextElement();
                            // A group counts as already allowed only on an exact name match.
                            if (grpName.equals(groupName)) {
                                isGroupExists = true;
                                break;
                            }
                        }

                        if (!isGroupExists) {
                            // A listed group that is missing from the user repository is not
                            // added.
                            Group group = UserManager.getGroup(groupName);
                            if (group != null) {
                                aclGroup.addAllow(group);
                                isSaveRequired = true;
                            }
                        }
                    }
                }
            }

            // One save covers every ACL extended in the loop.
            if (isSaveRequired) {
                ACLManager.save();
            }
        }

    }

    public String getValueSeperator() {
        return valueSeperator;
    }

    public void setValueSeperator(String valueSeperator) {
        this.valueSeperator = valueSeperator;
    }

    public Map<String, String> getAclGroupsMap() {
        return aclGroupsMap;
    }

    public void setAclGroupsMap(Map<String, String> aclGroupsMap) {
        this.aclGroupsMap = aclGroupsMap;
    }

    public Map<String, String> getGroupUsersMap() {
        return groupUsersMap;
    }

    public void setGroupUsersMap(Map<String, String> groupUsersMap) {
        this.groupUsersMap = groupUsersMap;
    }

}
