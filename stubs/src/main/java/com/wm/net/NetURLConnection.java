// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HTTP connection of the server's own client; here it hands the work to the JDK connection for the URL.
 */
public class NetURLConnection extends HttpURLConnection {

    private HttpURLConnection delegate;

    public NetURLConnection(URL url) {
        super(url);
    }

    /**
     * This stub copies its settings and request properties to the JDK connection only when it
     * first makes that connection, and ones set later never reach it. Only connect() marks this
     * object connected, so a setRequestProperty after getInputStream is silently dropped, unlike
     * URLConnection, which throws IllegalStateException once connected.
     */
    private HttpURLConnection delegate() throws IOException {
        if (delegate == null) {
            delegate = (HttpURLConnection) url.openConnection();
            delegate.setRequestMethod(method);
            delegate.setDoOutput(doOutput);
            delegate.setDoInput(doInput);
            delegate.setUseCaches(useCaches);
            delegate.setConnectTimeout(getConnectTimeout());
            delegate.setReadTimeout(getReadTimeout());
            delegate.setInstanceFollowRedirects(instanceFollowRedirects);
            for (Map.Entry<String, List<String>> e : requestProperties.entrySet()) {
                for (String v : e.getValue()) {
                    delegate.addRequestProperty(e.getKey(), v);
                }
            }
        }
        return delegate;
    }

    private final Map<String, List<String>> requestProperties = new java.util.LinkedHashMap<>();

    @Override
    public void setRequestProperty(String key, String value) {
        super.setRequestProperty(key, value);
        List<String> values = new java.util.ArrayList<>();
        values.add(value);
        requestProperties.put(key, values);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        super.addRequestProperty(key, value);
        requestProperties.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(value);
    }

    @Override
    public void connect() throws IOException {
        delegate().connect();
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate().getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return delegate == null ? null : delegate.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate().getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return delegate().getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return delegate().getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        try {
            return delegate().getHeaderField(name);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getHeaderField(int n) {
        try {
            return delegate().getHeaderField(n);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getHeaderFieldKey(int n) {
        try {
            return delegate().getHeaderFieldKey(n);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            return delegate().getHeaderFields();
        } catch (IOException e) {
            return java.util.Collections.emptyMap();
        }
    }

    @Override
    public boolean usingProxy() {
        return delegate != null && delegate.usingProxy();
    }

    @Override
    public void disconnect() {
        if (delegate != null) {
            delegate.disconnect();
        }
        connected = false;
    }

    /** Closes the connection. */
    public void close() {
        disconnect();
    }
}
