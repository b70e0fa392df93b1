/*
 * Wraps an Elasticsearch client with the repository and snapshot operations that backup and
 * restore commands use: checking, listing and deleting repositories, creating, listing and
 * deleting snapshots, restoring one, and reading snapshot state. The subclasses shown add
 * repository creation for particular repository types. Many methods catch every exception, print
 * it only when the startup debug flag is set, and fall back to an empty list or null. Callers
 * therefore detect failure by the return value rather than by a thrown exception. Restoring relies
 * on the closeIndices and openIndices pair, which act together on all indices matching the gateway
 * wildcard.
 */
package com.zallador.apigateway.utility.dao;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.CreateSnapShotResponse;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.RepositoryDetails;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.RestoreRequest;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.RestoreResponse;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.SnapShotInfo;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.snapshots.SnapshotState;

/**
 * This class has the common methods for handling create, delete, backup and restore repository 
 */
public abstract class BackupAndRestoreRepository
{
    /**
     * Wildcard pattern, so closing and opening affect every index whose name starts with "gateway"
     * in one call.
     */
    private static final String GATEWAY = "gateway*";

    public boolean checkRepositoryExist(ElasticsearchClient elasticSearchClient, String repositoryName) {
        return elasticSearchClient.repositoryExists(repositoryName);
    }
	
