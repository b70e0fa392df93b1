/*
 * Trace span for the request and response of an invoke: a type string and the three span ids are
 * set at construction, and the class adds request and response maps, the API id, the status code,
 * and an id and correlation id for storage as a GatewayEntity. Entries go in through request and
 * response, which ignore null keys, or through the IfAbsent variants, which run their supplier
 * only when a key has no value yet. Whole maps can also be swapped out through setRequest and
 * setResponse.
 */
package com.zallador.apigateway.api.model.tracer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "requestresponsetracespans")
@ApiModel(value = "RequestResponseTraceSpan", description = "This model contains trace spans of all request" +
        " response in an invoke")
public class RequestResponseTraceSpan extends SimpleTraceTree.SimpleTraceSpan implements GatewayEntity {

    @Id
    @ApiModelProperty(value = "This will be the id span", name = "id")
    private String id;

    @ApiModelProperty(value = "correlationID of the transaction", name = "correlationID")
    private String correlationID;

    private String type;

    /**
     * Jackson names this property request after getRequest and setRequest; the Swagger name inputs
     * affects only the API model docs, and outputs on response works the same way.
     */
    @ApiModelProperty(value = "inputs of the span", name = "inputs")
    private Map<String, Object> request = new LinkedHashMap<>();

    @ApiModelProperty(value = "outputs of the span", name = "outputs")
    private Map<String, Object> response = new LinkedHashMap<>();

    @ApiModelProperty(value = "API Id of the current invoke", name = "apiId")
    private String apiId;

    /**
     * Held as a String, so it is stored as given, with no numeric parsing or range check.
     */
    @ApiModelProperty(value = "Status code of response", name = "statusCode")
    private String statusCode;

    public RequestResponseTraceSpan(String type, String spanId, String parentId, String prevSpanId) {
        super(spanId, parentId, prevSpanId);
        this.type = type;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiId() {
        return apiId;
    }

    /**
     * Leaves type, ids, API id and status code null and both maps empty.
     */
    public RequestResponseTraceSpan() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    /**
     * Supplies id as the GatewayEntity identifier, the same value getId returns.
     */
    public String getEntityId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getRequest() {
        return request;
    }

    /**
     * A null key is dropped silently, while a null value is stored; for example, request(null, 1)
     * does nothing but request("a", null) stores a → null. response works the same way.
     */
    public void request(String key, Object value) {
        if (key != null) {
            request.put(key, value);
        }
    }

    public void response(String key, Object value) {
        if (key != null) {
            response.put(key, value);
        }
    }

    /**
     * Replaces the map reference without a copy; after setRequest(null), a later request or
     * requestIfAbsent call throws NullPointerException.
     */
    public void setRequest(Map<String, Object> request) {
        this.request = request;
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    public void setResponse(Map<String, Object> response) {
        this.response = response;
    }

    /**
     * computeIfAbsent calls the supplier only when the key is missing or mapped to null, and
     * stores nothing if the supplier returns null. For example, after request("a", 1),
     * requestIfAbsent("a", s) never calls s.
     */
    public void requestIfAbsent(String key, Supplier<Object> supplier) {
        if (key != null) {
            request.computeIfAbsent(key, (k) -> supplier.get());
        }
    }

    public void responseIfAbsent(String key, Supplier<Object> supplier) {
        if (key != null) {
            response.computeIfAbsent(key, (k) -> supplier.get());
        }
    }
}
