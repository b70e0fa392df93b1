package com.zallador.apigateway.core.soap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the locations of the imports and includes of a WSDL or schema text: the "location"
 * attribute of WSDL imports and the "schemaLocation" attribute of schema imports, includes and
 * redefines. Other attributes (such as the location of a SOAP address) are left alone.
 */
public final class ReferenceReplacer {

    /** An import, include or redefine start tag, with any namespace prefix. */
    private static final Pattern IMPORT_TAG = Pattern.compile("<([\\w.-]+:)?(import|include|redefine)\\b[^>]*>");

    private static final Pattern LOCATION_ATTRIBUTE = Pattern.compile("\\b(schemaLocation|location)(\\s*=\\s*)([\"'])(.*?)\\3");

    private ReferenceReplacer() {
    }

    /**
     * Replaces every import location by the value the replacer gives for it.
     */
    public static String replaceSchemaLocation(String content, ILocationReplacer replacer) {
        if (content == null) {
            return null;
        }
        Matcher tags = IMPORT_TAG.matcher(content);
        StringBuffer result = new StringBuffer();
        while (tags.find()) {
            Matcher attributes = LOCATION_ATTRIBUTE.matcher(tags.group());
            StringBuffer tag = new StringBuffer();
            while (attributes.find()) {
                String newLocation = replacer.replace(attributes.group(1), attributes.group(4));
                String attribute = attributes.group(1) + attributes.group(2) + attributes.group(3)
                        + (newLocation == null ? attributes.group(4) : newLocation) + attributes.group(3);
                attributes.appendReplacement(tag, Matcher.quoteReplacement(attribute));
            }
            attributes.appendTail(tag);
            tags.appendReplacement(result, Matcher.quoteReplacement(tag.toString()));
        }
        tags.appendTail(result);
        return result.toString();
    }

    /**
     * Replaces every absolute import location (a URL) by its file name, the name the referenced
     * file is stored under, e.g. "http://host/svc/types.xsd" becomes "types.xsd". Relative locations
     * are kept.
     */
    public static String replaceSchemaLocation(String content) {
        return replaceSchemaLocation(content, (attributeName, location) -> localName(location));
    }

    /** The file name of an absolute location; a relative location as it is. */
    static String localName(String location) {
        if (location == null || !location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return location;
        }
        String path = location;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        String name = slash < 0 ? path : path.substring(slash + 1);
        return name.isEmpty() ? location : name;
    }
}
