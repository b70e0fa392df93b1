package com.zallador.apigateway.deployer.abe;

import com.zallador.apigateway.deployer.abe.logger.GatewayABELogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.Logger;

public class FileUtils {

	private static Logger logger = GatewayABELogger.getGatewayLogger(FileUtils.class).getLogger();

	/**
	 * Size of the buffer to read/write data
	 */
	private static final int BUFFER_SIZE = 4096;

	private static final String LINE_SEPARATOR = "line.separator";

	/**
	 * Extracts a zip stream to a directory specified by destDirectory (will be
	 * created if does not exists)
	 * 
	 * @param inputStream
	 * @param destDirectory
	 * @throws IOException
	 */
	public static void unzip(InputStream inputStream, String destDirectory) throws IOException {
		try (ZipInputStream zipIn = new ZipInputStream(inputStream);) {
			ZipEntry entry = zipIn.getNextEntry();
			// iterates over entries in the zip file
			while (entry != null) {

				String filePath = destDirectory + "/" + entry.getName();

				File dir = new File(filePath);
				// The check runs before any directory or file is created, so an entry such as
				// "../x" fails without writing anything.
				checkInsideDirectory(destDirectory, dir, entry.getName());

				if (entry.isDirectory()) {
					Files.createDirectories(dir.toPath());
				} else {
					Files.createDirectories(dir.getParentFile().toPath());
					extractFile(zipIn, filePath);
				}

				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}

		}
	}

	/**
	 * Ensures that the resolved location of a zip entry lies within the
	 * destination directory
	 * 
	 * @param destDirectory
	 * @param target
	 * @param entryName
	 * @throws IOException when the entry resolves outside the directory
	 */
	private static void checkInsideDirectory(String destDirectory, File target, String entryName) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
		// "/tmp/out2" from matching a prefix of "/tmp/out".
		String basePath = new File(destDirectory + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Zip entry " + entryName + " is outside of the target directory");
		}
	}

	/**
	 * Method that return the file content as a string
	 * @param file
	 * @return the whole file content as a string
	 * @throws IOException
	 */
	public static String getFileContent(String file) throws IOException {
		logger.debug("Reading content from file " + file);
		// The overload below closes the stream.
		return getFileContent(new FileInputStream(file));
	}
	
	/**
	 * Method that return the stream content as a string
	 * @param in
	 * @return the whole content as a string
	 * @throws IOException
	 */
	public static String getFileContent(InputStream in) throws IOException {

		StringBuilder urlContent = new StringBuilder();

		try (Reader reader = new InputStreamReader(in, Charset.defaultCharset());
				BufferedReader br = new BufferedReader(reader)) {

			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// Every line ends with the system line separator, so original line endings are
				// replaced and a final separator is always added; empty input gives "".
				urlContent.append(sCurrentLine).append(System.getProperty(LINE_SEPARATOR));
			}
		} catch (IOException e) {
			throw e;
		}
		return urlContent.toString();
	}

	/**
	 * Extracts a zip entry (file entry)
	 * 
	 * @param zipIn
	 * @param filePath
	 * @throws IOException
	 */
	private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
		// An existing file at this path is overwritten.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		}
	}

}
