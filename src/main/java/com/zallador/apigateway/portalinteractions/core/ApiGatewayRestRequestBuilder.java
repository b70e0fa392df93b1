/*
 * Fluent builder that gathers a path, method, media types, query and header values, credentials,
 * payload and file bytes, then build turns them into the matching ApiGatewayRestRequest subclass.
 * build assembles the URI from path, path parameter and query map, picks the subclass from the
 * method, and copies the other settings onto it. Each add method returns this for chaining and
 * only replaces the stored value.
 */
package com.zallador.apigateway.portalinteractions.core;

import com.zallador.apigateway.model.MediaType;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.apigateway.portalinteractions.operations.DeleteRestRequest;
import com.zallador.apigateway.portalinteractions.operations.GetRestRequest;
import com.zallador.apigateway.portalinteractions.operations.HeadRestRequest;
import com.zallador.apigateway.portalinteractions.operations.PatchRestRequest;
import com.zallador.apigateway.portalinteractions.operations.PostRestRequest;
import com.zallador.apigateway.portalinteractions.operations.PutRestRequest;
import com.zallador.pg.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiGatewayRestRequestBuilder {
	private String path;
	/**
	 * Accept, content type and method default to JSON, JSON and GET when not set.
	 */
	private MediaType accept = MediaType.APPLICATION_JSON_TYPE;
	private MediaType contentType = MediaType.APPLICATION_JSON_TYPE;
	private ApiGatewayRestMethod method = ApiGatewayRestMethod.GET;
	/**
	 * Query parameter name to its values; a repeated name replaces the earlier values.
	 */
	private Map<String, Object[]> map = new HashMap<String, Object[]>();
	private Map<String, String> headers = new HashMap<String, String>();
	private String pathParam;
	private Object payload;
	private String username;
	private String password;
	private byte[] fileData;

	public ApiGatewayRestRequestBuilder(String path) {
		this.path = path;
	}

	public ApiGatewayRestRequestBuilder addBasicAuthentication(String userName, String password) {
		this.username = userName;
		this.password = password;
		return this;
	}

	public ApiGatewayRestRequestBuilder addAcceptType(MediaType accept) {
		this.accept = accept;
		return this;
	}

	public ApiGatewayRestRequestBuilder addContentType(MediaType produces) {
		this.contentType = produces;
		return this;
	}

	public ApiGatewayRestRequestBuilder addMethod(ApiGatewayRestMethod method) {
		this.method = method;
		return this;
	}

	/**
	 * Appended directly after the path with no separator, so any "/" must be part of the path or
	 * this value.
	 */
	public ApiGatewayRestRequestBuilder addPathParam(String paramName) {
		this.pathParam = paramName;
		return this;
	}

	public ApiGatewayRestRequestBuilder addQueryParam(String paramName, Object... values) {
		map.put(paramName, values);
		return this;
	}

	public ApiGatewayRestRequestBuilder addHeader(String headerName, String headerValue) {
		headers.put(headerName, headerValue);
		return this;
	}

	public ApiGatewayRestRequestBuilder addPayload(Object payload) {
		this.payload = payload;
		return this;
	}

	public ApiGatewayRestRequestBuilder addFileData(byte[] fileData) {
		this.fileData = fileData.clone();
		return this;
	}

	/**
	 * Throws ApiGatewayPublishException when the path is null or empty.
	 */
	public ApiGatewayRestRequest build() throws ApiGatewayPublishException {
		ApiGatewayRestRequest apirequest;
		StringBuilder builder = new StringBuilder();
		if (null != path && !path.isEmpty()) {
			builder.append(path);
			if (null != pathParam && !pathParam.isEmpty()) {
				builder.append(pathParam);
			}

			// Builds "?name=v1,v2&name2=v3". For example, ids→[1,2] and q→["x"] give
			// "?ids=1,2&q=x", with pairs in HashMap iteration order. Values go in through their
			// toString with no URL encoding.
			if (!map.isEmpty()) {
				builder.append('?');
				int i = 1;
				for (Map.Entry<String, Object[]> mapEntry : map.entrySet()) {
					builder.append(mapEntry.getKey()).append('=');
					Object value;
					for (int valueIndex = 0; valueIndex < mapEntry.getValue().length; valueIndex++) {
						value = mapEntry.getValue()[valueIndex];
						builder.append(value);
						// A comma goes only between values: for 3 values, after indexes 0 and 1.
						if (mapEntry.getValue().length > 1 && valueIndex < mapEntry.getValue().length - 1)
							builder.append(',');
					}
					// An ampersand goes after every pair except the last, counted by i from 1.
					if (i < map.size()) {
						builder.append('&');
					}
					i++;
				}
			}

			switch (method) {
			case GET:
				apirequest = new GetRestRequest();
				break;
			case POST:
				apirequest = new PostRestRequest();
				break;
			case PUT:
				apirequest = new PutRestRequest();
				break;
			case DELETE:
				apirequest = new DeleteRestRequest();
				break;
			case PATCH:
				apirequest = new PatchRestRequest();
				break;
			case HEAD:
				apirequest = new HeadRestRequest();
				break;
			// Reached only for a method value not listed above.
			default:
				throw new ApiGatewayPublishException("Client is supported only for GET, POST, PUT, PATCH and DELETE");
			}
			apirequest.setContentType(contentType.toString());
			apirequest.setAccept(accept.toString());
			apirequest.setUri(builder.toString());
			// With no headers added, the request's header map stays null.
			if (!headers.isEmpty()) {
				apirequest.setHttpHeaders(headers);
			}
			// The credentials are "username:password" encoded in the gateway charset, falling back
			// to UTF-8 if that charset name is not supported.
			if (username != null || password != null) {
				try {
					apirequest.setCredentials((username + ":" + password).getBytes(Utils.getAPIGatewayCharsetEncoding()));
				} catch (UnsupportedEncodingException e) {
					apirequest.setCredentials((username + ":" + password).getBytes(StandardCharsets.UTF_8));
				}
			}
			// By Java precedence this reads (payload set AND POST) OR PUT OR PATCH: a POST gets
			// the payload only when it is non-null, while PUT and PATCH always get it, even when
			// null.
			if ((payload != null) && (method == ApiGatewayRestMethod.POST) || (method == ApiGatewayRestMethod.PUT)
					|| (method == ApiGatewayRestMethod.PATCH)) {
				apirequest.setPayload(payload);
			}
			// File bytes go only to multipart requests; addFileData must have been called, or the
			// copy in setFileByteArray fails.
			if (contentType == MediaType.MULTIPART_FORM_DATA) {
				apirequest.setFileByteArray(fileData);
			}
		} else {
			throw new ApiGatewayPublishException("Unable to find path to publish");
		}
		return apirequest;
	}
}
