// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.wm.data.IData;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;

/**
 * The host's OAuth configuration store: client registrations, scope mappings and tokens, kept in
 * memory and written through to the persistor once one is set (setting it loads what it holds).
 * The instance is a plain ConfigStore unless the host installs a subclass with setInstance.
 */
public class ConfigStore {

    private static final Logger LOG = Logger.getLogger(ConfigStore.class.getName());
    private static volatile ConfigStore instance = new ConfigStore();

    private final Map<String, ClientRegistration> clients = new ConcurrentHashMap<>();
    private final Map<String, Scope> scopes = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    private volatile OAuthPersistor persistor;

    public static ConfigStore getInstance() {
        return instance;
    }

    public void setPersistor(OAuthPersistor persistor) {
        this.persistor = persistor;
        if (persistor == null) {
            return;
        }
        try {
            persistor.loadClientRegistrations(r -> clients.put(r.getClientId(), r));
            persistor.loadScopeData(s -> scopes.put(s.getName(), s));
            persistor.loadTokens(t -> tokens.put(t.getTokenId(), t));
            persistor.loadAccessToken(a -> accessTokens.put(a.getAccessTokenId(), a));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "OAuth data could not be loaded from the persistor", e);
        }
    }

    // ---- client registrations

    public ClientRegistration getClientRegistration(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    /** The registration with that name and version, or null. */
    public ClientRegistration getClientRegUsingClientName(String name, String version) {
        for (ClientRegistration r : clients.values()) {
            if (name != null && name.equals(r.getName()) && (version == null || version.equals(r.getVersion()))) {
                return r;
            }
        }
        return null;
    }

    public void storeClientRegistration(String clientId, ClientRegistration registration) {
        boolean existed = clients.put(clientId, registration) != null;
        persist(() -> {
            if (existed) {
                persistor.updateClientRegistration(registration);
            } else {
                persistor.insertClientRegistration(registration);
            }
        });
    }

    public void removeClientRegistration(String clientId) {
        clients.remove(clientId);
        tokens.values().removeIf(t -> clientId.equals(t.getClientId()));
        persist(() -> persistor.deleteClientRegistration(clientId));
    }

    // ---- scopes

    public Scope getScopeMapping(String name) {
        return name == null ? null : scopes.get(name);
    }

    public Collection<Scope> listScopeMappings() {
        return new ArrayList<>(scopes.values());
    }

    public void storeScopeMapping(String name, Scope scope) {
        boolean existed = scopes.put(name, scope) != null;
        persist(() -> {
            if (existed) {
                persistor.updateScopeData(scope);
            } else {
                persistor.insertScopeData(scope);
            }
        });
    }

    public void removeScopeMapping(String name) {
        scopes.remove(name);
        persist(() -> persistor.deleteScopeData(name));
    }

    // ---- tokens

    public Token getToken(String tokenId) {
        if (tokenId == null) {
            return null;
        }
        Token t = tokens.get(tokenId);
        if (t == null && persistor != null) {
            t = persistor.getLazyTokenLoader().apply(tokenId);
            if (t != null) {
                tokens.put(tokenId, t);
            }
        }
        return t;
    }

    public void storeToken(String tokenId, Token token) {
        tokens.put(tokenId, token);
    }

    /** Stores the access token with its base token, and persists it. */
    public void storeAccessToken(AccessToken accessToken) {
        accessTokens.put(accessToken.getAccessTokenId(), accessToken);
        if (accessToken.getBaseToken() != null) {
            tokens.put(accessToken.getTokenId(), accessToken.getBaseToken());
        }
        persist(() -> persistor.insertAccessToken(accessToken));
    }

    /** The access token, loaded from the persistor when not cached; expired tokens are still returned. */
    public AccessToken getAccessToken(String accessTokenId) {
        if (accessTokenId == null) {
            return null;
        }
        AccessToken a = accessTokens.get(accessTokenId);
        if (a == null && persistor != null) {
            a = persistor.getLazyAccessTokenLoader().apply(accessTokenId);
            if (a != null) {
                a.setBaseToken(getToken(a.getTokenId()));
                accessTokens.put(accessTokenId, a);
            }
        }
        return a;
    }

    /** The client's tokens as documents (see Token(IDataMap)). */
    public IData[] listTokens(String clientId) {
        List<IData> out = new ArrayList<>();
        for (Token t : tokens.values()) {
            if (clientId != null && clientId.equals(t.getClientId())) {
                IDataMap m = new IDataMap();
                t.getAsMap(m);
                out.add(m.getIData());
            }
        }
        return out.toArray(new IData[0]);
    }

    public void removeToken(String tokenId) throws Exception {
        Token t = tokens.remove(tokenId);
        accessTokens.values().removeIf(a -> tokenId.equals(a.getTokenId()));
        if (t != null && persistor != null) {
            persistor.deleteToken(t);
        }
    }

    private interface PersistAction {
        void run() throws Exception;
    }

    private void persist(PersistAction action) {
        if (persistor == null) {
            return;
        }
        try {
            action.run();
        } catch (Exception e) {
            throw new IllegalStateException("OAuth persistor failed: " + e.getMessage(), e);
        }
    }
}
