package com.zallador.apigateway.cloud.fixmanagement.model;

import java.io.InputStream;

/**
 * Holds an uploaded file's name, type and stream. This class never reads or closes the stream.
 * getFileStream returns the same object every time, so every caller shares its read position.
 */
public class ReleaseNotes {

	/**
	 * Indicate name of the file.
	 */
	private String fileName;
	
	/**
	 * Indicate content type of the file.
	 */
	private String contentType;
	
	/**
	 * Indicate stream which contain the uploaded file.
	 */
	private InputStream fileStream;

	/**
	 * @return the fileName
	 */
	public final String getFileName() {
		return fileName;
	}

	/**
	 * @return the contentType
	 */
	public final String getContentType() {
		return contentType;
	}

	/**
	 * @return the fileStream
	 */
	public final InputStream getFileStream() {
		return fileStream;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	@Override
	public String toString() {
		// Leaves the stream out, so printing this object does not touch it.
		return "ReleaseNotes [fileName=" + fileName + ", contentType=" + contentType + "]";
	}

	/**
	 * @param fileStream
	 *            the fileStream to set
	 */
	public final void setFileStream(InputStream fileStream) {
		this.fileStream = fileStream;
	}
	
}
