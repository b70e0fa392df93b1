/*
 * Checks that the data store REST client built by ElasticSearchConfiguration over HTTPS trusts a
 * certificate found in its trust store, yet still fails on a host name mismatch unless host name
 * verification is set to "false". The test creates a key pair for CN=datastore.example with
 * keytool and serves it from a local HttpsServer on 127.0.0.1. The same JKS file is used as the
 * client's trust store. get() configures a fresh client for each call and returns the status of
 * one GET.
 */
package com.zallador.apigateway.core.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The data store client over HTTPS, against a trusted certificate issued to another host name. */
class ElasticSearchConfigurationTest {

    /**
     * Builds a new configuration and client on every call and closes the client with
     * try-with-resources, so the two calls share no connection state.
     */
    private static int get(int port, String store, String verify) throws Exception {
        ElasticSearchConfiguration configuration = new ElasticSearchConfiguration();
        configuration.setHosts("127.0.0.1:" + port);
        configuration.setEnableSSL("true");
        configuration.setEnableOutBoundProxy(false);
        configuration.setMaxNumOfPersistentConnection(2);
        configuration.setMaxNumOfPersistentConnectionPerRoute(2);
        configuration.setConnectionTimeoutInMilliSeconds(5000);
        configuration.setReadTimeOutInMilliSeconds(5000);
        configuration.setTrustStorePassword("secret1");
        configuration.setEnableHostNameVerification(verify);
        // The trust store path is written straight into the private field by reflection, in the
        // place config.properties would fill.
        Field path = ElasticSearchConfiguration.class.getDeclaredField("trustStoreFilePath"); // as config.properties sets it
        path.setAccessible(true);
        path.set(configuration, store);
        try (RestClient client = configuration.createClient()) {
            return client.performRequest(new Request("GET", "/")).getStatusLine().getStatusCode();
        }
    }

    /** The host name is checked unless the setting turns the check off. */
    @Test
    void hostNameIsCheckedUnlessTurnedOff(@TempDir Path dir) throws Exception {
        String store = dir.resolve("ds.jks").toString();
        // Uses keytool from the running JDK with output merged into one stream; the certificate
        // names a host other than 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ds",
                "-keyalg", "RSA", "-dname", "CN=datastore.example", "-validity", "2", "-storetype", "JKS",
                "-keystore", store, "-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
        // A non-zero exit code means the store was not written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // Port 0 lets the system choose a free port, which is read back before the client calls.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom().loadKeyMaterial(
                KeyStore.getInstance(new File(store), "secret1".toCharArray()), "secret1".toCharArray()).build()));
        server.createContext("/", exchange -> {
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            assertEquals(200, get(port, store, "false"));
            // An empty setting keeps the check on, so the same trusted certificate fails the
            // request with an IOException.
            assertThrows(IOException.class, () -> get(port, store, ""));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