    /**
     * Success returns a new mutable list of repository names, but any failure returns an immutable
     * empty list, so callers should not add to the result.
     */
    public List<String> listRepositories(ElasticsearchClient client) {
        try {
            Map<String,RepositoryDetails> allRepository = client.getAllRepository();
            return new ArrayList<>(allRepository.keySet());
        }
        catch (Exception ex){
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ex);
            }       
        }
        return Collections.emptyList();
    }
	
    public void deleteRepository(ElasticsearchClient client,String repositoryName) throws Exception{
        client.deleteRepository(repositoryName);
    }
	
    public boolean checkSnapshotExist(ElasticsearchClient client, String repositoryName,String snapshotName) {
        return client.snapShotExists(repositoryName, snapshotName);
    }
		
    /**
     * Collects only the snapshot names; if the client throws partway through, the names gathered
     * so far are returned.
     */
    public ArrayList<String> listSnapshots(ElasticsearchClient client, String repositoryName) {
        ArrayList<String> snapshotList = new ArrayList<>();
        try {
            List<SnapShotInfo> snapshotInfo = client.getAllSnapShot(repositoryName);
            if (snapshotInfo.size() > 0) {
                for (SnapShotInfo snapshot : snapshotInfo) {
                    snapshotList.add(snapshot.getSnapshot());
                }				
            }
        }
        catch (Exception ex){
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ex);
            }       
        }
        return snapshotList;
    }
    
    /**
     * Returns null both when the name is already taken (after printing a notice) and when the
     * client throws, so the two cases differ only in console output.
     */
    public CreateSnapShotResponse createSnapshot(ElasticsearchClient client, String repositoryName, String snapshotName, boolean waitForComp){
        CreateSnapShotResponse createSnapshotResponse = null;
        try {
            if (checkSnapshotExist (client,repositoryName, snapshotName)) {
                System.out.println(snapshotName+" Backup file already exists");
            } else {	
                createSnapshotResponse = client.createSnapShot(repositoryName, snapshotName, waitForComp,null,false,false,false);
            }
        }
        catch (Exception ex){	
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ex);
            }	
        }
        return createSnapshotResponse;
    }
    
    /**
     * Arrays.asList wraps the index names as a fixed-size view; a null array throws inside the
     * try, so null is returned.
     */
    public CreateSnapShotResponse createSnapshotBasedOnIndice(ElasticsearchClient client, String repositoryName, String snapshotName,String[] indexName, boolean waitForComp) {
        CreateSnapShotResponse createSnapshotResponse = null;
        try{
            if (checkSnapshotExist (client,repositoryName, snapshotName)) {
                System.out.println(snapshotName+" Backup file already exists");
            } else {			
                // Blocks the calling thread for two seconds before the snapshot request; an
                // interrupt here lands in the catch below and also yields null.
                Thread.sleep(2000);
                createSnapshotResponse = client.createSnapShot(repositoryName, snapshotName, waitForComp,Arrays.asList(indexName),false,false,false);
            }
        }
        	catch (Exception ex) {	
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ex);
            }	
        }
        return createSnapshotResponse; 
    }
        
    /**
     * Deleting a missing snapshot does nothing, while errors from the existence check or the
     * delete reach the caller.
     */
    public void deleteSnapshot(ElasticsearchClient client, String repositoryName, String snapshotName) throws Exception {
        if (checkSnapshotExist (client,repositoryName, snapshotName)) {                   
            client.deleteSnapShot(repositoryName, snapshotName);                         	
        } 
    }
	
    public RestoreResponse restoreSnapshot(ElasticsearchClient client, String repositoryName, String snapshotName, boolean waitForComp) {            

        RestoreResponse restoreResponse=null;
        try {
            // The restore only runs when both the repository and the snapshot exist; otherwise
            // null is returned and no index is closed.
            if (checkRepositoryExist(client, repositoryName) && checkSnapshotExist(client, repositoryName, snapshotName)) {
                // Closes the gateway indices before restoring over them, since Elasticsearch does
                // not restore into an open index of the same name; a close failure is swallowed
                // and the restore is still attempted.
                closeIndices(client);
                try {
                    RestoreRequest request = new RestoreRequest();
                    restoreResponse = client.restoreSnapShot(repositoryName, snapshotName,request, waitForComp);
                } finally {
                    // Runs whether the restore call returns or throws, so the gateway indices
                    // are reopened in both cases.
                    openIndices(client);
                }
            }	
        } catch (Exception ex) {
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ex);
            }		
        }	
        return restoreResponse;
    }
    
    /**
     * Errors are swallowed here, so a caller cannot tell whether the indices were actually closed.
     */
    public void closeIndices(ElasticsearchClient client) {
        try {
            client.closeIndex(new String[]{GATEWAY});
        } catch (Exception e) {
	       if (APIGatewayUtilityStartup.DEBUG) {
               System.out.println(e);
           }
       }
    }
        
    public void openIndices(ElasticsearchClient client)	{
        try {
            client.openIndex(new String[]{GATEWAY});
        }	 catch (Exception e)	{
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(e);
            }
        }
    }
    
    /**
     * Lists snapshots of the repository that are still running, such as one started without
     * waiting for completion.
     */
    public List<String> showRepoBasedRunningSnapshots(ElasticsearchClient client,String repoName) {
        return snapShotListBasedOnState(client, repoName, SnapshotState.IN_PROGRESS);
    }
    
    /**
     * Matches the enum constant by identity; unlike listSnapshots, any failure discards the
     * partial results and returns an immutable empty list.
     */
    private List<String> snapShotListBasedOnState(ElasticsearchClient client, String repoName, SnapshotState state) {
        ArrayList<String> snapshotList = new ArrayList<>();
        try {
            List<SnapShotInfo> allSnapShot = client.getAllSnapShot(repoName);
            if (allSnapShot.size() > 0) {
                for (SnapShotInfo snapshot : allSnapShot) {
                    if (state == snapshot.getState()) {
                        snapshotList.add(snapshot.getSnapshot());
                    }
                }				
            }
        }
        catch (Exception ex) {     
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ex);
            }
            return Collections.emptyList();
        }
        return snapshotList;
    }
	
    public String snapshotStatus(ElasticsearchClient client,String repositoryName,String snapshotName){
        try {
            SnapshotState snapShotState = client.getSnapShotState(repositoryName, snapshotName);
            // A null state from the client throws here and is caught, so null comes back for both
            // a failed lookup and a missing state.
            return snapShotState.toString();
        } catch (Exception e) {
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(e);
            }
        }
        return null;
    }	
}
