/*
 * Holds the gateway's default keystore and truststore and sets per-request TLS client credentials.
 * init reads both store aliases from bean configuration and loads each store's file, password,
 * type and KeyStore object from the Integration Server keystore manager into fields; on failure
 * those fields are cleared and an error is logged. setClientSecurityCredentials resolves key and
 * trust aliases from an endpoint SSLConfig, falls back to the global "keystore" configuration, and
 * writes a ClientSecurityCredentials object into the Axis2 context. getKeyStoreDetails,
 * getTrustStoreDetails and getAliasPassword query the Integration Server on every call instead of
 * reading the fields. Loading the default keystore also hands its alias and password to
 * ISPGPWCallback.
 */
package com.zallador.pg.security;

import com.google.common.base.Strings;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.WmSecureString;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.ServerException;

import java.io.File;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;

/**
 * <it>
 * This class is responsible for handling keystore and truststores for PG and
 * Webservice callback servers.
 * This is specific to IS server and implements the {@link IKeystoreManager}
 * interface.
 * </p>
 */
public class ISPGKeystoreManager implements IKeystoreManager {

    /**
     * Set by initKeyStore or setKeyStoreHandle; kept even when the keystore data is reset.
     */
    private String keystoreAlias;
    private File keystoreFile = null;
    /**
     * Replaced with a fresh empty WmSecureString whenever keystore data is reset.
     */
    private WmSecureString keystorePassword = new WmSecureString("");
    private String keystoreType;
    private KeyStore keystore;
    private String truststoreAlias;
    private File trustStoreFile = null;
    private WmSecureString trustStorePwd = new WmSecureString("");
    private String trustStoreType;
    private KeyStore truststore;
    private IPasswordManager pwdMgr;
    private PGLogger logger;
    /**
     * Same value as the literal used when a store reports no type.
     */
    public final static String DEFAULT_STORE_TYPE = "jks";
    /**
     * Context property key for outbound client credentials; setClientSecurityCredentials writes
     * the same literal.
     */
    public static final String HTTPS_CLIENT_SECURITY_CREDENTIAL = "$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS";

    public ISPGKeystoreManager() {
        // Logs under the administration facility.
        this.logger = new PGLoggingResources(ISPGKeystoreManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION).logger();
    }

    /**
     * Each step catches its own failure, so a broken keystore does not stop the truststore from
     * loading.
     */
    public void init() {
        initKeyStore();
        initTrustStore();
    }

    public void initKeyStore() {
        try {
            // The alias comes from the bean configuration property "keystoreName".
            this.keystoreAlias = (String) BeanConfigUtil.getGlobalErrorProperty("keystoreName",
                    "keystore");
            updateDefaultKeystore(keystoreAlias);
        } catch (Exception e) {
            // File, password, type and KeyStore are cleared, but the alias stays set so the error
            // message can name it.
            resetKeyStoreData();
            this.logger.error("0005.0019", new Object[]{"keyStore", this.keystoreAlias});
        }
    }

    private void resetKeyStoreData() {
        this.keystorePassword = new WmSecureString("");
        this.keystoreFile = null;
        this.keystoreType = "";
        this.keystore = null;
    }

    public void initTrustStore() {
        try {
            // The alias comes from the bean configuration property "truststoreName".
            this.truststoreAlias = (String) BeanConfigUtil.getGlobalErrorProperty("truststoreName",
                    "keystore");
            updateDefaultTruststore(truststoreAlias);
        } catch (Exception e) {
            // Mirrors the keystore failure handling: store data cleared, alias kept for the log
            // entry.
            resetTrustStoreData();
            this.logger.error("0005.0019", new Object[]{"trustStore", this.truststoreAlias});
        }
    }

    private void resetTrustStoreData() {
        this.trustStoreFile = null;
        this.trustStorePwd = new WmSecureString("");
        this.trustStoreType = "";
        this.truststore = null;
    }

    public String getKeyStorePwdHandle() {
        return null;
    }

    public void setKeyStorePwdHandle(String keyStorePwdHandle) {
    }

    public String getKeyStoreType() {
        return this.keystoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keystoreType = keyStoreType;
    }

    public String getTrustStorePwdHandle() {
        return null;
    }

