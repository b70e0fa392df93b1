// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.Constants;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

/**
 * Helpers of the host's web service transports.
 */
public final class ISTransportUtils {

    private ISTransportUtils() {
    }

    /**
     * Records the content type of a received message on the message context: the type itself, its
     * charset (character set encoding) and whether it is MTOM or SwA.
     */
    public static void setContentTypeInfo(MessageContext msgContext, String contentType) {
        if (contentType == null) {
            return;
        }
        msgContext.setProperty(Constants.Configuration.CONTENT_TYPE, contentType);
        String lower = contentType.toLowerCase();
        int charset = lower.indexOf("charset=");
        if (charset >= 0) {
            String value = contentType.substring(charset + "charset=".length());
            int end = value.indexOf(';');
            value = (end < 0 ? value : value.substring(0, end)).trim().replace("\"", "");
            msgContext.setProperty(Constants.Configuration.CHARACTER_SET_ENCODING, value);
        }
        if (lower.contains(HTTPConstants.MEDIA_TYPE_MULTIPART_RELATED)) {
            boolean mtom = lower.contains("application/xop+xml");
            msgContext.setDoingMTOM(mtom);
            msgContext.setDoingSwA(!mtom);
        }
    }
}
