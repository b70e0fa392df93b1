/*
 * Reads a text file of key/value lines into a map. The path is fixed at construction, and each
 * call to readDelimitedFile streams the file again. A null or empty delimiter, or any I/O error,
 * raises FileParsingException.
 */
package com.zallador.apigateway.cloud.storage.utils;

import com.zallador.apigateway.cloud.storage.exception.FileParsingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class FileReader {
	private static final Logger LOGGER = Logger.getLogger(FileReader.class.getName());
	private String filePath;
	
	public FileReader(String filePath) {
		setFilePath(filePath);
	}

	private String getFilePath() {
		return filePath;
	}
	
	public final Map<String, String> readDelimitedFile(String delimiter) throws FileParsingException {
		LOGGER.info("Trying to read the file that is delimited with " + delimiter);
		Map<String, String> config = new HashMap<String, String>();
		if (!(delimiter == null || delimiter.isEmpty() || "".equals(delimiter))) {
			try (Stream<String> lines = Files.lines(Paths.get(getFilePath()))) {
				// split treats the delimiter as a regex. The key is the text before its first
				// match and the value is the text up to the next match, so with "=" the line
				// "a=b=c" maps a to b. putIfAbsent keeps the first value for a repeated key.
				lines
				.filter(line -> line.contains(delimiter))
				.forEach(line -> config.putIfAbsent(line.split(delimiter, -1)[0], line.split(delimiter, -1)[1]));
			} catch (IOException e) {
				LOGGER.error("Cannot load the given input file,Please make sure that the path is correct");
				LOGGER.error("Error occured:"+e.getMessage());
				throw new FileParsingException("Unable to process the file. ", e);
			}
		} else {
			LOGGER.error("Delimiter is empty.");
			throw new FileParsingException("Delimiter is empty.");
		}
		return config;
	}
	
	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
