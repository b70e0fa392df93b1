/*
 * Creates a data store snapshot repository whose type is read from the "type" entry of the given
 * settings map; the whole map, including that entry, is passed on as the repository settings.
 */
package com.zallador.apigateway.utility.dao;

import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;

import java.util.Map;

public class BackupAndRestoreCloudRepository extends BackupAndRestoreRepository {

    public static final String REPO_TYPE = "type";

    public boolean createRepository(GatewayDataStoreClient gatewayDataStoreClient, String repositoryName,
            Map<String, String> repoFile) {
        String type = repoFile.get(REPO_TYPE);
        // Without a type no request is sent: usage hints are printed and false is returned.
        if (type == null) {
            System.out.println("Invalid parameters. Unable to create repository");
            System.out.println("\nType -help for information on command options");

            return false;
        }
        return gatewayDataStoreClient.createRepository(repositoryName, type, repoFile);
    }

}
