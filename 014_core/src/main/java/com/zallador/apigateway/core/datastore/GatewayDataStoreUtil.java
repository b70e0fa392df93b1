package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.VersionType;

/**
 * Static helpers shared by the data store clients: endpoint building, request validation, bulk
 * bodies and response reading.
 */
public final class GatewayDataStoreUtil {

    private GatewayDataStoreUtil() {
    }

    /**
     * Builds the newline-delimited body the _bulk endpoint expects. Each request becomes one
     * metadata line, and index, create and update requests add a source line after it. Every line
     * ends with the JSON stream separator. An empty bulk request yields an empty body.
     */
    public static HttpEntity getEntity(BulkRequest request) throws IOException {

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (DocWriteRequest<?> docWriteRequest : request.requests()) {

            DocWriteRequest.OpType opType = docWriteRequest.opType();

            // The header must include the target index, type and id/auto-generated id.
            final XContentType bulkContentType = XContentType.JSON;
            final XContent xContent = bulkContentType.xContent();
            try (XContentBuilder metadata = XContentBuilder.builder(xContent)) {

                metadata.startObject();
                {
                    // The action object is named after the operation in lower case, for example
                    // {"index":{...}} or {"delete":{...}}, and holds only the routing and
                    // versioning fields set on the request.
                    metadata.startObject(opType.getLowercase());
                    if (Strings.hasLength(docWriteRequest.index())) {
                        metadata.field("_index", docWriteRequest.index());
                    }
                    if (Strings.hasLength(docWriteRequest.type())) {
                        metadata.field("_type", docWriteRequest.type());
                    }
                    if (Strings.hasLength(docWriteRequest.id())) {
                        metadata.field("_id", docWriteRequest.id());
                    }
                    if (Strings.hasLength(docWriteRequest.routing())) {
                        metadata.field("_routing", docWriteRequest.routing());
                    }

                    // _version is written only when the request's version is not -3. A request
                    // left at -3 sends no version line field at all.
                    if (docWriteRequest.version() != -3L) {
                        metadata.field("_version", docWriteRequest.version());
                    }

                    VersionType versionType = docWriteRequest.versionType();
                    // INTERNAL is never written, so the server applies its own default. Only the
                    // two other version types get an explicit _version_type.
                    if (versionType != VersionType.INTERNAL) {
                        if (versionType == VersionType.EXTERNAL) {
                            metadata.field("_version_type", "external");
                        } else if (versionType == VersionType.EXTERNAL_GTE) {
                            metadata.field("_version_type", "external_gte");
                        }
                    }

                    // Index and create requests are both IndexRequest instances, so the cast holds
                    // for either op type. Their only extra metadata field is the ingest pipeline.
                    if (opType == DocWriteRequest.OpType.INDEX || opType == DocWriteRequest.OpType.CREATE) {
                        IndexRequest indexRequest = (IndexRequest) docWriteRequest;
                        if (Strings.hasLength(indexRequest.getPipeline())) {
                            metadata.field("pipeline", indexRequest.getPipeline());
                        }

                    } else if (opType == DocWriteRequest.OpType.UPDATE) {
                        UpdateRequest updateRequest = (UpdateRequest) docWriteRequest;
                        // _retry_on_conflict is written only when it is positive, so 0 and
                        // negative values leave the server default in place.
                        if (updateRequest.retryOnConflict() > 0) {
                            metadata.field("_retry_on_conflict", updateRequest.retryOnConflict());
                        }
                        if (updateRequest.fetchSource() != null) {
                            metadata.field("_source", updateRequest.fetchSource());
                        }
                    }
                    metadata.endObject();
                }
                metadata.endObject();
                BytesRef metadataSource = BytesReference.bytes(metadata).toBytesRef();
                // Writes only the used slice of the backing array. BytesRef may point into a
                // larger buffer at a non-zero offset.
                content.write(metadataSource.bytes, metadataSource.offset, metadataSource.length);
                // The separator has to come straight after the metadata, because the server reads
                // the body one line per item.
                content.write(xContent.streamSeparator());
            }

            // then the source of the document must follow immediately on its own line.
            BytesRef source = null;
            // Index and create sources are re-encoded as JSON even when the request holds another
            // XContent type. A compact JSON builder emits the source on one line, which keeps it
            // from breaking the line-per-item framing.
            if (opType == DocWriteRequest.OpType.INDEX || opType == DocWriteRequest.OpType.CREATE) {

                IndexRequest indexRequest = (IndexRequest) docWriteRequest;
                BytesReference indexSource = indexRequest.source();
                XContentType indexXContentType = indexRequest.getContentType();

                try (XContentParser parser = XContentHelper.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
                        indexSource, indexXContentType)) {
                    try (XContentBuilder builder = XContentBuilder.builder(bulkContentType.xContent())) {
                        builder.copyCurrentStructure(parser);
                        source = BytesReference.bytes(builder).toBytesRef();
                    }
                }
            } else if (opType == DocWriteRequest.OpType.UPDATE) {
                // Update requests serialise their own body (doc, script, upsert and so on) as the
                // source line, in the same bulk content type.
                source = XContentHelper.toXContent((UpdateRequest) docWriteRequest, bulkContentType, false).toBytesRef();
            }

            // Delete requests leave source null, so they contribute only the metadata line.
            if (source != null) {
                content.write(source.bytes, source.offset, source.length);
                content.write(xContent.streamSeparator());
            }
        }

        // content.size() is the count of bytes written. Passing it with offset 0 sends exactly the
        // assembled lines.
        return new ByteArrayEntity(content.toByteArray(), 0, content.size(), ContentType.APPLICATION_JSON);
    }

    /**
     * URLEncoder applies form encoding, so a space in an index name becomes '+'.
     */
    public static String encodeURI(String endpoint) throws UnsupportedEncodingException {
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
                encodeURI.append('/').append(encodeURI(uri));
            }
        }
        return encodeURI.toString();
    }

    /**
     * Decoded with the gateway's configured charset.
     */
    public static String getResponseAsString(Response response) throws IOException {
        StringWriter writer = new StringWriter();
        IOUtils.copy(response.getEntity().getContent(), writer, Utils.getAPIGatewayCharsetEncoding());
        return writer.toString();
    }

    public static void addPagination(int from, ObjectNode searchQuery, int size) {
        searchQuery.put("from", from);
        // a size of -1 means no size limit is sent
        if (size != -1) {
            searchQuery.put("size", size);
        }
    }

    public static String addScroll(long scrollTimeout) {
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
        if (asynchronous) {
            String purgeThrottle = CommonUtils.getExtendedConfigurationStringValue("purgeThrottle");
            result += ((versionConflictProceed ? "&" : "?") + "wait_for_completion=false&requests_per_second="
                    + purgeThrottle);
        }
        return result;
    }

    /**
     * The new index is <alias>_<suffix>, or <alias>_ followed by the local time as yyyyMMddhhmm.
     */
    public static String getTargetIndexName(String aliasName, String targetIndexSuffix) {
        String dateTime = DateTimeFormatter.ofPattern("yyyyMMddhhmm").format(LocalDateTime.now());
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
     * Null and empty values are rejected with IllegalArgumentException.
     */
    public static void validateString(String str, String msg) {
        if (CollectionUtils.eitherNullOrEmpty(str)) {
            throw new IllegalArgumentException(msg + " cannot be empty");
        }
    }
}
