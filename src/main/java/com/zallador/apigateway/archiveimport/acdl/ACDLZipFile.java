package com.zallador.apigateway.archiveimport.acdl;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a zip output from a list of zip entries.
 * Zip entries can be added, moved and removed from a zip file.
 */
public class ACDLZipFile {

    private static final String DEBUG_KEY = "0600.9999";

    private static final ILoggerProvider LOG_RES = ConfigProvider.getInstance().getLoggingProvider();
    private static final ILogger logger = LOG_RES.getLoggingResources(ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT).logger();

    /**
     * The entry comment is "Timestamp: <millis> Mimetype: <type>". Split on spaces, token 1 is the
     * millis and token 3 is the mime type, which holds only while the mime type has no space.
     */
    public static final String COMMENT_TIMESTAMP = "Timestamp: ";
    public static final int COMMENT_TIMESTAMP_POSITION = 1;
    public static final String COMMENT_MIMETYPE = "Mimetype: ";
    public static final int COMMENT_MIMETYPE_POSITION = 3;
    private static final int COMPRESSION_LEVEL = 9;

    private Map<String, ACDLZipEntry> zipEntriesMap;
    private Map<String, String> assetIdEntryPathMap = new HashMap<>();
    private String fileName;
    private Object synchronizedLock = new Object();

    /**
     * Creates the zip file and a hash map to contain the zip entries.
     *
     * @throws IOException if an issue occurred configuring the zip file
     */
    public ACDLZipFile() throws IOException {
        // The map starts with room for 128 entries.
        this.zipEntriesMap = new HashMap<>(128);
    }

    /**
     * Read the Zip entry based on the old id. And create a new Zip entry based on the new id.
     */
    public final void moveEntry(String oldPath, String newPath) {
        // If oldPath is absent nothing changes. If newPath is already present, that entry is
        // replaced.
        ACDLZipEntry zipEntry = zipEntriesMap.get(oldPath);
        logger.traceString(() -> String.format("Moving [%s] to [%s] ", oldPath, newPath));
        if( zipEntry != null) {
            // The old key is removed before the rename so the map key always equals the entry's
            // name.
            removeFromZip(oldPath);
            zipEntry.name = newPath;
            zipEntriesMap.put(newPath, zipEntry);
        }
    }

    /**
     * Adds an entry to the zip file.
     *
     * @param zipEntryName name of entry (path+filename) to add
     * @param zipEntryMimetype the mime type of the entry when extracted from zip
     * @param input the data in a string
     * @throws IOException the data could not be added as an entry
     */
    public final void addToZip(String zipEntryName, String zipEntryMimetype, String input) throws IOException {
        // Wrapping the bytes in a ByteArrayInputStream lets resetAllInputStreams rewind this
        // entry, so the zip can be written more than once.
        byte[] utf8Bytes = input.getBytes("UTF-8");
        InputStream inputStream = new ByteArrayInputStream(utf8Bytes);
        addToZip(zipEntryName, zipEntryMimetype, inputStream);
    }

    /**
     * Adds an entry to the zip file.
     *
     * @param zipEntryName name of entry (path+filename) to add
     * @param zipEntryMimetype the mime type of the entry when extracted from zip
     * @param inputStream the input stream with the content of the zip entry
     * @throws IOException the zip entry could not be added
     */
    public final void addToZip(String zipEntryName, String zipEntryMimetype, InputStream inputStream) throws IOException {

        // just add if it doesn't exist
        if(!zipEntriesMap.containsKey(zipEntryName)) {
            // The first entry added under a name wins. A later call with the same name leaves its
            // stream unused.
            zipEntriesMap.put(zipEntryName, new ACDLZipEntry(zipEntryName, zipEntryMimetype, inputStream));
        }
    }

    /**
     * This returns the live map, so callers' changes show up here.
     */
    public Map<String, String> getAssetIdEntryPathMap() {
        return assetIdEntryPathMap;
    }

    /**
     * Removes an entry from the zip file.
     * @param zipEntryName name of the zip entry
     */
    public final void removeFromZip(String zipEntryName) {
        logger.traceString(()->"Removing zip entry - " + zipEntryName);
        if(zipEntriesMap.containsKey(zipEntryName)) {
           zipEntriesMap.remove(zipEntryName);
           logger.traceString(() -> "Removed zip entry - " + zipEntryName);
        }
    }

