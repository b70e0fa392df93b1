package com.zallador.pg;

import com.zallador.apigateway.api.content.type.IContent;
import java.io.InputStream;

/**
 * Creates the content (IContent) of a message from its content type and bytes; implemented by ContentFactory.
 */
public interface IContentFactory {

    IContent createContent(String contentType, InputStream contentStream) throws Exception;

    IContent createContent(String contentType, InputStream contentStream, boolean chunkedContent) throws Exception;

    IContent createContent(String contentType, byte[] content);
}
