/*
 * Null-tolerant static access to ExternalCallData, so callers need not check whether call data
 * exists. Each getter returns a fallback when given null, and each setter returns without effect
 * when given null. The setters delegate to the object's own setters, so setCallEndTime still
 * derives the duration. setResponseCode is the exception: it only writes while no code is stored,
 * so the first code recorded for a call is kept.
 */
package com.zallador.apigateway.api.model.event;

import java.io.Serializable;

public class ExternalCallDataHelper implements Serializable {

    /**
     * Null input gives null here, not the empty string a fresh ExternalCallData holds.
     */
    public static String getExternalCallType(ExternalCallData externalCallData) {
        return externalCallData == null ? null : externalCallData.getExternalCallType();
    }

    public static void setExternalCallType(ExternalCallData externalCallData, String externalCallType) {
        if (externalCallData == null) {
            return;
        }
        externalCallData.setExternalCallType(externalCallType);
    }

    public static String getExternalURL(ExternalCallData externalCallData) {
        return externalCallData == null ? null : externalCallData.getExternalURL();
    }

    public static void setExternalURL(ExternalCallData externalCallData, String externalURL) {
        if (externalCallData == null) {
            return;
        }
        externalCallData.setExternalURL(externalURL);
    }

    /**
     * Null input gives -1, the value an unset time holds, so a missing object and an unset time
     * read alike.
     */
    public static long getCallStartTime(ExternalCallData externalCallData) {
        return externalCallData == null ? -1 : externalCallData.getCallStartTime();
    }

    public static void setCallStartTime(ExternalCallData externalCallData, long callStartTime) {
        if (externalCallData == null) {
            return;
        }
        externalCallData.setCallStartTime(callStartTime);
    }

    public static long getCallEndTime(ExternalCallData externalCallData) {
        return externalCallData == null ? -1 : externalCallData.getCallEndTime();
    }

    /**
     * Goes through ExternalCallData.setCallEndTime, so the duration is derived there from the
     * stored start time.
     */
    public static void setCallEndTime(ExternalCallData externalCallData, long callEndTime) {
        if (externalCallData == null) {
            return;
        }
        externalCallData.setCallEndTime(callEndTime);
    }

    public static long getCallDuration(ExternalCallData externalCallData) {
        return externalCallData == null ? -1 : externalCallData.getCallDuration();
    }

    /**
     * Replaces any duration derived by setCallEndTime.
     */
    public static void setCallDuration(ExternalCallData externalCallData, long callDuration) {
        if (externalCallData == null) {
            return;
        }
        externalCallData.setCallDuration(callDuration);
    }

    public static String getResponseCode(ExternalCallData externalCallData) {
        return externalCallData == null ? null : externalCallData.getResponseCode();
    }

    /**
     * First code wins. On a fresh object holding "-1", passing "200" stores it. A later call with
     * "500" is then ignored, because the stored code is neither null nor "-1".
     */
    public static void setResponseCode(ExternalCallData externalCallData, String responseCode) {
        if (externalCallData == null) {
            return;
        }
        // Null also counts as unset, which covers a code cleared with setResponseCode(null) or
        // passed as null to the full constructor.
        if (externalCallData.getResponseCode() == null || externalCallData.getResponseCode().equals("-1")) {
            externalCallData.setResponseCode(responseCode);
        }
    }


}