    /**
     * Writes the zip file to the given output stream.
     * Afterwards the input streams of the zip entries are reset, or closed if they cannot be reset.
     *
     * @param outputStream the output stream to write the ZIP file
     * @throws IOException could not write the zip file.
     */
    public void writeAllEntries(OutputStream outputStream) throws IOException {

        //Open the output stream
        try (ZipOutputStream zipStream = new ZipOutputStream(outputStream)) {
        zipStream.setLevel(COMPRESSION_LEVEL);
        InputStream in = null;
        // HashMap order means entries are written in no fixed order, not in the order they were
        // added.
        Collection<ACDLZipEntry> allZipEntries = zipEntriesMap.values();
        // for each entry to be included in the resultant zip file create an entry and write the content
        for( ACDLZipEntry acdlZipEntry: allZipEntries) {
            String zipEntryName = acdlZipEntry.getName();
            logger.traceString(() -> String.format("Adding entry %s to zip", zipEntryName));
            String zipEntryMimetype = acdlZipEntry.getMimeType();
            in = acdlZipEntry.getInputStream();
            // Allow for a read of 1024 bytes
            final int BUFSIZE = 1024;

            // The lock covers reading an entry's stream and writing it out. Two calls on this
            // instance therefore never drain entry streams at the same time.
            synchronized (synchronizedLock) {
                // Create entries for each entry
                ZipEntry zipEntry = new ZipEntry(zipEntryName);
                // Set the entry creation time
                Date zipEntryDate = Calendar.getInstance().getTime();
                // The same millisecond value is used for the entry time and its timestamp comment.
                zipEntry.setTime(zipEntryDate.getTime());

                // Add the mimetype and timestamp
                String timestampComment = COMMENT_TIMESTAMP + zipEntryDate.getTime();
                String mimetypeComment = COMMENT_MIMETYPE + zipEntryMimetype;
                zipEntry.setComment(timestampComment +" "+ mimetypeComment);
                zipStream.putNextEntry(zipEntry);

                // Write the entry contents
                byte[] bytes = new byte[BUFSIZE];
                int len;
                // A stream already read to its end and not rewound gives an empty entry.
                while ((len = in.read(bytes)) != -1) {
                    zipStream.write(bytes, 0, len);
                }

                zipStream.closeEntry();
            }
        }

        //Complete the ZIP file
        zipStream.close();
        } finally {
        // ZipOutputStream.close also closes the caller's outputStream. Streams are rewound or
        // closed whether or not the write succeeded.
        resetAllInputStreams();
        }
    }

    /**
     * Checks if a zip entry exists in a ZIP file.
     *
     * @param zipEntryName name of zip entry
     * @return boolean
     */
    public boolean doesEntryExist(String zipEntryName) {
        return zipEntriesMap.containsKey(zipEntryName);
    }

    /**
     * Closes all input streams for existing zip entries.
     *
     * @throws IOException could not close zip entry inputStream.
     */
    public void closeAllEntryStreams()  throws IOException {
        // close the input streams for all entries
        Collection<ACDLZipEntry> allZipEntries = zipEntriesMap.values();
        for (ACDLZipEntry acdlZipEntry : allZipEntries) {
            InputStream inputStream = acdlZipEntry.getInputStream();
            inputStream.close();
        }
    }

    /**
     * Resets all stored byte array input streams for the zip entries; other input streams are closed.
     *
     * @throws IOException could not reset/close zip entry inputStream.
     */
    private void resetAllInputStreams() throws IOException {
        Collection<ACDLZipEntry> allZipEntries = zipEntriesMap.values();
        for (ACDLZipEntry acdlZipEntry : allZipEntries) {
            InputStream inputStream = acdlZipEntry.getInputStream();

            // ByteArrayInputStream.reset goes back to the mark, which is the start unless mark was
            // called. Entries backed by other streams are closed and cannot be written again.
            if( inputStream instanceof ByteArrayInputStream ) {
                ((ByteArrayInputStream) inputStream).reset();
            } else {
                inputStream.close();
            }
        }
    }

    /**
     * Gets the zip file name.
     *
     * @return String the zip file
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the zip file name.
     *
     * @param fileName String the zip file
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the zip file as a byte array.
     *
     * @return array of bytes of zip data
     */
    public byte[] getZipFileDataAsByteArray() {
        // Any failure is logged and null is returned instead of throwing.
        byte[] zipData = null;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            writeAllEntries(outputStream);
            zipData = outputStream.toByteArray();
        } catch (Exception ex) {
            logger.error(DEBUG_KEY, ex.getMessage());
        }
        return zipData;
    }

}
