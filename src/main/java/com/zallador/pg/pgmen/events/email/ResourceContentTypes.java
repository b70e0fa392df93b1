/*
 * Maps each attachment kind to its MIME type string, for example CSV to "text/csv", with BINARY
 * giving "application/octet-stream".
 */
package com.zallador.pg.pgmen.events.email;

/**
 * Content types of the resources attached to a mail.
 */
public enum ResourceContentTypes {
    TEXT("text/plain"),
    HTML("text/html"),
    CSV("text/csv"),
    JSON("application/json"),
    XML("application/xml"),
    PDF("application/pdf"),
    ZIP("application/zip"),
    BINARY("application/octet-stream");

    private final String mimeType;

    ResourceContentTypes(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