    public void setTrustStorePwdHandle(String trustStorePwdHandle) {
    }

    public String getTrustStoreType() {
        return this.trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public void setPassman(IPasswordManager passman) {
        this.pwdMgr = passman;
    }

    public File getKeyStoreFile() {
        return this.keystoreFile;
    }

    public File getTrustStoreFile() {
        return this.trustStoreFile;
    }

    public String getKeyStorePwd() {
        return this.keystorePassword.toString();
    }

    public String getTrustStorePwd() {
        return this.trustStorePwd.toString();
    }

    public IPasswordManager getPassMan() {
        return this.pwdMgr;
    }

    public String getKeyStoreHandle() {
        return this.keystoreAlias;
    }

    public String getTrustStoreHandle() {
        return this.truststoreAlias;
    }

    public void setKeyStoreHandle(String keyStoreHandle) {
        this.keystoreAlias = keyStoreHandle;
    }

    public void setTrustStoreHandle(String trustStoreHandle) {
        this.truststoreAlias = trustStoreHandle;
    }

    public KeyStore getKeyStore() {
        return this.keystore;
    }

    public KeyStore getTrustStore() {
        return this.truststore;
    }
    
	/**
	 * The method takes the keystore, key and truststore aliases from the given
	 * {@link SSLConfig}. If no keystore alias is configured there, the global
	 * outbound keystore and key alias from the "keystore" configuration are used;
	 * likewise the global outbound truststore is used when no truststore alias is set.
	 * <p>
	 * The resulting security credentials are set into the {@link MessageContext}
	 * under the property {@link #HTTPS_CLIENT_SECURITY_CREDENTIAL}.
	 * </p>
	 * 
	 * @param cfg
	 * @param axis2Ctx
	 * @see com.zallador.pg.security.IKeystoreManager#setClientSecurityCredentials()
	 */
	public void setClientSecurityCredentials(SSLConfig cfg, MessageContext axis2Ctx) {
		String trustStoreAlias = null;
		String keyStoreAlias = null;
        String keyAlias = null;

        ClientSecurityCredentials clientSecCreds = null;

        // Endpoint aliases are read only when both the config and the context are present.
        if (cfg != null && axis2Ctx != null) {
            keyStoreAlias = cfg.getKeyStoreAlias();
            keyAlias = cfg.getKeyAlias();
            trustStoreAlias = cfg.getTruststoreAlias();
        }

		// If no dedicated cfg was given for outbound, get for global
		if (!CollectionUtils.neitherNullNorEmpty(keyStoreAlias)) {
			// Used when the keystore alias is null or empty. It replaces both aliases; for
			// example, a cfg with key alias "k1" but no keystore alias ends up with both values
			// from the global properties, and "k1" is dropped.
			Configuration keystoreOutboundConfig = getKeyStoreConfiguration();
			if (keystoreOutboundConfig != null) {
				Map<String, Object> properties = keystoreOutboundConfig.getProperties();
				if (properties != null) {
					keyStoreAlias = (String) properties.get("outboundKeystoreName");
					keyAlias = (String) properties.get("outboundKeyAlias");
				}
			}
		}
		// KeyStore/Key
		if (axis2Ctx != null) {
            // The service is used only to name the API in the debug message.
            Service service = (Service) axis2Ctx.getProperty("PGService");
            String svcName=service!=null?service.getApiId():"Unknown service";
            // Both aliases are recorded on the context even when null.
            axis2Ctx.setProperty("keyStoreAlias", keyStoreAlias);
            axis2Ctx.setProperty("keyAlias", keyAlias);

            // Both aliases must be non-empty; a keystore alias without a key alias creates no
            // credentials in this step.
            if (CollectionUtils.neitherNullNorEmpty(keyStoreAlias)
                    && CollectionUtils.neitherNullNorEmpty(keyAlias)) {
                clientSecCreds = new ClientSecurityCredentials(keyStoreAlias, keyAlias);
                axis2Ctx.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debugString("No keyStoreAlias configured available for " + svcName);
                }
            }

			if (logger.isDebugEnabled()) {
                logger.debugString("SSL is Configured for the service on");
			}
			// TrustStore
			if (Strings.isNullOrEmpty(trustStoreAlias)) {
                // The truststore fallback is independent of the keystore fallback above.
                trustStoreAlias = getGlobalOutboundTruststore();
            }

            if (!Strings.isNullOrEmpty(trustStoreAlias)) {
                // With no key credentials, a trust-only credentials object is created so the
                // truststore alias still reaches the context.
                if (clientSecCreds == null) {
                    clientSecCreds = new ClientSecurityCredentials();
                }
                clientSecCreds.setTrustStoreAlias(trustStoreAlias);
                // Overwrites the property set above with the same object, now also carrying the
                // truststore alias.
                axis2Ctx.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
                if (logger.isDebugEnabled()) {
                    if (CollectionUtils.neitherNullNorEmpty(trustStoreAlias)) {
                        logger.debugString("Truststore alias: " + trustStoreAlias);
                    } else {
                        logger.debugString("No truststore alias defined");
                    }
                }
            }
		}
	}
	
