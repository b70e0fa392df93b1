/*
 * Unpacks an in-memory jar or zip archive into a map from entry name to its bytes, then lets
 * callers read one entry as UTF-8 text or write all of them under a folder. extractFilesMap must
 * run first, because the other two methods only see what it has stored. Entries pile up across
 * calls, and a repeated name replaces the earlier bytes.
 */
package com.zallador.apigateway.is.deployment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarFilesExtractor {
    
    /**
     * Holds entries from every extractFilesMap call on this instance; nothing clears it.
     */
    private Map<String, byte[]> filesMap = new HashMap<>();
    
    public void extractFilesMap(final byte[] bytes) throws IOException {
        
        // Entry names are decoded as UTF-8.
        try (ZipInputStream is = new ZipInputStream(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            for (ZipEntry nextEntry = is.getNextEntry(); nextEntry != null; nextEntry = is.getNextEntry()) {
                // getSize returns -1 when the header gives no size, which selects the 1024-byte
                // default below.
                final int fileSize = (int) nextEntry.getSize();

                int real = 0;

                // entry size may be unknown, so start with a default buffer and grow it as needed
                byte[] data = new byte[fileSize > 0?fileSize : 1024];

                // Each read fills the space after real, and the buffer doubles when it becomes
                // full. For an unsized 1500-byte entry, the buffer fills to 1024, grows to 2048,
                // reaches 1500, and the loop stops when read returns -1.
                for (int r = is.read(data); r > 0; r = is.read(data, real, data.length - real)) {
                    if(data.length == (real += r)) {
                        data = Arrays.copyOf(data, data.length * 2);
                    }
                }

                // Trims the spare capacity, so the stored array length always equals the entry's
                // byte count, including when a known size made the buffer double once.
                if(real != data.length) {
                    data = Arrays.copyOf(data, real);
                }

                filesMap.put(nextEntry.getName(), data);
            }
        }
    }
    
    public String getFileContentAsString(String fileName)throws UnsupportedEncodingException{
        // A name that was never extracted gives null instead of an exception.
        byte[] fileBytesArray = filesMap.get(fileName);
        if(fileBytesArray != null){
            return new String(fileBytesArray, "UTF-8");
        }
        return null;
    }
    
    public void  writeFilesMapToFolder(final String destFolder){
        // Entries whose path normalizes to a place outside destFolder, such as "../a.txt", are
        // skipped without notice.
        Path basePath = Paths.get(destFolder + File.separator).toAbsolutePath().normalize();
        for(Map.Entry<String, byte[]> fileEntry : filesMap.entrySet()){
            Path filePath = Paths.get(destFolder + File.separator + fileEntry.getKey());
            if (!filePath.toAbsolutePath().normalize().startsWith(basePath)) {
                continue;
            }
            // Everything before the last separator is the parent directory. HashMap order is
            // unspecified, so parents are created here even when the matching directory entry
            // comes later.
            String pathDir = filePath.toString().substring(0, filePath.toString().lastIndexOf(File.separator));
            try {
                // Entry names ending in "/" are directory entries: only the directory is created
                // and no file is written.
                if (fileEntry.getKey().endsWith("/")) {
                    Files.createDirectories(filePath);
                    continue;
                }
                Files.createDirectories(Paths.get(pathDir));
                Files.write(filePath, fileEntry.getValue());
            } catch (IOException e) {
                // The first I/O failure is rethrown unchecked and stops the loop, so entries not
                // yet reached are not written.
                throw new UncheckedIOException(e);
            }
        }
    }
}
