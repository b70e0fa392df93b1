package com.zallador.apigateway.runtime.provider.content.type;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;

import java.util.Map;

/**
 * An abstract class for implementing contents present a request payload. This would be the base class for Byte based
 * and Stream based contents. Represents a request or response body.
 */
public abstract class AbstractContent implements IContent {

	/**
	 * Content type represent the incoming request's Content-Type header.
	 */
	private String contentType;

	/**
	 * Required for compressed data. When compression is enabled, this property can be used to determine the encoding
	 * type of the compressed data. Eg: if a byte array contains gzip compressed data, this property can be set to
	 * "gzip" so that the data is gunzipped when read as a String and gzipped when set from a String.
	 * Only used by Byte content.
	 */
	protected String encoding;

	/**
	 * Base constructor for content. All abstract implementations for content will extend this class.
	 *
	 * @param contentType
	 *            the content type of the incoming request.
	 */
	public AbstractContent(String contentType) {
		// The stored type drops everything from the first semicolon onward, so
		// "text/html;charset=utf-8" is kept as "text/html". Null or empty input is stored as null.
		this.contentType = this.getCharsetRemovedHeader(contentType);
	}

	/**
	 * Returns the content type set using {@code setContentType()} method. This method does not perform any additional
	 * processing. If a charset encoding is present in the <I>Content-Type</I> header used to create this instance, it
	 * will be removed.
	 *
	 * @return - content type of the underyling content.
	 */
	@Override
	public String getContentType() {
		return contentType;
	}

	/**
	 * Used to set the content type of the underlying content.
	 *
	 * @param contentType
	 *            - value of the content type.
	 */
	@Override
	public void setContentType(String contentType) {
		// Unlike the constructor, this stores the value as given, so a charset parameter passed
		// here is kept.
		this.contentType = contentType;
	}

	/**
	 * Used to get application/json from custom content types like application/vnd-json.
	 *
	 * @return - the base content type if the content type is a custom content type, an empty string if it is not, or
	 *         null if no configuration manager is available.
	 */
	@Override
	public String getBaseContentType() {
		final IConfigurationManager configMgr =
				(IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");

		// Null here lets callers tell a missing configuration manager apart from a type that is
		// not custom, which yields an empty string.
		if (configMgr == null) {
			return null;
		}

		final Configuration config = configMgr.getConfiguration("customContentTypes");
		final Map<String, Object> properties = config.getProperties();
		// The stored content type is the lookup key into the customContentTypes properties, so it
		// must match a configured key exactly.
		final String baseContentType = (String) properties.get(contentType);
		return baseContentType != null ? baseContentType : "";
	}

	/**
	 * Sets the encoding for compressed content.
	 * 
	 * @param encoding the content encoding for compressed data.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Removes the charset from the Content-Type header and returns the rest of the header. If the Content-Type header
	 * does not contain a charset value, then the value will be unaltered.
	 *
	 * @param contentType
	 *            - thrid party sent content type including the charset encoding. Eg: text/html;charset=utf-8.
	 * @return - content type without the charset encoding. Eg: text/html.
	 */
	private String getCharsetRemovedHeader(String contentType) {

		// Null and empty headers both become null, so construction never leaves an empty content
		// type.
		if (contentType == null || contentType.isEmpty()) {
			return null;
		}

		// Only the first semicolon counts: "a/b;x=1;y=2" yields "a/b". Any whitespace before the
		// semicolon is kept.
		final int semicolonIndex = contentType.indexOf(";");
		if (semicolonIndex == -1 || semicolonIndex >= contentType.length()) {
			return contentType;
		} else {
			return contentType.substring(0, semicolonIndex);
		}
	}
}
