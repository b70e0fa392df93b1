package com.zallador.apigateway.core.utils;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides central access to system information.
 */
@SuppressWarnings("unused")
public final class SystemInfo {

    /**
     * Name of the JVM property that specifies the install location of the product (Software AG).
     */
    public static final String SAG_INSTALL_ROOT = "com.zallador.install.root";

    /**
     * Name of the system property that provides the home directory of the IS instance on which the plugin is installed.
     */
    public static final String IS_INSTANCE_HOME_DIR = "watt.server.homeDir";

    /**
     * The leading slash lets these be appended directly to the install root.
     */
    private static final String ES_INSTALL = "/InternalDataStore";
    private static final String BUNDLE_ROOT = "/common/runtime/bundles";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SystemInfo.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final PGLogger LOGGER = LOG_RES.logger();


    /**
     * Provides the root of the suite where all the products were installed.
     *
     * @return the installation root directory.
     */
    public static String getSuiteInstallationRoot() {
        // The property must be set, since a null value fails at startsWith. A file URL becomes its
        // path, e.g. file:/opt/sag gives /opt/sag, with percent escapes left as they are. Any
        // other value is returned unchanged.
        String installLocation =System.getProperty(SAG_INSTALL_ROOT);
        if (installLocation.startsWith("file")) {
            try {
                URL url = new URL(installLocation);
                installLocation=url.getFile();
            }catch(MalformedURLException e) {
                //not a url format continue
            }
        }
        return installLocation;
    }

    /**
     * Location of event data store as relative path to the root of installation
     */
    public static String getESDir() {
        return ES_INSTALL;
    }

    /**
     * This has be /InternalDataStore as relative to the root of installation(getSuiteInstallationRoot())
     *
     * @return location of the event data store.
     */
    public static String getEventDataStoreRoot() {
        // For example, /opt/sag gives /opt/sag/InternalDataStore.
        String installLocation = getSuiteInstallationRoot() + ES_INSTALL;
        LOGGER.debug("0300.0102", new Object[] { installLocation });
        return installLocation;
    }

    public static String getBundlesRoot() {
        String bundleLocation = getSuiteInstallationRoot() + BUNDLE_ROOT;
        LOGGER.debug("0300.0102", new Object[] { bundleLocation });
        return bundleLocation;
    }

    /**
     * Returns the IS instance home directory. e.g. &lt;SUITE-INSTALL-ROOT&gt;/profiles/IS_&lt;server name&gt;.
     *
     * @return the IS instance home directory.
     */
    public static String getISProfileInstallationRoot() {
        // Null when the property is not set.
        return System.getProperty(IS_INSTANCE_HOME_DIR);
    }

    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }
}
