/*
 * Gathers helpers for the gateway's data-store connection settings: property key names, a factory
 * that gives threads numbered names, a check for placeholder host values, an SSL strategy for the
 * async HTTP client built from JVM system properties, and saving and loading properties files in
 * the gateway charset. The class keeps no instance state. The only shared mutable state is the
 * static counter in the thread factory, which every factory instance shares.
 */
package com.zallador.apigateway.core.datastore;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;

public class GatewayDataStoreConfiguration {

    public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(GatewayDataStoreConfiguration.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final ILogger LOGGER = LOG_RES.logger();
    public static final String CLIENT_TRANSPORT_SNIFF = "client.transport.sniff";
    /**
     * canCopyProperties treats these two placeholder host values, in any case, as unset.
     */
    public static final String DEFAULT_VALUE = "changeOnInstall";
    public static final String CHANGE_IT = "changeit";
    public static final String NODESTRING_DELIM = ":";
    public static final String SEARCHGUARD_SSL_KEYSTORE_PATH = "searchguard.ssl.transport.keystore_filepath";
    public static final String SEARCHGUARD_SSL_TRANSPORT_ENABLED = "searchguard.ssl.transport.enabled";
    public static final String SEARCHGUARD_SSL_TRANSPORT_ENFORCE_HOSTNAME_VERIFICATION = "searchguard.ssl.transport.enforce_hostname_verification";
    public static final String SEARCHGUARD_SSL_TRANSPORT_KEYSTORE_ALIAS ="searchguard.ssl.transport.keystore_alias";
    public static final String SEARCHGUARD_SSL_TRANSPORT_KEYSTORE_PASSWORD = "searchguard.ssl.transport.keystore_password";
    public static final String SEARCHGUARD_SSL_TRANSPORT_TRUSTSTORE_PASSWORD = "searchguard.ssl.transport.truststore_password";
    public static final String SEARCHGUARD_SSL_TRUSTSTORE_PATH = "searchguard.ssl.transport.truststore_filepath";
    public static final String TRACE_KEY = "0300.8889";
    public static final String DEBUG_KEY = "0300.8887";
    public static final String TENANT_NAME_REPLACER = "{0}";
    public static final String ERROR_KEY = "0300.9999";

    public static class ElasticSearchThreadFactory implements ThreadFactory {

        private final String threadName;
        /**
         * The counter is static, so numbering is shared across factories. Factories "A" and "B"
         * used in turn name threads "A 1", "B 2", "A 3".
         */
        private static final AtomicLong COUNT = new AtomicLong(1);

        public ElasticSearchThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The new thread takes its daemon status and priority from the thread that calls
            // newThread.
            return new Thread(r, threadName + " " + COUNT.getAndIncrement());
        }
    }

    /*
        Returns true if the hosts value is empty or still one of the default placeholder values
         */
    public boolean canCopyProperties(String hosts) {
        // Returns true for null, "", "CHANGEIT" or "changeoninstall", and false for a real host
        // list such as "es1:9200".
        return CollectionUtils.eitherNullOrEmpty(hosts) || DEFAULT_VALUE.equalsIgnoreCase(hosts) || CHANGE_IT.equalsIgnoreCase(hosts);
    }

    public SchemeIOSessionStrategy getSSLStrategy(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
        // An unset or empty property leaves the array null, so the SSL context's defaults apply.
        // Values are split on commas without trimming, so "TLSv1.2, TLSv1.3" yields " TLSv1.3"
        // with a leading space.
        String supportedProtocolProp = System.getProperty("https.protocols", "");
        String[] supportedProtocols = null;
        if (CollectionUtils.neitherNullNorEmpty(supportedProtocolProp)) {
            supportedProtocols = supportedProtocolProp.split(",");
        }

        String supportedCipherProp = System.getProperty("https.cipherSuites", "");
        String[] supportedCipher = null;
        if (CollectionUtils.neitherNullNorEmpty(supportedCipherProp)) {
            supportedCipher = supportedCipherProp.split(",");
        }
        return new SSLIOSessionStrategy(sslContext, supportedProtocols, supportedCipher, hostnameVerifier);
    }

    /**
     * A null configuration writes nothing. Otherwise, the file is overwritten, and the "="
     * separator is set on the caller's layout itself. Try-with-resources closes the writer even if
     * saving fails.
     */
    public static void saveConfiguration(String configPathname, PropertiesConfiguration configuration) throws IOException, ConfigurationException, URISyntaxException {
        if (configuration != null) {
            PropertiesConfigurationLayout layout = configuration.getLayout();
            layout.setGlobalSeparator("=");
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configPathname), BaseUtils.getAPIGatewayCharsetEncoding())) {
                layout.save(writer);
            }
        }
    }

    /**
     * Loads the file into the layout in the gateway charset. A failure to close the file is logged
     * with the given logger, not thrown.
     */
    protected static void loadLayout(PropertiesConfigurationLayout layout, File f, ILogger logger)
            throws FileNotFoundException, ConfigurationException, UnsupportedEncodingException {
        // Opened before the try, so a FileNotFoundException propagates with nothing left to close.
        // Closing the stream in the finally block releases the file whether or not loading
        // succeeds.
        FileInputStream in = new FileInputStream(f);
        try {
            layout.load(new InputStreamReader(in, BaseUtils.getAPIGatewayCharsetEncoding()));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.error("0300.9999", e);
            }
        }
    }
}
