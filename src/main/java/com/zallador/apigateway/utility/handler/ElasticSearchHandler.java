package com.zallador.apigateway.utility.handler;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.utility.dao.BackupAndRestoreCloudRepository;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ElasticSearchHandler {

    private BackupAndRestoreCloudRepository cloudRepo = new BackupAndRestoreCloudRepository();

    /**
     * Purge existing elasticsearch snapshots based on retention duration in
     * days.
     *
     * @param client          rest client.
     * @param repositoryName  repository name.
     * @param retentionDur    Retention duration in days.
     */
    public void purgeSnapshotByRange(ElasticsearchClient client, String repositoryName, int retentionDur) {
        // An empty listing leads to the "No snapshots available yet." branch; a failed listing throws.
        List<ElasticsearchClientImpl.SnapShotInfo> snapshots = listSnapshots(client, repositoryName);
        if (snapshots != null && !snapshots.isEmpty()) {
            System.out.println("Total snapshots available: " + snapshots.size());
            snapshots.stream().forEach((snapShotInfo) -> {
                long epochtime = snapShotInfo.getEnd_time_in_millis();
                Date endDate= new Date(epochtime);
                Date present = new Date();
                long diff = present.getTime() - endDate.getTime();
                // convert truncates: a snapshot that ended 47 hours ago counts as 1 day old.
                long daysOld = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                System.out.println(
                        "Snapshot " + snapShotInfo.getSnapshot() + " is " + daysOld + " days old");
                // Strictly greater: with retentionDur 7, a 7-day-old snapshot is kept and an
                // 8-day-old one is deleted.
                if ((int) daysOld > retentionDur) {
                    // Each deletion checks again that the repository and snapshot exist. Failures
                    // are printed and do not stop the loop.
                    deleteSnapshot(client,repositoryName, snapShotInfo.getSnapshot());
                }
            });
        }
        else {
            System.out.println("No snapshots available yet.");
        }
    }

    /**
     * deletes a snapshot for a given repository name and snapshot name.
     *
     * @param client          rest client.
     * @param repositoryName  repository name.
     * @param snapshotName    snapshot name.
     */
    public void deleteSnapshot(ElasticsearchClient client, String repositoryName, String snapshotName) {

        if (cloudRepo.checkRepositoryExist(client,repositoryName)) {

            // A missing snapshot is reported and skipped, not treated as an error.
            if (!cloudRepo.checkSnapshotExist(client,repositoryName, snapshotName)) {
                System.out.println("\n " + snapshotName + " file does not exist");
                return;
            }

            try {
                cloudRepo.deleteSnapshot(client,repositoryName, snapshotName, null, true);
                System.out.println("\n  " + snapshotName + " file deleted successfully");
            } catch (Exception e) {
                System.out.println("\n Unable to delete " + snapshotName + " file");
            }

        } else {
            System.out.println("\n " + repositoryName + " repository does not exist");
        }
    }

    /**
     * returns a list of snapshots available in the repository on elastic search.
     *
     * @param client          rest client.
     * @param repositoryName  repository name.
     * @return List<SnapShotInfo> List of elasticsearch snapshot info object.
     */
    public List<ElasticsearchClientImpl.SnapShotInfo> listSnapshots(ElasticsearchClient client, String repositoryName) {
        List<ElasticsearchClientImpl.SnapShotInfo> snapshotList = new ArrayList<>();
        try {
            // If this throws, the failure is passed on to the caller; a repository that does not
            // exist yet (404) holds no snapshots.
            snapshotList = client.getAllSnapShot(repositoryName);
        } catch (Exception ex) {
            if (APIGatewayUtilityStartup.DEBUG) {
                ex.printStackTrace();
            }
            if (ex instanceof DataStoreException && ((DataStoreException) ex).getStatusCode() == 404) {
                return snapshotList;
            }
            throw new IllegalStateException("Unable to list snapshots in repository " + repositoryName, ex);
        }
        return snapshotList;
    }
}
