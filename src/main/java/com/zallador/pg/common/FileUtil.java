package com.zallador.pg.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.utils.BaseUtils;

/**
 * File helpers of the design time: temporary folders, reading and writing files, zip archives and
 * reading the content of a URL given for an import.
 */
public final class FileUtil {

    /**
     * Most redirects followed by {@link #handleUrlRedirect}.
     */
    private static final int MAX_REDIRECTS = 5;

    private static final String URL_NOT_READ = "0001.0120";

    private static final String URL_CONTENT_INVALID = "0001.0121";

    private FileUtil() {
    }

    /**
     * @return the path, ending with the file separator, of a new temporary folder
     */
    public static String createTempFolder() {
        return BaseUtils.createTempFolder();
    }

    /**
     * @return the text of the file in the gateway charset
     */
    public static String getFileContent(String filePath, ILogger logger) {
        try {
            return new String(Files.readAllBytes(Paths.get(filePath)), charset());
        } catch (IOException e) {
            if (logger != null) {
                logger.debugString("Reading " + filePath + " failed: " + e);
            }
            throw new UncheckedIOException(e);
        }
    }

    public static void writeToFile(String filePath, String content) {
        writeToFile(filePath, content, null);
    }

    /**
     * Writes the text in the gateway charset, replacing the file and creating its folders.
     */
    public static void writeToFile(String filePath, String content, ILogger logger) {
        try {
            BaseUtils.writeToFile(filePath, content);
        } catch (UncheckedIOException e) {
            if (logger != null) {
                logger.debugString("Writing " + filePath + " failed: " + e);
            }
            throw e;
        }
    }

    /**
     * @return the folder part of a relative file name ("a/b/root.wsdl" gives "a/b"), or null when
     *         it has none
     */
    public static String getFileLocation(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return index <= 0 ? null : fileName.substring(0, index);
    }

    /**
     * Deletes the folder and all it holds; a missing folder or a null path is ignored, and files
     * that cannot be deleted are only logged.
     */
    public static void cleanUpTempFolder(String folder, ILogger logger) {
        if (folder == null || folder.trim().isEmpty()) {
            return;
        }
        Path root = Paths.get(folder);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    if (logger != null) {
                        logger.debugString("Deleting " + path + " failed: " + e);
                    }
                }
            });
        } catch (IOException e) {
            if (logger != null) {
                logger.debugString("Cleaning up " + folder + " failed: " + e);
            }
        }
    }

    /**
     * Extracts the zip archive into the folder; entries that would land outside it are refused.
     */
    public static void unzip(InputStream zipStream, String folder) throws IOException {
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * @return a zip archive of the named files (paths relative to the folder, kept as entry names)
     */
    public static byte[] createZipFileAsBytes(String folder, Collection<String> fileNames, ILogger logger)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : fileNames) {
                Path file = Paths.get(folder, name);
                if (!Files.isRegularFile(file)) {
                    if (logger != null) {
                        logger.debugString("Not zipped, no such file: " + file);
                    }
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static String getUrlContent(String url, String authHeaderValue, LogUtils log, String operationType)
            throws Exception {
        return getUrlContent(url, authHeaderValue, log, operationType, null, null);
    }

    /**
     * Reads the content of the URL (sending the Authorization header value and the Accept type
     * when given).
     *
     * @param operationType the operation the content is read for (e.g. "create"), named in errors
     * @param expected      what the URL should give (e.g. "a valid service document"), named in
     *                      errors; null for any content
     * @throws Exception (a bad request) when the URL cannot be read or gives nothing
     */
    public static String getUrlContent(String url, String authHeaderValue, LogUtils log, String operationType,
            String accept, String expected) throws Exception {
        URLConnection connection = openFollowingRedirects(url, authHeaderValue, log, operationType, accept, expected);
        try {
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status >= 300) {
                    fail(log, URL_NOT_READ, url, operationType, status);
                }
            }
            String content;
            try (InputStream in = connection.getInputStream()) {
                content = new String(readAll(in), contentCharset(connection));
            }
            if (expected != null && content.trim().isEmpty()) {
                fail(log, URL_CONTENT_INVALID, url, operationType, expected);
            }
            return content;
        } catch (IOException e) {
            fail(log, URL_NOT_READ, url, operationType, e.getMessage());
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * @return the URL the given one redirects to (following up to five redirects), or the URL
     *         itself when it does not redirect
     */
    public static String handleUrlRedirect(String url, String authHeaderValue, LogUtils log, String operationType,
            String accept, String expected) throws Exception {
        URLConnection connection = openFollowingRedirects(url, authHeaderValue, log, operationType, accept, expected);
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
        return connection.getURL().toString();
    }

    /**
     * Follows up to five redirects, refusing one to a denied address, and answers the connection
     * to the last URL, open for reading: the answer that did not redirect, or, after five
     * redirects, the sixth URL not yet requested.
     */
    private static URLConnection openFollowingRedirects(String url, String authHeaderValue, LogUtils log,
            String operationType, String accept, String expected) throws Exception {
        String current = url;
        for (int i = 0; ; i++) {
            URLConnection connection = open(current, authHeaderValue, accept);
            if (!(connection instanceof HttpURLConnection) || i == MAX_REDIRECTS) {
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                int status = http.getResponseCode();
                String location = http.getHeaderField("Location");
                if (status < 300 || status >= 400 || location == null) {
                    return connection;
                }
                http.disconnect();
                current = new URL(new URL(current), location).toString();
                if (BaseCommonUtils.isIPDenied(current)) {
                    fail(log, URL_CONTENT_INVALID, current, operationType, expected);
                }
            } catch (IOException e) {
                http.disconnect();
                fail(log, URL_NOT_READ, current, operationType, e.getMessage());
            }
        }
    }

    private static URLConnection open(String url, String authHeaderValue, String accept) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
        }
        if (authHeaderValue != null && !authHeaderValue.isEmpty()) {
            connection.setRequestProperty("Authorization", authHeaderValue);
        }
        if (accept != null && !accept.isEmpty()) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    private static void fail(LogUtils log, String code, Object... args) throws Exception {
        if (log != null) {
            log.logAndThrowException(code, args, "info", LogUtils.BAD_REQUEST);
        }
        throw new com.zallador.pg.exceptions.BadRequestException(code + " " + java.util.Arrays.toString(args));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Charset contentCharset(URLConnection connection) {
        String type = connection.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return charset();
    }

    private static Charset charset() {
        return Charset.forName(BaseUtils.getAPIGatewayCharsetEncoding());
    }
}
