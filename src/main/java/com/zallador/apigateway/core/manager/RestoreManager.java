/*
 * Starts restoring an archive file in the background and tracks it as a job. restoreData stores an
 * "In Progress" status in the archive-and-purge status cache under a new random UUID job id and
 * returns that id at once. A CompletableFuture then calls the archive handler's restoreArchive
 * with the event handler and sets the status to Completed or Failed. The other public methods
 * delegate to the archive handler, and both handlers are supplied through setters.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.core.persistence.handlers.ArchivePersistentHandler;
import com.zallador.apigateway.core.persistence.handlers.EventPersistenceHandler;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class RestoreManager {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RestoreManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();
	ArchivePersistentHandler archivePersistenceHandler;
	EventPersistenceHandler eventPersistenceHandler;
	public static final String BEAN_NAME = "restoreManager";
	private static final String RESTORE = "restore";

	public ArchivePersistentHandler getArchivePersistenceHandler() {
		return archivePersistenceHandler;
	}

	public void setArchivePersistenceHandler(ArchivePersistentHandler archivePersistenceHandler) {
		this.archivePersistenceHandler = archivePersistenceHandler;
	}

	public EventPersistenceHandler getEventPersistenceHandler() {
		return eventPersistenceHandler;
	}

	public void setEventPersistenceHandler(EventPersistenceHandler eventPersistenceHandler) {
		this.eventPersistenceHandler = eventPersistenceHandler;
	}

	public String restoreData(String filename) {
		IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache = CacheManager.instance().getArchiveAndPurgeStatusCache();
		// Each call gets a fresh random UUID, so a given file can have several restore jobs at
		// once.
		String jobId = UUID.randomUUID().toString();
		ArchiveAndPurgeStatus archiveAndPurgeStatus = new ArchiveAndPurgeStatus();
		archiveAndPurgeStatus.setAction(RESTORE);
		archiveAndPurgeStatus.setArchiveFileName(filename);
		archiveAndPurgeStatus.setStatus("In Progress");
		archiveAndPurgeStatus.setCreationDate(CommonUtils.getFormattedDate());
		archiveAndPurgeStatus.setJobId(jobId);
		// The status goes into the cache before the task starts, so a caller polling with the
		// returned id can find it right away.
		eventsStatusCache.put(jobId, archiveAndPurgeStatus);
		logger.info("0005.0022", new Object[]{jobId, filename});
		// The task runs on the common fork-join pool because no executor is passed.
		CompletableFuture.supplyAsync(() -> {
			try {
				return archivePersistenceHandler.restoreArchive(filename,eventPersistenceHandler);
			} catch (Exception e) {
				// Any exception becomes FALSE, so the future completes normally and the job ends
				// as Failed.
				return Boolean.FALSE;
			}
		}).thenAccept(action -> {
			// The outcome updates the status object that was put in the cache; the cache is not
			// written a second time.
			if (action) {
				archiveAndPurgeStatus.setStatus("Completed");
				logger.info("0005.0023", new Object[]{jobId, filename});
			} else {
				archiveAndPurgeStatus.setStatus("Failed");
				logger.info("0005.0024", new Object[]{jobId, filename});
			}
		});
		// Returns before the restore finishes; the outcome can be read only through the cached
		// status under this id.
		return jobId;
	}

	public ArrayList<String> listAllBackupFiles() {
		return archivePersistenceHandler.listAllBackupFiles();
	}

	public List<ArchiveAndPurgeStatus> getArchiveDetails(List<String> archiveFileNames) {
		return archivePersistenceHandler.getArchiveDetails(archiveFileNames);
	}
}
