/*
 * pendingApplication enables approval for createApplication in a given mode, creates an
 * application as requester1 and picks out its pending request. Each test then switches the current
 * user to approvers and checks when the application appears. approvals, applications and appId are
 * set in pendingApplication and read by the tests and by restore. restore removes the approval
 * configuration and puts back the invoke state that was current when the instance was built.
 */
package com.zallador.apigateway.approval.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.EmailConfiguration;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * An application created by a user who needs approval waits as a pending request until the approvers of the
 * "Administrators" team approve it.
 */
class ApprovalManagerImplTest {

    private ApprovalManager approvals;

    private ApplicationManager applications;

    private String appId;

    /**
     * Taken when JUnit builds the instance, which by default happens once per test method, so each
     * test restores the state that was current before it.
     */
    private final InvokeState previous = InvokeState.getCurrentState();

    /** Application creation needs no approval again. */
    @AfterEach
    void restore() throws Exception {
        approvals.deleteApprovalConfiguration("createApplication");
        InvokeState.setCurrentState(previous);
    }

    @Test
    void approvingAPendingApplicationCreatesIt() throws Exception {
        ApprovalRequest pending = pendingApplication("anyone");
        assertEquals("pending", pending.getStatus());

        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        approvals.approve(pending.getId(), "fine");

        // Approval creates the application and removes the request, so getRequest gives null.
        assertNotNull(applications.getApplication(appId));
        assertNull(approvals.getRequest(pending.getId()));
    }

    /** In everyone mode the request stays pending until the last approver has approved. */
    @Test
    void everyoneModeWaitsForEveryApprover() throws Exception {
        user("approver2");
        // Adding approver2 to API-Gateway-Administrators is what gives the request a second
        // approver besides Administrator, as the next assertion checks.
        UserManager.getUser("approver2").add(UserManager.getGroup("API-Gateway-Administrators"));
        ApprovalRequest pending = pendingApplication("everyone");
        assertEquals(2, pending.getApprovers().size());

        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        approvals.approve(pending.getId(), "fine");
        // One approval out of two keeps the request and does not yet create the application.
        assertNotNull(approvals.getRequest(pending.getId()));
        assertNull(applications.getApplication(appId));

        InvokeState.setCurrentUser(UserManager.getUser("approver2"));
        approvals.approve(pending.getId(), "fine too");
        assertNull(approvals.getRequest(pending.getId()));
        assertNotNull(applications.getApplication(appId));
    }

    /** Approval is enabled for application creation; requester1 creates an application, which is not saved yet. */
    private ApprovalRequest pendingApplication(String mode) throws Exception {
        GatewayStart.behindLicenceCheck();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        approvals = beans.getBean("approvalManager");
        applications = beans.getBean("applicationManager");
        ApprovalConfiguration config = new ApprovalConfiguration();
        config.setEventType("createApplication");
        config.setIsEnabled(true);
        config.setApprovalMode(mode);
        config.setApproversGroupId("Administrators");
        config.setApprovedEmailConfiguration(new EmailConfiguration());
        config.setRejectedEmailConfiguration(new EmailConfiguration());
        config.setInitiateApprovalRequestEmailConfiguration(new EmailConfiguration());
        approvals.saveApprovalConfigurations(config);

        user("requester1");
        // A new InvokeState becomes current so requester1 is set on it, not on the state that
        // restore puts back.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("requester1"));
        Application app = new Application();
        app.setName("Pending " + mode);
        applications.createApplication(app, null, false, false);

        // Creation was held for approval, so the application has an id but nothing is stored under
        // it yet.
        assertNull(applications.getApplication(app.getApplicationID()));
        appId = app.getApplicationID();
        // Other requests of requester1 are told apart by this application's id in the request
        // payload; exactly one must match.
        List<ApprovalRequest> pending = approvals.getAllRequests(Map.of("requestorId", "requester1")).stream()
                .filter(r -> r.getApprovalEventPayloadAsString().contains(appId)).collect(Collectors.toList());
        assertEquals(1, pending.size());
        return pending.get(0);
    }

    /** A user of the host with its gateway record, as the start makes the default users. */
    private static void user(String loginId) {
        // Adds the user only when the host lacks it, so a repeat call in the same run does
        // nothing.
        if (UserManager.getUser(loginId) == null) {
            UserManager.addUser(loginId);
            // The gateway record uses the login id as its id and is saved under its entity id
            // through the user manager's own persistence handler.
            User user = new User.Builder().withId(loginId).withLoginId(loginId).withActive(true).build();
            ((com.zallador.apigateway.core.manager.UserManager) BeanConfigUtil.getInstance().getBean("userManager"))
                    .getPersistenceHandler().saveEntity(user.getEntityId(), user);
        }
    }
}
