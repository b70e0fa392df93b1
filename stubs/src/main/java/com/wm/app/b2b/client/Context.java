// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder2;

/**
 * A client session with a remote host server: services are invoked over HTTP(S) at
 * {@code <scheme>://<server>/<directive>/<interface path>/<service>}, the input encoded and the output
 * decoded with the coder of getCoder(), authenticated with the user and password given to connect
 * (and a client certificate when one is set).
 */
public class Context {

    protected boolean connected;
    private String server;
    private String user;
    private String password;
    private boolean secure;
    private String invokeDirective = "invoke";
    private SSLContext sslContext;

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setInvokeDirective(String invokeDirective) {
        this.invokeDirective = invokeDirective;
    }

    /** Uses the key and its certificate chain as client certificate on HTTPS connections. */
    public void setSSLCertificates(PrivateKey key, X509Certificate[] chain) throws ServiceException {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            char[] pass = new char[0];
            store.setKeyEntry("client", key, pass, chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new ServiceException("Cannot use the client certificate: " + e.getMessage(), e);
        }
    }

    /** Connects to the server ("host:port"). */
    public void connect(String server, String user, String password) throws ServiceException {
        if (server == null || server.isEmpty()) {
            throw new ServiceException("No server given");
        }
        this.server = server;
        this.user = user;
        this.password = password;
        this.connected = true;
    }

    protected Coder getCoder() {
        return new RPCBinCoder2();
    }

    protected URLConnection getURLConnection(String ifc, String svc, IData data) throws ServiceException, IOException {
        if (!connected) {
            throw new ServiceException("Not connected");
        }
        String path = ifc.replace('.', '/') + (svc == null || svc.isEmpty() ? "" : "/" + svc);
        URL url = new URL((secure ? "https" : "http") + "://" + server + "/" + invokeDirective + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && sslContext != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (user != null) {
            String token = user + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    /** Invokes the service with the input and returns its output. */
    public IData invoke(String ifc, String svc, IData input) throws ServiceException {
        try {
            URLConnection connection = getURLConnection(ifc, svc, input);
            Coder coder = getCoder();
            connection.setRequestProperty("Content-Type", coder.getContentType());
            try (OutputStream out = connection.getOutputStream()) {
                coder.encode(out, Values.use(input));
            }
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status >= 400) {
                throw new ServiceException("[" + status + "] " + ((HttpURLConnection) connection).getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return coder.decode(in);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
