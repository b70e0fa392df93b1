/*
 * Starts archive, purge and archive-and-purge jobs over analytics event data, tracks their
 * progress, and streams event data back as a zip download. purgeLogs parses the requested time
 * window and dispatches by action. Each job gets a random UUID and an ArchiveAndPurgeStatus stored
 * under that id in the shared archive-and-purge status cache. Archiving runs asynchronously
 * through CompletableFuture and updates that status object in place, while purging stores the
 * data-store task ids it gets back on the status. trackJobStatus and listPendingJobs later
 * recompute purge progress by querying those task ids, so the three persistence handlers must be
 * set through the setters before any job method is called.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.core.persistence.handlers.ArchivePersistentHandler;
import com.zallador.apigateway.core.persistence.handlers.EventPersistenceHandler;
import com.zallador.apigateway.core.persistence.handlers.PurgePersistenceHandler;
import com.zallador.apigateway.core.purge.PurgeUtil;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PurgeManager {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PurgeManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Pattern used only by downloadEventLogs for explicit start and end dates; purgeLogs instead
     * parses with the format supplied in each request.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Filled through the setters and shared by every job this instance starts:
     * archivePersistenceHandler archives, purgePersistenceHandler submits deletions, and
     * eventPersistenceHandler is passed to both.
     */
    PurgePersistenceHandler purgePersistenceHandler;
    EventPersistenceHandler eventPersistenceHandler;
    ArchivePersistentHandler archivePersistenceHandler;
    public static final String BEAN_NAME = "purgeManager";
    /**
     * Job status, archive status and purge status each hold one of the plain values below, and
     * this class compares them by exact string equality.
     */
    public static final String STATUS_DELIMITER = "::";
    public static final String STATUS_IN_PROGRESS = "In Progress";
    public static final String STATUS_PROGRESS_PREFIX = "In Progress" + STATUS_DELIMITER;
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_COMPLETED_PREFIX = "Completed" + STATUS_DELIMITER;
    public static final String STATUS_FAILED = "Failed";
    public static final String STATUS_FAILED_PREFIX = "Failed" + STATUS_DELIMITER;
    public static final String ELASTIC_SEARCH_INDEX = "gateway_{0}_analytics";
    /**
     * Action names accepted by purgeLogs and validate; any other action starts no job.
     */
    public static final String ARCHIVE_DATA = "archive";
    public static final String PURGE_DATA = "purge";
    public static final String ARCHIVE_AND_PURGE = "archiveAndPurge";
    public static final String ZIP_EXTENSION = ".zip";
    public static final String IN_KEY = "0005.0035";

    PurgeManager() {
    }

    public EventPersistenceHandler getEventPersistenceHandler() {
        return eventPersistenceHandler;
    }

    public void setEventPersistenceHandler(EventPersistenceHandler eventPersistenceHandler) {
        this.eventPersistenceHandler = eventPersistenceHandler;
    }

    public ArchivePersistentHandler getArchivePersistenceHandler() {
        return archivePersistenceHandler;
    }

    public void setArchivePersistenceHandler(ArchivePersistentHandler archivePersistenceHandler) {
        this.archivePersistenceHandler = archivePersistenceHandler;
    }

    public PurgePersistenceHandler getPurgePersistenceHandler() {
        return purgePersistenceHandler;
    }

    public void setPurgePersistenceHandler(PurgePersistenceHandler purgePersistenceHandler) {
        this.purgePersistenceHandler = purgePersistenceHandler;
    }

    /**
     * Start an archive, purge or archive-and-purge job.
     *
     * @param purgeData  data holding archive/purge data.
     * @return  job Id, or null if no job was started.
     * @throws Exception exception.
     */
    public String purgeLogs(PurgeData purgeData) throws Exception {
        Date toDate = null,fromDate = null;
        String from = purgeData.getFrom();
        String until = purgeData.getUntil();
        String duration = purgeData.getOlderThan();
        String format = purgeData.getFormat();
        String action = purgeData.getAction();
        String eventType = purgeData.getEventType();
        // Fetched once and passed down, so every job kind registers itself in the same cache that
        // trackJobStatus and listPendingJobs read.
        IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache = CacheManager.instance().getArchiveAndPurgeStatusCache();
        try {
                // The pattern comes from the request, so from and until must match it; a null
                // format or an unparsable date throws here, is caught below, and the method
                // returns null without starting a job.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                if (StringUtils.isNotEmpty(from)) {
                    fromDate = sdf.parse(from);
                }
                if (until != null && !until.isEmpty()) {
                    toDate = sdf.parse(until);
                }
                // olderThan overrides any until value: it is converted to ISO-8601 duration form,
                // and the date PurgeUtil derives from it replaces toDate as the upper bound.
                if (duration != null && !duration.isEmpty()) {
                    String isoDuration = PurgeUtil.getISOFormat(duration);
                    toDate = PurgeUtil.getDateFromDurationString(isoDuration);
                }
                // A job starts only when at least one bound is set; with no from, until or
                // olderThan, or with an unknown action, control falls through and null is
                // returned.
                if (ARCHIVE_DATA.equals(action) && (fromDate != null || toDate != null)) {
                    return archiveEventsData(eventType, eventsStatusCache, fromDate, toDate);
                } else if (ARCHIVE_AND_PURGE.equals(action) && (fromDate != null || toDate != null)) {
                    return archiveAndPurgeData(eventType, eventsStatusCache, fromDate, toDate, purgeData);
                } else if (PURGE_DATA.equals(action) && (fromDate != null || toDate != null)) {
                    return purgeData(eventType, eventsStatusCache, fromDate, toDate, purgeData);
                }
        } catch (Exception e) {
            // Any failure, including one rethrown by archiveAndPurgeData or purgeData, is logged
            // at trace level only and reported to the caller as null.
            LOG_RES.logger().trace("0005.8888", "Exception in PurgeManager::purgeLogs()" + e.getMessage());
        }
        return null;
    }

    /**
     * Adds audit logging around archiveAndPurgeEventsData: if submitting the job throws, a FAILED
     * event is written and the exception rethrown; otherwise a SUCCESS event is written as soon as
     * the job id comes back, before the asynchronous archive and purge have finished.
     */
    private String archiveAndPurgeData(String eventType, IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache, Date fromDate, Date toDate, PurgeData purgeData) {
        String result;
        try {
            result = archiveAndPurgeEventsData(eventType, eventsStatusCache, fromDate, toDate);
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(ARCHIVE_AND_PURGE, AuditlogObjectType.RUNTIME_DATA_MANAGEMENT.name(), purgeData, AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED, "analytics data archiveAndPurge operation has been failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(ARCHIVE_AND_PURGE, AuditlogObjectType.RUNTIME_DATA_MANAGEMENT.name(), purgeData, AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS, "analytics data archiveAndPurge has been completed successfully");
        return result;
    }

    /**
     * Same audit wrapping around the purge-only job; here the SUCCESS event follows the purge
     * submission, which happens synchronously inside purgeEventsData.
     */
    private String purgeData(String eventType, IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache, Date fromDate, Date toDate, PurgeData purgeData) {
        String result;
        try {
            result = purgeEventsData(eventType, eventsStatusCache, fromDate, toDate);
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(PURGE_DATA, AuditlogObjectType.RUNTIME_DATA_MANAGEMENT.name(), purgeData, AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED, "analytics data purge operation has been failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(PURGE_DATA, AuditlogObjectType.RUNTIME_DATA_MANAGEMENT.name(), purgeData, AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS, "analytics data purge has been completed successfully");
        return result;
    }

    /**
     * Purge-only job: the deletion is submitted synchronously and the task ids it returns are
     * stored on the status. No status value is set here; getTaskStatus fills it in from the task
     * ids whenever the job is tracked or listed.
     */
    private String purgeEventsData(String eventType, IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache, Date fromDate, Date archiveDuration) {
        String jobId;
        String action;
        List<String> taskIds;
        jobId = UUID.randomUUID().toString();
        logger.info("0005.0031", new Object[] {jobId});
        taskIds = purgeData(eventType, fromDate, archiveDuration, jobId);
        action = PURGE_DATA;
        ArchiveAndPurgeStatus archiveAndPurgeStatus = new ArchiveAndPurgeStatus();
        archiveAndPurgeStatus.setAction(action);
        archiveAndPurgeStatus.setTaskIds(taskIds);
        archiveAndPurgeStatus.setCreationDate(CommonUtils.getFormattedDate());
        archiveAndPurgeStatus.setJobId(jobId);
        // The entry is cached only after the purge has been submitted, so a failure in purgeData
        // leaves no job in the cache.
        eventsStatusCache.put(jobId, archiveAndPurgeStatus);
        return jobId;
    }

    /**
     * The job archives first and purges the same window only if archiving reports success. Overall
     * and archive status both start as In Progress and are cached before the asynchronous work
     * begins, so the returned id can be tracked at once.
     */
    private String archiveAndPurgeEventsData(String eventType, IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache, Date fromDate, Date archiveDuration) {
        String action;
        String jobId;
        jobId = UUID.randomUUID().toString();
        action = ARCHIVE_AND_PURGE;
        ArchiveAndPurgeStatus archiveAndPurgeStatus = new ArchiveAndPurgeStatus();
        archiveAndPurgeStatus.setAction(action);
        archiveAndPurgeStatus.setStatus(STATUS_IN_PROGRESS);
        archiveAndPurgeStatus.setArchiveStatus(STATUS_IN_PROGRESS);
        archiveAndPurgeStatus.setCreationDate(CommonUtils.getFormattedDate());
        archiveAndPurgeStatus.setJobId(jobId);
        eventsStatusCache.put(jobId, archiveAndPurgeStatus);
        //Submit job to archive data
        CompletableFuture.supplyAsync(() -> {
            try {
                logger.info("0005.0028", new Object[] {jobId});
                return archivePersistenceHandler.archiveData(fromDate, archiveDuration, eventPersistenceHandler, eventType, jobId, archiveAndPurgeStatus);
            } catch (Exception e) {
                return false;
            }
        }).thenAccept((action1) -> {
            // On success the purge is submitted, the backup-file limit is checked, and the purge
            // task ids and an In Progress purge status are recorded on the same object that was
            // put in the cache; this callback does not change the archive status.
            if (action1) {
                List<String> taskIds1 = purgeData(eventType, fromDate, archiveDuration, jobId);
                archivePersistenceHandler.checkBackupFilesLimit();
                archiveAndPurgeStatus.setTaskIds(taskIds1);
                archiveAndPurgeStatus.setPurgeStatus(STATUS_IN_PROGRESS);
                logger.info("0005.0026", new Object[] {jobId, archiveAndPurgeStatus.getArchiveFileName()});
            } else {
                archiveAndPurgeStatus.setArchiveStatus(STATUS_FAILED);
                archiveAndPurgeStatus.setStatus(STATUS_FAILED);
                logger.info("0005.0030", new Object[] {jobId});
            }
        });
        return jobId;
    }

    /**
     * The value ALL selects every event type: the query is built without a type filter and null is
     * passed as the type. Returns the data-store task ids that purgeLogs reports for the submitted
     * deletion.
     */
    private List<String> purgeData(String eventType, Date fromDate, Date archiveDuration, String jobId) {
        List<String> taskIds;
        if (!"ALL".equals(eventType)) {
            taskIds = purgePersistenceHandler.purgeLogs(PurgeUtil.getQuery(fromDate, archiveDuration, eventType), eventType, eventPersistenceHandler);
        } else {
            taskIds = purgePersistenceHandler.purgeLogs(PurgeUtil.getQuery(fromDate, archiveDuration, null), null, eventPersistenceHandler);
        }
        return taskIds;
    }

    /**
     * Validate if the archive files directory is available.
     * @param eventType type of data to be validated.
     * @throws IOException exception.
     */
    public void validate(String eventType) throws IOException {
        // The argument is compared against action names, not event types, so any other value skips
        // the check. For the archive actions it ensures the "default" subdirectory of the archive
        // directory exists, creating missing parents too; an I/O failure is thrown to the caller.
        if (ARCHIVE_DATA.equals(eventType) || ARCHIVE_AND_PURGE.equals(eventType)) {
            String archiveDir = archivePersistenceHandler.getArchiveDir() + File.separator + "default";
            Path path = Paths.get(archiveDir);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        }
    }

    /**
     * Archive-only job: an In Progress status is cached, then archiving runs asynchronously.
     * Success only logs and checks the backup-file limit; failure, including an exception from
     * archiveData, sets the overall status to Failed.
     */
    private String archiveEventsData(String eventType, IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache, Date fromDate, Date archiveDuration) {
        String status;
        String action;
        String jobId;
        jobId = UUID.randomUUID().toString();
        status = STATUS_IN_PROGRESS;
        action = ARCHIVE_DATA;
        ArchiveAndPurgeStatus archiveAndPurgeStatus = new ArchiveAndPurgeStatus();
        archiveAndPurgeStatus.setStatus(status);
        archiveAndPurgeStatus.setAction(action);
        archiveAndPurgeStatus.setCreationDate(CommonUtils.getFormattedDate());
        archiveAndPurgeStatus.setJobId(jobId);
        eventsStatusCache.put(jobId, archiveAndPurgeStatus);
        CompletableFuture.supplyAsync(() -> {
            try {
                logger.info("0005.0025", new Object[] {jobId});
                return archivePersistenceHandler.archiveData(fromDate, archiveDuration, eventPersistenceHandler, eventType, jobId, archiveAndPurgeStatus);
            } catch (Exception e) {
                return false;
            }
        }).thenAccept((action1) -> {
            if (action1) {
                logger.info("0005.0026", new Object[] {jobId, archiveAndPurgeStatus.getArchiveFileName()});
                archivePersistenceHandler.checkBackupFilesLimit();
            } else {
                archiveAndPurgeStatus.setStatus(STATUS_FAILED);
                logger.info("0005.0027", new Object[] {jobId});
            }
        });
        return jobId;
    }

    /**
     * Download zip file with events data.
     *
     * @param duration time frame duration.
     * @param startDate start date.
     * @param endDate end date.
     * @param eventType type of data to be downloaded.
     * @return boolean value indicate success or failure.
     * @throws Exception exception raised.
     */
    public boolean downloadEventLogs(String duration, String startDate, String endDate, String eventType) throws Exception {
        Date fromDate = null, toDate = null;
        // A duration takes precedence and selects recent data: its derived date becomes the lower
        // bound and the current time the upper bound. This is the reverse of purgeLogs, where
        // olderThan sets the upper bound.
        if (!StringUtils.isEmpty(duration)) {
            String isoDuration = PurgeUtil.getISOFormat(duration);
            fromDate = PurgeUtil.getDateFromDurationString(isoDuration);
            toDate = new Date();
        } else {
            // Explicit dates are used only when both are present, and they must match DATE_FORMAT;
            // if either is missing, both bounds stay null and are passed on as null.
            if (!StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate)) {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                fromDate = sdf.parse(startDate);
                toDate = sdf.parse(endDate);
            }
        }
        // The zip goes into the JVM temp directory, named after the current time in milliseconds
        // plus .zip; the directory-like name serves only as the file's base path.
        String archiveDir = System.getProperty("java.io.tmpdir") + File.separator + new Date().getTime();
        String archiveFilePath = archiveDir + ZIP_EXTENSION;
        // Try-with-resources closes the stream before the bytes are read below, so the zip is
        // complete when it is read. If archiving throws, the partial file is deleted and the
        // exception propagates.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(archiveFilePath));) {
            if (!"ALL".equals(eventType)) {
                archivePersistenceHandler.archiveDataBasedOnEvent(fromDate, toDate, eventType, eventPersistenceHandler, zipOutputStream, null, true);
            } else {
                // For ALL, each mapping from getMappings is archived into the same zip stream in
                // turn.
                List<String> mappings = getMappings();
                for (String entry : mappings) {
                    archivePersistenceHandler.archiveDataBasedOnEvent(fromDate, toDate, entry, eventPersistenceHandler, zipOutputStream, null, true);
                }
            }
        } catch (Exception e) {
            FileUtils.deleteQuietly(new File(archiveFilePath));
            throw e;
        }
        // The whole archive is loaded into memory so it can be handed to setResponse2 as
        // responseBytes.
        byte[] zipData = Files.readAllBytes(Paths.get(archiveFilePath));
        try {
            IData input = IDataFactory.create(0);
            IDataCursor idc = input.getCursor();
            idc.insertAfter("responseBytes", zipData);
            idc.insertAfter("contentType", "application/zip");
            idc.destroy();
            // The pub.flow setResponse2 service sets the bytes and content type as the response
            // body, then a Content-Disposition header names the download after the event type:
            // eventType "ALL" gives "ALL.zip".
            Service.doInvoke("pub.flow", "setResponse2", input);
            IData name = IDataFactory.create(0);
            IDataCursor nameCursor = name.getCursor();
            nameCursor.insertAfter("fieldName", "Content-Disposition");
            nameCursor.insertAfter("fieldValue", "attachment; filename=\"" + eventType + ".zip" + "\"");
            nameCursor.destroy();
            Service.doInvoke("pub.flow", "setResponseHeader", name);
        } catch (Exception e) {
            // Failures while setting the response are logged and reported as false rather than
            // thrown.
            LOG_RES.logger().debugString("Exception while downloading event logs in purgeManager::downloadEventLogs," + e.getMessage());
            return false;
        } finally {
            // The temp file is removed in every case once its bytes have been read; forceDelete
            // throws if deletion fails, and in finally that exception replaces the return value.
            FileUtils.forceDelete(new File(archiveFilePath));
        }
        return true;
    }

    /**
     * Get all elastic search indices mapping values.
     * @return list of mapping values.
     */
    public List<String> getMappings() {
        return archivePersistenceHandler.getMappings();
    }

    /**
     * Methods to track the current job status.
     * @param jobId archive or purge job Id.
     * @return task detail object.
     */
    public ArchiveAndPurgeStatus trackJobStatus(String jobId) {
        // Returns null for an unknown id; otherwise the cached status may be refreshed from the
        // data store before it is returned.
        IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache = CacheManager.instance().getArchiveAndPurgeStatusCache();
        if (eventsStatusCache.containsKey(jobId)) {
            ArchiveAndPurgeStatus archiveAndPurgeStatus = eventsStatusCache.get(jobId);
            return getArchiveAndPurgeStatus(archiveAndPurgeStatus);
        }
        return null;
    }

    private ArchiveAndPurgeStatus getArchiveAndPurgeStatus(ArchiveAndPurgeStatus archiveAndPurgeStatus) {
        // Purge progress is queried for every purge-only job, and for archive-and-purge jobs only
        // once their archive status is Completed. Archive-only jobs, and archive-and-purge jobs
        // that are still archiving or have failed, are returned as stored.
        if (PURGE_DATA.equals(archiveAndPurgeStatus.getAction()) || (ARCHIVE_AND_PURGE.equals(archiveAndPurgeStatus.getAction()) &&
                STATUS_COMPLETED.equals(archiveAndPurgeStatus.getArchiveStatus()))) {
            return getTaskStatus(archiveAndPurgeStatus);
        } else {
            return archiveAndPurgeStatus;
        }
    }

    /**
     * Queries one data-store task and maps it to a purge status. For example, completed true with
     * total 120 and deleted 120 gives Completed; total 120 and deleted 100 gives Failed; completed
     * false gives In Progress whatever the counts.
     */
    private ArchiveAndPurgeStatus getTaskStatus(String taskId) {
        APIGatewayVersionUtils apiGatewayVersionUtils = (APIGatewayVersionUtils) BeanConfigUtil.getInstance().getBean("apiGatewayVersionUtils");
        ArchiveAndPurgeStatus archiveAndPurgeStatus = new ArchiveAndPurgeStatus();
        try {
            Map<String, Object> taskInfo = apiGatewayVersionUtils.getGatewayDataStoreClient().getTaskStatus(taskId);
            LOG_RES.logger().trace("Task status - " + taskInfo);
            // String.valueOf followed by parseBoolean accepts either a Boolean or a String value
            // and treats a missing key, which becomes "null", as not completed.
            boolean completed = Boolean.parseBoolean(String.valueOf(taskInfo.get("completed")));
            ObjectMapper mapper = new ObjectMapper();
            // The map is round-tripped through JSON so the nested counts can be read by path; a
            // missing path yields 0 through asLong(0L).
            JsonNode node = mapper.readTree(mapper.writeValueAsString(taskInfo));
            long total = node.at("/task/status/total").asLong(0L);
            long deleted = node.at("/task/status/deleted").asLong(0L);
            LOG_RES.logger().debugString(() -> "Total number of assets to be deleted - " + total);
            LOG_RES.logger().debugString(() -> "Number of assets deleted - " + deleted);
            archiveAndPurgeStatus.setTotalDocuments(total);
            archiveAndPurgeStatus.setDeletedDocuments(deleted);
            if (completed) {
                if (total == deleted) {
                    archiveAndPurgeStatus.setPurgeStatus(STATUS_COMPLETED);
                } else {
                    archiveAndPurgeStatus.setPurgeStatus(STATUS_FAILED);
                    LOG_RES.logger().debugString(() -> "Failures during the purge operation " + node.at("/task/response/failures"));
                }
            } else {
                archiveAndPurgeStatus.setPurgeStatus(STATUS_IN_PROGRESS);
            }
        } catch (Exception e) {
            LOG_RES.logger().debugString("Exception in reading the task status for id " + taskId + " " + e.getMessage());
            archiveAndPurgeStatus.setPurgeStatus(STATUS_FAILED);
        }
        return archiveAndPurgeStatus;
    }

    /**
     * Recomputes a job's purge status and document counts from all its tasks, then mutates and
     * returns the given object. Counts are reset first so repeated tracking does not add them
     * twice. Failed outranks In Progress, which outranks Completed: tasks Completed, In Progress,
     * Failed give Failed; Completed and In Progress give In Progress; an empty task list gives
     * Completed with zero counts.
     */
    private ArchiveAndPurgeStatus getTaskStatus(ArchiveAndPurgeStatus archiveAndPurgeStatus) {
        archiveAndPurgeStatus.setPurgeStatus(null);
        archiveAndPurgeStatus.setTotalDocuments(0L);
        archiveAndPurgeStatus.setDeletedDocuments(0L);
        List<String> taskIds = archiveAndPurgeStatus.getTaskIds();
        for (String taskId : taskIds) {
            ArchiveAndPurgeStatus status = getTaskStatus(taskId);
            String currentStatus = archiveAndPurgeStatus.getPurgeStatus();
            if (STATUS_FAILED.equals(status.getPurgeStatus())) {
                archiveAndPurgeStatus.setPurgeStatus(STATUS_FAILED);
            } else if (STATUS_IN_PROGRESS.equals(status.getPurgeStatus()) && !STATUS_FAILED.equals(currentStatus)) {
                archiveAndPurgeStatus.setPurgeStatus(STATUS_IN_PROGRESS);
            }
            archiveAndPurgeStatus.addTotalDocuments(status.getTotalDocuments());
            archiveAndPurgeStatus.addDeletedDocuments(status.getDeletedDocuments());
        }
        if (archiveAndPurgeStatus.getPurgeStatus() == null) {
            archiveAndPurgeStatus.setPurgeStatus(STATUS_COMPLETED);
        }
        // The overall status mirrors the aggregated purge status; for purge-only jobs the purge
        // status is then cleared, so only the overall status is reported.
        archiveAndPurgeStatus.setStatus(archiveAndPurgeStatus.getPurgeStatus());
        if (PURGE_DATA.equals(archiveAndPurgeStatus.getAction())) {
            archiveAndPurgeStatus.setPurgeStatus(null);
        }
        return archiveAndPurgeStatus;
    }

    /**
     * list all the existing jobs.
     *
     * @param filterBy filter by status, or "ALL".
     * @return map containing all the jobs.
     */
    public Map<String, ArchiveAndPurgeStatus> listPendingJobs(String filterBy) {
        // Passes a null action, so jobs of every action are listed.
        return listPendingJobs(filterBy, null);
    }

    /**
     * list all the existing jobs.
     *
     * @param filterBy filter by status, or "ALL".
     * @param action filter by action, or null for any action.
     * @return map containing all the jobs.
     */
    public Map<String, ArchiveAndPurgeStatus> listPendingJobs(String filterBy, String action) {
        // Refreshes every cached job and keeps those matching the status filter ("ALL" matches any
        // status) and, when action is non-null, the action. The kept jobs are sorted by
        // ArchiveAndPurgeStatus's natural ordering, and the LinkedHashMap preserves that order.
        // filterBy must not be null whenever the cache holds a job, because it is dereferenced for
        // each one.
        Map<String, ArchiveAndPurgeStatus> pendingJobs = new LinkedHashMap<>();
        IGenericCache<ArchiveAndPurgeStatus> eventsStatusCache = CacheManager.instance().getArchiveAndPurgeStatusCache();
        List<ArchiveAndPurgeStatus> statusList = new ArrayList<>();
        for (String jobId : eventsStatusCache.getKeys()) {
            ArchiveAndPurgeStatus archiveAndPurgeStatus = eventsStatusCache.get(jobId);
            // The return value can be ignored because getArchiveAndPurgeStatus either updates this
            // object in place or returns it unchanged, so the status read next is current.
            getArchiveAndPurgeStatus(archiveAndPurgeStatus);
            if (!("ALL".equals(filterBy) || filterBy.equals(archiveAndPurgeStatus.getStatus()))
                    || (action != null && !action.equals(archiveAndPurgeStatus.getAction()))) {
                continue;
            }
            statusList.add(archiveAndPurgeStatus);
        }
        Collections.sort(statusList);
        for (ArchiveAndPurgeStatus status : statusList) {
            pendingJobs.put(status.getJobId(), status);
        }
        return pendingJobs;
    }

}
