/*
 * Moves gateway events, logs and trace spans between the Elasticsearch data store and zip archives
 * on disk. archiveData opens one zip per job and has archiveDataBasedOnEvent page through each
 * type's documents in ascending date order, in batches sized against heap limits, writing each
 * batch as id::json lines through writeToFile and writeToZipFile. The shared isZipFile flag tells
 * archiveData whether to keep the zip and add metadata.json and an .eoj marker. restoreArchive
 * extracts a zip to a temp folder, and each type folder's lines are bulk-indexed back through
 * restoreFile and executeBulk. Listing, metadata reading and pruning by backup limit all work from
 * the .eoj markers.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zallador.apigateway.api.model.ApplicationLog;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.event.EGAlertInfo;
import com.zallador.apigateway.api.model.event.ErrorEvent;
import com.zallador.apigateway.api.model.event.GatewayAuditlogEvent;
import com.zallador.apigateway.api.model.event.LifecycleEvent;
import com.zallador.apigateway.api.model.event.MonitorEvent;
import com.zallador.apigateway.api.model.event.PerformanceMetrics;
import com.zallador.apigateway.api.model.event.PolicyViolationEvent;
import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.repo.ApplicationLogRepository;
import com.zallador.apigateway.core.datastore.repo.MediatorTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.RequestResponseTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.ServerLogTraceSpanRepository;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.SearchRange;
import com.zallador.apigateway.core.search.aggregation.MetricsAggregation;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from the injected collaborators, its only mutable fields are batchSize and isZipFile, and
 * one instance shares both across every archive call made on it.
 */
public class ArchivePersistentHandler {

    /**
     * Logs under the administration facility. LOG_RES also builds the localized messages, looked
     * up by key, that are logged or thrown below.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ArchivePersistentHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Each type key is used in several places: as the folder name inside the zip, as a key for
     * searchTypesMap and getMappings, and for analytics types, lowercased, as the index suffix on
     * restore. For example, TRANSACTIONAL is restored into
     * gateway_<tenant>_analytics_transactionalevents.
     */
    public static final String TRANSACTIONAL = "transactionalEvents";
    public static final String LIFECYCLE = "lifecycleEvents";
    public static final String PERFORMANCE_METRICS = "performanceMetrics";
    public static final String MONITOR = "monitorEvents";
    public static final String EGVIOLATION = "threatProtectionEvents";
    public static final String POLICY_VIOLATION = "policyViolationEvents";
    public static final String ERROR = "errorEvents";
    public static final String AUDIT_LOGS = "auditlogs";
    public static final String APPLICATION_LOGS = "applicationlogs";
    public static final String MEDIATOR_TRACE_SPAN = "mediatorTraceSpan";
    public static final String SERVER_LOG_TRACE_SPAN = "serverLogTraceSpan";
    public static final String REQ_RESP_TRACE_SPAN = "requestResponseTraceSpan";
    public static final String DEFAULT_ARCHIVE_NAME = "Archive";
    /**
     * Serves as both the upper limit for batchSize and the result window that skip + from + size
     * must stay within when paging by offset.
     */
    public static final int ELASTICSEARCH_SCROLL_SIZE = 10000;
    public static final String DEFAULT_GATEWAY_ANALYTICS_SEARCHFIELD = "creationDate";
    public static final String APPLICATION_LOGS_SEARCH_FIELD = "timestamp";
    public static final String MEDIATOR_TRACE_SPAN_SEARCH_FIELD = "startDate";
    public static final String APPLICATION_LOGS_TYPE_NAME = "doc";
    /**
     * These are MessageFormat patterns. The {0} is replaced by tenantInfoProvider.getTenantId(),
     * so a tenant id of t1 gives gateway_t1_analytics.
     */
    public static final String DEFAULT_GATEWAY_ANALYTICS_INDEX = "gateway_{0}_analytics";
    public static final String DEFAULT_GATEWAY_AUDITLOG_INDEX = "gateway_{0}_audit";
    public static final String DEFAULT_GATEWAY_APPLICATIONLOG_INDEX = "gateway_{0}_log";
    public static final String DEFAULT_GATEWAY_MEDIATORTRACESPAN_INDEX = "gateway_{0}_mediatortracespan";
    public static final String DEFAULT_GATEWAY_SERVERLOGTRACESPANS_INDEX = "gateway_{0}_serverlogtracespans";
    public static final String DEFAULT_GATEWAY_REQRESPTRACESPANS_INDEX = "gateway_{0}_requestresponsetracespans";
    /**
     * Used as the folder under the archive root and as the archive name prefix. It is independent
     * of the tenant id that goes into the index names.
     */
    public static final String TENANT_ID = "default";

    public static final String MAX_BACKUPS_LIMIT = "maxBackupsLimit";
    public static final String SHARED_FILE_LOCATION = "backupSharedFileLocation";
    public static final String EXTENDED_SETTINGS = "extended";
    /**
     * A value of -1 turns off pruning in checkBackupFilesLimit, and getBackupFilesLimit returns it
     * when no limit is configured.
     */
    public static final Integer DEFAULT_MAX_BACKUP_LIMIT = -1;
    public static final String JAVA_TEMP_DIR = "java.io.tmpdir";
    /**
     * A marker file named after the zip (for example default-x.eoj next to default-x.zip) is
     * written when an archive holds data. Listing and pruning only count archives that have this
     * marker.
     */
    public static final String END_OF_JOB = ".eoj";
    public static final String ZIP_EXTENSION = ".zip";
    /**
     * Passing this value as eventType makes archiveData archive every type returned by
     * getMappings, one after another, into the same zip.
     */
    public static final String ALL_EVENTS = "ALL";

    /**
     * Holds the number of documents to request per search. It defaults to the 10000 window;
     * setBatchSize clamps it, but the field is public and can also be set directly.
     */
    public int batchSize = ELASTICSEARCH_SCROLL_SIZE;

