/*
 * Writes the parts of a REST message, and every method ignores null input. Headers are copied into
 * the existing header map of the stage's side. The payload goes through the accessor's content
 * helpers. The query and path are written both on the context and as a rebuilt match under
 * "client.request.url-parts", and the HTTP method is written as a string and as a typed property.
 */
package com.zallador.pg.mediators.utils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.BaseUtils;

/**
 * Writes the request (or, in a response stage, the response) of a REST message. A null value leaves
 * the part as it is.
 */
public class MessageContextRestWriter extends MessageContextAccessor {

    public MessageContextRestWriter(String stageKey, MessageContext synCtx) {
        super(stageKey, synCtx);
    }

    /**
     * Replaces the headers of the side of the stage.
     */
    public void writeHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        Map<String, String> target = isResponseStage() ? RuntimeHttpUtils.getResponseHeaders(synCtx)
                : RuntimeHttpUtils.getRequestHeaders(synCtx);
        // When the context has no header map for that side, the headers are left unchanged.
        if (target == null) {
            return;
        }
        // The existing map is filled in place so that every holder of it sees the new headers; an
        // empty input map removes all headers.
        target.clear();
        target.putAll(headers);
    }

    public void writeCookies(List<String> cookies) {
        if (cookies != null) {
            // The list is copied, so later changes to the caller's list do not reach the message.
            synCtx.setProperty("SET_COOKIES_HEADERS", new ArrayList<String>(cookies));
        }
    }

    public void writePayload(String payload) throws Exception {
        if (payload == null) {
            return;
        }
        IContent content = getContent();
        // Existing content converts the text itself and keeps its type. Otherwise new content is
        // built from the text encoded in the gateway charset, with the type taken from the
        // "ContentType" property, since there is no content to supply it.
        if (content != null) {
            content.convertFromString(payload);
            setContent(content);
        } else {
            setContent(createContent(getContentType(), payload.getBytes(Charset.forName(BaseUtils.getAPIGatewayCharsetEncoding()))));
        }
    }

    /**
     * Sets the payload from bytes, a stream, or text.
     */
    public void writePayloadObject(Object payloadObject) throws Exception {
        if (payloadObject == null) {
            return;
        }
        // Strings go through writePayload so that existing content can convert the text instead of
        // being replaced.
        if (payloadObject instanceof String) {
            writePayload((String) payloadObject);
            return;
        }
        byte[] data;
        if (payloadObject instanceof byte[]) {
            data = (byte[]) payloadObject;
        } else if (payloadObject instanceof InputStream) {
            // The whole stream is read into memory and left consumed.
            data = IOUtils.toByteArray((InputStream) payloadObject);
        } else {
            data = payloadObject.toString().getBytes(Charset.forName(BaseUtils.getAPIGatewayCharsetEncoding()));
        }
        // Non-text payloads always replace the content with a new one rather than converting the
        // existing one.
        setContent(createContent(getContentType(), data));
    }

    /**
     * Replaces the query of the request URL ("a=1&amp;b=2", with or without "?").
     */
    public void writeQuery(String query) {
        if (query == null) {
            return;
        }
        // A leading "?" is dropped, so "?a=1&b=2" becomes "a=1&b=2"; an empty string clears the
        // query.
        String q = query.startsWith("?") ? query.substring(1) : query;
        ServiceFinderMatch match = getMatch();
        // A stored match is replaced by a new one that keeps its other parts; without a match only
        // "pg.rest.query" is set.
        if (match != null) {
            synCtx.setProperty("client.request.url-parts", new ServiceFinderMatch(match.getDirective(),
                    match.getServicePath(), match.getServiceKey(), match.getResourcePath(), q));
        }
        synCtx.setProperty("pg.rest.query", q);
    }

    /**
     * Replaces the resource path of the request.
     */
    public void writePath(String path) {
        if (path == null) {
            return;
        }
        if (synCtx instanceof RestMessageContext) {
            ((RestMessageContext) synCtx).setResourcePath(path);
        }
        ServiceFinderMatch match = getMatch();
        // The rebuilt match keeps the current query and changes only the resource path.
        if (match != null) {
            synCtx.setProperty("client.request.url-parts", new ServiceFinderMatch(match.getDirective(),
                    match.getServicePath(), match.getServiceKey(), path, match.getQueryOption(false)));
        }
    }

    /**
     * Replaces the HTTP method of the request.
     */
    public void writeHttpMethod(String httpMethod) {
        if (httpMethod == null || httpMethod.trim().isEmpty()) {
            return;
        }
        // The method is trimmed and upper-cased, so " post " becomes "POST", before it is set on
        // the REST context and resolved to a MethodType.
        String method = httpMethod.trim().toUpperCase(Locale.ROOT);
        if (synCtx instanceof RestMessageContext) {
            ((RestMessageContext) synCtx).setMethodType(method);
        }
        try {
            synCtx.setProperty("HTTP_METHOD_OBJECT", MethodType.valueOf(method));
        } catch (IllegalArgumentException e) {
            // not a method the gateway sends: the type object is left as it is
        }
    }

    private ServiceFinderMatch getMatch() {
        Object match = synCtx.getProperty("client.request.url-parts");
        // A missing value or one of another type gives null, and the writers then skip rebuilding
        // the match.
        return match instanceof ServiceFinderMatch ? (ServiceFinderMatch) match : null;
    }
}
