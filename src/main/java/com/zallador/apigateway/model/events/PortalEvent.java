/*
 * Event bean that Jackson writes without its null fields. Its contextData holds JSON object text,
 * and each reader parses that text afresh through readFromJson, then fetches a single key:
 * readContextInfoAsString takes a scalar value, readContextInfoAsArray turns an array into
 * strings, and readClaims folds a claims array into one identifier of type jwtClaims.
 */
package com.zallador.apigateway.model.events;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortalEvent implements Serializable {

    private Source source;

    private EventType eventType;

    private Executor executor;

    /**
     * Must be set to JSON object text before any read method runs; other JSON makes
     * getAsJsonObject throw in readFromJson.
     */
    private String contextData;

    private String status;

    private String eventId;

    public static final String CTX_CONSUMER_APP_NAME = "consumer_appName";

    public static final String CTX_CONSUMER_APP_DESC = "consumer_appDesc";

    public static final String CTX_TENANT = "tenant";

    public static final String CTX_REDIRECT_URI = "redirect_uris";

    public static final String CTX_CLAIMS = "claims";

    public static final String CTX_PROVIDER_ID = "provider_id";

    public static final String CTX_PACKAGE_ID = "domain_id";

    public static final String CTX_PLAN_ID = "plan_id";

    public static final String CTX_API = "api";

    /**
     * @return the eventId
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * @param eventId the eventId to set
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
    * @return the source
    */
    public Source getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * @return the eventType
     */
    public EventType getEventType() {
        return eventType;
    }

    /**
     * @param eventType the eventType to set
     */
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * @return the executor
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * @param executor the executor to set
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * @return the contextData
     */
    public String getContextData() {
        return contextData;
    }

    /**
     * @param contextData the contextData to set
     */
    public void setContextData(String contextData) {
        this.contextData = contextData;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * An absent key makes readFromJson return null, so getAsString then fails with a
     * NullPointerException.
     */
    public String readContextInfoAsString(String key) {
        return readFromJson(contextData, key).getAsString();
    }

    /**
     * A missing key gives an empty list. Otherwise every element is added to one shared
     * identifier, so the list has exactly one entry even for an empty array, and that list is
     * fixed-size.
     */
    public List<ApplicationIdentifier> readClaims(String key) {
        JsonElement jsonElement = readFromJson(contextData, key);
        if (jsonElement != null) {
            JsonArray claimsArray = jsonElement.getAsJsonArray();
            ApplicationIdentifier identifier = new ApplicationIdentifier();
            identifier.setType(IdentifierType.jwtClaims);
            claimsArray.forEach(e -> readClaim(e, identifier));
            return Arrays.asList(identifier);
        }
        return Collections.emptyList();

    }

    /**
     * Each element must be an object with a string name and an object claims; for
     * {"name":"a","claims":{"x":1}} the identifier gets name a with the single value {"x":1}, the
     * claims re-serialized as text.
     */
    private void readClaim(JsonElement e, ApplicationIdentifier identifier) {
        String name = e.getAsJsonObject().get("name").getAsString();
        String claims = e.getAsJsonObject().get("claims").getAsJsonObject().toString();
        identifier.setNamedValues(name, new String[]{claims});
    }

    /**
     * Returns an empty array, never null, when the key is absent; elements must be scalars, so
     * {"redirect_uris":["a","b"]} gives {"a","b"}.
     */
    public String[] readContextInfoAsArray(String key) {
        JsonElement jsonelement = readFromJson(contextData, key);
        List<String> strLst = Lists.newArrayList();
        if (jsonelement != null) {
            JsonArray jsonArray = jsonelement.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                strLst.add(jsonArray.get(i).getAsString());
            }
        }
        return strLst.toArray(new String[]{});
    }

    /**
     * Parses the whole string on each call. Java null comes back only for an absent key; a key
     * holding JSON null yields JsonNull, which getAsJsonArray would reject.
     */
    public static JsonElement readFromJson(String jsonString, String key) {
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(jsonString).getAsJsonObject();
        return json.get(key);
    }

}
