/*
 * Creates, updates and deletes trust stores by calling the server's keystore services, and writes
 * uploaded store files under the installation's common/conf directory. create and update first
 * resolve the password, then write the file when no location is given and invoke createStore in
 * add or edit mode, then read the stored entry back into the TrustStore model. Each service call
 * runs under the caller's user with access checks turned off. Afterwards it restores the access
 * flag and either the previous user or the absence of any invoke state.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.core.administration.ISTrustStoreManager;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Base64;

public class ISTrustStoreManagerImpl implements ISTrustStoreManager {
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISTrustStoreManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * Relative directory, "/common/conf/" on Unix, which storeFile joins to the installation root
     * and setTrustStoreValuesInCursor joins after "../../..".
     */
    private static final String KEYSTORE_FILE_PATH = File.separator + "common" + File.separator + "conf" + File.separator;
    
    /**
     * Password manager bean, fetched once when the class loads and shared by all instances.
     */
    private static IPasswordManager passman  = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
    
    @Override
    public void create(TrustStore trustStore) throws Exception {
        // Order matters: storeFile loads the uploaded content with the password, so it must be the
        // plain value. The later read-back then replaces it on the model with the stored handle.
        setTrustStorePassword(trustStore);
        invokeISFlowService(trustStore, "add");
        addInformationToTrustStoreModel(trustStore);
    }
    
    public void update(TrustStore trustStore) throws Exception {
        setTrustStorePassword(trustStore);
        invokeISFlowService(trustStore, "edit");
        addInformationToTrustStoreModel(trustStore);
    }
    
    public void delete(TrustStore trustStore) throws Exception {
        delete(trustStore.getKeyStoreName(), trustStore.getCaller());
    }
    
    /**
     * Removes the named trust store through deleteStore, using the same save-and-restore of invoke
     * state as the other calls; id is the key store name.
     */
    public void delete(String id, String caller) throws Exception {
        IData trustStoreIData = IDataFactory.create();
        IDataCursor cursor = trustStoreIData.getCursor();
        cursor.insertAfter("keyStoreName", id);
        cursor.insertAfter("type", "trust");
        
        // The thread's state and user are captured before initISState changes them, so the finally
        // block can put them back.
        InvokeState previousState = InvokeState.getCurrentState();
        User previousUser = previousState == null ? null : previousState.getUser();
        InvokeState state = initISState(caller);
        boolean accessCheck = state.needAccessCheck();
        
        try {
            // Access checks are turned off for this invocation only; finally restores the original
            // flag even if the service throws.
            InvokeState.getCurrentState().setCheckAccess(false);
            
            Service.doInvoke(NSName.create("wm.server.security.keystore:deleteStore"), trustStoreIData);
        } finally {
            state.setCheckAccess(accessCheck);
            // A state created by initISState is removed again; otherwise the previous user is
            // reinstated, unless that user was null.
            if (previousState == null) {
                InvokeState.setCurrentState(null);
            } else if (previousUser != null) {
                InvokeState.setCurrentUser(previousUser);
            }
        }
    }
    
    private void invokeISFlowService(TrustStore trustStore, String mode) throws Exception {
        IData trustStoreIData = IDataFactory.create();
        IDataCursor cursor = trustStoreIData.getCursor();
        
        // Without a location, the uploaded content is written to disk first, with the store id as
        // file name when no upload name was given.
        if (hasNoValue(trustStore.getKeyStoreLocation())) {
            if (trustStore.getUploadFileName() == null) {
                trustStore.setUploadFileName(trustStore.getId());
            }
            storeFile(trustStore.getKeyStoreName(), trustStore.getFileContent(), trustStore.getKeyStorePassword(), trustStore.getUploadFileName());
        }
        setTrustStoreValuesInCursor(trustStore, cursor, mode);
        InvokeState previousState = InvokeState.getCurrentState();
        User previousUser = previousState == null ? null : previousState.getUser();
        
        InvokeState state = initISState(trustStore.getCaller());
        boolean accessCheck = state.needAccessCheck();
        
        try {
            InvokeState.getCurrentState().setCheckAccess(false);
            
            // Both add and edit go through createStore; the mode field selects which.
            Service.doInvoke(NSName.create("wm.server.security.keystore:createStore"), trustStoreIData);
        } finally {
            state.setCheckAccess(accessCheck);
            if (previousState == null) {
                InvokeState.setCurrentState(null);
            } else if (previousUser != null) {
                InvokeState.setCurrentUser(previousUser);
            }
        }
    }
    
    /**
     * Reads the stored entry back through getKeyStore. Afterwards the model's password field holds
     * the returned handle, not the password it was created with.
     */
    private void addInformationToTrustStoreModel(TrustStore trustStore) throws Exception {
        IData trustStoreIData = IDataFactory.create();
        IDataCursor cursor = trustStoreIData.getCursor();
        IDataUtil.put(cursor, "keyStoreName", trustStore.getKeyStoreName());
        IDataUtil.put(cursor, "type", "trust");
        InvokeState previousState = InvokeState.getCurrentState();
        User previousUser = previousState == null ? null : previousState.getUser();
        
        InvokeState state = initISState(trustStore.getCaller());
        boolean accessCheck = state.needAccessCheck();
        
        try {
            InvokeState.getCurrentState().setCheckAccess(false);
            
            Service.doInvoke(NSName.create("wm.server.security.keystore", "getKeyStore"), trustStoreIData);
            // The result is read through the cursor opened before the call, on the same pipeline
            // that was passed to doInvoke.
            IData keyStoreInfo = IDataUtil.getIData(cursor, "keyStore");
            IDataCursor keyStoreCursor = keyStoreInfo.getCursor();
            trustStore.setKeyStorePassword(IDataUtil.getString(keyStoreCursor, "handle"));
            trustStore.setCertificateAliases(IDataUtil.getStringArray(keyStoreCursor, "certficateAliases"));
            trustStore.setLoaded(IDataUtil.getBoolean(keyStoreCursor, "isLoaded"));
            trustStore.setWarning(IDataUtil.getBoolean(keyStoreCursor, "isWarning"));
            trustStore.setMessage(IDataUtil.getString(keyStoreCursor, "message"));
        } finally {
            state.setCheckAccess(accessCheck);
            if (previousState == null) {
                InvokeState.setCurrentState(null);
            } else if (previousUser != null) {
                InvokeState.setCurrentUser(previousUser);
            }
        }
    }
    
    private void setTrustStoreValuesInCursor(TrustStore trustStore, IDataCursor cursor, String mode) {
        cursor.insertAfter("keyStoreName", trustStore.getKeyStoreName());
        cursor.insertAfter("keyStoreDescription", trustStore.getKeyStoreDescription());
        cursor.insertAfter("keyStoreType", trustStore.getKeyStoreType());
        cursor.insertAfter("keyStoreProvider", trustStore.getKeyStoreProvider());
        
        String keyStoreLocation = trustStore.getKeyStoreLocation();
        if (hasNoValue(keyStoreLocation)) {
            // With no location, points at the file storeFile writes: store "ts1" with upload
            // "ts1.jks" gives "../../../common/conf/ts1/ts1.jks" on Unix.
            keyStoreLocation = ".." + File.separator + ".." + File.separator + ".." + KEYSTORE_FILE_PATH + trustStore.getKeyStoreName() + File.separator + trustStore.getUploadFileName();
        }
        cursor.insertAfter("keyStoreLocation", keyStoreLocation);
        cursor.insertAfter("keyStorePassword", trustStore.getKeyStorePassword());
        cursor.insertAfter("mode", mode);
        cursor.insertAfter("type", "trust");
        // The password is always flagged as changed, so the value in keyStorePassword is submitted
        // on every add and edit.
        cursor.insertAfter("keyStorePasswordChanged", "true");
    }
    
    /**
     * The text "null" counts as missing too, so a location sent as "null" still takes the upload
     * path.
     */
    private boolean hasNoValue(String value) {
        return value == null || value.isEmpty() || "null".equals(value);
    }

    /**
     * An empty password is only logged. A value with a keystore or truststore handle prefix is
     * replaced by its stored secret, and a keystore-prefixed handle is then removed. Any other
     * value is treated as plain: the file is written when no location is given and the password stored under
     * wm.security.truststore.<name>.
     */
    public void setTrustStorePassword(TrustStore trustStore) throws Exception {
        String trustStorePwd = trustStore.getKeyStorePassword();
        
        if (trustStorePwd == null || trustStorePwd.isEmpty()) {
            LOG_RES.logger().traceString("Truststore password was not set. " + trustStore.getId());
            return;
        }

        if (trustStorePwd.startsWith("wm.security.keystore.") || trustStorePwd.startsWith("wm.security.truststore.")) {
            // The prefix is tested on the original value, because the model now holds the
            // retrieved secret.
            trustStore.setKeyStorePassword(passman.retrievePassword(trustStorePwd));
            if (trustStorePwd.startsWith("wm.security.keystore.")) {
                passman.removePassword(trustStorePwd);
            }
        } else {
            if (hasNoValue(trustStore.getKeyStoreLocation())) {
                storeFile(trustStore.getKeyStoreName(), trustStore.getFileContent(), trustStore.getKeyStorePassword(), trustStore.getUploadFileName());
            }
            // The key is built from the store name, so store "ts1" is stored under
            // wm.security.truststore.ts1.
            passman.storePassword("wm.security.truststore." + trustStore.getKeyStoreName(), trustStore.getKeyStorePassword());
        }
    }
    
    /**
     * Decodes the base64 content and loads it as a keystore of the JVM default type with pass, so
     * content that is not a keystore, or a wrong password, throws before anything is written. It
     * then saves the store with the same password to <root>/common/conf/<name>/<fileName>,
     * replacing any existing file.
     */
    private void storeFile(String trustStoreName, String content, String pass, String fileName) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        
        char[] pwdCharArray = pass.toCharArray();

        keystore.load(new ByteArrayInputStream(Base64.getDecoder().decode(content)), pwdCharArray);
        
        File baseDir = new File(SystemInfo.getSuiteInstallationRoot() + KEYSTORE_FILE_PATH);
        File newFile = new File(SystemInfo.getSuiteInstallationRoot() + KEYSTORE_FILE_PATH + trustStoreName + File.separator + fileName);
        // Both paths are compared in canonical form, and the base ends with a separator. A name or
        // file name that resolves outside common/conf, including a sibling directory that merely
        // shares the prefix, is rejected with an IOException.
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!newFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid truststore file location for " + trustStoreName);
        }
        // mkdirs also returns false when the directory already exists, so this info message alone
        // does not mean the write will fail.
        boolean mkdirs = newFile.getParentFile().mkdirs();
        if (!mkdirs) {
            LOG_RES.logger().info("0005.9999", new Object[] { "File " + newFile.getAbsolutePath() + " not created" });
        }
        try (OutputStream outputStream = new FileOutputStream(newFile, false)) {
            keystore.store(outputStream, pwdCharArray);
        }
    }

    /**
     * With no invoke state, it installs a new one under a temporary user for caller. With a state
     * whose user differs, it switches to caller's user, or a temporary one if caller is unknown.
     * Callers restore the previous user, or remove a state installed here, afterwards; caller
     * must be non-null here.
     */
    private InvokeState initISState(String caller) throws Exception {
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {

            User user = UMCUtil.createTemporaryPrevilegedUser(caller);

            // Create the initial invoke state
            is = new InvokeState();

            InvokeState.create();
            InvokeState.setCurrentState(is);
            InvokeState.setCurrentUser(user);

        } else {

            // Invoke state not null
            if (!caller.equals(InvokeState.getCurrentUser().getName())) {

                // Current user different from the intended user

                // Get user
                User user = UserManager.getUser(caller);

                if (user == null) {
                    user = UMCUtil.createTemporaryPrevilegedUser(caller);
                }
                InvokeState.setCurrentUser(user);
            }
        }
        // When a state already existed, that same state is returned, so callers toggle access
        // checks on it.
        return is;
    }
}
