package com.zallador.apigateway.core.utils;

import com.zallador.pg.logging.PGLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	private static final String STREAM_CODE_PAGE = "UTF-8"; // Stream code page is UTF-8

	/**
	 * Converts buffer to input stream
	 * 
	 * @param content
	 *            buffer
	 * @return input stream
	 * @throws IOException
	 */
	public static InputStream getStreamFromBuffer(StringBuilder content) throws IOException {
		byte[] fileBytes = content.toString().getBytes(STREAM_CODE_PAGE);
		return new ByteArrayInputStream(fileBytes);
	}

	/**
	 * Converts input stream to buffer
	 * 
	 * @param is
	 *            input stream
	 * @return buffer
	 * @throws IOException
	 */
	public static StringBuilder getBufferFromStream(InputStream is) throws IOException {
		// Reads the stream to its end but does not close it.
		byte[] bytes = IOUtils.toByteArray(is);
		// Decodes with the same UTF-8 page that getStreamFromBuffer encodes with, so text
		// round-trips. Malformed bytes become replacement characters.
		return new StringBuilder(new String(bytes, Charset.forName(STREAM_CODE_PAGE)));
	}

	/**
	 * Create a clone of an existing stream and reset the InputStream so it can
	 * be read again.
	 */
	public static InputStream clone(InputStream inputStream, PGLogger logger) {
		try {
			// The whole stream is read, so the mark must stay valid until the reset
			inputStream.mark(Integer.MAX_VALUE);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readLength = 0;
			while ((readLength = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readLength);
			}
			// Where mark is supported, rewinding lets the caller read the original again from the
			// mark, while the returned copy holds the same bytes.
			if (inputStream.markSupported()) {
				inputStream.reset();
			}
			outputStream.flush();
			return new ByteArrayInputStream(outputStream.toByteArray());
		} catch (Exception ex) {
			logger.traceString(ex.getMessage());
			// On any failure the exception message is traced and the original stream is returned,
			// left wherever reading stopped.
			return inputStream;
		}
	}

	/**
	 * <p>
	 * Get local name of a specified absolute path string. The local name is the right most part of an absolute path of a
	 * file/directory. For example, the local name for "/a/b/c" is "c", and the local name for "/a/b/c/" is "c".
	 * 
	 * @param absolutePath
	 *            string which represents an absolute path.
	 * @return the name.
	 */
	public static String getLocalName(String absolutePath) {
		// Skip trailing slashes
		while (absolutePath.length() > 0 && absolutePath.endsWith("/")) {
			absolutePath = absolutePath.substring(0, absolutePath.length() - 1);
		}

		// Return the local name ('/' is the dir separator)
		int offName = absolutePath.lastIndexOf('/');
		// With no slash left, the whole string is the name, and an input made only of slashes
		// yields "". For example, "a/b//" gives "b".
		String localName = offName < 0 ? absolutePath : absolutePath.substring(offName + 1);
		return localName;
	}
}
