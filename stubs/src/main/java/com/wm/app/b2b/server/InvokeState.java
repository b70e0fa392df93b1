// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;

/**
 * Per-thread invocation state of the host: the user a service runs as, its session, the protocol
 * (request) it serves, whether access is checked, and the outbound client credentials.
 */
public class InvokeState implements Cloneable {

    private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();

    private User user;
    private Session session;
    private Socket socket;
    private ProtocolInfoIf protocolInfoIf;
    private NSService service;
    private String listenerKey;
    private boolean checkAccess = true;
    private boolean rgConnection;
    private ClientSecurityCredentials clientSecCredentials;
    private ISKeyAndCert keyAndChain;
    private OAuthRuntimeData oauthRuntimeData;
    private IData oauthError;
    private Locale locale;
    private IData pipeline;
    private Map<String, Object> privateData = new ConcurrentHashMap<>();

    public InvokeState() {
    }

    /**
     * Returns a new state; it becomes the thread's state only through setCurrentState.
     */
    public static InvokeState create() {
        return new InvokeState();
    }

    /**
     * The state of the calling thread, or null when none was set.
     */
    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    public static void setCurrentState(InvokeState state) {
        if (state == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(state);
        }
    }

    public static void setStateInThreadLocal(InvokeState state) {
        setCurrentState(state);
    }

    private static InvokeState currentOrNew() {
        InvokeState state = CURRENT.get();
        if (state == null) {
            state = create();
            CURRENT.set(state);
        }
        return state;
    }

    /**
     * The user of the calling thread's state, or null when the thread has no state.
     */
    public static User getCurrentUser() {
        InvokeState state = CURRENT.get();
        return state == null ? null : state.getUser();
    }

    /**
     * Sets the user on the calling thread's state, creating the state when the thread has none.
     */
    public static void setCurrentUser(User user) {
        currentOrNew().setUser(user);
    }

    public static Session getCurrentSession() {
        InvokeState state = CURRENT.get();
        return state == null ? null : state.getSession();
    }

    public static void setCurrentSession(Session session) {
        currentOrNew().setSession(session);
    }

    public static Socket getCurrentSocket() {
        InvokeState state = CURRENT.get();
        return state == null ? null : state.getSocket();
    }

    public static NSService getCurrentService() {
        InvokeState state = CURRENT.get();
        return state == null ? null : state.service;
    }

    public static void setCurrentService(NSService service) {
        currentOrNew().service = service;
    }

    /**
     * The locale of the calling thread's state, else the JVM default.
     */
    public static Locale getCurrentLocale() {
        InvokeState state = CURRENT.get();
        if (state != null && state.locale != null) {
            return state.locale;
        }
        return Locale.getDefault();
    }

    /**
     * True when the current request came in over a reverse-gateway connection.
     */
    public static boolean isRGConnection() {
        InvokeState state = CURRENT.get();
        return state != null && state.rgConnection;
    }

    public static void setClientSecurityCredentials(ClientSecurityCredentials credentials) {
        currentOrNew().setClientSecCredentials(credentials);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
        if (session != null && user == null) {
            this.user = session.getUser();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfoIf;
    }

    public void setProtocolInfoIf(ProtocolInfoIf protocolInfoIf) {
        this.protocolInfoIf = protocolInfoIf;
    }

    public String getListenerKey() {
        return listenerKey;
    }

    public boolean needAccessCheck() {
        return checkAccess;
    }

    public void setCheckAccess(boolean checkAccess) {
        this.checkAccess = checkAccess;
    }

    public void setClientSecCredentials(ClientSecurityCredentials clientSecCredentials) {
        this.clientSecCredentials = clientSecCredentials;
    }

    public ISKeyAndCert getKeyAndChain() {
        return keyAndChain;
    }

    public void setKeyAndChain(ISKeyAndCert keyAndChain) {
        this.keyAndChain = keyAndChain;
    }

    public OAuthRuntimeData getOAuthRuntimeData() {
        return oauthRuntimeData;
    }

    public void setOAuthError(IData oauthError) {
        this.oauthError = oauthError;
    }

    /** The pipeline of the service the thread runs (set by the host when it invokes one). */
    public IData getPipeline() {
        return pipeline;
    }

    public void setPipeline(IData pipeline) {
        this.pipeline = pipeline;
    }

    public Object getPrivateData(String key) {
        return key == null ? null : privateData.get(key);
    }

    public void setPrivateData(String key, Object value) {
        if (value == null) {
            privateData.remove(key);
        } else {
            privateData.put(key, value);
        }
    }

    /**
     * A copy with the same user, session, protocol and settings; private data is copied, not shared.
     */
    @Override
    public Object clone() {
        try {
            InvokeState copy = (InvokeState) super.clone();
            copy.privateData = new ConcurrentHashMap<>(privateData);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