	/**
	 * Get the keyStore details stored in the map
	 * @param keyStoreAlias the alias of the key store
	 * @return a key store details in a HashMap
     * 
	 */
    public HashMap<String, String> getKeyStoreDetails(String keyStoreAlias) {
        // On any failure the map comes back empty, because the three entries are put only after
        // every read succeeds.
        HashMap<String, String> keyStoreMap = new HashMap<String, String>();
        try {
            IData keyStoreData = ISKeyStoreManager.getInstance().getKeyStoreAsIData(keyStoreAlias);
            extractKeystoreDetailsFromIData(keyStoreAlias, keyStoreData, keyStoreMap, true);
        } catch (Exception e) {
            logger.error("0005.0020", new Object[]{keyStoreAlias});
        }
        return keyStoreMap;
    }
    
    /**
     * Get the truststore details stored in the map
     * @param trustStoreAlias the alias of the trust store
     * @return a trust store details in a Hashmap
     * 
     */
    public HashMap<String, String> getTrustStoreDetails(String trustStoreAlias) {
        HashMap<String, String> keyStoreMap = new HashMap<String, String>();
        try {
            IData keyStoreData = ISKeyStoreManager.getInstance().getTrustStoreAsIData(trustStoreAlias);
            extractKeystoreDetailsFromIData(trustStoreAlias, keyStoreData, keyStoreMap, false);
        } catch (Exception e) {
            logger.error("0005.0021", new Object[]{trustStoreAlias});
        }
        return keyStoreMap;
    }
    
    /**
     * Fills keyStoreMap with "filePath", "password" and "type"; a null keyStoreData gives three
     * empty strings.
     */
    private static void extractKeystoreDetailsFromIData(String keyStoreAlias, IData keyStoreData, Map<String, String> keyStoreMap, boolean isKeystore)
        throws Exception {
        String filePath = "";
        String password = "";
        String type = "";
        if (keyStoreData != null) {
            File keyStoreFile = null;
            IDataCursor idc = keyStoreData.getCursor();
            String filePathStr = IDataUtil.getString(idc, "keyStoreLocation");
            if (filePathStr != null) {
                keyStoreFile = new File(filePathStr);
                // The stored location is turned into an absolute path.
                filePath = keyStoreFile.getAbsolutePath();
            }
            type = IDataUtil.getString(idc, "keyStoreType");
            // The password comes from ISKeyStoresHelper by alias, not from the IData.
            WmSecureString keyStorePassword = obtainPassword(keyStoreAlias, isKeystore);
            password = keyStorePassword.toString();

        }    
        keyStoreMap.put("filePath", filePath);
        keyStoreMap.put("password", password);
        keyStoreMap.put("type", type);        
    }
    
    private static WmSecureString obtainPassword(String storeAlias, boolean isKeystore) {
        // isKeystore chooses between the keystore and truststore password lookups for the same
        // alias.
        return isKeystore ? ISKeyStoresHelper.getKeystorePassword(storeAlias) : ISKeyStoresHelper.getTrustStorePassword(storeAlias);
    }
    
    /**
     * Get the Global truststore for a configured key store
     * @return configured truststore name
     */
    public static String getGlobalOutboundTruststore() {
        // Returns null when the "keystore" configuration or its properties are absent.
        Configuration keystoreOutboundConfig = getKeyStoreConfiguration();
        if (keystoreOutboundConfig != null) {
            Map<String, Object> properties = keystoreOutboundConfig.getProperties();
            if (properties != null) {
                return (String)properties.get("outboundTruststoreName");
            }
        }
        return null;
    }

