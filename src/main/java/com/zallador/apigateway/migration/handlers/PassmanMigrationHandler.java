/*
 * Copies stored password entries from the "passmanData" documents into the password manager,
 * skipping internal handles and handles the manager already has. Each remaining entry is wrapped
 * with its encrypted password, encryptor id, salt and iteration count, collected in a map keyed by
 * document id, and passed over in one call. Failures are recorded on the status tracker instead of
 * being thrown.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.core.MigrationPasswordManager;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.PasswordWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Fetches the secure passman data from ES and stores it in the password manager.
 */
public class PassmanMigrationHandler extends Handler {

    private boolean handlerEnabled;
    static Logger logger =
            Logger.getLogger(PassmanMigrationHandler.class);

    final static String INTERNAL_HANDLE_PREFIX="wm.passman.core";

    @Override
    public boolean isHandlerEnabled() {
        return this.handlerEnabled;
    }


    @Override
    public void setHandlerEnabled(boolean enabled) {
        this.handlerEnabled = enabled;
    }

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        try {
            IPasswordManager passwordManager = APIGatewayAssetsMigrationHandler.getPasswordManager(context);
            // The handles are listed once, before the loop; an entry already present under the
            // same id is left untouched.
            Set<String> existingHandles = passwordManager.listAllHandles();

            GatewayQuery.RootQuery.RootQueryBuilder<PassmanData> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<PassmanData>();
            GatewayQuery.RootQuery<PassmanData> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
            List<PassmanData> passmanDataList = MigrationHandlersUtil.searchESDocuments(context, "passmanData", rootQuery, PassmanData.class);
            status.addConsoleLog("Count of passman data is "+ passmanDataList.size() );
            Map<String , PasswordWrapper> passwordWrapperMap= new HashMap<String, PasswordWrapper>();
            for(PassmanData passmanData : passmanDataList){
                status.addConsoleLog("*************YAIC-887************* passmanData.getEntityId() "+ passmanData.getId());
                // Ids beginning with "wm.passman.core", such as "wm.passman.core.key", are never
                // copied.
                if (passmanData.getId().startsWith(INTERNAL_HANDLE_PREFIX) ||
                        existingHandles.contains(passmanData.getId())) {
                    continue;
                }
                PasswordWrapper wrapper = new PasswordWrapper(passmanData.getPw(), passmanData.getEncryptorId(), passmanData.getSaltString(), passmanData.getIterationCount());
                // The wrapper holds the stored encrypted form. If an id repeats, the last
                // document's wrapper is kept.
                passwordWrapperMap.put(passmanData.getId(), wrapper);
            }

            // Entries are stored only through a MigrationPasswordManager. With any other manager
            // the map is built but not stored, and success is still set.
            if ( passwordManager instanceof MigrationPasswordManager) {
                MigrationPasswordManager manager = (MigrationPasswordManager) passwordManager;
                manager.storeEncPasswordsToPassman(passwordWrapperMap);
            }
        }catch (Exception e){
            status.setSuccess(false);
            status.setCauseOfFailure("Exception occurred while migrating passman data from ES to file. "+ e.getMessage());
            return;
        }
        status.setSuccess(true);
    }

    @Override
    public List<String> getDependentFiles() {
        return null;
    }

    @Override
    public void setDependentFiles(List<String> fileList) {

    }

}
