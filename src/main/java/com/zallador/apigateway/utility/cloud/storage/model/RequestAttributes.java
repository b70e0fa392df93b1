package com.zallador.apigateway.utility.cloud.storage.model;

/**
 * A backup or restore request of the cloud storage utility: the operation, the storage
 * configuration file, the source (a local file or folder for backup, the object name for
 * restore), the content type (config or package) and the folder restored objects are written to.
 */
public class RequestAttributes {

    private final String dataTransfer;
    private final String s3ConfigFile;
    private final String source;
    private final String type;
    private String downloadFolder;

    public RequestAttributes(String dataTransfer, String s3ConfigFile, String source, String type) {
        this.dataTransfer = dataTransfer;
        this.s3ConfigFile = s3ConfigFile;
        this.source = source;
        this.type = type;
    }

    public String getDataTransfer() {
        return dataTransfer;
    }

    public String getS3ConfigFile() {
        return s3ConfigFile;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public String getDownloadFolder() {
        return downloadFolder;
    }

    public RequestAttributes setDownloadFolder(String downloadFolder) {
        this.downloadFolder = downloadFolder;
        return this;
    }
}
