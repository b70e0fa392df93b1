/*
 * Stores a password wrapper under an id and keeps three places in step: the password manager bean,
 * the default custom data store and the passman manager's records. The single instance is built
 * when the class loads, so the bean configuration must already be available then. Each store
 * replaces the entry, pushes a credential update and saves a PassmanData record. Handle-usage
 * checks go straight to the password manager bean.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.core.manager.CredentialManager;
import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.password.IPassmanDataManager;
import com.zallador.apigateway.passman.datastore.CustomDataStore;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.PasswordWrapper;

public class ISPassmanDataManager implements IPassmanDataManager {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPassmanDataManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static ISPassmanDataManager instance = new ISPassmanDataManager();
    private CredentialManager credentialManager = new CredentialManager();
    private PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
    IPasswordManager passMan = (IPasswordManager)
            BeanConfigUtil.getInstance().getBean("passman");
    private static PassmanManager passmanManager = (PassmanManager)
            BeanConfigUtil.getInstance().getBean("passmanManager");

    public static ISPassmanDataManager getInstance(){
        return instance;
    }

    @Override
    public void storePasswordToPassman(String id, PasswordWrapper wrapper) throws Exception {
        // Clears whatever the password manager holds under this id before the data store writes
        // the new wrapper.
        passMan.removePassword(id);
        CustomDataStore.getDefaultDataStoreInstance().store(id, wrapper);
        // Must follow the store call, because the update sends the secret read back from the store
        // rather than from the wrapper.
        credentialManager.sendUpdate(id, passmanStoreReader.readSecret(id));
        // Copies the wrapper's password, encryption code, iteration count and salt into a record
        // keyed by the same id.
        PassmanData data = new PassmanData();
        data.setId(id);
        data.setPw(wrapper.getPassword());
        data.setEncryptorId(wrapper.getEncryptionCode());
        data.setIterationCount(wrapper.getIterationCount());
        data.setSaltString(wrapper.getSaltString());
        passmanManager.create(data);
    }

    @Override
    public boolean handleInUse(String passmanHandle) {
        return passMan.handleInUse(passmanHandle);
    }

}
