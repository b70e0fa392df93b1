/*
 * Starts one archive-and-purge job per analytics event type, waits until every job has left the
 * "In Progress" state, then uploads the archive directory to an S3 bucket and deletes its
 * contents. archivePurgeAnalytics fills jobMap with job id to event type; scheduleCheck, run on a
 * scheduler thread, removes finished jobs and cancels the shared future once jobMap is empty,
 * which ends the wait loop in archiveAndPurge. The PurgeManager and archive handler are looked up
 * as beans by name.
 */
package com.zallador.apigateway.utility.handler;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.core.persistence.handlers.ArchivePersistentHandler;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.utility.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.utility.util.AWSUtil;
import com.zallador.pg.init.BeanConfigUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ArchivePurgeHandler {

    /**
     * Each entry becomes one PurgeData request and one job.
     */
    private static final String EVENT_TYPES[] =
            {"errorEvents", "lifecycleEvents", "monitorEvents", "performanceMetrics",
                    "transactionalEvents", "threatProtectionEvents", "policyViolationEvents"};
    private static final int CHECK_INTERVAL = 10000; // milli seconds

    /**
     * Cached PurgeManager bean, shared by all instances and filled on the first getManager call.
     */
    private static PurgeManager manager = null;
    /**
     * Handle of the polling task; its cancellation by scheduleCheck is what ends the wait loop in
     * archiveAndPurge.
     */
    private ScheduledFuture future = null;
    /**
     * Holds the status of the job polled last and is overwritten for each job.
     */
    private String status = null;
    /**
     * Job id to event type for jobs still pending; created by archivePurgeAnalytics and emptied by
     * scheduleCheck.
     */
    private Map<String, String> jobMap = null;


    /**
     * Purges the events in Archive and Purge ways.
     *
     * @param retentionDays : Events older than these days. After archiving, events get deleted from ES
     */
    public void archiveAndPurge(final int retentionDays) throws Exception {

        // Must run first, as it creates jobMap, which the lines below dereference.
        archivePurgeAnalytics(retentionDays);

        System.out.println("Archive and purge job is created and running with job id: " + jobMap.toString());

        // An empty map means no job was started, for example when the PurgeManager bean could not
        // be loaded.
        if (!jobMap.isEmpty()) {

            ScheduledExecutorService es = Executors.newScheduledThreadPool(1);
            // First poll after 10 seconds and then every 10 seconds; a fixed-rate task never
            // completes on its own, so the loop below ends when scheduleCheck cancels it.
            future = es.scheduleAtFixedRate(this::scheduleCheck, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);

            while (!future.isDone()) {
                System.out.println("::");
                Thread.sleep(1000);
            }
            es.shutdown();

            String archivePath = getArchiveDir();

            System.out.println("Archive if created is available at " + archivePath);

            // Copy the archived files to the AWS S3 bucket
            copyArchiveToS3(archivePath);

            // Cleanup the archive folder
            System.out.println("Post archive cleanup is triggered");
            File archiveDir = new File(archivePath);
            File files[] = archiveDir.listFiles();
            // listFiles gives null when the path is not a readable directory, so cleanup is
            // skipped then; only the directory's contents are deleted, not the directory.
            if (files != null && files.length > 0) {
                deleteFiles(files);
            }
        } else {
            System.out.println("Something went wrong while archiving and purging, no job created.");
        }
    }

    /**
     * Archives all the analytic events to local file system and purges from Elastic search.
     *
     * @param duration : Events older than these days. After archiving, events will be deleted from ES
     */
    private void archivePurgeAnalytics(final int duration) throws Exception {

        PurgeManager purgeManager = getManager();
        this.jobMap = new HashMap<>();
        if (purgeManager != null) {
            // The job id returned by purgeLogs is the map key, so two equal ids would leave a
            // single entry.
            for (int i = 0; i < EVENT_TYPES.length; i++) {
                PurgeData purgeData = new PurgeData();
                purgeData.setEventType(EVENT_TYPES[i]);
                // Age is sent in days with a "d" suffix, e.g. 30 becomes "30d".
                purgeData.setOlderThan(duration + "d");
                purgeData.setAction("archiveAndPurge");
                jobMap.put(purgeManager.purgeLogs(purgeData), EVENT_TYPES[i]);
            }
        } else {
            System.out.println("Unable to load PurgeManager");
        }
    }

    /**
     * Copy the archived data to the AWS S3 bucket
     *
     * @param path : Local directory where archive is done
     */
    private void copyArchiveToS3(final String path) throws Exception {
        try {
            System.out.println("CopyArchiveToS3 invoked path: " + path);
            AwsCredentials credentials = AWSUtil.getAWSS3Credentials(null, "MetricsBackup");
            File dir = new File(path);
            // Only a non-empty directory is uploaded; its listing is read again for each check and
            // for the upload.
            if (dir.isDirectory() && dir.listFiles() != null && dir.listFiles().length > 0) {
                new AWSS3Client().uploadObjectsToBucket(credentials, Arrays.asList(dir.listFiles()), path);
            } else {
                System.out.println("No files available @ " + path + " to be copied");
            }

        } catch (AmazonServiceException e) {
            throw e;
        } catch (SdkClientException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes depth first, since File.delete fails on a non-empty directory; a failed delete is
     * ignored.
     */
    private void deleteFiles(File[] files) {
        if (files != null && files.length > 0) {
            Arrays.asList(files).stream().forEach((file) -> {
                if (file.isDirectory()) {
                    deleteFiles(file.listFiles());
                }
                file.delete();
            });
        }
    }

    /**
     * A job is dropped once its status is non-null and does not start with "In Progress"; a null
     * status string keeps it pending.
     */
    private synchronized void scheduleCheck() {

        try {
            PurgeManager purgeManager = getManager();
            if (purgeManager != null) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                Iterator iterator = jobMap.keySet().iterator();
                while (iterator != null && iterator.hasNext()) {
                    String jobId = (String) iterator.next();
                    ArchiveAndPurgeStatus archiveAndPurgeStatus = purgeManager.trackJobStatus(jobId);
                    // A null result from trackJobStatus throws here; it is caught below and the
                    // remaining jobs are polled again next round.
                    status = archiveAndPurgeStatus.getStatus();
                    System.out.println(String.format("Job %s with status: %s for Event %s", jobId, status, jobMap.get(jobId)));
                    if (status != null && !status.startsWith("In Progress")) {
                        iterator.remove();
                    }
                }

                if (jobMap.isEmpty()) {
                    // Stops further polls and makes future.isDone true for the waiting thread.
                    future.cancel(true);
                }
            } else {
                System.out.println("Unable to load PurgeManager");
            }

        } catch (Exception e) {
            // Catching here keeps the schedule alive, since an exception escaping a fixed-rate
            // task suppresses its later runs.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Lazily fetches the bean; if the lookup yields null, the next call tries again.
     */
    private static PurgeManager getManager() {

        if (manager == null) {
            synchronized (ArchivePurgeHandler.class) {
                manager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
            }
        }
        return manager;
    }

    private ArchivePersistentHandler getArchivePersistentHandler() {
        return (ArchivePersistentHandler) BeanConfigUtil.getInstance().getBean("archivePersistenceHandler");
    }

    private String getArchiveDir() {
        ArchivePersistentHandler handler = getArchivePersistentHandler();
        return handler.getArchiveDir();
    }

}
