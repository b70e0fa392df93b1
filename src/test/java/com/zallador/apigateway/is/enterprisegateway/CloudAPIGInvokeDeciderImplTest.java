/*
 * Replaces the cloud login processor with a stub that returns a user named cloudDev for any URL
 * and credentials. It then sends a request with Basic credentials through
 * CloudAPIGInvokeDeciderImpl and checks that the decider accepts the request and switches the
 * current user to cloudDev. The login URL property, the invoke state and the bean's login
 * processor are all restored in a finally block, so later tests see the server as it was.
 */
package com.zallador.apigateway.is.enterprisegateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.auth.connection.CloudThirdPartyLoginVerifier;
import com.zallador.apigateway.auth.connection.ThirdPartyLoginProcessor;
import com.zallador.apigateway.auth.model.ic.UserInfo;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

/** A cloud request with Basic credentials: checked at the cloud's login URL, then run as the cloud user. */
class CloudAPIGInvokeDeciderImplTest {

    @Test
    void requestRunsAsTheCloudUser() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Adds a local user named cloudDev, the same name the stubbed login returns.
        UserManager.addUser("cloudDev");
        UserInfo info = new UserInfo();
        info.setUser_name("cloudDev");
        // The stub ignores its arguments, so the password in the header is never checked against
        // anything.
        CloudThirdPartyLoginVerifier.registerLoginProcessor((url, name, password) -> info);
        // setProperty returns the earlier value, or null when there was none; the finally block
        // uses it to restore or clear the property.
        String before = System.setProperty("watt.cloudthirdpartylogin.url", "http://127.0.0.1:1/login");
        InvokeState state = InvokeState.create();
        InvokeState.setCurrentState(state);
        try {
            HttpHeader header = new HttpHeader(HttpHeader.REQUEST, HttpHeader.getRequestType("GET"), "/rest/apigateway/apis");
            header.addField("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("cloudDev:pw".getBytes(StandardCharsets.UTF_8)));
            // Wraps the header in an HTTP state bound to the current invoke state. The request has
            // no body.
            HTTPState http = new HTTPState(state, new HTTPRequest(header, null), null, "HTTP", "127.0.0.1", 5555, "127.0.0.1");
            assertTrue(new CloudAPIGInvokeDeciderImpl().isAPIGInvoke(http));
            // The decider replaced the user of the current invoke state with the one the login
            // returned.
            assertEquals("cloudDev", InvokeState.getCurrentUser().getName());
        } finally {
            InvokeState.setCurrentState(null);
            if (before == null) {
                System.clearProperty("watt.cloudthirdpartylogin.url");
            } else {
                System.setProperty("watt.cloudthirdpartylogin.url", before);
            }
            // Puts back the login processor taken from the Spring bean, so later tests do not hit
            // the stub.
            CloudThirdPartyLoginVerifier.registerLoginProcessor(
                    (ThirdPartyLoginProcessor) BeanConfigUtil.getInstance().getBean("icLoginResponseProcessorInitializer"));
        }
    }
}
