/*
 * Runs the OpenID exchange services end to end. A JDK HttpServer on a free local port plays the
 * outside provider and serves its public key set at /jwks. The gateway, for its part, holds an
 * external auth server alias for that issuer, a JWT strategy on the alias, an API, a gateway scope
 * that maps the alias's orders.read to the API, and an application that uses the strategy and is
 * registered for the API. start builds these in that order, after GetJWTServiceTest.start sets up
 * the local signing key, and keeps their ids in static fields. stop removes them and restores the
 * local alias. The tests mint ID tokens with idToken and send requests through send, with or
 * without the application's API key.
 */
package com.zallador.apigateway.is.internalapi;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A client of the gateway trades the ID token of an outside OpenID provider (its key set served on 127.0.0.1) for a
 * gateway access token of the gateway scopes its application may use.
 */
class OpenIDServicesTest {

    /**
     * Serves the provider's key set; stop shuts it down first.
     */
    private static HttpServer provider;

    /**
     * The provider's signing key. idToken signs with it, and /jwks serves only its public half.
     */
    private static RSAKey providerKey;

    private static String issuer;

    /**
     * The ids kept from start, so stop can delete exactly what start created.
     */
    private static String aliasId;

    private static String strategyId;

    private static String apiId;

    private static String scopeId;

    /**
     * The alias name plus ":orders". Tests split at the colon to get the alias name back.
     */
    private static String scopeName;

    /**
     * Reloaded after registration and with its secrets filled in, so send can read its API key.
     */
    private static Application application;

