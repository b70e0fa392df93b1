package com.zallador.apigateway.model;

/**
 * Maps short constant names to MIME strings, and toString returns the MIME string itself, so
 * APPLICATION_JSON_TYPE prints as "application/json" and WILD_CARD_TYPE as a bare "*".
 */
public enum MediaType {
    APPLICATION_JSON_TYPE("application/json"),
    TEXT_PLAIN_TYPE("text/plain"), WILD_CARD_TYPE("*"),
    APPLICATION_XML_TYPE("application/xml"), TEXT_XML_TYPE("text/xml"),
    TEXT_HTML_TYPE("text/html"),
    MULTIPART_FORM_DATA("multipart/form-data");

    private String mediaType;

    MediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String toString() {
        return mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }


}
