/*
 * Records one outbound call: a type label, URL, start and end times, duration and response code,
 * and it is serializable. Unset numbers hold -1 and an unset response code holds the text "-1",
 * which ExternalCallDataHelper checks before it overwrites the code. The duration is derived when
 * the end time is set, from the start time already stored, so the start should be set first.
 */
package com.zallador.apigateway.api.model.event;

import java.io.Serializable;

public class ExternalCallData implements Serializable {

    private static final long serialVersionUID = 7946325518795198015L;
    String externalCallType;
    String externalURL;
    long callStartTime;
    long callEndTime;
    long callDuration;
    String responseCode;

    /**
     * Every field gets a value rather than null: empty strings for text, -1 for times and
     * duration, and "-1" for the response code.
     */
    public ExternalCallData() {
        this.externalCallType = "";
        this.externalURL = "";
        this.callStartTime = -1;
        this.callEndTime = -1;
        this.callDuration = -1;
        this.responseCode = "-1";
    }

    /**
     * Same defaults as the no-arg constructor, apart from the call type.
     */
    public ExternalCallData(String externalCallType) {
        super();
        this.externalCallType = externalCallType;
        this.externalURL = "";
        this.callStartTime = -1;
        this.callEndTime = -1;
        this.callDuration = -1;
        this.responseCode = "-1";
    }

    /**
     * Stores every value as given; callDuration is not checked against the two times.
     */
    public ExternalCallData(String externalCallType, String externalURL, long callStartTime, long callEndTime, long callDuration, String responseCode) {
        super();
        this.externalCallType = externalCallType;
        this.externalURL = externalURL;
        this.callStartTime = callStartTime;
        this.callEndTime = callEndTime;
        this.callDuration = callDuration;
        this.responseCode = responseCode;
    }

    public String getExternalCallType() {
        return externalCallType;
    }

    public void setExternalCallType(String externalCallType) {
        this.externalCallType = externalCallType;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public void setExternalURL(String externalURL) {
        this.externalURL = externalURL;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    /**
     * Leaves callDuration alone; only setCallEndTime derives it.
     */
    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    /**
     * Derives the duration from the stored start. With start 1000 and end 1250 it becomes 250. End
     * 900 gives -100, so the earlier duration, -1 by default, is kept. If the start is still -1,
     * end 1250 gives 1251, which is stored.
     */
    public void setCallEndTime(long callEndTime) {
        this.callEndTime = callEndTime;

        long callDuration = this.callEndTime - this.callStartTime;
        if (callDuration >= 0) {
            this.callDuration = callDuration;
        }

    }

    public long getCallDuration() {
        return callDuration;
    }

    /**
     * Overwrites any derived value; a later setCallEndTime with a non-negative difference replaces
     * it again.
     */
    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }


}
