/*
 * Registers a filesystem-type snapshot repository with compression turned on, using the repository
 * name as its storage location.
 */
package com.zallador.apigateway.utility.dao;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;

import java.util.HashMap;
import java.util.Map;

/**
 * This class has methods to handle create repository of NFS type 
 */
public class BackupAndRestoreFSRepository extends BackupAndRestoreRepository 
{
    public static final String BACKUP_LOCATION ="location";
    public static final String BACKUP_COMPRESS="compress";	
    public static final String NFS_TYPE ="fs";
    
    public boolean createRepository(ElasticsearchClient esClient, String repositoryName){
        Map <String,String> settings = new HashMap<>();

        // The name is also the location setting, so the name "backups" yields location "backups"
        // and compress "true".
        settings.put(BACKUP_LOCATION, repositoryName);
        settings.put(BACKUP_COMPRESS, Boolean.toString(true));

        return esClient.createRepository(repositoryName, NFS_TYPE, settings);
    }
}
