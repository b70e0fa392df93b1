/*
 * Sets the HTTP status and body of the current service invocation by building small IData inputs
 * and invoking the pub.flow services setResponseCode, clearPipeline and setResponse2. The
 * error-response methods clear the caller's pipeline, set the status, and then reuse the emptied
 * pipeline as the body document. That document holds the throwable's message under errorDetails
 * and, for enforcement validation failures, the parsed error list under reason, and is sent as
 * JSON. Invocation failures are logged and swallowed, so callers still receive a ResponseStatus
 * for the requested code. A lazily created singleton owns a Jackson mapper that is also used to
 * deep-copy objects.
 */
package com.zallador.apigateway.is.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.ResponseStatus;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;

import org.apache.commons.httpclient.HttpStatus;

public final class APIGatewayServiceResponseUtils {
    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(APIGatewayServiceResponseUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    private static final String ERROR_DETAILS = "errorDetails";
    private static final String REASON = "reason";

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * still share one instance.
     */
    private static APIGatewayServiceResponseUtils instance;
    ISServiceManager service;
    /**
     * Configured only in the private constructor, before the singleton is published; clone is its
     * only user in this class.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    //Restrict the constructor from being instantiated
    private APIGatewayServiceResponseUtils() {
        // A round trip can write properties that have no matching setter, and ignoring unknown
        // properties keeps clone from failing on them.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null fields are left out of the JSON, so clone gets them back as the target's default
        // values rather than as explicit nulls.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static synchronized APIGatewayServiceResponseUtils getInstance() {
        if (instance == null) {
            instance = new APIGatewayServiceResponseUtils();
        }
        return instance;
    }

    public ResponseStatus setResponseStatusCode(int responseCode) {
        // Passing null makes the overload fill in the standard status text, for example 404 gives
        // "Not Found".
        return setResponseStatusCode(responseCode, null);
    }

    public ResponseStatus setResponseStatusCode(int responseCode, String reasonPhrase) {
        try {
            IData input = IDataFactory.create(0);
            IDataCursor idc = input.getCursor();
            // setResponseCode takes the code as a string, so 500 is sent as "500".
            idc.insertAfter("responseCode", String.valueOf(responseCode));
            if (reasonPhrase == null) {
                reasonPhrase = HttpStatus.getStatusText(responseCode);
            }
            idc.insertAfter("reasonPhrase", reasonPhrase);
            // The cursor is released before the invoke; the values already inserted stay in the
            // input document.
            idc.destroy();

            Service.doInvoke("pub.flow", "setResponseCode", input);
        } catch (Exception e) {
            // Failures are only logged, and the method still returns a status built from the
            // requested values.
            LOG_RES.logger().error("0150.0001", e.getMessage());
        }
        return new ResponseStatus(responseCode, reasonPhrase);
    }

    public ResponseStatus populateErrorResponse(int responseCode, String reasonPhrase, Throwable throwable, IData pipeline) {
        try {
            // The caller's pipeline is emptied first so the JSON body holds only the error fields
            // put below, not the request's own data.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            IData input = IDataFactory.create(0);
            IDataCursor idc = input.getCursor();
            idc.insertAfter("responseCode", String.valueOf(responseCode));
            if (reasonPhrase == null) {
                reasonPhrase = HttpStatus.getStatusText(responseCode);
            }
            idc.insertAfter("reasonPhrase", reasonPhrase);
            idc.destroy();

            Service.doInvoke("pub.flow", "setResponseCode", input);

            IDataCursor cursor = pipeline.getCursor();
            // The localized message becomes the errorDetails value of the body.
            IDataUtil.put(cursor, ERROR_DETAILS, throwable.getLocalizedMessage());
            if (throwable instanceof EnforcementValidationException) {
                // The error list's string form is parsed as JSON; if parsing throws, the status is
                // already set but no body is written.
                IData iData = jsonStringToDocument(((EnforcementValidationException) throwable).getErrorList().toString());
                IDataUtil.put(cursor, REASON, iData);
            }
            cursor.destroy();
            // The whole cleared pipeline, now only errorDetails and maybe reason, is serialized as
            // the response body.
            populateResponse(CommonUtils.documentToJsonString(pipeline), "application/json");
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
        }
        return new ResponseStatus(responseCode, reasonPhrase);
    }

    /**
     * Same flow as the overload above, except the reason phrase is always the standard text for
     * the code.
     */
    public ResponseStatus populateErrorResponse(int responseCode, Throwable throwable, IData pipeline) {
        try {
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            IData input = IDataFactory.create(0);
            IDataCursor idc = input.getCursor();
            idc.insertAfter("responseCode", String.valueOf(responseCode));
            idc.insertAfter("reasonPhrase", HttpStatus.getStatusText(responseCode));
            idc.destroy();

            Service.doInvoke("pub.flow", "setResponseCode", input);

            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, ERROR_DETAILS, throwable.getLocalizedMessage());
            if (throwable instanceof EnforcementValidationException) {
                IData iData = jsonStringToDocument(((EnforcementValidationException) throwable).getErrorList().toString());
                IDataUtil.put(cursor, REASON, iData);
            }
            cursor.destroy();
            populateResponse(CommonUtils.documentToJsonString(pipeline), "application/json");
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
        }
        // The text is looked up again because this overload keeps no local reason phrase.
        return new ResponseStatus(responseCode, HttpStatus.getStatusText(responseCode));
    }

    public void populateResponse(String responseString, String contentType) {
        try {
            IData input = IDataFactory.create();
            IDataCursor idc = input.getCursor();
            idc.insertAfter("responseString", responseString);
            idc.insertAfter("contentType", contentType);
            idc.destroy();

            // setResponse2 takes the body string and its content type as the response payload.
            Service.doInvoke("pub.flow", "setResponse2", input);
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
        }
    }

    public IData jsonStringToDocument(String inputJsonString) throws Exception {
        return CommonUtils.jsonStringToDocument(inputJsonString);
    }

    /**
     * Clone an object through a JSON round trip; returns the original object if that fails.
     *
     * @param object value object to be cloned
     * @param clazz class of the object
     */
    public <T> T clone(final T object, final Class<T> clazz) {

        try {
            // A JSON write followed by a read gives a separate object holding whatever the mapper
            // can rebuild. When an IOException returns the original instead, the caller gets the
            // same reference, and changing it changes the source.
            return mapper.readValue(mapper.writeValueAsString(object), clazz);
        } catch (final IOException e) {
            LOG_RES.logger().debugString(
                    () -> "error while cloning object of class - " + clazz + ", error message - " + e.getMessage());
            return object;
        }
    }
}
