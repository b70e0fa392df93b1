package com.zallador.pg.oauth2.thirdparty;

import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoint;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ThirdPartyCall class offers generic object to simplify the process that required building the
 * payload, making the call to Third party endpoint and translating Third party API response into
 * result.
 *
 * @param <T> Result type of the call returned by third party API.
 */
public abstract class ThirdPartyCall<T> {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ThirdPartyCall.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    protected final String endpointUri;
    protected final AuthInfo authInfo;
    /**
     * May be null, and then only the standard headers are sent.
     */
    protected final Map<String, String> headers;

    /**
     * Construct ThirdParty call with endpoint uri, authentication method and optional custom set of
     * headers.
     *
     * @param endpointUri endpoint of the third party
     * @param authInfo authentication and authorization information
     * @param headers custom HTTP headers that will be added to standard headers
     */
    public ThirdPartyCall(String endpointUri, AuthInfo authInfo, Map<String, String> headers) {
        super();
        this.endpointUri = endpointUri;
        this.authInfo = authInfo;
        this.headers = headers;
    }

    /**
     * Make call to third party API. It handles building third party engine payload, making the call
     * and handling the response. The writer allows to write business logic of translating third
     * party call response into T final object.
     *
     * @param writer write logic of third party response that returns T final object
     * @param dataInput optional byte array on input
     * @return value of T final object on the base of third party response
     * @throws ErrorResponseException thrown when third party engine returned error response, it also
     * wraps any other error circumstances that made call impossible
     */
    public abstract T call(ByteArrayOutputWriter<T> writer, ByteArrayInput dataInput)
            throws ErrorResponseException;

    /**
     * Make one way call to third party API - a call where no response body is expected.
     */
    public void callOneWay(ByteArrayInput dataInput)
            throws ErrorResponseException {
                    // The writer ignores the response bytes and yields null. A non-2xx status
                    // still raises ErrorResponseException.
                    call((c)->null, dataInput);
    }

    /**
     * Generic HTTP(S) third party call with request body.
     */
    public static class HttpRequestWithBody<T> extends ThirdPartyCall<T> {

        private String method;

        public HttpRequestWithBody(String endpointUri, AuthInfo authInfo, String method,
                Map<String, String> headers) {
            super(endpointUri, authInfo, headers);
            this.method = method;
        }

        @Override
        public T call(ByteArrayOutputWriter<T> writer, ByteArrayInput dataInput)
                throws ErrorResponseException {

            // The payload is built only when callHttpClient runs. dataInput must be non-null here,
            // and its bytes go under data/bytes. loadAs "bytes" returns the response body as bytes
            // under body/bytes.
            Caller caller = () -> IDataFactory.create(new Object[][] {
                    new Object[] { "url", endpointUri },
                    new Object[] { "method", method },
                    new Object[] { "loadAs", "bytes" },
                    new Object[] { "headers", getHeaders(authInfo, headers) },
                    new Object[] { "data", IDataFactory.create(new Object[][] { new Object[] {"bytes", dataInput.getInput()}})}
            });
            // The writer gets the raw response body, which is null when there is none.
            return writer.write(caller.callHttpClient());
        }

    }

    /**
     * Generic HTTP(S) third party call without request body and expected response body.
     */
    public static class HttpRequestWithoutBody<T> extends ThirdPartyCall<T> {

        private final String method;

        public HttpRequestWithoutBody(String endpointUri, AuthInfo authInfo, String method,
                Map<String, String> headers) {
            super(endpointUri, authInfo, headers);
            this.method = method;
        }

        @Override
        public T call(ByteArrayOutputWriter<T> writer, ByteArrayInput dataInput)
                throws ErrorResponseException {
            // No data entry is sent, so dataInput is never read and may be null.
            Caller caller = () -> IDataFactory.create(new Object[][] {
                    new Object[] { "url", endpointUri },
                    new Object[] { "method", method },
                    new Object[] { "loadAs", "bytes" },
                    new Object[] { "headers", getHeaders(authInfo, headers) },
            });
            return writer.write(caller.callHttpClient());
        }

    }

    /**
     * Generic HTTP GET third party call without request body and expected response body.
     */
    public static class HttpGet<T> extends HttpRequestWithoutBody<T> {
        /**
         * Method names are lower case as passed in the pub.client:http payload.
         */
        private static String METHOD = "get";

        public HttpGet(String endpointUri, AuthInfo authInfo, Map<String, String> headers) {
            super(endpointUri, authInfo, METHOD, headers);
        }
    }

    /**
     * Generic HTTP POST third party call with request and response body.
     */
    public static class HttpPost<T> extends HttpRequestWithBody<T> {
        private static String METHOD = "post";

        public HttpPost(String endpointUri, AuthInfo authInfo, Map<String, String> headers) {
            super(endpointUri, authInfo, METHOD, headers);
        }
    }

