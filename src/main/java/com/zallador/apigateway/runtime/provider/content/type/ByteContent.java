package com.zallador.apigateway.runtime.provider.content.type;

import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.pg.util.GZipUtil;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A byte based implementation for request and response body extension point.
 *
 */
public class ByteContent extends AbstractContent {

	/**
	 * Request or response body represented as a byte array.
	 */
	byte[] byteInput;

	/**
	 * Cached String value of the input stream. The getAsString method will cache the string representation if it is
	 * called. Once cached, if the setContent method is called we will invalidate the cache. This is to make sure that
	 * the getContent and getAsString both return the same value.
	 */
	String cachedString;

	/**
	 * Construct an instace of {@link ByteContent} using the Content-Type and the InputStream which represents the body
	 * of a request. The stream is read fully into a byte array without any modifications. If the data should be
	 * modified, that can be done using the setContent method. This method does not perform any decoding or
	 * decompression of the data.
	 *
	 * @param contentType
	 *            - Content-Type header.
	 * @param input
	 *            - request body.
	 * @throws IOException
	 *             - if the InputStream could not be read.
	 */
	public ByteContent(String contentType, InputStream input) throws IOException {
		super(contentType);
		if (input != null) {
			// The whole body is buffered in memory here. IOUtils.toByteArray reads to the end but
			// does not close the stream, so closing it stays with the caller. A null stream leaves
			// the content null.
			byteInput = IOUtils.toByteArray(input);
		}
	}

	/**
	 * Creates a byte based content with the provided Content-Type and request body. The given byte array is used as
	 * the content without any modifications.
	 *
	 * @param contentType
	 *            - content type of the request.
	 * @param input
	 *            - request body.
	 */
	public ByteContent(String contentType, byte[] input) {
		super(contentType);
		// The array is kept by reference, so later changes the caller makes to it show through
		// getContent and getAsString.
		byteInput = input;
	}

	/**
	 * Returns the parser type of content implementation.
	 *
	 * @return {@link ParserTypes#BYTES}
	 */
	@Override
	public ParserTypes getParserType() {
		return ParserTypes.BYTES;
	}

	/**
	 * Returns the content of the request or response. Will return a byte array.
	 *
	 * @return - request body as byte array.
	 */
	@Override
	public Object getContent() {
		return byteInput;
	}

	/**
	 * Ignores the given value; the content type of byte content is not changed.
	 *
	 * @param contentType
	 *            - value of the Content-Type header.
	 */
	@Override
	public void setContentType(String contentType) {
		this.getContentType();
	}

	/**
	 * Sets the content for the request or response. Only will accept a byte array.
	 *
	 * @param object
	 *            - content to update the request or response with.
	 */
	@Override
	public void setContent(Object object) {
		// Values of any other type are ignored without error, which leaves the previous bytes and
		// cached string in place.
		if (object instanceof byte[]) {
			this.byteInput = (byte[]) object;
			// Clearing the cache makes the next getAsString decode the new bytes instead of
			// returning stale text.
			cachedString = null;
		}
	}

	/**
	 * Returns the body of the request or response as a String decoded with the API Gateway charset encoding. If a
	 * String conversion fails, this method will return null. If the content is null then this method will return a
	 * null String.
	 *
	 * @return - request converted to a String or null if conversion fails.
	 */
	@Override
	public String getAsString() {

		// Once text is cached, a later change of encoding has no effect until the content is
		// replaced.
		if (cachedString != null) {
			return cachedString;
		}

		if (byteInput != null) {
			try {
				final String apiGatewayCharsetEncoding = RuntimeHttpUtils.getAPIGatewayCharsetEncoding();

				// The encoding is matched case-insensitively. Any other value is decoded as plain,
				// uncompressed bytes.
				if ((encoding != null) && "gzip".equalsIgnoreCase(encoding)) {
					cachedString = new String(GZipUtil.gunzip(byteInput), apiGatewayCharsetEncoding);
				} else {
					cachedString = new String(byteInput, apiGatewayCharsetEncoding);
				}

			} catch (Exception e) {
			}
		}
		// This is null when the content is null or decoding threw. Nothing is cached in that case,
		// so the next call tries again.
		return cachedString;
	}

	/**
	 *  Sets the request or response content as a String. The String will be encoded with the API Gateway charset
	 * encoding. If the encoding type is gzip, the data will be gzipped.
	 * Converts the passed in String to byte array before setting the content. If the conversion fails, the content
	 * is left unchanged.
	 *
	 * @param data
	 *            - data as a String.
	 */
	@Override
	public void convertFromString(String data) {

		try {
			if ((encoding != null) && "gzip".equalsIgnoreCase(encoding)) {
				// The text is charset-encoded first and then gzipped, mirroring getAsString, which
				// gunzips before decoding.
				this.byteInput = GZipUtil.gzip(data.getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
			} else {
				this.byteInput = data.getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding());
			}
			// The cache is cleared only after new bytes are stored. If encoding throws, including
			// on null data, both the old bytes and the cached string remain.
			cachedString = null;
		} catch (Exception e) {
		}
	}
}
