/*
 * Registers a file-system ("fs") snapshot repository with the data store client, with compression
 * turned on and the repository name reused as its location setting.
 */
package com.zallador.apigateway.utility.dao;

import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;

import java.util.HashMap;
import java.util.Map;

public class BackupAndRestoreFSRepository extends BackupAndRestoreRepository {

    public static final String NFS_TYPE = "fs";

    public static final String BACKUP_LOCATION = "location";
    public static final String BACKUP_COMPRESS = "compress";

    public boolean createRepository(GatewayDataStoreClient gatewayDataStoreClient,
            String repositoryName) {
        Map<String, String> settings = new HashMap<>();
        // The location is the repository name itself, so the name given here is also the path
        // handed to the data store.
        settings.put(BACKUP_LOCATION, repositoryName);
        settings.put(BACKUP_COMPRESS, Boolean.toString(true));
        return gatewayDataStoreClient.createRepository(repositoryName, NFS_TYPE, settings);
    }
}
