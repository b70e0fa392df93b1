/*
 * Bundles a file name, its content type and an open input stream so they can be passed around
 * together. Nothing here opens, reads or closes the stream; whoever supplies it keeps that duty.
 */
package com.zallador.apigateway.cloud.model;

import java.io.InputStream;

public class ReleaseNotes



{
	/**
	 * These fields have package access, so code in the same package can set them directly without
	 * the setters.
	 */
	String fileName;

	String contentType;

	InputStream fileStream;


	public final String getFileName() {
		return fileName;
	}


	public final String getContentType() {
		return contentType;
	}


	public final InputStream getFileStream() {
		return fileStream;
	}


	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}


	public final void setFileStream(InputStream fileStream) {
		this.fileStream = fileStream;
	}


}
