/*
 * Starts one archive-and-purge job per event category through a PurgeManager, then polls those
 * jobs on a single scheduled thread every two seconds until none of them reports "In Progress".
 * The calling thread waits by sleeping one second at a time until the polling task is cancelled.
 * It then uploads the files in the archive directory to S3 and deletes that directory's contents
 * recursively. The manager is built once from a Spring XML context and cached in a static field,
 * while jobIds is shared by the calling thread and the polling task. If no job is created, nothing
 * is polled, uploaded or deleted.
 */
package com.zallador.apigateway.utility.handler;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.core.persistence.handlers.ArchivePersistentHandler;
import com.zallador.apigateway.utility.cloud.aws.s3.model.AwsCredentials;
import com.zallador.apigateway.utility.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.utility.util.AWSUtil;
import com.zallador.pg.init.BeanConfigUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

public class ArchivePurgeHandler {

	private static final String CONFIG = "config";
	private static final String GATEWAY_ARCHIVE_PURGE = "archive-purge-beans.xml";
	private static final String[] EVENT_TYPES = { "errorEvents", "lifecycleEvents", "monitorEvents", "performanceMetrics", "transactionalEvents",
			"threatProtectionEvents", "policyViolationEvents" };
	/**
	 * Milliseconds; used both as the first delay and as the period of the status poll.
	 */
	private static final int CHECK_INTERVAL = 2000;

	private static PurgeManager manager = null;
	private ScheduledFuture future = null;
	private String status = null;
	/**
	 * Filled by archiveAndPurge and shrunk by scheduleCheck as jobs finish; once it is empty the
	 * polling is cancelled.
	 */
	private List<String> jobIds = null;
	
	public void archiveAndPurge(int retentionDays) throws Exception {
		//Archive and purge all the events
		jobIds = this.archivePurgeAnalytics(retentionDays);
		System.out.println("Archive and purge job is created and running with job id: " + jobIds.toString());
		
		//Periodically check if the archive and purge jobs are completed
		if (!jobIds.isEmpty()) {
			ScheduledExecutorService es = Executors.newScheduledThreadPool(1);
			// scheduleCheck catches every exception, so this future completes only when
			// scheduleCheck cancels it, which is what ends the wait loop below.
			future = es.scheduleAtFixedRate(this::scheduleCheck, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
			while (!future.isDone()) {
				System.out.println("::");
				Thread.sleep(1000);
			}
			// Releases the pool's single thread now that the periodic task has stopped.
			es.shutdown();

			//After job completion get the archive directory path and copy all the generated archives to AWS S3 bucket.
			String archivePath = getArchiveDir();
			System.out.println("Archive if created is available at " + archivePath);
			copyArchiveToS3(archivePath);
			System.out.println("Post archive cleanup is triggered");
			
			//File deletion
			File archiveDir = new File(archivePath);
			// listFiles returns null when the path is not a readable directory, hence the null
			// check.
			File[] files = archiveDir.listFiles();
			if (files != null && files.length > 0) {
				deleteFiles(files);
			}
		} else {
			System.out.println("Something went wrong while archiving and purging, no job created.");
		}
	}
	
	/**
	 * All the events older than the retention days will be archived and purged.
	 * @param duration retention duration in days
	 * @return ids of the created jobs
	 * @throws Exception
	 */
	private List<String> archivePurgeAnalytics(int duration) throws Exception {

		PurgeManager purgeManager = getManager();
		List<String> jobIds = new ArrayList<>();
		if (purgeManager != null) {
			for (int i = 0; i < EVENT_TYPES.length; i++) {
				PurgeData purgeData = new PurgeData();
				purgeData.setEventType(EVENT_TYPES[i]);
				// For example, retentionDays 30 gives the value "30d".
				purgeData.setOlderThan((duration) + "d"); //Purge data older than this duration
				purgeData.setAction("archiveAndPurge");
				// Adds one id per entry in EVENT_TYPES, so seven job ids in total.
				jobIds.add(purgeManager.purgeLogs(purgeData));
			}
		} else {
			System.out.println("Unable top load PurgeManager");
		}

		return jobIds;
	}

	private void copyArchiveToS3(final String path) throws Exception {
		try {
			System.out.println("CopyArchiveToS3 invoked path: " + path);
			AwsCredentials credentials = AWSUtil.getAWSS3Credentials(null, "MetricsBackup");
			File dir = new File(path);
			// Uploads only when the path is a directory with at least one entry; otherwise it just
			// logs.
			if(dir.isDirectory() && (dir.listFiles() != null && dir.listFiles().length > 0)) {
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

	private void deleteFiles(File[] files) {
		if (files != null && files.length > 0) {
			Arrays.asList(files).stream().forEach(file -> {
				if (file.isDirectory()) {
					// Empties a subdirectory first, because File.delete does not remove a
					// directory that still has entries.
					deleteFiles(file.listFiles());
				}
				file.delete();
			});
		}
	}
	
	/**
	 * Synchronized because the scheduler thread runs it while jobIds and status are also fields of
	 * this instance.
	 */
	private synchronized void scheduleCheck() {
		try {
			PurgeManager purgeManager = getManager();
			if (purgeManager != null) {
				for (int i = 0; i < jobIds.size(); i++) {
					status = purgeManager.trackJobStatus(jobIds.get(i));
					// Any status other than "In Progress", compared without regard to case, counts
					// as finished, failures included.
					if(!"In Progress".equalsIgnoreCase(status)) {
						System.out.println(String.format("Job %s finished with status: %s", jobIds.get(i), status));
						jobIds.remove(i);
					}
				}
				if(jobIds.isEmpty()) {
					// Cancelling makes future.isDone() true, which releases the loop in
					// archiveAndPurge.
					future.cancel(true);
				}
			} else {
				System.out.println("Unable to load PurgeManager");
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}
	
	private static PurgeManager getManager() {
		if (manager == null) {
			try {
				BeanConfigUtil.initConfigProvider();
				// Treats the directory two levels above the working directory as the gateway home;
				// the config path below is built from it.
				Path parent = Paths.get("../../").toAbsolutePath();
				System.setProperty("apigateway.home.uri",parent.toUri().toString());
				GenericApplicationContext ctx = new GenericApplicationContext();
				XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
				xmlReader.loadBeanDefinitions(new ClassPathResource(GATEWAY_ARCHIVE_PURGE));
				BeanConfigUtil.getInstance().setBeanContext(ctx);
				BeanConfigUtil.getInstance().setPackageConfigPath(parent + File.separator + CONFIG);
				// Refresh runs only after the bean definitions are loaded and the context is
				// handed to BeanConfigUtil, so that getBean can resolve purgeManager.
				ctx.refresh();
				synchronized (ArchivePurgeHandler.class) {
					manager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println(ex);
			}
		}

		return manager;
	}
	
	/**
	 * Looks the bean up in the context that getManager registered, so getManager must have
	 * succeeded first.
	 */
	private ArchivePersistentHandler getArchivePersistentHandler() {
		return (ArchivePersistentHandler) BeanConfigUtil.getInstance().getBean("archivePersistenceHandler");
	}
	
	private String getArchiveDir() {
		ArchivePersistentHandler handler = getArchivePersistentHandler();
		return handler.getArchiveDir();
	}
}
