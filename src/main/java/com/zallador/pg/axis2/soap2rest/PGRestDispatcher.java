/*
 * Dispatches REST calls to SOAP APIs in Axis2. The service is found by a version-aware URL
 * dispatcher. The operation is found from the HTTP method and the part of the URL left after the
 * service's own path segments, matched against the service's path trie. An operation that matches
 * gets the flag that asks for conversion to SOAP, together with the resolved path parameters.
 * OPTIONS is handled apart: it uses a fixed table entry, skips path matching and sets neither
 * property. Any lookup that fails returns null and gives no error.
 */
package com.zallador.pg.axis2.soap2rest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.Utils;

import com.zallador.pg.dispatch.PGServiceFinder;
import com.zallador.pg.dispatch.PGVersionURLBasedDispatcher;
import com.zallador.pg.dispatch.ResourceFinderMatch;
import com.zallador.pg.dispatch.RestResourceFinder;
import com.zallador.pg.dispatch.model.Node;

/**
 * Dispatches the REST invocations of SOAP APIs: the service is found from the gateway URL, and the
 * operation from the HTTP method and the resource path, through the service's "HTTPLocationTable"
 * (keyed "METHOD/path", with path templates resolved by the service's "pg:restTrieRootNode"). The
 * message is marked for conversion to SOAP ("pg:convertToSoap") and carries the path parameters
 * ("pg.rest.pathParameters").
 */
public class PGRestDispatcher extends AbstractDispatcher {

    public static final String NAME = "PGRestDispatcher";

    /**
     * Service lookup is delegated whole; this class only adds the operation lookup.
     */
    private final PGVersionURLBasedDispatcher serviceDispatcher = new PGVersionURLBasedDispatcher();

    @Override
    public void initDispatcher() {
        init(new HandlerDescription(NAME));
    }

    @Override
    public AxisService findService(MessageContext messageContext) throws AxisFault {
        return serviceDispatcher.findService(messageContext);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AxisOperation findOperation(AxisService service, MessageContext messageContext) throws AxisFault {
        if (service == null) {
            return null;
        }
        Object table = service.getParameterValue("HTTPLocationTable");
        Object root = service.getParameterValue("pg:restTrieRootNode");
        // Without a location table there is nothing to match against, so no operation is chosen.
        if (!(table instanceof Map)) {
            return null;
        }
        Map<String, List<AxisOperation>> locations = (Map<String, List<AxisOperation>>) table;
        // A missing method becomes the text "NULL", which finds an operation only if the table has
        // a key starting with it.
        String method = String.valueOf(messageContext.getProperty(HTTPConstants.HTTP_METHOD)).toUpperCase(Locale.ROOT);
        if ("OPTIONS".equals(method)) {
            // OPTIONS uses the lowercase key "options/", whatever path was requested.
            return first(locations.get("options/"));
        }
        String resourcePath = resourcePath(messageContext);
        // Path templates can only be resolved through the trie, so a missing root node means no
        // operation.
        if (resourcePath == null || !(root instanceof Node)) {
            return null;
        }
        ResourceFinderMatch match = RestResourceFinder.findResource(resourcePath, (Node) root);
        if (match == null || match.getMatchedHTTPLocation() == null) {
            return null;
        }
        // The key is the method followed by the matched location; "GET" with the location
        // "/orders" looks up "GET/orders".
        AxisOperation operation = first(locations.get(method + match.getMatchedHTTPLocation()));
        // The conversion flag and path parameters are set only on a match, so an unmatched request
        // carries neither.
        if (operation != null) {
            messageContext.setProperty("pg:convertToSoap", "true");
            messageContext.setProperty("pg.rest.pathParameters", match.getPathParameters());
        }
        return operation;
    }

    private static List<String> segments(String path) {
        List<String> result = new java.util.ArrayList<String>();
        // Empty segments are dropped, so "//shop/orders/" gives [shop, orders].
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    private static AxisOperation first(List<AxisOperation> operations) {
        // When several operations share a key, only the first one listed is used.
        return operations == null || operations.isEmpty() ? null : operations.get(0);
    }

    /**
     * @return the path after the service part of the URL ("/orders/12"), null when there is none
     */
    private static String resourcePath(MessageContext messageContext) {
        EndpointReference to = messageContext.getTo();
        // Without a target address or a configuration context the service part of the URL cannot
        // be found.
        if (to == null || to.getAddress() == null || messageContext.getConfigurationContext() == null) {
            return null;
        }
        String part = Utils.getServiceAndOperationPart(to.getAddress(),
                messageContext.getConfigurationContext().getServiceContextPath());
        if (part == null) {
            return null;
        }
        // The query string is cut off before the path is split.
        int q = part.indexOf('?');
        List<String> segments = segments(q < 0 ? part : part.substring(0, q));
        PGServiceFinder finder = new PGServiceFinder();
        Node node = finder.findServiceFromURL(segments, true);
        if (node == null) {
            // When the first lookup mode finds no service node, the second mode is tried.
            node = finder.findServiceFromURL(segments, false);
        }
        // The depth is the number of nodes between the found node and the root, which is how many
        // leading segments belong to the service. When no node is found the depth is 0 and the
        // whole path is kept.
        int depth = 0;
        for (Node n = node; n != null && !n.isRoot(); n = n.getParent()) {
            depth++;
        }
        StringBuilder path = new StringBuilder();
        // With segments [shop, v1, orders, 12] and a depth of 2 this builds "/orders/12".
        for (int i = depth; i < segments.size(); i++) {
            path.append('/').append(segments.get(i));
        }
        // When nothing is left after the service segments, the resource path is "/".
        return path.length() == 0 ? "/" : path.toString();
    }
}
