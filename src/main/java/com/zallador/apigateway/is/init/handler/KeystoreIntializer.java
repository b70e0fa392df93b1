/*
 * Synchronizes keystores between the gateway's keystore store and the server's keystore services
 * once, at startup. initialize reads every stored KeyStore. If that list is empty, it imports each
 * keystore the server lists and saves it. If the list is non-empty, it writes each stored keystore
 * file to disk and registers it with the server through createStore. storeFile does the disk write
 * for both directions, under the suite root's common/conf/<keystore name> directory. The first
 * exception stops all remaining work, including the final initKeyStore call, and is logged rather
 * than rethrown.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.ISPGKeystoreManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * IS Keystore Initializer class
 *
 */
public class KeystoreIntializer implements Initializer {

    private static final String COMMA = ",";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KeystoreIntializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    /**
     * Fetched from the bean configuration once, at class load, and shared by the sync, import and
     * persistence steps below.
     */
    private static KeyStoreManager keyStoreManager = (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
    /**
     * Keys of the IData pipelines exchanged with the server keystore services; the names must
     * match what those services read and return.
     */
    private static final String STR_KEYSTORE_NAME = "keyStoreName";
    private static final String STR_KEYSTORE_DESC = "keyStoreDescription";
    private static final String STR_KEYSTORE_TYPE = "keyStoreType";
    private static final String STR_KEYSTORE_PROVIDER = "keyStoreProvider";
    private static final String STR_KEYSTORE_PASS = "keyStorePassword";
    private static final String STR_KEYSTORE_ALIAS_LIST = "pkAliasesList";
    private static final String STR_KEYSTORE_PASS_LIST = "pkPasswordsList";
    private static final String STR_KEYSTORE_NULL_PASS = "nullPKpasswds";
    private static final String STR_KEYSTORE_BIT_ARRAY = "bitarray";
    private static final String STR_KEYSTORE_MODE = "mode";
    private static final String STR_KEYSTORE_ADD = "add";
    private static final String STR_KEYSTORE_PASS_CHANGED = "keyStorePasswordChanged";
    private static final String STR_KEYSTORE_KEYSTORE_LOCATION = "keyStoreLocation";
    private static final String STR_TYPE = "type";
    private static final String STR_KEY = "key";
    private static final String STR_TRUE = "true";
    private static final String STR_LIST_KEYSTORE = "listKeyStores";
    private static final String STR_KEY_ALIAS = "keyAlias";
    private static final String STR_CONF_KEY_ALIAS = "configuredKeyAliases";
    private static final String STR_NON_CONF_KEY_ALIAS = "nonConfiguredKeyAliases";
    private static final String STR_FALSE = "false";
    private static final String STR_0 = "0";
    private static final String STR_1 = "1";
    private static final String STR_COMMA = ",";
    private static final String STR_NULL_PASS = "nullPassword";

    @Override
    public void initialize() throws RuntimeException {
        // A null list from getAll skips both branches, but initKeyStore still runs; an exception
        // anywhere jumps to the log call and skips initKeyStore.
        try {
            List<KeyStore> keystores = keyStoreManager.getAll();
            if (keystores != null) {
                if (keystores.isEmpty()) {
                    loadDefaultKeystoresInES();
                } else {
                    syncKeystoresToIS(keystores);
                }
            }

            ISPGKeystoreManager ispgKeystoreManager = (ISPGKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
            ispgKeystoreManager.initKeyStore();
        } catch (Exception e) {
            LOG_RES.logger().error("0005.0040", new Object[]{KeystoreIntializer.class.getSimpleName() + " " + e.getMessage()}, e);
        }
    }

    /**
     * Sync the keystores to IS map
     *
     * @param keystores
     * @throws Exception
     */
    private void syncKeystoresToIS(List<KeyStore> keystores) throws Exception {

        for (KeyStore keyStore : keystores) {
            // A stored provider of SunJSSE is rewritten to BC and persisted before registration,
            // so both the store and the createStore pipeline carry BC.
            if ("SunJSSE".equals(keyStore.getKeyStoreProvider())) {
                keyStore.setKeyStoreProvider("BC");
                keyStoreManager.update(keyStore, false);
            }

            // Re-set the password to fetch the right handles from each keystore
            keyStoreManager.setPasswordsFromHandle(keyStore);

            // A fresh pipeline per keystore; it is the input to createStore at the end of the
            // loop.
            IData userData = IDataFactory.create();
            IDataCursor idc = userData.getCursor();

            // Write the file to the respective directory before sync
            storeFile(keyStore.getFileContent(), keyStore.getKeyStorePassword(), keyStore.getUploadFileName(), keyStore.getKeyStoreName(), false);

            // createDir is false in the storeFile call above, so parent directories are created
            // only when the file does not exist yet.
            idc.insertAfter(STR_KEYSTORE_NAME, keyStore.getKeyStoreName());
            idc.insertAfter(STR_KEYSTORE_DESC, keyStore.getKeyStoreDescription());
            idc.insertAfter(STR_KEYSTORE_TYPE, keyStore.getKeyStoreType());
            idc.insertAfter(STR_KEYSTORE_PROVIDER, keyStore.getKeyStoreProvider());
            idc.insertAfter(STR_KEYSTORE_PASS, keyStore.getKeyStorePassword());
            idc.insertAfter(STR_KEYSTORE_MODE, STR_KEYSTORE_ADD);
            idc.insertAfter(STR_TYPE, STR_KEY);
            idc.insertAfter(STR_KEYSTORE_PASS_CHANGED, STR_TRUE);
            // Three parent levels, then common/conf/<keystore name>/<upload file name>, the same
            // path tail that storeFile just wrote to.
            idc.insertAfter(STR_KEYSTORE_KEYSTORE_LOCATION, ".." + File.separator + ".." + File.separator + ".." + File.separator + "common" + File.separator + "conf" + File.separator + keyStore.getKeyStoreName() + File.separator + keyStore.getUploadFileName());
            idc.insertAfter(STR_KEYSTORE_BIT_ARRAY, keyStore.getBitarray());
            idc.insertAfter(STR_KEYSTORE_NULL_PASS, keyStore.getNullPKpasswds());

            // The split drops trailing empty strings, so "a,," yields ["a"]. Password placeholders
            // of a single space survive as " " elements, which keeps aliases and passwords aligned
            // by index.
            if (keyStore.getPkAliasesList() != null) {
                String[] aliases = keyStore.getPkAliasesList().split(STR_COMMA);
                idc.insertAfter(STR_KEYSTORE_ALIAS_LIST, aliases);
            } else {
                idc.insertAfter(STR_KEYSTORE_ALIAS_LIST, null);
            }
            if (keyStore.getPkPasswordsList() != null) {
                String[] passwords = keyStore.getPkPasswordsList().split(STR_COMMA);
                idc.insertAfter(STR_KEYSTORE_PASS_LIST, passwords);
            } else {
                idc.insertAfter(STR_KEYSTORE_PASS_LIST, null);
            }
            // Called once per keystore; an exception here aborts the loop, so later keystores are
            // not registered.
            Service.doInvoke(NSName.create("wm.server.security.keystore:createStore"), userData);
        }
    }

    /**
     * Storing client certs to different level of directories if folder structure
     * does not exists
     *
     * @param content
     * @param pass
     * @param fileName
     * @param keystoreName
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    private void storeFile(String content, String pass, String fileName, String keystoreName, boolean createDir) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        // Example: root /opt/suite, keystore ks1 and file a.jks give
        // /opt/suite/common/conf/ks1/a.jks.
        File newFile = new File(SystemInfo.getSuiteInstallationRoot() + File.separator + "common" + File.separator + "conf" + File.separator + keystoreName + File.separator + fileName);
        // Directories are created when the caller asks for them or when the target file is
        // missing; an existing file with createDir false is simply overwritten.
        if (createDir || !newFile.exists()) {
            newFile.getParentFile().mkdirs();
        }

        // The stored bytes are decoded, loaded and written back as the JVM default keystore
        // type, using the same password for load and store. pass must not be null. They are
        // loaded before the file is opened, so content that does not load leaves it intact.
        java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        char[] password = pass.toCharArray();
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(content)), password);
        // The append flag is false, so any previous file is replaced in full.
        try (OutputStream fos = new FileOutputStream(newFile, false)) {
            ks.store(fos, password);
        }

    }

    /**
     * Imports server keystores into the gateway store, called only when the store is empty. Each
     * listed name is fetched, converted to a model, written to disk and saved. Names whose file
     * could not be read are skipped.
     */
    private void loadDefaultKeystoresInES() throws Exception {
        String[] keyStoresInIS = this.loadAllKeyStoreFromIS();
        if (keyStoresInIS != null && keyStoresInIS.length > 0) {
            for (String keyStoreName : keyStoresInIS) {
                IData keyStoreIData = IDataFactory.create();
                this.invokeISFlowService(keyStoreName, keyStoreIData);
                KeyStore keyStoreModel = this.convertIDataToESModel(keyStoreIData);
                if (keyStoreModel.getFileContent() == null) {
                    continue;
                }
                // The model's keyStorePassword holds the server handle rather than the secret. The
                // secret read from it is used only to load and store the file; the handle is what
                // gets saved.
                PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
                // Write the file to the respective directory before sync
                storeFile(keyStoreModel.getFileContent(), passmanStoreReader.readSecret(keyStoreModel.getKeyStorePassword()), keyStoreModel.getUploadFileName(), keyStoreModel.getKeyStoreName(), true);
                // Saved directly through the persistence handler instead of through
                // keyStoreManager.update, as in the sync path.
                keyStoreManager.getKeyStorePersistenceHandler().saveEntity(keyStoreModel.getEntityId(), keyStoreModel);
            }
        }

    }

    /**
     * Returns an empty array, not null, when the server lists no keystores. An entry without a
     * keyStoreName contributes a null element.
     */
    private String[] loadAllKeyStoreFromIS() throws Exception {
        List<String> keyStoreNames = new ArrayList<>();
        IData keyStoreIData = IDataFactory.create();
        Service.doInvoke(NSName.create("wm.server.security.keystore", STR_LIST_KEYSTORE), keyStoreIData);
        IData[] keyStoreInfo = IDataUtil.getIDataArray(keyStoreIData.getCursor(), "keyStores");
        if (keyStoreInfo != null && keyStoreInfo.length > 0) {
            for (IData keystore : keyStoreInfo) {
                IDataCursor cursor = keystore.getCursor();
                keyStoreNames.add(IDataUtil.getString(cursor, STR_KEYSTORE_NAME));
            }
        }
        return keyStoreNames.toArray(new String[0]);
    }

    /**
     * The same IData serves as input and output: the name and type are put in, and getKeyStore's
     * result is read back from it by convertIDataToESModel.
     */
    private void invokeISFlowService(String keyStoreName, IData keyStoreIData) throws Exception {
        IDataCursor cursor = keyStoreIData.getCursor();
        IDataUtil.put(cursor, STR_KEYSTORE_NAME, keyStoreName);
        IDataUtil.put(cursor, STR_TYPE, STR_KEY);
        Service.doInvoke(NSName.create("wm.server.security.keystore", "getKeyStore"), keyStoreIData);
    }

    /**
     * Expects a keyStore record in the pipeline. It copies the scalar fields, reads the file named
     * by keyStoreLocation as base64, and flattens the configured and non-configured aliases into
     * four comma-joined lists with one position per alias.
     */
    private KeyStore convertIDataToESModel(IData keyStoreIData) {
        IData keyStoreInfo = IDataUtil.getIData(keyStoreIData.getCursor(), "keyStore");
        IDataCursor cursor = keyStoreInfo.getCursor();

        KeyStore keyStore = new KeyStore();
        // Both id and name take the keystore name.
        keyStore.setId(IDataUtil.getString(cursor, STR_KEYSTORE_NAME));
        keyStore.setKeyStoreName(IDataUtil.getString(cursor, STR_KEYSTORE_NAME));
        keyStore.setKeyStoreDescription(IDataUtil.getString(cursor, STR_KEYSTORE_DESC));
        keyStore.setKeyStoreType(IDataUtil.getString(cursor, STR_KEYSTORE_TYPE));
        keyStore.setKeyStoreProvider(IDataUtil.getString(cursor, STR_KEYSTORE_PROVIDER));
        keyStore.setKeyStorePassword(IDataUtil.getString(cursor, "handle"));
        keyStore.setLoaded(IDataUtil.getBoolean(cursor, "isLoaded"));

        String keyStoreLocation = IDataUtil.getString(cursor, STR_KEYSTORE_KEYSTORE_LOCATION);
        File file = new File(keyStoreLocation);
        // If reading fails, the error is logged and file content and upload name stay unset. The
        // import loop in loadDefaultKeystoresInES then skips this keystore.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            keyStore.setFileContent(Base64.getEncoder().encodeToString(byteArray));
            keyStore.setUploadFileName(file.getName());
        } catch (IOException e) {
            LOG_RES.logger().error("0005.0040", new Object[]{KeystoreIntializer.class.getSimpleName() + " " + e.getMessage()}, e);
        }

        // Worked example: configured a (nullPassword "false", handle h1) and b (nullPassword
        // "true"), non-configured c. The lists become aliases "a,b,c", passwords "h1, , ", null
        // flags "false,true,false" and bits "1,1,0". With no aliases, all four lists stay empty
        // strings.
        String pkAliasesList = "";
        String pkPasswordsList = "";
        String nullPKpasswds = "";
        String bitarray = "";
        IData[] configuredKeyAlias = IDataUtil.getIDataArray(cursor, STR_CONF_KEY_ALIAS);
        if (configuredKeyAlias != null) {
            for (int i = 0; i < configuredKeyAlias.length; i++) {
                IData alias = configuredKeyAlias[i];
                IDataCursor aliasCursor = alias.getCursor();
                pkAliasesList += IDataUtil.getString(aliasCursor, STR_KEY_ALIAS);
                String nullPassword = IDataUtil.getString(aliasCursor, STR_NULL_PASS);
                // Any nullPassword value other than "false", including a missing one, is treated
                // as a null password and gets a space placeholder.
                if (STR_FALSE.equals(nullPassword)) {
                    pkPasswordsList += IDataUtil.getString(aliasCursor, "handle");
                    nullPKpasswds += STR_FALSE;
                } else {
                    pkPasswordsList += " ";
                    nullPKpasswds += STR_TRUE;
                }
                // A bit of 1 marks a configured alias; non-configured aliases get 0 below.
                bitarray += STR_1;
                if (i != configuredKeyAlias.length - 1) {
                    pkAliasesList += STR_COMMA;
                    pkPasswordsList += STR_COMMA;
                    nullPKpasswds += STR_COMMA;
                    bitarray += STR_COMMA;
                }
            }
        }

        String[] nonConfiguredKeyAlias = IDataUtil.getStringArray(cursor, STR_NON_CONF_KEY_ALIAS);
        if (nonConfiguredKeyAlias != null) {
            for (int i = 0; i < nonConfiguredKeyAlias.length; i++) {
                // Separate the non-configured entries from the configured ones
                if (i == 0 && configuredKeyAlias != null && configuredKeyAlias.length > 0) {
                    pkAliasesList += STR_COMMA;
                    pkPasswordsList += STR_COMMA;
                    nullPKpasswds += STR_COMMA;
                    bitarray += STR_COMMA;
                }
                pkAliasesList += nonConfiguredKeyAlias[i];
                // Non-configured aliases have no password, so they get a space placeholder and a
                // null flag of false.
                pkPasswordsList += " ";
                nullPKpasswds += STR_FALSE;
                bitarray += STR_0;
                if (i != nonConfiguredKeyAlias.length - 1) {
                    pkAliasesList += STR_COMMA;
                    pkPasswordsList += STR_COMMA;
                    nullPKpasswds += STR_COMMA;
                    bitarray += STR_COMMA;
                }
            }
        }
        keyStore.setBitarray(bitarray);
        keyStore.setPkAliasesList(pkAliasesList);
        keyStore.setPkPasswordsList(pkPasswordsList);
        keyStore.setNullPKpasswds(nullPKpasswds);
        return keyStore;
    }
}
