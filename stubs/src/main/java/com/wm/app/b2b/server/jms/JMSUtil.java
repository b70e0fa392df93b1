// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * JMS helpers of the host.
 */
public final class JMSUtil {

    private JMSUtil() {
    }

    /** The exception's message with its error code and linked exception, for logs. */
    public static String jmsExceptionToString(JMSException e) {
        if (e == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(String.valueOf(e.getMessage()));
        if (e.getErrorCode() != null) {
            text.append(" [").append(e.getErrorCode()).append(']');
        }
        if (e.getLinkedException() != null) {
            text.append(" linked: ").append(e.getLinkedException());
        }
        return text.toString();
    }
}
