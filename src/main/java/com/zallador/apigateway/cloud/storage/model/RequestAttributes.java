/*
 * Holds the attributes of one storage request. Data transfer, S3 config file, source and type are
 * set once in the constructor through private setters. The download folder is set later through a
 * public setter that returns the same instance.
 */
package com.zallador.apigateway.cloud.storage.model;

public class RequestAttributes {
	
	private String dataTransfer;
	private String downloadFolder;
	private String s3ConfigFile;
	private String source;
	private String type;
	
	public RequestAttributes(final String dataTransfer,
							final String s3ConfigFile, 
							final String source, 
							final String type) {
		
		setDataTransfer(dataTransfer);
		setS3ConfigFile(s3ConfigFile);
		setSource(source);
		setType(type);
		
	}
	
	public final String getDataTransfer() {
		return dataTransfer;
	}
	public final String getDownloadFolder() {
		return downloadFolder;
	}

	public final String getS3ConfigFile() {
		return s3ConfigFile;
	}


	public final String getSource() {
		return source;
	}


	public final String getType() {
		return type;
	}


	private final void setDataTransfer(String dataTransfer) {
		this.dataTransfer = dataTransfer;
	}

	/**
	 * Returns this so the call can be chained onto the constructor; until it is called,
	 * getDownloadFolder returns null.
	 */
	public final RequestAttributes setDownloadFolder(String downlodFolder) {
		this.downloadFolder = downlodFolder;
		return this;
	}

	private final void setS3ConfigFile(String s3ConfigFile) {
		this.s3ConfigFile = s3ConfigFile;
	}


	private final void setSource(String source) {
		this.source = source;
	}


	private final void setType(String type) {
		this.type = type;
	}

}
