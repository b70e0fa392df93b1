package com.zallador.apigateway.runtime.provider.content.type.factory;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.runtime.provider.content.type.ByteContent;
import com.zallador.apigateway.runtime.provider.content.type.StreamContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.utils.BaseUtils;

import java.io.InputStream;

/**
 * The content factory class for creating request content extension point implementations. Creates objects
 * implementing {@link StreamContent} and {@link ByteContent}. The property {@code extended/transferEncodingChunked_handleAsStream}
 * will determine the type of content that is created when a chunked request is received.
 * If the property is not true, byte content will be created for both chunked and non-chunked requests. If this
 * value is true, stream based content will be created for a chunked request. For non-chunked
 * data byte based data extension point will be created.
 *
 */
public class ContentFactory implements IContentFactory {

	/**
	 * Creates an object extending the {@link IContent} interface as a byte based data extension point. Data
	 * represented in the contentStream parameter will be read to a byte array.
	 *
	 * @param contentType
	 *            - content type of the incoming request.
	 * @param contentStream
	 *            - request payload as an InputStream.
	 */
	@Override
	public IContent createContent(String contentType, InputStream contentStream) throws Exception {
		// This always produces byte content, buffering the whole stream in memory regardless of
		// the chunked-stream property.
		return new ByteContent(contentType, contentStream);
	}

	/**
	 * Creates an object extending the {@link IContent} interface. If the input values are chunked and the
	 * <I>extended/transferEncodingChunked_handleAsStream</I> property is true, then a stream based data extension
	 * point of type {@link StreamContent} will be created. Otherwise the data will be converted to
	 * {@link ByteContent}.
	 *
	 * @param contentType
	 *            - value of the Content-Type header.
	 * @param contentStream
	 *            - request body.
	 * @param chunkedContent
	 *            - indication if the request data is chunked.
	 */
	@Override
	public IContent createContent(String contentType, InputStream contentStream, boolean chunkedContent) throws Exception {

		if (chunkedContent) {

			// The property is consulted only for chunked content. Non-chunked requests never read
			// it.
			final boolean chunkedSendAsStream =
					BaseUtils.getPropertyAsBoolean("extended", "transferEncodingChunked_handleAsStream");

			if (chunkedSendAsStream) {
				// The stream is passed through unread, so the body is not buffered. The content
				// type still has its parameters removed.
				return new StreamContent(contentType, contentStream);
			}
		}

		// This covers non-chunked content and chunked content when the property is not true; both
		// produce ByteContent.
		return createContent(contentType, contentStream);
	}

	/**
	 * Creates a byte based data extension point from the given message body. Data will be treated as actual data
	 * without any modifications. If the data should be modified, that can be done using the setContent method. This
	 * method does not perform any decoding or decompression of the data.
	 *
	 * @param contentType
	 *            - content type of the incoming request.
	 * @param content
	 *            - request body as a byte array.
	 */
	@Override
	public IContent createContent(String contentType, byte[] content) {
		// The array is used as given, without a copy.
		return new ByteContent(contentType, content);
	}
}