    @BeforeAll
    static void start() throws Exception {
        // Calls the other class's setup directly. It starts the gateway and makes the local alias
        // sign with a generated key, and that key signs the exchanged tokens.
        GetJWTServiceTest.start(); // the local alias signs with the server's key
        // The kid provider-key is reused by the foreign-key case, so that only the signature
        // differs.
        providerKey = new RSAKeyGenerator(2048).keyID("provider-key").generate();
        // Port 0 lets the system pick a free port, which is read back below to build the issuer.
        provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/jwks", exchange -> {
            // Every request gets the same public JWK set, built from the single provider key.
            byte[] body = new JWKSet(providerKey.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        // The port is known only after the server is bound, so the issuer is built here.
        issuer = "http://127.0.0.1:" + provider.getAddress().getPort();
        // A random alias name keeps this run's objects apart from any others in the shared data
        // store.
        String aliasName = "oidc-" + UUID.randomUUID();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        asAdministrator();
        // An external alias with one scope, orders.read, that validates tokens locally against the
        // provider's issuer and its key set URI.
        AuthServerAlias alias = new AuthServerAlias.Builder().withName(aliasName)
                .withAuthServerType(AuthServerAlias.AuthServerType.EXTERNAL)
                .withScopes(Collections.singleton(new AuthServerAlias.Scope("orders.read", "reads orders")))
                .withLocalIntrospectionConfig(new AuthServerAlias.LocalIntrospectionConfig.Builder().withIssuer(issuer)
                        .withJwksuri(issuer + "/jwks").build()).build();
        ((AliasManager) beans.getBean("aliasManager")).createAlias(alias);
        aliasId = alias.getId();
        StrategyManager strategies = beans.getBean("strategyManager");
        // A JWT strategy on the new alias, with the alias name filling two of the constructor's
        // arguments. Its entity id is what ties the application to it.
        strategyId = strategies.createStrategy(new JWTRSAuthStrategy(null, aliasName, null, aliasName, null, null))
                .getEntityId();

        // Creates the API through the REST helper, with the alias name passed in.
        apiId = RestCalls.createApi(aliasName);
        scopeName = aliasName + ":orders";
        // POST creates a gateway scope with audience shop-client, applied to the new API and
        // requiring orders.read from the alias. The new scope's id is read from scope.id in the
        // answer.
        scopeId = value(call(ResourceType.GATEWAY_SCOPE, "POST", null, null, "scopeName", scopeName, "audience",
                "shop-client", "apiScopes", new String[] { apiId }, "requiredAuthScopes",
                new Object[] { doc("authServerAlias", aliasName, "scopeName", "orders.read") }), "scope", "id");
        ApplicationManager applications = beans.getBean("applicationManager");
        application = new Application();
        application.setName(aliasName);
        // Ties the application to the JWT strategy.
        application.setAuthStrategyIds(Collections.singleton(strategyId));
        applications.createApplication(application, new HashMap<>());
        // Registers the application for the API, which both the scope listing and the exchange
        // check.
        applications.registerApplications(application.getApplicationID(), Collections.singletonList(apiId));
        // Reloaded so this copy holds the stored state. retrieveSecrets then fills in the API key
        // that send reads.
        application = applications.getApplication(application.getApplicationID());
        applications.retrieveSecrets(application);
        // Clears the administrator state so requests run only as the session user that send
        // installs.
        InvokeState.setCurrentState(null);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the provider at once, with no delay. The gateway objects are then deleted:
        // application, scope, API, strategy and alias.
        provider.stop(0);
        asAdministrator();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        ((ApplicationManager) beans.getBean("applicationManager")).removeApplication(application.getApplicationID());
        call(ResourceType.GATEWAY_SCOPE, "DELETE", scopeId, null);
        call(ResourceType.API, "DELETE", apiId, null);
        asAdministrator();
        StrategyManager strategies = beans.getBean("strategyManager");
        strategies.deleteStrategy(strategies.getStrategy(strategyId));
        ((AliasManager) beans.getBean("aliasManager")).deleteAlias(aliasId);
        // Writes the local alias back as it was before GetJWTServiceTest.start changed it.
        GetJWTServiceTest.restore();
    }

    @Test
    void providersIdTokenIsExchangedForTheApplicationsScopes() throws Exception {
        HttpHeader listed = new HttpHeader(HttpHeader.RESPONSE);
        // Lists the gateway scopes available for the API to the caller with the application's key.
        // The scope made in start must be among them.
        String scopes = send("GET", "/gateway/security/getGatewayScopes?apiId=" + apiId, null, listed, true);
        assertEquals(200, listed.getResponseCode(), scopes);
        assertTrue(scopes.contains("\"scopeName\":\"" + scopeName + "\""), scopes);

        HttpHeader exchanged = new HttpHeader(HttpHeader.RESPONSE);
        // Exchanges a fresh ID token, valid for 60 seconds, for the scope and asks for an expiry
        // of 120. The answer's expiresIn reports 120.
        String body = send("POST", "/gateway/security/exchangeIDToken", "{\"idToken\":\"" + idToken(providerKey, 60)
                + "\",\"gatewayScopes\":[\"" + scopeName + "\"],\"expiry\":120}", exchanged, true);
        assertEquals(200, exchanged.getResponseCode(), body);
        Map<?, ?> answer = new ObjectMapper().readValue(body, Map.class);
        // scopes holds the alias scope behind the gateway scope, not the gateway scope's own name.
        assertEquals("orders.read", answer.get("scopes"));
        assertEquals(120, ((Number) answer.get("expiresIn")).intValue());
        JWTClaimsSet claims = SignedJWT.parse((String) answer.get("accessToken")).getJWTClaimsSet();
        // The provider's subject alice moves to uid. sub becomes the scope's audience shop-client,
        // and azp becomes the application id.
        assertEquals("alice", claims.getStringClaim("uid"));
        assertEquals("shop-client", claims.getSubject());
        assertEquals(application.getApplicationID(), claims.getStringClaim("azp"));
        assertEquals(List.of("orders.read"), claims.getStringListClaim("scp"));
        // scopeAuthServerName is the alias name, that is, the part of scopeName before the colon.
        assertEquals(scopeName.split(":")[0], claims.getStringClaim("scopeAuthServerName"));
        // The gateway, through the local alias, issues the exchanged token, not the provider.
        assertEquals("internalIssuer", claims.getIssuer());
    }

    /** A requested scope of an API the application is not registered for adds no audience to the token. */
    @Test
    void scopeOfAnUnregisteredApiAddsNoAudience() throws Exception {
        asAdministrator();
        String aliasName = scopeName.split(":")[0];
        // A second API that the application is never registered for.
        String otherApiId = RestCalls.createApi("returns-" + UUID.randomUUID());
        // A second scope, with audience returns-desk, on that API and requiring the same
        // orders.read, so the ID token qualifies for both scopes.
        String otherScopeId = value(call(ResourceType.GATEWAY_SCOPE, "POST", null, null, "scopeName", aliasName + ":returns",
                "audience", "returns-desk", "apiScopes", new String[] { otherApiId }, "requiredAuthScopes",
                new Object[] { doc("authServerAlias", aliasName, "scopeName", "orders.read") }), "scope", "id");
        InvokeState.setCurrentState(null);
        try {
            HttpHeader exchanged = new HttpHeader(HttpHeader.RESPONSE);
            String body = send("POST", "/gateway/security/exchangeIDToken", "{\"idToken\":\"" + idToken(providerKey, 60)
                    + "\",\"gatewayScopes\":[\"" + scopeName + "\",\"" + aliasName + ":returns\"]}", exchanged, true);
            assertEquals(200, exchanged.getResponseCode(), body);
            // Only shop-client ends up in the audience. returns-desk, from the scope of the
            // unregistered API, is left out, yet the exchange still answers 200.
            assertEquals(List.of("shop-client"), SignedJWT.parse((String) new ObjectMapper().readValue(body, Map.class)
                    .get("accessToken")).getJWTClaimsSet().getAudience());
        } finally {
            // Cleanup runs as Administrator, in finally, so the extra scope and API go away even
            // if an assertion fails.
            asAdministrator();
            call(ResourceType.GATEWAY_SCOPE, "DELETE", otherScopeId, null);
            call(ResourceType.API, "DELETE", otherApiId, null);
            InvokeState.setCurrentState(null);
        }
    }

    /**
     * Without an API key the token is verified by the alias of its issuer and the scopes are those of its audience;
     * asking for none of them: 400 (0150.0407).
     */
    @Test
    void callerWithoutApplicationExchangesTheProvidersIdTokenForTheScopesOfItsAudience() throws Exception {
        String token = idToken(providerKey, 60);
        HttpHeader exchanged = new HttpHeader(HttpHeader.RESPONSE);
        // withKey is false, so no API key header is sent and no application is identified. The
        // alias is found from the token's issuer.
        String body = send("POST", "/gateway/security/exchangeIDToken", "{\"idToken\":\"" + token
                + "\",\"gatewayScopes\":[\"" + scopeName + "\"]}", exchanged, false);
        assertEquals(200, exchanged.getResponseCode(), body);
        JWTClaimsSet claims = SignedJWT.parse((String) new ObjectMapper().readValue(body, Map.class).get("accessToken"))
                .getJWTClaimsSet();
        assertEquals(List.of("orders.read"), claims.getStringListClaim("scp"));
        // With no application identified, azp falls back to the default application.
        assertEquals("sys:defaultApplication", claims.getStringClaim("azp"));
        HttpHeader refused = new HttpHeader(HttpHeader.RESPONSE);
        // The same valid token, asking only for a scope its audience does not cover, is refused.
        body = send("POST", "/gateway/security/exchangeIDToken", "{\"idToken\":\"" + token
                + "\",\"gatewayScopes\":[\"other:scope\"]}", refused, false);
        assertEquals(400, refused.getResponseCode(), body);
        assertTrue(body.contains("0150.0407"), body);
    }

    /**
     * Refused with 400: a token not signed by the provider's keys (0150.0406), an expired one (0150.0404), one that is
     * no JWT (0150.0403); a caller without an application asking for its scopes. Scopes of an API the application is not
     * registered for: 500.
     */
    @Test
    void foreignExpiredOrMalformedTokensAndUnknownCallersAreRefused() throws Exception {
        // Each pair holds a bad token and the code its refusal must contain: a token signed by a
        // new key under the same kid, one that expired 60 seconds ago, and a string that is not a
        // JWT.
        String[][] cases = { { idToken(new RSAKeyGenerator(2048).keyID("provider-key").generate(), 60), "0150.0406" },
                { idToken(providerKey, -60), "0150.0404" }, { "not-a-jwt", "0150.0403" } };
        for (String[] refusal : cases) {
            HttpHeader refused = new HttpHeader(HttpHeader.RESPONSE);
            String body = send("POST", "/gateway/security/exchangeIDToken", "{\"idToken\":\"" + refusal[0]
                    + "\",\"gatewayScopes\":[\"" + scopeName + "\"]}", refused, true);
            assertEquals(400, refused.getResponseCode(), body);
            assertTrue(body.contains(refusal[1]), body);
        }
        HttpHeader anonymous = new HttpHeader(HttpHeader.RESPONSE);
        // Listing scopes with neither an API key nor an apiId fails with 400, because no
        // application is identified.
        String body = send("GET", "/gateway/security/getGatewayScopes", null, anonymous, false);
        assertEquals(400, anonymous.getResponseCode(), body);
        assertTrue(body.contains("Application not identified"), body);
        HttpHeader unregistered = new HttpHeader(HttpHeader.RESPONSE);
        // apiId other names no API the application is registered for, so the answer is 500 and
        // names that id.
        body = send("GET", "/gateway/security/getGatewayScopes?apiId=other", null, unregistered, true);
        assertEquals(500, unregistered.getResponseCode(), body);
        assertTrue(body.contains("API with id: other is not"), body);
    }

    private static String idToken(RSAKey key, int lifetimeSeconds) throws Exception {
        // RS256, with the key's kid in the header. The claims are issuer, subject alice, audience
        // shop-client and an expiry of now plus lifetimeSeconds. With -60, for example, the token
        // expired a minute ago. 1000L keeps the multiplication in long arithmetic.
        SignedJWT token = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().issuer(issuer).subject("alice").audience("shop-client")
                        .expirationTime(new Date(System.currentTimeMillis() + lifetimeSeconds * 1000L)).build());
        token.sign(new RSASSASigner(key));
        return token.serialize();
    }

