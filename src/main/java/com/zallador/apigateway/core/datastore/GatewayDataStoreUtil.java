/*
 * Static helpers that the data store clients call while building requests to an
 * Elasticsearch-style REST endpoint and reading its replies. The path helpers URL-encode segments
 * with the gateway's charset. The query helpers return text or fill a JSON node that the caller
 * appends to its request. The validators reject null or empty names and payloads before any
 * request is sent. The class holds no state, so calls need no order.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.unit.TimeValue;

/**
 * Static helpers shared by the data store clients: endpoint building, request validation, bulk
 * bodies and response reading.
 */
public final class GatewayDataStoreUtil {

    private GatewayDataStoreUtil() {
    }

    /** The newline-delimited body the _bulk endpoint expects (the cloud data store client builds it). */
    public static HttpEntity getEntity(BulkRequest request) throws IOException {
        // Delegates to the cloud client's static builder, so both clients send the same bulk body.
        return com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl.getEntity(request);
    }

    public static String encodeURI(String endpoint) throws UnsupportedEncodingException {
        // Encodes with the gateway charset; an unsupported charset name surfaces as
        // UnsupportedEncodingException.
        return URLEncoder.encode(endpoint, Utils.getAPIGatewayCharsetEncoding());
    }

    /**
     * Joins the non-empty segments into a path. Each segment gets a leading '/' and is URL-encoded
     * on its own. encodedURI("idx", null, "_search") gives "/idx/_search".
     */
    public static String encodedURI(String... uris) throws UnsupportedEncodingException {
        StringBuilder encodeURI = new StringBuilder();
        for (String uri : uris) {
            if (CollectionUtils.neitherNullNorEmpty(uri)) {
                // Because each segment is encoded on its own, a '/' inside a segment becomes %2F
                // and cannot split the path, while the added '/' separators stay literal.
                encodeURI.append('/').append(encodeURI(uri));
            }
        }
        return encodeURI.toString();
    }

    public static String getResponseAsString(Response response) throws IOException {
        StringWriter writer = new StringWriter();
        // Reads the whole response body into memory, decoding it with the gateway charset rather
        // than any charset the response declares.
        IOUtils.copy(response.getEntity().getContent(), writer, Utils.getAPIGatewayCharsetEncoding());
        return writer.toString();
    }

    /**
     * Writes into the caller's query node, so any "from" or "size" already there is replaced.
     */
    public static void addPagination(int from, ObjectNode searchQuery, int size) {
        searchQuery.put("from", from);
        // a size of -1 means no size limit is sent
        if (size != -1) {
            searchQuery.put("size", size);
        }
    }

    public static String addScroll(long scrollTimeout) {
        // The timeout is read as milliseconds and written in the duration format that the scroll
        // parameter accepts.
        TimeValue timeValue = new TimeValue(scrollTimeout);
        return "?scroll=" + timeValue.getStringRep();
    }

    /**
     * Query string for delete-by-query: ?conflicts=proceed and/or
     * wait_for_completion=false&requests_per_second=<purgeThrottle>.
     */
    public static String formQueryParameters(boolean versionConflictProceed, boolean asynchronous) {
        String result = "";
        if (versionConflictProceed) {
            result = "?conflicts=proceed";
        }
        // The throttle parameters start with '&' only when "?conflicts=proceed" has already opened
        // the query string. With both flags false the result is "", so nothing is appended to the
        // URL.
        if (asynchronous) {
            String purgeThrottle = CommonUtils.getExtendedConfigurationStringValue("purgeThrottle");
            result += ((versionConflictProceed ? "&" : "?") + "wait_for_completion=false&requests_per_second="
                    + purgeThrottle);
        }
        return result;
    }

    /**
     * The new index is <alias>_<suffix>, or <alias>_ followed by the local time as yyyyMMddHHmm.
     */
    public static String getTargetIndexName(String aliasName, String targetIndexSuffix) {
        // The time is formatted even when a suffix is given. Without a suffix, two calls within
        // the same minute yield the same name; ("orders", "v2") gives "orders_v2".
        String dateTime = DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(LocalDateTime.now());
        return aliasName + "_" + (targetIndexSuffix != null ? targetIndexSuffix : dateTime);
    }

    public static void validateDocumentID(String docId) {
        validateString(docId, "Document ID ");
    }

    public static void validateIndex(String indexName) {
        validateString(indexName, "Index Name");
    }

    public static void validateIndexAlias(String alias) {
        validateString(alias, "Index Alias");
    }

    public static void validateMapping(String mappingPayload) {
        validateString(mappingPayload, "Mapping");
    }

    public static void validateRepository(String repositoryName) {
        validateString(repositoryName, "Repository name");
    }

    public static void validateSettings(String settingsPayload) {
        validateString(settingsPayload, "Settings");
    }

    public static void validateSnapshot(String snapShotName) {
        validateString(snapShotName, "Snapshot name");
    }

    /**
     * Each validate method passes its own label here, so the message names the value that failed.
     */
    public static void validateString(String str, String msg) {
        if (CollectionUtils.eitherNullOrEmpty(str)) {
            throw new IllegalArgumentException(msg + " cannot be empty");
        }
    }
}
