/*
 * Reconciles passman password handles between passmanManager, whose entries the logs call ES, and
 * the local file data store, so that after initialize both hold the same set of handles.
 * initialize first registers this object with CustomDataStore, then runs syncPassmanData, then
 * installs a per-thread PassmanStore for PassmanSecret deserialization. syncPassmanData builds one
 * map of wrappers for the file store and one list of entries for passmanManager, then writes both.
 * store and remove copy one handle's wrapper into passmanManager or delete it there.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.passman.datastore.CustomDataStore;
import com.zallador.apigateway.passman.datastore.PassmanStoreListener;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The initializer for passman sync.
 */
public class PassmanSyncIntializer implements Initializer,PassmanStoreListener{

    private static final PGLoggingResources logRes = new PGLoggingResources(PassmanSyncIntializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    /**
     * Shared prefix for the trace messages written by syncPassmanData.
     */
    public static final String SYNC_PASSMAN_DATA_HANDLE = "syncPassmanData(): handle ";
    private PassmanManager passmanManager;
    private DefaultDataStore passmanStore;

    /*
     * Passman handles whose file entry is kept over the ES entry.
     */
    private static final List<String> specialPassmanHandles = new ArrayList<>();

    static{
        specialPassmanHandles.add("@secure.elasticsearch.http.password");
        specialPassmanHandles.add("@secure.elasticsearch.http.keystore.password");
        specialPassmanHandles.add("@secure.elasticsearch.http.truststore.password");
    }

    public PassmanSyncIntializer()
    {
        // Resolves both collaborators eagerly from the bean registry and the default data store,
        // so they must be available when the initializer is constructed; the two-argument
        // constructor takes them directly instead.
        passmanManager = (PassmanManager) BeanConfigUtil.getInstance().getBean("passmanManager");
        passmanStore = CustomDataStore.getDefaultDataStoreInstance();
    }

    public PassmanSyncIntializer(PassmanManager passmanManager, DefaultDataStore passmanStore)
    {
        this.passmanManager = passmanManager;
        this.passmanStore = passmanStore;
    }

    public void store(String handle, PasswordWrapper pwWrap) throws Exception {
       PassmanData data = new PassmanData();
       data.setId(handle);
       // All four wrapper fields are copied as they are, so the created entry keeps the wrapper's
       // encryption code, salt and iteration count.
       data.setPw(pwWrap.getPassword());
       data.setEncryptorId(pwWrap.getEncryptionCode());
       data.setIterationCount(pwWrap.getIterationCount());
       data.setSaltString(pwWrap.getSaltString());
       passmanManager.create(data);
    }

    public void remove(String handle) throws Exception {
       passmanManager.delete(handle);
    }

    @Override
    public void initialize() throws RuntimeException
    {        
        try {
            // A failed registration is only logged; the sync and thread-local setup below still
            // run.
            CustomDataStore.addListener(this);
        } catch (Exception e) {
            logRes.logger().error("Registering to the passman data module failed: ", new Object[]{PassmanSyncIntializer.class.getSimpleName(), e.getMessage()}, e);
        }
        
        syncPassmanData();
        
        // Replaces the static ThreadLocal so that each thread lazily builds its own PassmanStore,
        // from a new reader, writer and cleaner, on its first get.
        PassmanSecret.PassmanSecretDeserializer.secretsStore = ThreadLocal.withInitial(() ->
                new PassmanStore(new PassmanStore.PassmanStoreReader(), new PassmanStore.PassmanStoreWriter(),new PassmanStore.PassmanStoreCleaner())
        );
    }

    public void syncPassmanData(){

        List<PassmanData> passmanDataList = passmanManager.getAll();
        // Arrays.asList is fixed-size and would reject remove, so the handles are copied into a
        // LinkedList; whatever remains after the first loop exists only in the file.
        List<String> fileHandles = new LinkedList<>(Arrays.asList(passmanStore.listHandles()));

        logRes.logger().debugString("syncPassmanData(): retrieved " + passmanDataList.size() + " handles from ES");
        logRes.logger().debugString("syncPassmanData(): retrieved " + fileHandles.size() + " handles from file");

        Map<String, PasswordWrapper> syncEStoFileMap = new HashMap<>();

        for (PassmanData passmanData : passmanDataList) {
            String passmanId = passmanData.getId();
            PasswordWrapper passwordWrapper;

            // Example: ES holds a and b, the file holds b and c, and b is not special. a is
            // missing from the file and b is shared, so both take ES values. b is removed from
            // fileHandles, leaving c, which is read from the file and queued for ES. The file then
            // gets a, b and c, and ES gets c.
            if(fileHandles.contains(passmanId))
            {
                // Already synced entry
                fileHandles.remove(passmanId);
                if(specialPassmanHandles.contains(passmanId))
                {
                    passwordWrapper = passmanStore.retrieve(passmanId);
                    logRes.logger().traceString(SYNC_PASSMAN_DATA_HANDLE + passmanId + " keep entry from file");
                }
                else{
                    passwordWrapper = new PasswordWrapper(passmanData.getPw(),passmanData.getEncryptorId(),passmanData.getSaltString(),passmanData.getIterationCount());
                    logRes.logger().traceString(SYNC_PASSMAN_DATA_HANDLE +passmanId+ " from ES");
                }
                
            }
            else {
                // Sync from ES to file
                passwordWrapper = new PasswordWrapper(passmanData.getPw(), passmanData.getEncryptorId(), passmanData.getSaltString(), passmanData.getIterationCount());
                logRes.logger().traceString(SYNC_PASSMAN_DATA_HANDLE + passmanId + " from ES");
            }
            // If ES lists the same id twice, the second pass finds it already removed from
            // fileHandles, takes the ES branch, and overwrites the first map entry.
            syncEStoFileMap.put(passmanId,passwordWrapper);
        }

        List<PassmanData> syncFiletoEsList = new ArrayList<>();

        for (String handle : fileHandles) {
            logRes.logger().traceString(SYNC_PASSMAN_DATA_HANDLE + handle + " present in file but not in ES");

            PasswordWrapper wrapper = passmanStore.retrieve(handle);
            syncEStoFileMap.put(handle, wrapper);

            PassmanData data = new PassmanData();
            data.setId(handle);
            data.setPw(wrapper.getPassword());
            data.setEncryptorId(wrapper.getEncryptionCode());
            data.setIterationCount(wrapper.getIterationCount());
            data.setSaltString(wrapper.getSaltString());
            syncFiletoEsList.add(data);
        }

        syncEStoFile(syncEStoFileMap);

        syncFiletoES(syncFiletoEsList);
    }
    
    private void syncEStoFile(Map<String, PasswordWrapper> syncEStoFileMap){
      // Skips the store call when both sides are empty; otherwise every handle, including
      // unchanged shared ones, is written in one batch.
      if(!syncEStoFileMap.isEmpty()){
          passmanStore.store(syncEStoFileMap);
      }
    }
    
    private void syncFiletoES(List<PassmanData> syncFiletoEsList){
        for(PassmanData data : syncFiletoEsList){
            // Runs after the file write; an exception from create propagates out of
            // syncPassmanData and skips the remaining entries.
            passmanManager.create(data);
        }
    }
}