    /**
     * Get the global configured keystore
     * @return the global configured key store
     */
    public static Configuration getKeyStoreConfiguration() {
        // The "configManager" bean is looked up on every call, so configuration changes are seen
        // without a restart.
        IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        Configuration keystoreOutboundConfig = configuration.getConfiguration("keystore");
        return keystoreOutboundConfig;
    }

    /**
     * To get the password for the configured key alias
     * @param keyStoreName the key store name
     * @param pkAlias the key alias
     * @return the password of the key alias
     */
    public String getAliasPassword(String keyStoreName, String pkAlias) {
        String password = null;
        try {
            // Returns null after logging when the lookup throws ServerException.
            password = new String(ISKeyStoreAccessorUtil.getAliasPassword(keyStoreName, pkAlias));
        } catch (ServerException e) {
            this.logger.error("Error in fetching the password for key alias :" + pkAlias);
        }
        return password;
    }

    /**
     * To setup the keystore in PG using global file key store on start up
     * @param keystoreAlias
     * @throws Exception
     */
    public void updateDefaultKeystore(String keystoreAlias) throws Exception {
        ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
        // Stores are loaded once, on the first call that finds them unloaded.
        if (!isKeyStrMgr.isStoresLoaded) {
            isKeyStrMgr.loadAllStores();
        }
        if (org.apache.commons.lang.StringUtils.isNotEmpty(keystoreAlias)) {
            IData keyStoreData = isKeyStrMgr.getKeyStoreAsIData(keystoreAlias);
            // With no IData for the alias, the previous file, password and type stay in place and
            // only the type default below applies.
            if (keyStoreData != null) {
                this.keystorePassword = obtainPassword(keystoreAlias, true);
                IDataCursor idc = keyStoreData.getCursor();

                String filePath = IDataUtil.getString(idc, "keyStoreLocation");
                if (filePath != null) {
                    this.keystoreFile = new File(filePath);
                }
                this.keystoreType = IDataUtil.getString(idc, "keyStoreType");
            }
            // Example: an empty or null reported type, or none kept from before, becomes "jks".
            if (StringUtils.isEmpty(keystoreType)) {
                this.keystoreType = "jks";
            }
            // The KeyStore object is fetched even when no IData was found for the alias.
            this.keystore = isKeyStrMgr.getKeyStore(keystoreAlias);
            // Shares the keystore alias and password with ISPGPWCallback through its static
            // setters.
            ISPGPWCallback.setKeyStoreHandle(keystoreAlias);
            ISPGPWCallback.setKeyStorePwd(this.keystorePassword);
        } else {
            // An empty alias clears the keystore fields.
            resetKeyStoreData();
        }
    }

    /**
     * To setup the truststore in PG using global file key store on start up
     * @param truststoreAlias
     * @throws Exception
     */
    public void updateDefaultTruststore(String truststoreAlias) throws Exception {
        ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
        if (!isKeyStrMgr.isStoresLoaded) {
            isKeyStrMgr.loadAllStores();
        }
        if (org.apache.commons.lang.StringUtils.isNotEmpty(truststoreAlias)) {
            IData trustStoreData = isKeyStrMgr.getTrustStoreAsIData(truststoreAlias);

            if (trustStoreData != null) {
                IDataCursor idc = trustStoreData.getCursor();
                // Unlike the keystore path, nothing here is passed to ISPGPWCallback.
                this.trustStorePwd = obtainPassword(truststoreAlias, false);

                String filePath = IDataUtil.getString(idc, "keyStoreLocation");
                if (filePath != null) {
                    this.trustStoreFile = new File(filePath);
                }
                this.trustStoreType = IDataUtil.getString(idc, "keyStoreType");
            }
            if (StringUtils.isEmpty(trustStoreType)) {
                this.trustStoreType = "jks";
            }
            // Fetched even when no IData was found, so the truststore object can be refreshed
            // while file and password are not.
            this.truststore = isKeyStrMgr.getTrustStore(truststoreAlias);
        } else {
            // An empty alias clears the truststore fields.
            resetTrustStoreData();
        }
    }
}