    private static void asAdministrator() {
        InvokeState state = InvokeState.create();
        state.setUser(UserManager.getUser("Administrator"));
        InvokeState.setCurrentState(state);
    }

    /**
     * Works like GetJWTServiceTest.send, but it takes the API key from the shared application and
     * accepts a null body.
     */
    private static String send(String method, String url, String body, HttpHeader responseHeader, boolean withKey)
            throws Exception {
        HttpHeader header = new HttpHeader(HttpHeader.REQUEST, HttpHeader.getRequestType(method), url);
        header.addField("Host", "127.0.0.1:5555");
        if (withKey) {
            header.addField("x-Gateway-APIKey", application.getAccessTokens().getApiAccessKey().getApiAccessKey().getXRAYView());
        }
        // A null body sends an empty stream and neither Content-Type nor Content-Length, as the
        // GET calls do.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            header.addField("Content-Type", "application/json");
            header.addField("Content-Length", String.valueOf(bytes.length));
        }
        InvokeState invokeState = new InvokeState();
        invokeState.setSession(new Session("client", 60000, UserManager.getUser("Default")));
        InvokeState.setCurrentState(invokeState);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            HTTPDispatch.dispatch(new HTTPState(invokeState, new HTTPRequest(header, new ByteArrayInputStream(bytes)),
                    new HTTPResponse(new HttpOutputStream(out, responseHeader)), "HTTP", "127.0.0.1", 5555,
                    "127.0.0.1"));
        } finally {
            InvokeState.setCurrentState(null);
        }
        String response = out.toString(StandardCharsets.UTF_8);
        // Returns the text after the first CRLF CRLF, the body that follows the response headers.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
