/*
 * Runs a full SAML sign-in: the samlsso configuration is set through the REST configuration
 * resource with identity-provider metadata, then unsigned assertions built as strings go through
 * the module's login and commit. Three sign-ins are tried: one with a foreign issuer, one whose
 * validity has already ended, and one that should pass. Only the last one may succeed and create a
 * gateway user. That user is expected in the API-Gateway-Providers group, and the two refused
 * logins leave no user behind.
 */
package com.zallador.apigateway.auth.saml;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A SAML sign-in: the host calls the gateway's SAML login module with the assertion, which passes when its issuer is
 * the identity provider of the samlsso configuration (set through REST) and it is within its dates; the module's commit
 * puts the user into the gateway groups that saml_groups_mapping.xml maps the assertion's groups to.
 */
class SamlSignInTest {

    /**
     * The entityID given in the metadata, and the issuer the accepted assertion must carry.
     */
    private static final String IDP = "http://127.0.0.1/idp";

    /**
     * NotBefore is set 900 seconds before NotOnOrAfter: with now+600 the window runs from now-300
     * to now+600 and holds the present; with now-1 it runs from now-901 to now-1 and has already
     * ended.
     */
    private static String assertion(String issuer, String user, Instant notOnOrAfter) {
        return "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Issuer>" + issuer
                + "</saml:Issuer><saml:Subject><saml:NameID>" + user + "</saml:NameID></saml:Subject><saml:Conditions NotBefore=\""
                + notOnOrAfter.minusSeconds(900) + "\" NotOnOrAfter=\"" + notOnOrAfter + "\"/><saml:AttributeStatement>"
                + "<saml:Attribute Name=\"groups\"><saml:AttributeValue>apigateway-providers</saml:AttributeValue></saml:Attribute>"
                + "</saml:AttributeStatement></saml:Assertion>";
    }

    /** As the host calls its SAML login modules: the credentials in the shared state, then login and commit. */
    private static boolean signIn(Subject subject, String assertion) throws Exception {
        // The assertion travels inside the credentials that the host puts in the shared state.
        ISCredentials credentials = new ISCredentials();
        credentials.setSamlAssertion(assertion);
        APIGatewaySamlLoginModule module = new APIGatewaySamlLoginModule();
        module.initialize(subject, null, new HashMap<>(Map.of("SagCredentials", credentials)), Map.of());
        // && means commit runs only after a successful login, so a refused assertion never reaches
        // the group mapping.
        return module.login() && module.commit();
    }

    @Test
    void assertionOfTheConfiguredIdentityProviderSignsTheUserInWithTheMappedGroups() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Metadata holding nothing but the entity descriptor; its entityID is what the assertion's
        // issuer is compared with.
        String metadata = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + IDP + "\"/>";
        // idpMetadataContent takes the metadata Base64-encoded, and groupAttributes names the
        // "groups" attribute whose value the assertion carries.
        call(ResourceType.CONFIGURATION, "PUT", "configId", "samlsso", "json", "{\"idpMetadataContent\":\""
                + Base64.getEncoder().encodeToString(metadata.getBytes(StandardCharsets.UTF_8))
                + "\",\"groupMapping\":{\"groupAttributes\":[\"groups\"],\"attributeToGroupMap\":{}}}");
        Subject subject = new Subject();
        Instant later = Instant.now().plusSeconds(600);
        InvokeState previous = InvokeState.getCurrentState();
        // The sign-ins run on a fresh invoke state, and the finally block restores the previous
        // one even when an assertion fails.
        InvokeState.setCurrentState(new InvokeState());
        try {
            // The issuer differs from the configured entityID, so login fails.
            assertFalse(signIn(new Subject(), assertion("http://127.0.0.1/other-idp", "samlStranger", later)));
            // NotOnOrAfter is one second in the past, so the assertion has expired.
            assertFalse(signIn(new Subject(), assertion(IDP, "samlLate", Instant.now().minusSeconds(1))));
            assertTrue(signIn(subject, assertion(IDP, "samlUser", later)));
        } finally {
            InvokeState.setCurrentState(previous);
        }

        // The subject's principal takes its name from the assertion's NameID.
        assertEquals("samlUser", subject.getPrincipals().iterator().next().getName());
        UserManager users = BeanConfigUtil.getInstance().getBean("userManager");
        GroupManager groups = BeanConfigUtil.getInstance().getBean("groupManager");
        assertTrue(groups.getGroupFromName("API-Gateway-Providers").getUserIds().contains(users.getUserFromLoginId("samlUser").getId()));
        // Refused sign-ins must not create a gateway user.
        assertNull(users.getUserFromLoginId("samlStranger"));
        assertNull(users.getUserFromLoginId("samlLate"));
    }
}
