/*
 * Builds a diagnostics archive on demand for GET /logAggregation/downloadLogs. It saves the
 * Integration Server diagnostic zip into a temp folder under the working directory. It then opens
 * that zip as a file system and adds the logs and configuration of the internal data store,
 * dashboard, gateway UI and Filebeat, plus a fix audit log. The finished archive is returned as an
 * attachment. The three public helpers do the copying into the zip file system that
 * handleGetRequest holds open. A static lock spans the whole build-and-send sequence because each
 * request deletes earlier archives in the shared temp folder. POST, PUT and DELETE are refused.
 */
package com.zallador.apigateway.is.rest.resource.handler.logAggregation;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

/**
 * REST API call handler
 *
 * Use doInvoke to call IS services
 *
 * This Class is responsible for interacting with REST API call to download logs. Its GET path is
 * /logAggregation/downloadLogs
 *
 */
public class DownloadLogsResourceHandler implements IResourceHandler {

    /**
     * Logger resources used by this resource handler
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(DownloadLogsResourceHandler.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * logger to be used by this resource handler
     */
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Serialises use of the shared temp archive directory between requests
     */
    private static final ReentrantLock TEMP_ARCHIVE_LOCK = new ReentrantLock();

    /**
     * This method throws method not allowed exceptions and this request is not supported
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        // POST is not supported on this resource; the exception names the handler and method.
        throw new MethodNotAllowedException("DownloadLogsResourceHandler.handlePostRequest");
    }

    /**
     * This method throws method not allowed exceptions and this request is not supported
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        // PUT is refused the same way as POST.
        throw new MethodNotAllowedException("DownloadLogsResourceHandler.handlePutRequest");
    }

    /**
     * Collects the Integration Server diagnostic data together with the logs and configurations of the
     * API Gateway components into a zip archive and sends it as the response.
     */
    @Override
    @Path(value = "/logAggregation/downloadLogs", operations = @ApiOperation(httpMethod = "GET",
            authorizations = @Authorization("Basic"),
            value = "This resource is used to download logs from different components used by APIGateway, server configurations and thread dumps.",
            nickname = "downloadLogs", consumes = "application/json", produces = "multipart/form-data",
            responses = {@ApiResponse(code = 200,
                    message = "This response indicates that the logs are downloaded successfully. The response body is the zipped archive."),
                    @ApiResponse(code = 400,
                            message = "This response indicates that the server has encountered an error while downloading the logs."),
                    @ApiResponse(code = 401,
                            message = "This status code indicates that the user did not provide any user credential or the user is not authorized to download the logs.")}))
    public void handleGetRequest(IData pipeline) throws Exception {

        // The working directory is the base for the temp archive folder below.
        String usersDir = System.getProperty("user.dir");

        // Find out the name of the localhost
        String nodeName = null;
        // The node name goes into the archive file name; if the local host name cannot be
        // resolved, the catch falls back to the textual address of the socket tied to the current
        // invocation.
        try {
            nodeName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
        } catch (UnknownHostException e) {
            // Did not find the hostname - use IP address instead
            nodeName = InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
        }

        // Get the IS zip diagnostics data
        IData diagnosticISZip = Service.doInvoke("wm.server.admin", "getDiagnosticData", null);
        // The diagnostic service returns its zip as a stream under $diag_zipstream; it is saved to
        // disk below and becomes the base archive that the component files are added to.
        InputStream zipstream = (InputStream) IDataUtil.get(diagnosticISZip.getCursor(), "$diag_zipstream");

        // Delete any old temp files created before and store the new zip file
        String tempZipFileLocation = usersDir + File.separator + "temp";
        logger.debugString(() -> "download: zip location: " + tempZipFileLocation);

        // The lock is taken before the try so the matching finally unlocks only after a successful
        // lock. It is held through building and sending, so one request cannot delete another's
        // archive before that archive has been read into the response.
        TEMP_ARCHIVE_LOCK.lock();
        try {
        File tempDir = new File(tempZipFileLocation);
        // Check if temp directory exists
        if (!tempDir.exists()) {
            // mkdirs also creates missing parent folders; its result is not checked, so a failure
            // surfaces later when the archive file is opened.
            tempDir.mkdirs();
        }

        // Delete temp archive file(s) if there are any present.
        if (tempDir.listFiles() != null) {
            // Every file whose name starts with diagnostics_ is removed, whatever node or time it
            // names. Archives stay on disk after they are sent and are only cleared here by the
            // next request.
            for (File diagTmpFiles : tempDir.listFiles()) {
                if (diagTmpFiles.getName().startsWith("diagnostics_") && diagTmpFiles.delete()) {
                    logger.debugString("download: Temp Files deleted");
                }
            }
        }

        // The name joins the prefix, the node name and a local timestamp to the second in
        // yyyyMMdd_HHmmss form, then .zip. The shared prefix is what the cleanup above matches on.
        String diagnosticFileName = "diagnostics_" + nodeName + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";

        String diagnosticsISZipFileAbsolutePath = tempZipFileLocation + File.separator + diagnosticFileName;

        // Both the diagnostic stream and the file stream are closed when the copy ends or fails;
        // each read moves up to 4096 bytes until read returns -1 at end of stream.
        try (zipstream; BufferedOutputStream bos =
                new BufferedOutputStream(new FileOutputStream(diagnosticsISZipFileAbsolutePath))) {

            byte[] bytesIn = new byte[4096];
            int read = 0;
            while ((read = zipstream.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }

        }

        // Component locations are built from the install root and from two levels above
        // java.io.tmpdir; locations that do not exist are skipped by the copy helpers rather than
        // failing the request.
        String installRoot = System.getProperty("com.zallador.install.root");
        String internalDataStoreLog = installRoot + File.separator + "InternalDataStore" + File.separator + "logs";
        String internalDataStoreConfig = installRoot + File.separator + "InternalDataStore" + File.separator + "config";
        String isProfilesLogConfigDir = System.getProperty("java.io.tmpdir");

        String userDir = System.getProperty("user.dir");

        String dashboardLogs = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".." + File.separator
                + "apigateway" + File.separator + "dashboard" + File.separator + "startup.log";

        String dashboardConfig = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".." + File.separator
                + "apigateway" + File.separator + "dashboard" + File.separator + "config";

        // Unlike the other UI files, the UI log is taken from the logs folder under the working
        // directory.
        String gatewayUILog = userDir + File.separator + "logs" + File.separator + "APIGateway.log";

        String gatewayUIConfig = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".."
                + File.separator + "apigateway" + File.separator + "config" + File.separator
                + "uiconfiguration.properties";
        String gatewayUIPropsLoader = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".."
                + File.separator + "configuration" + File.separator + "com.zallador.platform.config.propsloader";

        String fileBeatLog = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".." + File.separator
                + "apigateway" + File.separator + "filebeat" + File.separator + "logs";

        String fileBeatConfig = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".." + File.separator
                + "apigateway" + File.separator + "filebeat" + File.separator + "filebeat_apigateway.yml";

        String fileBeatStartupLogStr = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".."
                + File.separator + "apigateway" + File.separator + "filebeat" + File.separator + "startup.log";

        String fileBeatShutdownLogStr = isProfilesLogConfigDir + File.separator + ".." + File.separator + ".."
                + File.separator + "apigateway" + File.separator + "filebeat" + File.separator + "shutdown.log";

        String auditLog = installRoot + File.separator + "install" + File.separator + "fix" + File.separator + "logs"
                + File.separator + "audit.log";

        // Add the component logs and configurations to the zip file

        Map<String, String> env = new HashMap<>();
        // The zip file system provider opens the archive just written as a writable file system;
        // the create option matters only if the file were missing.
        env.put("create", "true");
        java.nio.file.Path path = Paths.get(diagnosticsISZipFileAbsolutePath);
        // A jar: URI built from the file path selects the zip file system provider.
        URI uri = URI.create("jar:" + path.toUri());

        // Entries added inside this block are written into the archive when the file system closes
        // at the end of the block, so the file must not be read for the response before then.
        try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {

            // Each component gets a root folder with logs and config subfolders before any copy,
            // since copying into a folder that does not exist in the zip fails.
            createRootLogAndConfigDir(fs, "InternalDataStore");
            copyFiles(fs, internalDataStoreLog, "/InternalDataStore/logs/");
            copyFiles(fs, internalDataStoreConfig, "/InternalDataStore/config/");

            createRootLogAndConfigDir(fs, "Dashboard");
            copyFile(fs, dashboardLogs, "/Dashboard/logs/startup.log");
            copyFiles(fs, dashboardConfig, "/Dashboard/config/");

            createRootLogAndConfigDir(fs, "APIGatewayUI");
            copyFile(fs, gatewayUILog, "APIGatewayUI/logs/APIGateway.log");
            copyFile(fs, gatewayUIConfig, "APIGatewayUI/config/uiconfiguration.properties");

            java.nio.file.Path propsLoader = fs.getPath("APIGatewayUI/config/com.zallador.platform.config.propsloader");
            // This folder is created explicitly because copyFiles only copies into existing
            // folders; its parent APIGatewayUI/config was made in the APIGatewayUI step above.
            Files.createDirectory(propsLoader);
            copyFiles(fs, gatewayUIPropsLoader, "APIGatewayUI/config/com.zallador.platform.config.propsloader/");

            createRootLogAndConfigDir(fs, "Filebeat");
            copyFiles(fs, fileBeatLog, "Filebeat/logs/");
            copyFile(fs, fileBeatConfig, "Filebeat/config/filebeat_apigateway.yml");
            copyFile(fs, fileBeatStartupLogStr, "/Filebeat/logs/startup.log");
            copyFile(fs, fileBeatShutdownLogStr, "/Filebeat/logs/shutdown.log");

            createRootLogAndConfigDir(fs, "fixes");
            copyFile(fs, auditLog, "fixes/logs/audit.log");

        }

        // Now write files to output stream (and hence browser window)
        FileInputStream inputStream = null;
        try {

            // The whole archive is read into a byte array and handed to setResponse2 with an
            // application/zip content type, so memory use grows with the archive size.
            IData input = IDataFactory.create(0);
            IDataCursor idc = input.getCursor();
            inputStream = new FileInputStream(diagnosticsISZipFileAbsolutePath);
            idc.insertAfter("responseBytes", IOUtils.toByteArray(inputStream));
            idc.insertAfter("contentType", "application/zip");
            // The cursor is released before the document is passed to the service.
            idc.destroy();


            Service.doInvoke("pub.flow", "setResponse2", input);

            // Set the name of the file

            IData name = IDataFactory.create(0);
            IDataCursor nameCursor = name.getCursor();
            nameCursor.insertAfter("fieldName", "Content-Disposition");
            // Content-Disposition marks the body as an attachment and gives the client the
            // generated diagnostics file name.
            nameCursor.insertAfter("fieldValue", "attachment; filename=\"" + diagnosticFileName + "\"");
            nameCursor.destroy();


            Service.doInvoke("pub.flow", "setResponseHeader", name);
        } catch (Exception e) {
            throw e;
        } finally {
            // The stream is opened inside the try, so it can still be null here if an earlier step
            // failed.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        } finally {
            // The lock is released on every path, including failures while collecting or sending.
            TEMP_ARCHIVE_LOCK.unlock();
        }
    }



    /**
     * Copies one file to the given path inside the zip and replaces any entry of that name. A
     * source that does not exist is skipped without error. The parent folder of the target must
     * already exist in the zip.
     */
    public void copyFile(FileSystem fs, String dirLocation, String dirLocationInZio) throws Exception {

        File file = new File(dirLocation);

        if (file.exists()) {
            java.nio.file.Path filePath = fs.getPath(dirLocationInZio);
            Files.copy(Paths.get(dirLocation), filePath, StandardCopyOption.REPLACE_EXISTING);
        }

    }

    /**
     * Copies the direct entries of a directory, without recursing, under the given zip folder. The
     * prefix must end with a slash because entry names are appended to it directly. A subdirectory
     * becomes an empty folder, since Files.copy does not copy directory contents, and a missing
     * source is skipped.
     */
    public void copyFiles(FileSystem fs, String dirLocation, String dirLocationInZip) throws Exception {
        File files = new File(dirLocation);
        if (!files.exists()) {
            return;
        }

        for (File file : files.listFiles()) {
            java.nio.file.Path pathInZip = fs.getPath(dirLocationInZip + file.getName());
            Files.copy(Paths.get(file.getAbsolutePath()), pathInZip, StandardCopyOption.REPLACE_EXISTING);
        }

    }

    /**
     * Creates the root folder and its logs and config subfolders in the zip. Files.createDirectory
     * throws if a folder already exists, so each root name can be created only once per archive.
     */
    public void createRootLogAndConfigDir(FileSystem fs, String rootDirectoryName) throws Exception {

        java.nio.file.Path internalDataStoreDirInZip = fs.getPath(rootDirectoryName);
        Files.createDirectory(internalDataStoreDirInZip);

        java.nio.file.Path internalDataStoreLogDirInZip = fs.getPath(rootDirectoryName + "/logs");
        Files.createDirectory(internalDataStoreLogDirInZip);

        java.nio.file.Path internalDataStoreConfigDirInZip = fs.getPath(rootDirectoryName + "/config");
        Files.createDirectory(internalDataStoreConfigDirInZip);

    }

    /**
     * This method throws method not allowed exceptions and this request is not supported
     *
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // DELETE is refused, so no int result is ever returned.
        throw new MethodNotAllowedException("DownloadLogsResourceHandler.handleDeleteRequest");
    }
}
