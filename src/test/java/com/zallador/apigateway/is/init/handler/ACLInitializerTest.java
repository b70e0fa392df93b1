/*
 * Checks that a rerun of the ACL initializer with a longer allowed-group list still adds a group
 * whose name is contained in one already allowed. Here aclTestOps is part of aclTestOpsAdmins.
 */
package com.zallador.apigateway.is.init.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.UserManager;

class ACLInitializerTest {

    @Test
    void aGroupWhoseNameIsPartOfAnAllowedGroupIsStillAddedToAnExistingACL() {
        ACLInitializer initializer = new ACLInitializer();
        initializer.setGroupUsersMap(Map.of("aclTestOps", "", "aclTestOpsAdmins", ""));
        initializer.setAclGroupsMap(Map.of("aclTestACL", "aclTestOpsAdmins"));
        // The first run leaves aclTestACL allowing only aclTestOpsAdmins, so the second run works
        // on an ACL that already exists.
        initializer.initialize();
        initializer.setAclGroupsMap(Map.of("aclTestACL", "aclTestOpsAdmins,aclTestOps"));
        initializer.initialize();
        assertTrue(ACLManager.getGroup("aclTestACL").allows(UserManager.getGroup("aclTestOps")));
    }
}
