/*
 * Runs the user, group and team (access profile) handlers end to end against the host's user
 * manager and ACLs. Users are created, linked to groups and teams, updated, given new passwords
 * and deleted. Other cases check refused changes on duplicate, reserved or malformed names. aclsOf
 * runs the ACL handler on a ServerThread whose session belongs to the given user, so the answer is
 * that user's.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;

class UmcResourceHandlersTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void userJoinsGroupAndTeamAndGetsItsAccess() throws Exception {
        String userId = (String) call(ResourceType.USER, "POST", "loginId", "umcUser1", "password", "Secret1!",
                "firstName", "Una").get("id");
        // The group is created with the user as its member, and the team lists the group with
        // privilege "1". This is the chain through which the team's ACL reaches the user.
        String groupId = (String) call(ResourceType.GROUP, "POST", "name", "umcGroup1", "userIds",
                new String[] {userId}).get("id");
        String teamId = (String) call(ResourceType.ACCESS_PROFILE, "POST", "name", "umcTeam1", "groupIds",
                new String[] {groupId}, "privilege", "1").get("id");
        try {
            // The host knows the user, its group and the team's ACL, which now allows the user.
            assertEquals("Secret1!", UserManager.getUser("umcUser1").getPassword());
            assertTrue(UserManager.getGroup("umcGroup1").hasMember("umcUser1"));
            IData acls = aclsOf("umcUser1");
            // acls is a bracketed list string. The regex finds umcTeam1 as a whole word anywhere
            // inside it, as in "[Default, umcTeam1]", and would not match "umcTeam10".
            assertTrue(IDataUtil.getString(acls.getCursor(), "acls").matches("\\[.*\\bumcTeam1\\b.*]"));
            assertEquals("1", IDataUtil.getString(acls.getCursor(), "privilege"));
            assertEquals(userId, IDataUtil.getString(acls.getCursor(), "id"));

            // The user's groups: its own and Everybody.
            IData user = ((IData[]) call(ResourceType.BUSINESS_SERVICE_USER, "GET", "$resourceID", userId)
                    .get("users"))[0];
            // The two groups are umcGroup1 and Everybody.
            assertEquals(2, ((IData[]) IDataUtil.get(user.getCursor(), "groups")).length);

            // The PUT sends loginId and password again along with the new firstName.
            call(ResourceType.USER, "PUT", "$resourceID", userId, "loginId", "umcUser1", "password", "Secret1!",
                    "firstName", "Ursula", "active", true);
            assertEquals("Ursula", IDataUtil.getString(((IData[]) call(ResourceType.USER, "GET", "$resourceID",
                    userId).get("users"))[0].getCursor(), "firstName"));
            // newPassword is sent Base64-encoded from UTF-8 bytes.
            call(ResourceType.USER, "PUT", "$resourceID", userId, "$path", "changePassword", "newPassword",
                    Base64.getEncoder().encodeToString("Other2!".getBytes("UTF-8")));
            assertEquals("Other2!", UserManager.getUser("umcUser1").getPassword());

            HandlerCall team = call(ResourceType.ACCESS_PROFILE, "PUT", "$resourceID", teamId, "name", "umcTeam1",
                    "description", "renamed", "groupIds", new String[] {groupId}, "privilege", "1");
            assertEquals("renamed", team.get("description"));
        } finally {
            // Deletes run team, then group, then user, the reverse of how each one named the
            // previous. Each delete must answer 204.
            assertEquals(204, call(ResourceType.ACCESS_PROFILE, "DELETE", "$resourceID", teamId).status);
            assertEquals(204, call(ResourceType.GROUP, "DELETE", "$resourceID", groupId).status);
            assertEquals(204, call(ResourceType.USER, "DELETE", "$resourceID", userId).status);
        }
        // After the deletes, neither the host user nor the team's ACL group is left.
        assertNull(UserManager.getUser("umcUser1"));
        assertNull(ACLManager.getGroup("umcTeam1"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.USER, "GET", "$resourceID", userId));
    }

    @Test
    void refusedChangesOfUsersGroupsAndTeams() throws Exception {
        String userId = (String) call(ResourceType.USER, "POST", "loginId", "umcUser2", "password", "Secret1!")
                .get("id");
        try {
            // A second user with an existing loginId is refused.
            assertThrows(BadRequestException.class,
                    () -> call(ResourceType.USER, "POST", "loginId", "umcUser2", "password", "x"));
            // A user without a password is refused.
            assertThrows(BadRequestException.class, () -> call(ResourceType.USER, "POST", "loginId", "umcUser3"));
            // The loginId of an existing user cannot be changed by PUT.
            assertThrows(BadRequestException.class, () -> call(ResourceType.USER, "PUT", "$resourceID", userId,
                    "loginId", "umcOther", "password", "Secret1!"));
            // A blank new password is refused.
            assertThrows(BadRequestException.class, () -> call(ResourceType.USER, "PUT", "$resourceID", userId,
                    "$path", "changePassword", "newPassword", " "));
        } finally {
            call(ResourceType.USER, "DELETE", "$resourceID", userId);
        }
        assertNull(UserManager.getUser("umcUser3"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.USER, "PUT", "$resourceID", "noSuchUser",
                "loginId", "x", "password", "y"));
        // Reserved names are refused: the Administrator user, the Everybody group, a group named
        // teamAdminUsersGroupX, and the Default team. A team name containing markup is also
        // refused.
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.USER, "DELETE", "$resourceID", "Administrator"));
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.GROUP, "PUT", "$resourceID", "Everybody", "name", "Everybody"));
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.GROUP, "POST", "name", "teamAdminUsersGroupX"));
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.ACCESS_PROFILE, "PUT", "$resourceID", "Default", "name", "Default"));
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.ACCESS_PROFILE, "POST", "name", "<b>team</b>"));
        assertThrows(NotFoundException.class,
                () -> call(ResourceType.ACCESS_PROFILE, "GET", "$resourceID", "noSuchTeam"));
    }

    /** Deleting a user that does not exist is answered 404, not 204. */
    @Test
    void deletingAnUnknownUserIsNotFound() throws Exception {
        assertThrows(NotFoundException.class, () -> call(ResourceType.USER, "DELETE", "$resourceID", "noSuchUser"));
    }

    /** A user with the login id of a host user is refused, and the host user stays. */
    @Test
    void loginIdOfAHostUserIsRefusedAndTheHostUserStays() throws Exception {
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.USER, "POST", "loginId", "Developer", "password", "Secret1!"));
        assertNotNull(UserManager.getUser("Developer"));
    }

    /** GET /acls as the user, in a session of that user. */
    private static IData aclsOf(String login) throws Exception {
        IData pipeline = IDataFactory.create();
        // The lambda cannot throw checked exceptions, so any failure is kept in this one-element
        // array and rethrown after join.
        Exception[] failure = new Exception[1];
        ServerThread thread = new ServerThread(() -> {
            try {
                ((RestResourceHandlerFactory) BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory"))
                        .getResourceHandler(ResourceType.ACLS).handleGetRequest(pipeline);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // The session carries the user looked up by login, so the ACL handler runs as that user.
        thread.getInvokeState().setSession(new Session("acls", 60000, UserManager.getUser(login)));
        thread.start();
        // Joining before the pipeline is read makes sure the handler has finished writing into it.
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return pipeline;
    }
}
