package com.zallador.apigateway.archiveimport.acdl;

import java.io.InputStream;

/**
 * One entry of an ACDL archive: its path in the archive, its mime type and its content. The name
 * is package-visible so that ACDLZipFile can move the entry to another path.
 */
public class ACDLZipEntry {

    String name;
    private final String mimeType;
    private final InputStream inputStream;

    public ACDLZipEntry(String name, String mimeType, InputStream inputStream) {
        this.name = name;
        this.mimeType = mimeType;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
