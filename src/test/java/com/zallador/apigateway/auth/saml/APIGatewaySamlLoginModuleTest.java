/*
 * Tests that the gateway's SAML login modules, once the host's side of a login is done, hand the
 * user and its groups to the gateway through commit. The first test leaves a security token in the
 * shared state and calls only commit, then checks the gateway user's group memberships. The second
 * test plays the cloud login service on a local HTTP server and drives login and commit of the
 * cloud module, for one accepted and one refused password. Each test needs the gateway started
 * behind its licence check and runs on a fresh invoke state that is restored afterwards.
 */
package com.zallador.apigateway.auth.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/**
 * The SAML login modules' commit hands the user and its groups to the listeners the startup registered (UserSyncIntializer).
 */
class APIGatewaySamlLoginModuleTest {

    private final InvokeState previous = InvokeState.getCurrentState();

    @BeforeEach
    void start() throws Exception {
        // Brings the gateway up, so the beans looked up below exist when the modules call into
        // them.
        GatewayStart.behindLicenceCheck();
        // The module calls run on a fresh invoke state rather than on whatever state the test
        // thread carried; restore puts the old one back.
        InvokeState.setCurrentState(new InvokeState());
    }

    @AfterEach
    void restore() {
        InvokeState.setCurrentState(previous);
    }

    /** A group of the token is mapped by saml_groups_mapping.xml, and the user joins the gateway group of that name. */
    @Test
    void commitMapsTheTokenGroupsToGatewayGroups() throws Exception {
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        IConfigurationManager configs = beans.getBean("configManager");
        // The samlsso configuration has an empty attributeToGroupMap, so the group the user ends
        // up in below comes from the token's group principal.
        configs.save(new Configuration("samlsso", null, null, Map.of("groupMapping", Map.of("attributeToGroupMap", Map.of()))));
        // A token with a user principal, one group principal and an email attribute; commit reads
        // it from the shared state under the key "SagSecurityToken".
        SagSecurityToken token = new SagSecurityToken(new SagUserPrincipal("jdoe", null), null,
                new SagGroupPrincipal[] {new SagGroupPrincipal("apigateway-providers", null)}, Map.of("email", "jdoe@127.0.0.1"));
        // The host's SAML module has checked the assertion and left its token in the shared state.
        Map<String, Object> shared = new HashMap<>(Map.of("SagSecurityToken", token));
        APIGatewaySamlLoginModule module = new APIGatewaySamlLoginModule();
        module.initialize(new Subject(), null, shared, Map.of());
        // login is never called: this commit works from the token alone.
        module.commit();

        // getId fails with a NullPointerException, failing the test, if commit created no gateway
        // user for this login id.
        String userId = ((UserManager) beans.getBean("userManager")).getUserFromLoginId("jdoe").getId();
        GroupManager groups = beans.getBean("groupManager");
        assertTrue(groups.getGroupFromName("API-Gateway-Providers").getUserIds().contains(userId));
        // Besides the mapped group, the user is also expected in the Everybody group.
        assertTrue(groups.getGroupFromName("Everybody").getUserIds().contains(userId));
    }

    /**
     * The cloud module's basic login asks the login service of watt.cloudthirdpartylogin.url (played on 127.0.0.1) through
     * the processor the startup registered: its user object is kept and commit puts the user in its access profile's
     * group; a login the service refuses is refused.
     */
    @Test
    void cloudLoginAsksTheLoginServiceAndPutsTheUserInItsAccessProfileGroup() throws Exception {
        // The only Authorization header the fake service accepts: HTTP Basic with the Base64 of
        // "user:password".
        String accepted = "Basic " + Base64.getEncoder().encodeToString("cloudy:secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        HttpServer loginService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loginService.createContext("/login", exchange -> {
            // The user object the module keeps; access_profile_id names the group that commit adds
            // the user to.
            byte[] body = ("{\"integration\":{\"serviceData\":{\"userInfo\":{\"user_name\":\"cloudy\","
                    + "\"access_profile_id\":\"cloud-profile\",\"api_cloud_permission\":\"1\"}}}}").getBytes(StandardCharsets.UTF_8);
            boolean known = accepted.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 tells HttpServer that no body follows, so the refused case sends a
            // bare 401.
            exchange.sendResponseHeaders(known ? 200 : 401, known ? body.length : -1);
            exchange.getResponseBody().write(known ? body : new byte[0]);
            exchange.close();
        });
        loginService.start();
        // The URL is built from the port actually bound, because the server was started on port 0.
        System.setProperty("watt.cloudthirdpartylogin.url", "http://127.0.0.1:" + loginService.getAddress().getPort() + "/login");
        try {
            Subject subject = new Subject();
            APIGatewayCloudSamlLoginModule module = new APIGatewayCloudSamlLoginModule();
            // The module reads its user and password from the shared state under "SagCredentials".
            module.initialize(subject, null, new HashMap<>(Map.of("SagCredentials", ISCredentials.create("cloudy", "secret".toCharArray()))), Map.of());
            assertTrue(module.login());
            assertTrue(module.commit());
            assertEquals("cloudy", subject.getPrincipals().iterator().next().getName());
            // The host's UserManager is written out in full because the gateway's UserManager is
            // the one imported.
            assertTrue(com.wm.app.b2b.server.UserManager.getUser("cloudy").hasMember("cloud-profile"));

            APIGatewayCloudSamlLoginModule refused = new APIGatewayCloudSamlLoginModule();
            refused.initialize(new Subject(), null, new HashMap<>(Map.of("SagCredentials", ISCredentials.create("cloudy", "wrong".toCharArray()))), Map.of());
            // The wrong password gets a 401 from the service, so login returns false.
            assertFalse(refused.login());
        } finally {
            // Clearing the property and stopping the server in finally keeps a failed assertion
            // from leaving either behind for other tests.
            System.clearProperty("watt.cloudthirdpartylogin.url");
            loginService.stop(0);
        }
    }
}
