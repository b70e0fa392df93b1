/*
 * Creates a snapshot repository whose type and settings come from a caller-supplied map, and
 * refuses when the map has no type entry.
 */
package com.zallador.apigateway.utility.dao;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;

import java.util.Map;

/**
 *This class has methods to handle create repository in snapshot 
 */
public class BackupAndRestoreCloudRepository extends BackupAndRestoreRepository
{
    public static final String REPO_TYPE="type";

    public boolean createRepository(ElasticsearchClient elasticsearchClient, String repoDetailPath, Map<String, String> repoFileMap) {
        String type = repoFileMap.get(REPO_TYPE);

        // A missing type prints usage hints to standard output and returns false without calling
        // the client.
        if (type == null) {
            System.out.println("Invalid parameters. Unable to create repository");
            System.out.println("\nType -help for information on command options");
            return false;
        }

        // The whole map, type entry included, is passed on as the settings.
        return elasticsearchClient.createRepository(repoDetailPath, type, repoFileMap);
    }

}
