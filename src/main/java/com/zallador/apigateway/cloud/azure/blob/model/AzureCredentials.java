/*
 * Mutable bean holding four strings that locate a blob and carry its shared key (account, key,
 * container and file name), each read and written through its own getter and setter.
 */
package com.zallador.apigateway.cloud.azure.blob.model;

/**
 * Location and shared key of an Azure blob: account, container and file name.
 */
public class AzureCredentials {

    /**
     * Each field starts null until its setter runs, and the setters store values as given, without
     * checks.
     */
    private String accountName;
    private String accountKey;
    private String containerName;
    private String fileName;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