    /**
     * Generic HTTP DELETE third party call without request body and expected response body.
     */
    public static class HttpDelete<T> extends HttpRequestWithoutBody<T> {
        private static String METHOD = "delete";

        public HttpDelete(String endpointUri, AuthInfo authInfo, Map<String, String> headers) {
            super(endpointUri, authInfo, METHOD, headers);
        }
    }

    /**
     * Generic HTTP PUT third party call with request and response body.
     */
    public static class HttpPut<T> extends HttpRequestWithBody<T> {
        private static String METHOD = "put";

        public HttpPut(String endpointUri, AuthInfo authInfo, Map<String, String> headers) {
            super(endpointUri, authInfo, METHOD, headers);
        }
    }

    /**
     * Generic HTTPS wrapper thirdparty call that use set of keystore parameters that are set before
     * HTTP call.
     *
     * @param <T> type of the call result
     */
    public static class HttpsWrapper<T> extends ThirdPartyCall<T> {
        private final ThirdPartyCall<T> tpCall;
        private final String keystoreAlias;
        private final String keyAlias;

        public HttpsWrapper(ThirdPartyCall<T> tpCall, String keystoreAlias, String keyAlias) {
            // Copies the wrapped call's target, auth and headers so the wrapper describes the same
            // request. The actual request is delegated to tpCall.
            super(tpCall.endpointUri, tpCall.authInfo, tpCall.headers);
            this.tpCall = tpCall;
            this.keystoreAlias = keystoreAlias;
            this.keyAlias = keyAlias;
        }

        @Override
        public T call(ByteArrayOutputWriter<T> writer, ByteArrayInput dataInput)
                throws ErrorResponseException {
            // Not really thread-safe, but the call is wrapped with setting the key store.
            IData kacData = IDataFactory.create(new Object[][] {
                    new Object[] { "keyStoreAlias", keystoreAlias },
                    new Object[] { "keyAlias", keyAlias }
            });
            T result = null;
            try {
                // Sets the client key and chain used by the HTTPS request of the wrapped call.
                CommonUtils.invokeISServiceRuntime("pub.security.keystore", "setKeyAndChain", kacData);
                result = tpCall.call(writer, dataInput);
            } catch (ErrorResponseException e) {
                throw e;
            } catch (Exception e) {
                throw new ErrorResponseException(e);
            } finally {
                try {
                    CommonUtils.invokeISServiceRuntime("pub.security", "clearKeyAndChain", null);
                } catch (Exception e) {
                    logger.debugString("Clearing key and chain failed: " + e.getMessage());
                }
            }
            return result;
        }

    }

    /**
     * Thrown when third party API responded with error response. Wraps also exception for problems
     * with the call.
     *
     */
    public static class ErrorResponseException extends Exception {

        private static final long serialVersionUID = -1471944515921574334L;

        /**
         * Set only by the three-argument constructor, and null for wrapped exceptions.
         */
        private String code, message, body;

        public ErrorResponseException(Throwable t) {
            super(t);
        }

        public ErrorResponseException(String code, String message, String body) {
            super();
            this.code = code;
            this.message = message;
            this.body = body;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            // Wrapped exceptions have no code and fall back to the cause's message. Code "404",
            // message "Not Found" and body "{}" give "404 Not Found : {}". An empty body gives
            // "404 Not Found".
            if (code == null) {
                return super.getMessage();
            }
            String msgReason = StringUtils.isEmpty(body) ? "" : " : " + body;
            return code + " " + message + msgReason;
        }

        @Override
        public String toString() {
            return "code='" + code + "', message='" + message + "', body='" + body + "'";
        }

    }

    /**
     * Interface used for third party call response translation.
     *
     * @param <T> the result type returned
     */
    public interface ByteArrayOutputWriter<T> {
        /**
         * baos is null when the response has no body.
         */
        public T write(byte[] baos);
    }

    /**
     * Interface used for input data stream to third party call
     */
    public interface ByteArrayInput {
        public byte[] getInput();
    }

    /**
     * For making particular call to third party.
     *
     */
    public interface Caller {
        public IData getPayload();

