package com.zallador.pg.metrics;

import com.zallador.pg.exceptions.BasePolicyViolationException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

/**
 * Helpers to classify calls and errors for the metrics.
 */
public final class APIMetricsUtils {

    private APIMetricsUtils() {
    }

    /**
     * @return the backend's status code from its "status" header value; 200 when the backend sent
     *         none, 500 when it is not a number.
     */
    public static int getBackendResponse(String status) {
        if (status == null || status.trim().isEmpty()) {
            return 200;
        }
        try {
            return Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            return 500;
        }
    }

    /**
     * @return true for a client or server error code (400 and above).
     */
    public static boolean isRequestFailure(int httpResponse) {
        return httpResponse >= 400;
    }

    /**
     * @return true when the exception, or one of its causes, says the backend host could not be
     *         reached.
     */
    public static boolean isHostConnectionFailure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ConnectException || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the exception, or one of its causes, is a policy rejecting the request.
     */
    public static boolean isToIndicatePolicyError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof BasePolicyViolationException) {
                return true;
            }
        }
        return false;
    }
}
