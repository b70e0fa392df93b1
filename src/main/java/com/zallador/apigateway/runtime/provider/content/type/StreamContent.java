package com.zallador.apigateway.runtime.provider.content.type;

import com.zallador.apigateway.api.content.type.ParserTypes;

import java.io.InputStream;

/**
 * An extension to {@link AbstractContent}. Extends the base methods of {@link AbstractContent} and represent a stream
 * based data extension point. The stream here will be an unmodifed InputStream.
 *
 */
public class StreamContent extends AbstractContent {

	/**
	 * Request body represented as a stream
	 */
	private Object stream;

	/**
	 * Create a stream based content using the provided Content-Type and the request or response data as a stream.
	 *
	 * @param contentType
	 *            - content type of the incoming request.
	 * @param stream
	 *            - request or response data as an InputStream.
	 */
	public StreamContent(String contentType, InputStream stream) {
		super(contentType);
		// The stream is held unread. Whoever reads it through getContent consumes it for every
		// later reader.
		this.stream = stream;
	}

	/**
	 * Returns the parser type of content implementation.
	 *
	 * @return {@link ParserTypes#STREAM}
	 */
	@Override
	public ParserTypes getParserType() {
		return ParserTypes.STREAM;
	}

	/**
	 * Returns a stream object which represents the response or request body.
	 */
	@Override
	public Object getContent() {
		return stream;
	}

	/**
	 * Sets the value of the InputStream representing either the request or response.
	 */
	@Override
	public void setContent(Object object) {
		// Any object is accepted, not only an InputStream, so getContent returns whatever was last
		// set.
		this.stream = object;
	}
}