    /**
     * Maps type keys to the search types used by calculateTotalDocumentSize for the _size sum
     * aggregation. Nothing else reads it.
     */
    private static final Map<String, SearchFactory.TYPES> searchTypesMap = new HashMap<String, SearchFactory.TYPES>(){{
        put(TRANSACTIONAL, SearchFactory.TYPES.TRANSACTION_EVENTS);
        put(LIFECYCLE, SearchFactory.TYPES.LIFECYCLE_EVENTS);
        put(PERFORMANCE_METRICS, SearchFactory.TYPES.PERFORMANCE_METRICS);
        put(MONITOR, SearchFactory.TYPES.MONITOR_EVENTS);
        put(EGVIOLATION, SearchFactory.TYPES.THREATPROTECTION_EVENTS);
        put(POLICY_VIOLATION, SearchFactory.TYPES.POLICYVIOLATION_EVENTS);
        put(ERROR, SearchFactory.TYPES.ERROR_EVENTS);
        put(AUDIT_LOGS, SearchFactory.TYPES.AUDIT_LOG);
        put(APPLICATION_LOGS, SearchFactory.TYPES.APPLICATION_LOG);
        put(MEDIATOR_TRACE_SPAN,SearchFactory.TYPES.MEDIATOR_TRACE_SPANS);
        put(SERVER_LOG_TRACE_SPAN,SearchFactory.TYPES.SERVER_LOG_TRACE_SPANS);
    }};

    /**
     * Supplies the tenant id for every index name. It is filled by Spring injection, so it stays
     * null on an instance that Spring did not create.
     */
    @Autowired
    private TenantInfoProvider tenantInfoProvider;

    /**
     * Set to true by archiveDataBasedOnEvent once any batch has been written. archiveData resets
     * it at the start and end of a run and reads it to decide whether to keep the zip or delete
     * it.
     */
    private boolean isZipFile;

    /**
     * Looked up from the bean registry when the instance is constructed. It is used only for the
     * disk space size aggregation.
     */
    private SearchManager searchManager = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Any value outside 1..10000 falls back to 10000. For example, 500 stays 500, while 0 or 20000
     * both become 10000.
     */
    public void setBatchSize(int batchSize) {
        if (batchSize > 0 && batchSize <= ELASTICSEARCH_SCROLL_SIZE) {
            this.batchSize = batchSize;
        } else {
            this.batchSize = ELASTICSEARCH_SCROLL_SIZE;
        }

    }