        default byte[] callHttpClient() throws ThirdPartyCall.ErrorResponseException {
            // The charset decodes the response only for logging and the error body. The bytes
            // returned are not decoded.
            String charsetEncoding = Utils.getAPIGatewayCharsetEncoding();
            IData requestPayload = getPayload();
            if(logger.isTraceEnabled()) {
                // Headers are left out, they carry the Authorization credentials.
                IDataCursor requestCursor = requestPayload.getCursor();
                logger.traceString("Request: " + IDataUtil.getString(requestCursor, "method") + " "
                        + IDataUtil.getString(requestCursor, "url") + " Body: "+ getRequestBody(requestPayload));
                requestCursor.destroy();
            }
            try {
                IDataMap map = new IDataMap(CommonUtils.invokeISServiceRuntime("pub.client", "http", requestPayload));
                if(logger.isTraceEnabled()) {
                    logger.traceString(() -> "Response map from pub.client.http response for ThirdpartyCall = " + map);
                }
                // Raw response body, or null when there is none.
                byte[] result = (byte[]) map.getNested(new Object[] {"body", "bytes"});
                String response = null;
                if(result != null) {
                    response = new String(result, charsetEncoding);
                }
                if(logger.isTraceEnabled()) {
                    logger.traceString("Response: " + response);
                }
                IData header = map.getAsIData("header");                
                if(logger.isTraceEnabled()) {
                    logger.traceString("Response Headers: " + header);
                }
                // A response without a header block is reported as status "500", so callers always
                // get a code.
                if(header == null) {
                    throw new ErrorResponseException("500", "Internal Server Error", "Response headers cannot be null!");
                }
                IDataCursor cursor = header.getCursor();
                String status = IDataUtil.getNonEmptyString(cursor, "status");
                // Any status not starting with "2" is an error, so "201" passes and "302" fails. A
                // missing or empty status counts as success.
                if(status != null && !status.startsWith("2")) {
                    String statusMessage = IDataUtil.getNonEmptyString(cursor, "statusMessage");
                    if(logger.isDebugEnabled()) {
                        logger.debugString("Error Response: " + response);
                    }
                    throw new ErrorResponseException(status, statusMessage, response);
                }
                return result;
            } catch (ThirdPartyCall.ErrorResponseException ex) {
                throw ex;
            } catch (Exception e) {
                throw new ThirdPartyCall.ErrorResponseException(e);
            }
        }

        /**
         * Decodes the request body for trace logging only. Returns null for calls without
         * data/bytes, and returns the exception message when the charset is unknown.
         */
        default String getRequestBody(IData payload) {
            IDataMap payloadMap = new IDataMap(payload);
            try {
                byte [] bytes = (byte [])payloadMap.getNested(new Object[] {"data","bytes"});
                if(bytes == null) {
                    return null;
                }
                return new String(bytes, Utils.getAPIGatewayCharsetEncoding());
            } catch (UnsupportedEncodingException e) {
                return e.getLocalizedMessage();
            }
        }
    }

    /**
     * Utility method for getting headers - set of basic headers with optional authorization header
     * if support and custom headers.
     *
     * @param authInfo authorization method information, can be null
     * @param headers optional custom headers
     * @return HTTP headers IData to use for HTTP request
     */
    public static IData getHeaders(AuthInfo authInfo, Map<String, String> headers) {
        String authHeader = null;
        Object[][] reqHeaders;
        // Without authInfo only Accept and Content-type are set.
        if (authInfo == null) {
            reqHeaders = new Object[][] {
                    new Object[] { "Accept", "application/json" },
                    new Object[] { "Content-type", "application/json" },
            };
        } else {
            // If the auth header cannot be built, the error is logged and the Authorization entry
            // keeps a null value.
            try {
                authHeader = authInfo.getAuthHeader(Utils.getAPIGatewayCharsetEncoding());
            } catch (Exception ex) {
                LOG_RES.logger().error("0201.9999", "Exception while getting default encoding. Returning default UTF_8. Message -" + ex.getMessage());
            }
            reqHeaders = new Object[][] {
                    new Object[] { "Accept", "application/json" },
                    new Object[] { "Content-type", "application/json" },
                    new Object[] { "Authorization", authHeader }
            };
        }
        IData headersIData = IDataFactory.create(reqHeaders);
        // Custom headers are applied after the standard ones. IDataUtil.put replaces an entry with
        // exactly the same key, so a custom Authorization or Accept overrides the default. A key
        // that differs only in case is added alongside.
        if (headers != null) {
            IDataCursor cursor = headersIData.getCursor();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                IDataUtil.put(cursor, header.getKey(), header.getValue());
            }
        }
        return headersIData;
    }

    /**
     * Utility method that wraps calls with setting required key store for HTTPS and restoring it
     * after the calls ended.
     *
     * @param <T> type of the call result
     * @param endPoint endpoint
     * @param tpCall third party call that will be wrapped
     * @param endPoints endpoints needed for https optionally
     * @return the call, wrapped when the endpoint uses HTTPS
     */
    public static <T> ThirdPartyCall<T> wrapHttpsIfRequired(OAuth2Endpoint endPoint,
            ThirdPartyCall<T> tpCall, OAuth2Endpoints endPoints) {
        // Only this endpoint decides on HTTPS. In that case endPoints must be non-null, since it
        // supplies the key store and key aliases. Plain HTTP calls are returned unchanged.
        if (endPoint.isHttps()) {
            tpCall = new HttpsWrapper<>(tpCall, endPoints.getKeyStoreAlias(),
                    endPoints.getKeyAlias());
        }
        return tpCall;
    }

}
