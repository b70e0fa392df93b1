/*
 * Describes one purge request: the action, the event and object types it covers, a from/until
 * range or an olderThan value, and the format of those values, all as plain strings. The class
 * carries the @Document annotation naming its index and type, and the id field carries the @Id
 * annotation.
 */
package com.zallador.apigateway.api.model.purge;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

/**
 * Null fields are left out, so a request that gives olderThan but no from or until writes only the
 * fields it uses.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_analytics", typeName = "purgedata")
public class PurgeData implements Serializable {
    private String action;
    private String eventType;
    private String objectType;
    /**
     * from, until and olderThan are kept as text and are neither parsed nor checked against each
     * other here, so nothing stops both a range and olderThan from being set.
     */
    private String from;
    private String until;
    private String olderThan;
    private String format;

    private static final long serialVersionUID = 1L;

    /**
     * A purge (or archive-and-purge) job: which events or objects, in which time range or older than
     * what, and the date format of the range.
     */
    @Id
    private String id;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getUntil() {
        return until;
    }

    public void setUntil(String until) {
        this.until = until;
    }

    public String getOlderThan() {
        return olderThan;
    }

    public void setOlderThan(String olderThan) {
        this.olderThan = olderThan;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

}
