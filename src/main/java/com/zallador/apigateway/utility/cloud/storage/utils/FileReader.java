/*
 * Reads key/value pairs from a text file whose path is fixed at construction: readDelimitedFile
 * streams the file's lines and keeps those containing the delimiter. For each kept line it maps
 * the text before the first delimiter match to the text after it, up to any second match. A null
 * or empty delimiter and any I/O failure both surface as FileParsingException.
 */
package com.zallador.apigateway.utility.cloud.storage.utils;

import com.zallador.apigateway.utility.cloud.aws.s3.utils.AWSS3Client;
import com.zallador.apigateway.utility.cloud.storage.exception.FileParsingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for File reading
 */
public class FileReader {
    private static final Logger LOGGER = LogManager.getLogger(AWSS3Client.class.getName());
    private String filePath;

    public FileReader(String filePath) {
        setFilePath(filePath);
    }

    private String getFilePath() {
        return filePath;
    }

    /**
     * Reads a file and return a Map with delimited content
     *
     * @param delimiter delimiter the evaluation is based on
     * @return Map with delimited data
     * @throws FileParsingException Exception of filtering the data
     */
    public final Map<String, String> readDelimitedFile(String delimiter) throws FileParsingException {
        LOGGER.info("Trying to read the file that is delimited with " + delimiter);

        Map<String, String> config = new HashMap<>();
        // Checked before the file is opened, so a bad delimiter fails without touching the file.
        if (delimiter == null || delimiter.isEmpty() || "".equals(delimiter)) {
            LOGGER.error("Delimiter is empty.");
            throw new FileParsingException("Delimiter is empty.");

        } else {
            try (Stream<String> lines = Files.lines(Paths.get(getFilePath()))) {
                // The delimiter goes to String.split as a regular expression; limit -1 keeps empty
                // parts, so "key=" stores an empty value and "a=b=c" stores a -> b. When a key
                // repeats, putIfAbsent keeps the first line's value.
                lines
                        .filter(line -> line.contains(delimiter))
                        .forEach(line -> config.putIfAbsent(line.split(delimiter, -1)[0], line.split(delimiter, -1)[1]));
            } catch (IOException e) {
                LOGGER.error("Cannot load the given input file,Please make sure that the path is correct");
                LOGGER.error("Error occured:" + e.getMessage());
                // The IOException is kept as the cause.
                throw new FileParsingException("Unable to process the file. ", e);
            }
        }
        // Empty if no line contains the delimiter; a HashMap gives no key order.
        return config;
    }


    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