    /**
     * fileName is the archive name without .zip, as returned by listAllBackupFiles, and
     * extractArchive appends the extension. The canonical path check rejects names such as ../x
     * whose resolved path does not begin with the archive directory, and logs a localized message.
     */
    public boolean restoreArchive(String fileName, EventPersistenceHandler eventPersistentHandler) {
        String archiveLoc = getArchiveDir();
        String archiveFilePath = archiveLoc + File.separator + fileName;
        try {
            File currentFilePath = new File(archiveFilePath);
            File archiveFile = new File(archiveLoc);
            if (!currentFilePath.getCanonicalPath().startsWith(archiveFile.getCanonicalPath())) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0074", new Object[]{fileName, archiveLoc});
                logger.errorString(msg);
                return false;
            }
        } catch (Exception e){
            logger.traceString("Exception in ArchivePersistentHandler::restoreArchive " + e.getMessage());
            return false;
        }
        // Each restore extracts into a fresh folder named by the current milliseconds under
        // java.io.tmpdir. restoreExtractedFiles deletes that folder once restoring is done.
        String extractLoc = System.getProperty(JAVA_TEMP_DIR) + File.separator + (new Date()).getTime();
        // Restoring is attempted only when every file entry in the zip was extracted; a single
        // failed entry makes the whole restore return false.
        boolean success = extractArchive(archiveFilePath, extractLoc);
        if (success) {
            return restoreExtractedFiles(extractLoc, fileName, eventPersistentHandler);
        }
        return false;
    }

    /**
     * The zip is expected to hold a top-level folder named like the archive, which is how
     * archiveData writes entries under zipBasePath. Only child folders whose names match a known
     * type key are restored; other entries are ignored. The method returns true even when nothing
     * was restored, and returns false only when an exception escapes.
     */
    public boolean restoreExtractedFiles(String extractLoc, String fileName, EventPersistenceHandler eventPersistentHandler)  {
        File extractedFile;
        try {
            extractedFile = new File( extractLoc + File.separator + fileName);
            if (extractedFile.exists() && extractedFile.isDirectory()) {
                // listFiles returns null when the path cannot be read as a directory, so that case
                // is logged and no type is restored.
                File[] children = extractedFile.listFiles();
                if (children == null) {
                    logger.traceString("No Index file found under - " + extractedFile.getAbsolutePath());
                } else {
                    for (int i = 0; i < children.length; i++) {
                        switch (children[i].getName()) {
                            case TRANSACTIONAL:
                                restoreEvent(children[i], TRANSACTIONAL, eventPersistentHandler);
                                break;
                            case LIFECYCLE:
                                restoreEvent(children[i], LIFECYCLE, eventPersistentHandler);
                                break;
                            case PERFORMANCE_METRICS:
                                restoreEvent(children[i], PERFORMANCE_METRICS, eventPersistentHandler);
                                break;
                            case MONITOR:
                                restoreEvent(children[i], MONITOR, eventPersistentHandler);
                                break;
                            case EGVIOLATION:
                                restoreEvent(children[i], EGVIOLATION, eventPersistentHandler);
                                break;
                            case POLICY_VIOLATION:
                                restoreEvent(children[i], POLICY_VIOLATION, eventPersistentHandler);
                                break;
                            case ERROR:
                                restoreEvent(children[i], ERROR, eventPersistentHandler);
                                break;
                            case AUDIT_LOGS:
                                restoreEvent(children[i], AUDIT_LOGS, eventPersistentHandler);
                                break;
                            case APPLICATION_LOGS:
                                restoreEvent(children[i], APPLICATION_LOGS, eventPersistentHandler);
                                break;
                            case MEDIATOR_TRACE_SPAN:
                                restoreEvent(children[i], MEDIATOR_TRACE_SPAN, eventPersistentHandler);
                                break;
                            case SERVER_LOG_TRACE_SPAN:
                                restoreEvent(children[i], SERVER_LOG_TRACE_SPAN, eventPersistentHandler);
                                break;
                            case REQ_RESP_TRACE_SPAN:
                                restoreEvent(children[i], REQ_RESP_TRACE_SPAN, eventPersistentHandler);
                                break;
                            default:
                        }
                    }
                }
                // Removes the whole extraction folder, including any extra entries. When the
                // expected top-level folder is missing, the else branch leaves the extraction
                // folder on disk.
                delete(extractLoc);
            }else {
                LOG_RES.logger().traceString("Archive file::"+fileName+" doesn't exist");
            }
        } catch (Exception e) {
            logger.traceString("Exception in ArchivePersistentHandler::restoreArchive " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Directory entries are created as folders, and file entries are written by createFile. The
     * loop stops at the first file that fails and returns false. Failing to open the zip, or an
     * IOException while reading entries, also returns false.
     */
    public boolean extractArchive(String zipFileName, String archiveDir) {
        boolean extracted = true;
        try(ZipFile file = new ZipFile(zipFileName + ZIP_EXTENSION)) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    if(!Files.exists(Paths.get(archiveDir + File.separator + entry.getName()))) {
                        Files.createDirectories(Paths.get(archiveDir + File.separator + entry.getName()));
                    }
                } else {
                    extracted = createFile(file, archiveDir, entry);
                    if (!extracted) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return extracted;
    }

    /**
     * An entry whose canonical path leaves archiveDir makes the method throw BadRequestException,
     * which the catch below turns into false. That false then aborts extractArchive.
     */
    public boolean createFile(ZipFile file, String archiveDir, ZipEntry zipEntry) {
        try (InputStream is = file.getInputStream(zipEntry)) {
            String uncompressedFileName = zipEntry.getName();
            String newPath =  archiveDir + File.separator + uncompressedFileName;
            File currentFile = new File(newPath);
            File archiveDirFile = new File(archiveDir);
            if (!currentFile.getCanonicalPath().startsWith(archiveDirFile.getCanonicalPath())) {
                LocalizedMessage msg = LOG_RES.newMessage("0005.0074", new Object[]{uncompressedFileName, archiveDir});
                logger.errorString(msg);
                throw new BadRequestException(msg.getMessage());
            }
            Path uncompressedFilePath = Paths.get(newPath);
            Path parentPath = uncompressedFilePath.getParent();
            // Missing parent folders are created here, since zip files do not always contain
            // directory entries before the files inside them.
            if (!Files.exists(uncompressedFilePath) && parentPath != null) {
                Files.createDirectories(parentPath);
                Files.createFile(uncompressedFilePath);
            }
            // Copies the entry line by line using the gateway charset and writes the platform line
            // separator after each line. Files.newBufferedWriter(Path) writes UTF-8 and truncates
            // any existing file.
            try (Scanner sc = new Scanner(is, BaseUtils.getAPIGatewayCharsetEncoding()); BufferedWriter writer = Files.newBufferedWriter(uncompressedFilePath)) {
                while (sc.hasNextLine()) {
                    String line = sc.nextLine();
                    writer.write(line);
                    writer.newLine();
                }
                writer.flush();

                // Scanner hides read errors from its source and simply reports no more lines.
                // Rethrowing here makes a truncated read return false instead of being counted as
                // a complete file.
                if (sc.ioException() != null) {
                    throw sc.ioException();
                }
            }
        }catch (Exception e){
          LOG_RES.logger().traceString("Exception while extracting the Archive file" + e.getMessage());
          return false;
        }
        return true;
    }

    /**
     * A null value or a non-directory is skipped without any log. Each file inside the type folder
     * is read and sent as its own bulk request.
     */
    public void restoreEvent(File fileName, String eventType, EventPersistenceHandler eventPersistenceHandler) {

        if (fileName != null && fileName.isDirectory()) {
            File[] children = fileName.listFiles();
            if (children == null) {
                logger.traceString("Not restoring any events as " + fileName.getAbsolutePath() + " doesn't have any events");
            } else {
                restoreFile(children, eventPersistenceHandler, eventType);
            }
        }
    }

    /**
     * A file that readFile cannot parse returns null and is skipped. A bulk failure is logged, and
     * the loop goes on with the next file, so a restore can be partial.
     */
    public void restoreFile(File[] children, EventPersistenceHandler eventPersistenceHandler, String eventType) {
        for(File child : children) {
            Map<String, String> records = readFile(child);
            if (records != null) {
                try {
                    executeBulk(eventPersistenceHandler, records, eventType);
                } catch (IOException e) {
                    LOG_RES.logger().traceString("Excpetion in ArchivePersistentHandler::restoreEvent" + e.getMessage());
                }
            }
        }
    }

    /**
     * Each record key becomes the document id and each value becomes the JSON source, with
     * OpType.INDEX, so restoring the same archive twice overwrites documents rather than
     * duplicating them. For example, performanceMetrics for tenant t1 goes to
     * gateway_t1_analytics_performancemetrics, and auditlogs goes to gateway_t1_audit_auditlogs.
     */
    private void executeBulk(EventPersistenceHandler eventPersistenceHandler, Map<String, String> records, String eventType) throws IOException {
        GatewayElasticsearchRepository<?> repository = getRepository(eventType, eventPersistenceHandler);
        BulkRequest blkReq = new BulkRequest();
        for (Map.Entry<String, String> record : records.entrySet()) {
            IndexRequest req = null;
            if (AUDIT_LOGS.equals(eventType)) {
                req = new IndexRequest(getTenantAuditlogsIndex() + "_"+eventType);
            } else if (APPLICATION_LOGS.equals(eventType)) {
                req = new IndexRequest(getTenantApplicationlogsIndex());
            } else if(MEDIATOR_TRACE_SPAN.equals(eventType)){
                req = new IndexRequest(getTenantMediatorTraceSpanIndex());
            } else if(SERVER_LOG_TRACE_SPAN.equals(eventType)){
                req = new IndexRequest(getTenantServerLogTraceSpanIndex());
            } else if(REQ_RESP_TRACE_SPAN.equals(eventType)){
                req = new IndexRequest(getTenantRequestResponseTraceSpanIndex());
            } else {
                req = new IndexRequest(getTenantAnalyticsIndex() + "_" + eventType.toLowerCase());
            }
            req.id(record.getKey()).opType(DocWriteRequest.OpType.INDEX).source(record.getValue(), XContentType.JSON);
            blkReq.add(req);
        }
        // The request is sent only when a repository exists for the type. Any item-level failure
        // in the response turns into an IOException, which restoreFile logs.
        if (repository != null) {
            BulkResponse bulkResponse = repository.getDataStoreClient().bulkRequest(blkReq);
            if (bulkResponse.hasFailures()) {
                throw new IOException("ArchivePersistentHandler::executeBulk encountered failures");
            }
        }
    }

    /**
     * duration is used as the inclusive upper date bound and fromDate as the lower one, and either
     * may be null. The archive is named default-<yyyy-MM-dd>-<millis>, and that name is stored in
     * the status before any data is read, so it is set even when the run fails.
     */
    public boolean archiveData(Date fromDate, Date duration, EventPersistenceHandler eventPersistentHandler, final String eventType, String jobId, ArchiveAndPurgeStatus archiveAndPurgeStatus) {
        isZipFile = false;
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        date = date + "-" + new Date().getTime();
        String archiveDirPath = getArchiveDir();
        String archiveDir = archiveDirPath + File.separator + TENANT_ID + "-" + date;
        String zipBasePath = TENANT_ID + "-" + date;
        archiveAndPurgeStatus.setArchiveFileName(archiveDir.substring(archiveDir.lastIndexOf(File.separator) + 1));
        // The zip is created directly inside getArchiveDir, so that directory must already exist,
        // or the FileOutputStream fails and the run returns false.
        try(ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(archiveDir + ZIP_EXTENSION))){
        if (!ALL_EVENTS.equals(eventType)) {
            // Passing false means the current zip is the target. If any type throws, for example
            // from the disk space check, the catch below ends the whole run with false.
            archiveDataBasedOnEvent(fromDate, duration, eventType, eventPersistentHandler, zipOutputStream, zipBasePath, false);
        } else {
            List<String> mappings = getMappings();
            for (String entry : mappings) {
                archiveDataBasedOnEvent(fromDate, duration, entry, eventPersistentHandler, zipOutputStream, zipBasePath, false);
            }
        }
            if (isZipFile) {
                // The status is serialized before the Completed update below, so the metadata
                // holds the values it had at this point. The entry name matches what
                // readZipInputStreamEntries looks for.
                String metadataFile = zipBasePath + File.separator + "metadata.json";
                ObjectMapper objMapper = new ObjectMapper();
                String metadataContent = objMapper.writeValueAsString(archiveAndPurgeStatus);
                writeToZipFile(metadataFile, metadataContent, zipOutputStream);
                // The marker is written only when data was archived. This is what makes the
                // archive visible to listAllBackupFiles and checkBackupFilesLimit.
                writeJobStatus(archiveDir);
            } else {
                logger.info("0005.0034", new Object[]{jobId});
            }
            // once the backup is completed, update the status accordingly
            if ("archiveAndPurge".equals(archiveAndPurgeStatus.getAction())) {
                archiveAndPurgeStatus.setArchiveStatus("Completed");
            } else {
                archiveAndPurgeStatus.setStatus("Completed");
            }


        } catch (Throwable e) {
            logger.errorStackTrace("Exception during the archive operation ", e);
            logger.errorString((ILogger.LazyDebugString) () -> "Exception during the archive operation. Reason : "+e.toString());
            return false;
        } finally {
            // try-with-resources closes the zip stream before this block runs, so an archive with
            // no written batch is deleted from disk whether or not the run failed.
            if (!isZipFile){
                try {
                    Files.delete(Paths.get(archiveDir + ZIP_EXTENSION));
                } catch (IOException e) {
                    logger.debugString(e.getMessage());
                }
            }
        }
        // Reset here so a later call on the same instance starts clean, even though the next
        // archiveData call resets it again at its start.
        isZipFile = false;
        return true;
    }

    /**
     * Creates <archiveDir>.eoj, which has the same base name as the zip, so listAllBackupFiles can
     * map the marker back to the archive name. If this fails, the failure is only logged, and the
     * archive then stays invisible to listing and pruning.
     */
    public void writeJobStatus(String archiveDir){
        try{
        PrintWriter pw = new PrintWriter(new File(archiveDir + END_OF_JOB), BaseUtils.getAPIGatewayCharsetEncoding());
        pw.println("Back up process has been completed successfully");
        pw.close();
    } catch (IOException e) {
        logger.info("0005.0034", new Object[]{e.getMessage()});
    }
}

    /**
     * Sets the order in which ALL mode archives the types. Each type also gets its own disk space
     * check before it is read.
     */
    public List<String> getMappings() {
        return Arrays.asList(TRANSACTIONAL, LIFECYCLE, PERFORMANCE_METRICS, MONITOR, EGVIOLATION, POLICY_VIOLATION, ERROR, AUDIT_LOGS, APPLICATION_LOGS,MEDIATOR_TRACE_SPAN,SERVER_LOG_TRACE_SPAN,REQ_RESP_TRACE_SPAN);
    }

    /**
     * These helpers read the tenant id each time they are called, so they need tenantInfoProvider
     * to have been injected.
     */
    private String getTenantAnalyticsIndex() {
        return MessageFormat.format(DEFAULT_GATEWAY_ANALYTICS_INDEX, tenantInfoProvider.getTenantId());
    }

    private String getTenantAuditlogsIndex() {
        return MessageFormat.format(DEFAULT_GATEWAY_AUDITLOG_INDEX, tenantInfoProvider.getTenantId());
    }

    private String getTenantApplicationlogsIndex() {
        return MessageFormat.format(DEFAULT_GATEWAY_APPLICATIONLOG_INDEX, tenantInfoProvider.getTenantId());
    }

    private String getTenantMediatorTraceSpanIndex() {
        return MessageFormat.format(DEFAULT_GATEWAY_MEDIATORTRACESPAN_INDEX, tenantInfoProvider.getTenantId());
    }

    private String getTenantServerLogTraceSpanIndex() {
        return MessageFormat.format(DEFAULT_GATEWAY_SERVERLOGTRACESPANS_INDEX, tenantInfoProvider.getTenantId());
    }

    private String getTenantRequestResponseTraceSpanIndex() {
        return MessageFormat.format(DEFAULT_GATEWAY_REQRESPTRACESPANS_INDEX, tenantInfoProvider.getTenantId());
    }


    /**
     * When zipBasePath is null, archiveName is null, entries go at the zip root, and the disk
     * check uses the temp dir instead. When downloadEvents is true, ids are left out of the lines.
     * counter numbers the batch entries starting at 1, so a value above 1 means at least one batch
     * was written.
     */
    public void archiveDataBasedOnEvent(Date fromDate, Date duration, String eventType, EventPersistenceHandler eventPersistentHandler, ZipOutputStream zipOutputStream, String zipBasePath, boolean downloadEvents){
        checkDiskSpace(zipBasePath, fromDate, duration, eventType);
        GatewayElasticsearchRepository<?> repository = getRepository(eventType, eventPersistentHandler);
        String archiveName = zipBasePath == null ? null : zipBasePath + File.separator + eventType;
        int counter = 1;
        ObjectMapper mapper = new ObjectMapper();
        if (repository != null) {
            GatewayDataStoreClient dataStoreClient = repository.getDataStoreClient();
            // The mapper-size plugin adds a _size field to each document. That field lets batches
            // be cut to fit heap space before any full documents are fetched.
            boolean isMapperInstalled = dataStoreClient.isPluginInstalled("mapper-size");
            try {
                String sortByField  = DEFAULT_GATEWAY_ANALYTICS_SEARCHFIELD;
                String typeName;
                String indexName;
                // Audit logs and analytics types search by their type name and sort on
                // creationDate. Application logs and the three trace span types search with an
                // empty type name, and sort on timestamp or startDate.
                if (AUDIT_LOGS.equals(eventType)) {
                    indexName = getTenantAuditlogsIndex();
                    typeName=eventType;
                } else if (APPLICATION_LOGS.equals(eventType)) {
                    indexName = getTenantApplicationlogsIndex();
                    sortByField = APPLICATION_LOGS_SEARCH_FIELD;
                    typeName = "";
                } else if(MEDIATOR_TRACE_SPAN.equals(eventType)) {
                    indexName = getTenantMediatorTraceSpanIndex();
                    sortByField = MEDIATOR_TRACE_SPAN_SEARCH_FIELD;
                    typeName = "";
                } else if(SERVER_LOG_TRACE_SPAN.equals(eventType)) {
                    indexName = getTenantServerLogTraceSpanIndex();
                    sortByField = MEDIATOR_TRACE_SPAN_SEARCH_FIELD;
                    typeName = "";
                } else if(REQ_RESP_TRACE_SPAN.equals(eventType)){
                    indexName = getTenantRequestResponseTraceSpanIndex();
                    sortByField = MEDIATOR_TRACE_SPAN_SEARCH_FIELD;
                    typeName = "";
                }else {
                    indexName = getTenantAnalyticsIndex();
                    typeName=eventType;
                }
                DataStoreSearchResult<? extends Event> result;
                // The entity class tells the data store client which model each hit should be
                // deserialized into.
                Class entityClass = getEntityClass(eventType);
                long maxResponseSize = getMaxResponseSize(dataStoreClient);
                logger.debugString(() -> "Maximum configured response payload size  " + maxResponseSize);
                RangeQueryBuilder queryBuilder =  getQuery(sortByField, fromDate, duration);

                // Each outer pass reads the current range past the documents already written
                // that hold its lower bound value, and then moves the lower bound to the last
                // archived value. The skipped documents plus from plus size are kept within
                // Elasticsearch's default result window of 10000, so a pass reads fewer than
                // batchSize documents when many share its lower bound value. With the mapper-size
                // plugin, the loop ends only when the size query returns no documents. Without
                // it, the loop ends when a search returns no hits.
                Object lastValue = null;
                int written = 0;
                do {
                    int from = 0;
                    int skip = written;
                    List<Long> documentSizes = new ArrayList<>();
                    long batchDocumentsSize = 0L;
                    if (isMapperInstalled) {
                        // Fetches only the _size values after the skipped documents. For example,
                        // with batchSize 10000 and skip 3, it asks for 9997 documents, which keeps
                        // skip + size at 10000.
                        ArrayNode sizeNodes = dataStoreClient.getDocumentsSize(indexName, typeName,
                                queryBuilder.toString(), skip, Math.min(batchSize, ELASTICSEARCH_SCROLL_SIZE - skip), sortByField, "asc");
                        batchDocumentsSize = calculateBatchDocumentSize(sizeNodes, documentSizes);
                        if (documentSizes.isEmpty()) {
                            logger.debugString(() -> "No more documents to archive");
                            break;
                        }
                    } else {
                        logger.warnString("Mapper-size plugin is not installed. It's recommended to install this plugin to avoid heap based errors during the archive operation");
                    }
                    // Walks documentSizes in chunks sized by calculateBatchSize, advancing from by
                    // each requested count. Without the plugin, documentSizes stays empty, so the
                    // body runs once per outer pass with the full batchSize, less any excess over
                    // the result window.
                    do {
                        // The calculated size is capped by the remaining window. For example, with
                        // skip 3 and from 4000, no more than 5997 documents are requested.
                        int calculatedBatchSize = Math.min(calculateBatchSize(dataStoreClient, batchDocumentsSize, maxResponseSize, documentSizes, from),
                                ELASTICSEARCH_SCROLL_SIZE - skip - from);
                        int finalFrom = from;
                        int finalCalculatedBatchSize = calculatedBatchSize;
                        logger.debugString(() -> "Archiving data from " + finalFrom + " with size " + finalCalculatedBatchSize);
                        GatewayQuery.SortBy sortBy = new GatewayQuery.SortBy(sortByField,GatewayQuery.GatewaySortOrder.ASC);
                        result = dataStoreClient.searchDocuments(indexName, typeName,
                                queryBuilder.toString(), -1L, skip + from, calculatedBatchSize, null, null, sortBy, entityClass);
                        // An empty page ends the inner loop. Without the plugin, the outer loop
                        // condition then also ends the whole pass.
                        if (result.getCount() == 0) {
                            break;
                        }
                        // Each batch becomes its own zip entry, named with counter. This keeps
                        // entry names unique within the type folder.
                        writeToFile(result, archiveName, eventType, zipOutputStream, !downloadEvents, counter);
                        // Counts the written documents that hold the highest sort value so far,
                        // which the next pass skips.
                        for (Event event : result.getEntities()) {
                            // For example, sort values 5, 6, 6 leave written at 2 and lastValue at
                            // 6. The next pass then asks for a value of at least 6 and skips 2
                            // documents. If that pass also reads only 6s, written keeps counting
                            // up from 2.
                            Object value = mapper.convertValue(event, Map.class).get(sortByField);
                            written = value.equals(lastValue) ? written + 1 : 1;
                            lastValue = value;
                        }
                        // Advances counter only after a successful write, so the check that sets
                        // isZipFile counts real entries.
                        counter++;
                        from += calculatedBatchSize;
                    } while (from < documentSizes.size());
                    if (result.getCount() > 0) {
                        Map<String, Object> entity = mapper.convertValue(result.getLastEntity(), Map.class);
                        // This replaces the gte lower bound from getQuery with the last entity's
                        // sort value, so documents that share it and were not read yet still
                        // follow. It relies on the ascending sort, which makes the last entity the
                        // largest value read so far.
                        queryBuilder.gte(entity.get(sortByField));
                    }
                } while (isMapperInstalled || (result.getCount() != 0));
            } catch (IOException e) {
                // An IOException ends archiving for this type only. Batches already written stay
                // in the zip, and counter still reflects them, so isZipFile can still be set
                // below.
                logger.warn("0005.8887", new Object[]{"Error while archiving data for event type - " + eventType}, e);
            }
            if (counter > 1) {
                logger.info("0005.0086", new Object[]{archiveName});
                isZipFile = true;
            }
        }
    }

    /**
     * Allows 90% of the configured heap size; for example, 1000 gives 900, with the cast dropping
     * any fraction. Any client that is not an AnalyticsDataStoreClient is cast to
     * ElasticsearchClient.
     */
    private long getMaxResponseSize(GatewayDataStoreClient dataStoreClient) {
        if (dataStoreClient instanceof AnalyticsDataStoreClient) {
            return (long) (((AnalyticsDataStoreClient) dataStoreClient).getAnalyticsDataStoreConfiguration().getHeapSize() * 0.9);
        } else {
            return (long) (((ElasticsearchClient) dataStoreClient).getEsConfiguration().getHeapSize() * 0.9);
        }
    }

    /**
     * Compares the summed uncompressed _size of the matching documents against the usable space on
     * the target path, and throws BadRequestException when the space is smaller.
     */
    private void checkDiskSpace(String zipBasePath, Date fromDate, Date duration, String eventType) {
        String path = zipBasePath == null ? System.getProperty(JAVA_TEMP_DIR) : getArchiveDir();
        logger.debugString(() -> "Checking whether the path " + path + " has enough space to store the archive");
        long totalDocumentsSize = calculateTotalDocumentSize(fromDate, duration, eventType);
        long availableDiskSpace = new File(path).getUsableSpace();
        logger.debugString(() ->  "Total documents size "+ totalDocumentsSize + " and available disk space " + availableDiskSpace);
        if(totalDocumentsSize > availableDiskSpace){
            LocalizedMessage msg = LOG_RES.newMessage("0005.0135");
            logger.errorString(msg);
            throw new BadRequestException(msg.getMessage());
        }
    }

    /**
     * Sums _size over the same date field and inclusive range that archiving uses, with null
     * bounds left open. An empty aggregation result returns 0. Otherwise the sum is read as a
     * Double under sum.value and truncated to a long.
     */
    public long calculateTotalDocumentSize(Date from, Date to, String eventType) {
        SearchFactory.TYPES searchType = searchTypesMap.get(eventType);
        SearchField field = new SearchField();
        field.setFieldKey(APPLICATION_LOGS.equals(eventType) ? APPLICATION_LOGS_SEARCH_FIELD
                : (MEDIATOR_TRACE_SPAN.equals(eventType) || SERVER_LOG_TRACE_SPAN.equals(eventType) || REQ_RESP_TRACE_SPAN.equals(eventType))
                ? MEDIATOR_TRACE_SPAN_SEARCH_FIELD : DEFAULT_GATEWAY_ANALYTICS_SEARCHFIELD);
        field.setRange(new SearchRange(from != null ? from.getTime(): null, to != null ? to.getTime(): null, null));

        MetricsAggregation metricsAggregation = new MetricsAggregation();
        metricsAggregation.setMetricsType(MetricsAggregation.MetricsType.sum);
        metricsAggregation.setFields("_size");

        SearchContext searchContext = new SearchContext();
        searchContext.setTypes(new SearchFactory.TYPES[]{searchType});
        searchContext.setInput(new SearchField[]{field});
        searchContext.addAggregation(metricsAggregation);
        searchContext.setIsAggregations(true);
        Map<String, Object> results = searchManager.aggregations(searchContext, searchType, null);
        if (results.isEmpty())
            return 0L;
        Double value = (Double) ((Map)results.get("sum")).get("value");
        return value.longValue();
    }


    /**
     * Returns batchSize when the sizes are unknown (total 0) or when the whole batch fits the
     * smallest limit among data store heap, local free heap and maxResponseSize. Otherwise it
     * counts documents from the from position until the running total passes that limit.
     */
    private int calculateBatchSize(GatewayDataStoreClient dataStoreClient, long batchDocumentsSize, long maxResponseSize,
                                   List<Long> documentSizes, int from) {
        if (batchDocumentsSize == 0L) {
            return batchSize;
        }
        // The data store's available heap is treated as megabytes and converted to bytes here.
        // freeMemory reports the free space in this JVM's current heap.
        long availableESHeapSpace = (1024 * 1024L) * dataStoreClient.getAvailableHeapSpace();
        long availableISHeapSpace = Runtime.getRuntime().freeMemory();
        long minAvailableSize = Long.min(Long.min(availableISHeapSpace, availableESHeapSpace), maxResponseSize);
        logger.debugString(() -> "Available ES heap space  " + availableESHeapSpace);
        logger.debugString(() -> "Available IS heap space  " + availableISHeapSpace);
        if (minAvailableSize > batchDocumentsSize) {
            return batchSize;
        }
        long totalSize = 0L;
        int i;
        for (i = from; i < documentSizes.size(); i++) {
            totalSize += documentSizes.get(i);
            if (totalSize > minAvailableSize) {
                // For example, sizes 400, 400, 400 with a limit of 1000 overflow at the third
                // document, so 2 is returned. If the first document alone is over the limit, 1 is
                // still returned so paging moves forward.
                return Math.max(i - from, 1);
            }
        }
        // Reached when every remaining document fits the limit. It returns how many documents are
        // left after from.
        return i-from;
    }

    /**
     * Adds the first _size value of each hit to documentSizes and to the total. For example, sizes
     * 120 and 80 give a total of 200 and the list [120, 80].
     */
    private long calculateBatchDocumentSize(ArrayNode sizeNodes, List<Long> documentSizes) {
        long totalSize = 0L;
        for(int i =0; i<sizeNodes.size(); i++){
            JsonNode hit = sizeNodes.get(i);
            JsonNode node = hit.at("/fields/_size");
            if (node.isMissingNode()) {
                // Returns 0 as soon as a hit has no _size, leaving the sizes added so far in
                // documentSizes. A total of 0 makes calculateBatchSize fall back to batchSize.
                return 0L;
            }
            long size = node.get(0).asLong();
            totalSize += size;
            documentSizes.add(size);
        }
        long finalTotalSize = totalSize;
        logger.debugString(() -> "Calculated batch documents size  " + finalTotalSize);
        return totalSize;
    }

    /**
     * The first argument is the field the range applies to. Both bounds are inclusive epoch
     * milliseconds, and with both dates null the range has no bounds at all.
     */
    private RangeQueryBuilder getQuery(String eventType, Date fromDate, Date toDate) {
        RangeQueryBuilder queryBuilder;
        if (fromDate != null && toDate !=null){
            queryBuilder = QueryBuilders.rangeQuery(eventType).gte(fromDate.getTime()).lte(toDate.getTime());
        }else if  (fromDate != null){
            queryBuilder = QueryBuilders.rangeQuery(eventType).gte(fromDate.getTime());
        }else if (toDate != null){
            queryBuilder = QueryBuilders.rangeQuery(eventType).lte(toDate.getTime());
        }else{
            queryBuilder =  QueryBuilders.rangeQuery(eventType);
        }
        return queryBuilder;
    }

    /**
     * Entry names look like <archiveName>/transactionalEvents3.txt, or just
     * transactionalEvents3.txt when archiveName is null. Each line is id::json, and readFile
     * splits at the first ::, so ids must not contain ::.
     */
    public void writeToFile(DataStoreSearchResult<? extends Event> result, String archiveName, String eventType, ZipOutputStream zipOutputStream, boolean isWriteKeyandValue, int counter) {
        ObjectMapper mapper = new ObjectMapper();
        String fileName = "";
        if (archiveName != null) {
            fileName = archiveName + File.separator;
        }
        fileName += eventType + counter + ".txt";
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (Map.Entry<String, ? extends Event> entry : result.getEntityIDMap().entrySet()) {
                if (isWriteKeyandValue) {
                    stringBuilder.append(entry.getKey()).append("::").append(mapper.writeValueAsString(entry.getValue()));
                } else {
                    stringBuilder.append(mapper.writeValueAsString(entry.getValue()));
                }
                // Jackson escapes line breaks inside string values, so every record stays on
                // exactly one line.
                stringBuilder.append("\n");
            }
        } catch (JsonProcessingException e) {
            logger.warn("0005.8887", new Object[]{"Error while archiving data for event type - " + eventType}, e);
        }
        writeToZipFile(fileName, stringBuilder.toString(), zipOutputStream);
    }

    /**
     * Uses the platform default charset. IO errors are rethrown as UncheckedIOException, so callers
     * can tell that the entry was not written.
     */
    public void writeToZipFile(String path, String fileContent, ZipOutputStream zipStream) {
        // Each call adds a new entry. ZipOutputStream throws ZipException for a name it already
        // holds, and that exception is wrapped and rethrown below.
        ZipEntry zipEntry = new ZipEntry(path);
        try {
            zipStream.putNextEntry(zipEntry);
            zipStream.write(fileContent.getBytes());
            zipStream.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Type names are matched ignoring case. The first eight types come from the handler, and the
     * other four are fetched by bean name. An unknown type returns null, which makes archiving
     * skip the type and restoring skip the send.
     */
    private GatewayElasticsearchRepository<?> getRepository(String eventType, EventPersistenceHandler eventPersistentHandler) {
        if (TRANSACTIONAL.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getTxnEventRepository();
        }
        if (LIFECYCLE.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getLcmEventRepository();
        }
        if (PERFORMANCE_METRICS.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getMetricsEventRepository();
        }
        if (MONITOR.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getMonitorEventRepository();
        }
        if (EGVIOLATION.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getEgViolationRepository();
        }
        if (POLICY_VIOLATION.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getPolicyViolationEventRepository();
        }
        if (ERROR.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getErrorEventRepository();
        }
        if (AUDIT_LOGS.equalsIgnoreCase(eventType)) {
            return eventPersistentHandler.getGatewayAuditlogRepository();
        }
        if(APPLICATION_LOGS.equalsIgnoreCase(eventType)){
            return (ApplicationLogRepository) BeanConfigUtil.getInstance().getBean("ApplicationLogRepository");
        }
        if (MEDIATOR_TRACE_SPAN.equalsIgnoreCase(eventType)) {
            return (MediatorTraceSpanRepository) BeanConfigUtil.getInstance().getBean("mediatorTraceSpanRepository");
        }
        if (SERVER_LOG_TRACE_SPAN.equalsIgnoreCase(eventType)) {
            return (ServerLogTraceSpanRepository) BeanConfigUtil.getInstance().getBean("serverLogTraceSpanRepository");
        }
        if (REQ_RESP_TRACE_SPAN.equalsIgnoreCase(eventType)) {
            return (RequestResponseTraceSpanRepository) BeanConfigUtil.getInstance().getBean("requestResponseTraceSpanRepository");
        }
        return null;
    }

    /**
     * Follows the same type order as getRepository and returns null for an unknown type. The class
     * returned is the model passed to searchDocuments for each hit.
     */
    private Class getEntityClass(String eventType){
        if (TRANSACTIONAL.equalsIgnoreCase(eventType)) {
            return TransactionEvent.class;
        }
        if (LIFECYCLE.equalsIgnoreCase(eventType)) {
            return LifecycleEvent.class;
        }
        if (PERFORMANCE_METRICS.equalsIgnoreCase(eventType)) {
            return PerformanceMetrics.class;
        }
        if (MONITOR.equalsIgnoreCase(eventType)) {
            return MonitorEvent.class;
        }
        if (EGVIOLATION.equalsIgnoreCase(eventType)) {
            return EGAlertInfo.class;
        }
        if (POLICY_VIOLATION.equalsIgnoreCase(eventType)) {
            return PolicyViolationEvent.class;
        }
        if (ERROR.equalsIgnoreCase(eventType)) {
            return ErrorEvent.class;
        }
        if (AUDIT_LOGS.equalsIgnoreCase(eventType)) {
            return GatewayAuditlogEvent.class;
        }
        if(APPLICATION_LOGS.equalsIgnoreCase(eventType)){
            return ApplicationLog.class;
        }
        if (MEDIATOR_TRACE_SPAN.equalsIgnoreCase(eventType)) {
            return MediatorTraceSpan.class;
        }
        if (SERVER_LOG_TRACE_SPAN.equalsIgnoreCase(eventType)) {
            return ServerLogTraceSpan.class;
        }
        if (REQ_RESP_TRACE_SPAN.equalsIgnoreCase(eventType)) {
             return RequestResponseTraceSpan.class;
        }
        return null;
    }

    /**
     * Splits each line at the first :: into id and JSON. A line without :: throws inside the try,
     * so the whole file returns null and is skipped. If an id repeats, the later line wins; an
     * empty file gives an empty map.
     */
    public Map<String, String> readFile(File file) {
        Map<String, String> map = new HashMap<String, String>();
        try  (Scanner sc = new Scanner(new FileInputStream(file), BaseUtils.getAPIGatewayCharsetEncoding()))  {
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                String[] record = line.split("::", 2);
                map.put(record[0], record[1]);
            }
        } catch (Exception ex) {
            LOG_RES.logger().traceString("Exception in ArchivePersistentHandler::readFile" + ex.getMessage());
            return null;
        }
        return map;
    }


    /**
     * Returns exactly one status per input name, in the same order. When metadata.json is missing
     * or cannot be read, the entry is a new status with only the file name set.
     */
    public List<ArchiveAndPurgeStatus> getArchiveDetails(List<String> archiveFileNames) {
        List<ArchiveAndPurgeStatus> statusList = new ArrayList<>();
        String archiveDir = getArchiveDir();
        for (String archiveFileName : archiveFileNames) {
            ArchiveAndPurgeStatus status = readZipInputStreamEntries(archiveDir, archiveFileName);
            if (status == null) {
                status = new ArchiveAndPurgeStatus();
                status.setArchiveFileName(archiveFileName);
            }
            statusList.add(status);
        }
        return statusList;
    }


    /**
     * Matches the entry <archiveFileName>/metadata.json, which is the name archiveData gives it.
     * The first match is parsed, and any IO error or missing entry returns null.
     */
    private ArchiveAndPurgeStatus readZipInputStreamEntries(String archiveDir, String archiveFileName) {
        File zipFileSrc = new File(archiveDir + File.separator + archiveFileName + ZIP_EXTENSION);
        try(ZipFile zipFile = new ZipFile(zipFileSrc)) {
            Enumeration<?> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();

                String name = zipEntry.getName();
                String filePath = archiveFileName + File.separator + "metadata.json";
                if (filePath.equals(name)) {
                    try (InputStream is = zipFile.getInputStream(zipEntry)) {
                        return readZipEntryContent(is);
                    }
                }
            }
        } catch (IOException e) {
            logger.debugString(e.getMessage());
        }
        return null;
    }

    private ArchiveAndPurgeStatus readZipEntryContent(InputStream zipInputStream) {
        // Lines are joined without separators. JSON meaning is unchanged by this, because line
        // breaks between tokens carry no meaning. A parse failure returns null.
        try (BufferedReader streamReader = new BufferedReader( new InputStreamReader(zipInputStream, "UTF-8"))){
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(responseStrBuilder.toString(), ArchiveAndPurgeStatus.class);
        }catch (Exception e){
            logger.debugString(e.getMessage());
            return null;
        }
    }

    /**
     * Only archives with an .eoj marker are listed, and each is reported by its marker name with
     * the extension removed. A missing archive directory gives an empty list.
     */
    public ArrayList<String> listAllBackupFiles() {
        ArrayList<String> listOfFiles = new ArrayList<>();
        String archiveDir = getArchiveDir();
        File archiveDirPath = new File(archiveDir);
        if (archiveDirPath.isDirectory()){
            try (Stream<Path> archiveFilesDir = Files.list(archiveDirPath.toPath())){
                archiveFilesDir.filter(p -> p.toFile().getName().endsWith(END_OF_JOB))
                        .forEach(p -> listOfFiles.add(p.toFile().getName().replaceAll(END_OF_JOB, "")));
            }catch (Exception e){
                LOG_RES.logger().traceString("Exception while fetching existing archive files list " + e.getMessage());
            }
        }
        return listOfFiles;
    }

    /**
     * Keeps the newest archives by modification time and deletes both the zip and the marker of
     * the rest. For example, with a limit of 3 and five archives, the two oldest are removed. A
     * non-numeric limit throws, and the catch then leaves every archive in place.
     */
    public void checkBackupFilesLimit() {
        String archiveDir = getArchiveDir();
        if (archiveDir != null) {
            try {
                File archiveDirPath = new File(archiveDir);
                if (archiveDirPath.isDirectory()) {
                    List<File> files = new ArrayList<>();
                    checkZipFileLimit(archiveDirPath, files);
                    int maxBackupLimit = getBackupFilesLimit();
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file1, File file2) {
                            return Long.compare(file2.lastModified(), file1.lastModified());
                        }
                    });
                    if (maxBackupLimit != DEFAULT_MAX_BACKUP_LIMIT && files.size() > maxBackupLimit){
                        for (int j = maxBackupLimit; j < files.size(); j++){
                            delete(files.get(j).getPath());
                            delete(files.get(j).getPath().replaceAll(Pattern.quote(ZIP_EXTENSION) + "$", END_OF_JOB));
                        }
                    }
                }
            } catch (Exception e) {
                LOG_RES.logger().traceString("Exception in ArchivePersistentHandler::checkBackupFilesLimit " + e.getMessage());
            }
        }
    }

    public void checkZipFileLimit(File archiveDirPath, List<File> files) {
        try (Stream<Path> archiveFilesDir = Files.list(archiveDirPath.toPath())) {
            archiveFilesDir.filter(p -> p.toFile().getName().endsWith(ZIP_EXTENSION))
                    .forEach(p -> {
                        // The $ anchor and the quoted pattern replace only the trailing .zip. For
                        // example, /a/default-x.zip is checked for /a/default-x.eoj, and only zips
                        // that have a marker are collected.
                        String fileName = p.toString().replaceAll(Pattern.quote(ZIP_EXTENSION) + "$", END_OF_JOB);
                        File f = new File(fileName);
                        if(f.exists()){
                            files.add(p.toFile());
                        }
                    });
        } catch (Exception e) {
            LOG_RES.logger().traceString("Exception in ArchivePersistentHandler while checking backup files limit " + e.getMessage());
        }
    }

    /**
     * Gives <shared location>/default when a shared location is configured, and
     * <java.io.tmpdir>/default otherwise. Nothing here creates that directory.
     */
    public String getArchiveDir() {
        String shareDirPath = ExtendedSettingsUtils.getExtendedConfigurationStringValue(SHARED_FILE_LOCATION);
        if(!shareDirPath.isEmpty()){
            return shareDirPath + File.separator + TENANT_ID;
        } else {
            shareDirPath = System.getProperty(JAVA_TEMP_DIR) + File.separator + TENANT_ID;
            LOG_RES.logger().traceString("returning temp directory for storing backups");
        }
        return shareDirPath;
    }

    /**
     * An empty setting gives -1, meaning no limit. A non-numeric setting throws
     * NumberFormatException to the caller.
     */
    public Integer getBackupFilesLimit(){
        String maxBackupLimit = ExtendedSettingsUtils.getExtendedConfigurationStringValue(MAX_BACKUPS_LIMIT);
        if (!maxBackupLimit.isEmpty()){
            return Integer.valueOf(maxBackupLimit);
        }
        return DEFAULT_MAX_BACKUP_LIMIT;
    }

    /**
     * Deletes files first and then each directory after its contents, so folders are empty when
     * removed. Given a plain file, it deletes just that file. Deletion stops at the first
     * IOException, which is only logged.
     */
    private void delete(String directoryName){
        Path directory = null;
        try {
            directory = Paths.get(directoryName);
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>(){

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }

            });
        } catch (IOException e) {
            LOG_RES.logger().traceString("Exception while deleting the extracted dir" + e.getMessage());
        }
    }
}
