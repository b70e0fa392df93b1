/*
 * Builds SSO file paths under the suite installation root and looks up SAML keystore details and
 * passwords. setKeyStoreLocationAndType fills an SSOConfiguration's keystore path and type from
 * the keystore registered under its alias. The password getters read aliases from the samlsso
 * configuration, load the keystore through the keyStoreManager bean, and ask the passman bean for
 * the stored password. Blank configuration values and any exception give an empty string.
 */
package com.zallador.apigateway.is.util;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.sso.SSOConfiguration;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.File;

public final class SSOUtils {

    /**
     * Messages go to the ADMINISTRATION logging facility.
     */
    private static final ILoggingResources loggingResources =
            ConfigProvider
                    .getInstance()
                    .getLoggingProvider()
                    .getLoggingResources(SSOUtils.class,
                            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    private SSOUtils() {
    }

    public static String getGwMetadataLocation() {
        // With root R on a Unix-like system this gives R/common/conf/sso/gwmetadata.xml.
        return getSSOConfDir() + File.separator + "gwmetadata.xml";
    }

    public static String getIdpMetadataLocation() {
        return getSSOConfDir() + File.separator + "idpmetadata.xml";
    }

    public static String getSSOConfDir() {
        // Uses the platform's separator, giving <root>/common/conf/sso.
        StringBuilder fileLocation = new StringBuilder(SystemInfo.getSuiteInstallationRoot());
        fileLocation.append(File.separator).append("common").append(File.separator).
                append("conf").append(File.separator).append("sso");
        return fileLocation.toString();
    }

    /**
     * Set the SAML keystore location and keystore Type details for the SSO configuration
     *
     * @param ssoConfiguration
     */
    public static void setKeyStoreLocationAndType(SSOConfiguration ssoConfiguration) {

        // A null configuration is left alone, and no keystore or bean lookup happens.
        if (ssoConfiguration == null) {
            return;
        }

        // Nothing to set when no keystore alias is configured for SSO
        if (CollectionUtils.isEmpty(ssoConfiguration.getKeystoreAlias())) {
            loggingResources.logger().debugString(() -> "SSOConfiguration.getKeystoreAlias is null or empty");
            return;
        }
        KeyStoreManager keyStoreManager =
                (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");

        // The alias is the one held on the configuration itself, not the samlsso property that the
        // password methods read.
        KeyStore keyStore = keyStoreManager.get(ssoConfiguration.getKeystoreAlias());

        // An unknown alias leaves the configuration's location and type unchanged.
        if (keyStore == null) {
            loggingResources.logger().debugString(() -> "Unable to retrieve keystore for keystoreAlias : " + ssoConfiguration.getKeystoreAlias());
            return;
        }

        StringBuilder fileLocation = new StringBuilder(SystemInfo.getSuiteInstallationRoot());
        // The path is <root>/common/conf/<keystore name>/<uploaded file name>, for example
        // <root>/common/conf/ks1/ks1.jks.
        fileLocation.append(File.separator).append("common").append(File.separator).
                append("conf").append(File.separator).append(keyStore.getKeyStoreName()).
                append(File.separator).append(keyStore.getUploadFileName());

        loggingResources.logger().debugString(() -> "Setting the keystore file location for SSO configuration: " + fileLocation.toString());
        ssoConfiguration.setSaml_keystore_location(fileLocation.toString());
        // Location and type are set together from the same keystore record.
        ssoConfiguration.setSaml_keystore_type(keyStore.getKeyStoreType());

    }

    /**
     * Return the password to the SSO keystore
     *
     * @return String
     */
    public static String getKeystorePassword() {
        try {
            // The SSO keystore alias comes from the samlsso configuration group.
            final String ssoKeystoreAlias = (String) Utils.getConfigurationPropertyValue("samlsso", "keystoreAlias");
            if (CollectionUtils.isBlank(ssoKeystoreAlias)) {
                return "";
            }
            IPasswordManager passmanManager =
                    (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
            KeyStoreManager keyStoreManager =
                    (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");

            KeyStore keyStore = keyStoreManager.get(ssoKeystoreAlias);
            // The keystore's password value is passed to passman as the handle. An alias that is
            // not registered makes keyStore null, and the resulting exception gives "".
            return passmanManager.retrievePassword(keyStore.getKeyStorePassword());

        } catch (Exception e) {
            loggingResources.logger().errorString(() -> "Error in retrieving keystore password");
            loggingResources.logger().debugStackTrace(() -> e.getMessage(), e);
        }
        return "";
    }

    /**
     * Return the default key alias password
     *
     * @return String
     */
    public static String getDefaultAliasPassword() {

        // A blank default-key alias gives "" without touching the keystore beans.
        final String defaultAlias = (String) Utils.getConfigurationPropertyValue("samlsso", "saml_defaultkey_alias");
        if (CollectionUtils.isBlank(defaultAlias)) {
            return "";
        }

        return getAliasPassword(defaultAlias);

    }

    /**
     * Return the signed key alias password
     *
     * @return String
     */
    public static String getSignAliasPassword() {
        // Same pattern as the default alias, reading saml_signkey_alias.
        final String signedAlias = (String) Utils.getConfigurationPropertyValue("samlsso", "saml_signkey_alias");
        if (CollectionUtils.isBlank(signedAlias)) {
            return "";
        }
        return getAliasPassword(signedAlias);
    }

    /**
     * Return the encrypt key alias password
     *
     * @return String
     */
    public static String getEncryptAliasPassword() {
        // Reads saml_encrypkey_alias, spelled exactly as it is stored in the configuration.
        final String encryptAlias = (String) Utils.getConfigurationPropertyValue("samlsso", "saml_encrypkey_alias");
        if (CollectionUtils.isBlank(encryptAlias)) {
            return "";
        }
        return getAliasPassword(encryptAlias);
    }

    /**
     * Return the password to the alias passed
     *
     * @param alias
     * @return String
     */
    public static String getAliasPassword(String alias) {

        try {
            if (CollectionUtils.isBlank(alias)) {
                return "";
            }

            // The key alias alone is not enough, because the password handle also needs the name
            // of the configured SSO keystore.
            final String ssoKeystoreAlias = (String) Utils.getConfigurationPropertyValue("samlsso", "keystoreAlias");
            if (CollectionUtils.isBlank(ssoKeystoreAlias)) {
                return "";
            }

            IPasswordManager passmanManager =
                    (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
            KeyStoreManager keyStoreManager =
                    (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");

            KeyStore keyStore = keyStoreManager.get(ssoKeystoreAlias);

            // For keystore "ks1" and alias "sign", the handle is "wm.security.keystore.ks1.sign".
            String pwdHandle = "wm.security.keystore." + keyStore.getKeyStoreName() + "." + alias;
            return passmanManager.retrievePassword(pwdHandle);
        } catch (Exception e) {
            loggingResources.logger().errorString(() -> "Error in retrieving keystore password");
            loggingResources.logger().debugStackTrace(() -> e.getMessage(), e);
        }
        // Reached only when an exception was caught and logged.
        return "";
    }

}
