package com.zallador.apigateway.api.content.type;

/**
 * Interface needs to be implemented by Content types.
 */
public interface IContent {

    String getContentType();

    ParserTypes getParserType();

    void setContentType(String contentType);

    Object getContent();

    void setContent(Object content);

    void setEncoding(String encoding);

    /**
     * Returns the content as string.
     */
    default String getAsString() {
        // Implementations that don't override this give an empty string, never null.
        return "";
    }

    /**
     * Returns true if the content can be identified as SOAP payload.
     */
    default boolean isSOAP() {
        // Content is treated as non-SOAP unless an implementation detects otherwise.
        return false;
    }

    /**
     * Converts the given string into the specific object type, i.e. XML or JSON.
     */
    default void convertFromString(String inputString) {
        //Do nothing
    }

    /**
     * Get base content type, eg: text for text/* or new-transform/* media type.
     */
    default String getBaseContentType() {
        // The default is an empty string rather than null, so callers need no null check.
        return "";
    }
}
