package com.zallador.pg.mediators.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Content negotiation helpers for REST messages that do not go through Axis2.
 */
public final class AxisFreeUtil {

    private AxisFreeUtil() {
    }

    /**
     * @return the media types of the request's Accept header, most specific and preferred first; all
     *         types when the header is missing or invalid
     */
    @SuppressWarnings("unchecked")
    public static List<MediaType> determineIncomingAcceptHeaderValue(RestMessageContext context) {
        String accept = null;
        Object headers = MessageContextUtils.getProperty(context, "TRANSPORT_HEADERS");
        if (headers instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) headers).entrySet()) {
                if (e.getKey() != null && "Accept".equalsIgnoreCase(e.getKey().toString()) && e.getValue() != null) {
                    accept = e.getValue().toString();
                    break;
                }
            }
        }
        if (accept == null || accept.trim().isEmpty()) {
            return Collections.singletonList(MediaType.ALL);
        }
        try {
            List<MediaType> types = new ArrayList<MediaType>(MediaType.parseMediaTypes(accept));
            types.removeIf(t -> t.getQualityValue() <= 0.0);
            MediaType.sortBySpecificityAndQuality(types);
            return types;
        } catch (InvalidMediaTypeException e) {
            return Collections.singletonList(MediaType.ALL);
        }
    }

    /**
     * @return true when one of the accepted types is compatible with XML (application or text) or Atom
     */
    public static boolean acceptsXmlAtomMediaType(List<MediaType> accepted) {
        return acceptsMediaType(accepted, MediaType.APPLICATION_XML)
                || acceptsMediaType(accepted, MediaType.APPLICATION_ATOM_XML)
                || acceptsMediaType(accepted, MediaType.TEXT_XML);
    }

    /**
     * @return true when one of the accepted types is compatible with the given type
     */
    public static boolean acceptsMediaType(List<MediaType> accepted, MediaType type) {
        if (accepted == null || accepted.isEmpty()) {
            return true;
        }
        for (MediaType mediaType : accepted) {
            if (mediaType.isCompatibleWith(type)) {
                return true;
            }
        }
        return false;
    }
}
