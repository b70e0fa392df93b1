/*
 * Axis2 calls findService and then findOperation, and each call rebuilds the path segments from
 * the To address. findOperation repeats the versioned-then-unversioned lookup of PGServiceFinder
 * to learn how far the service path reaches. It then takes the segment just past that point as the
 * operation name.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;
import org.apache.axis2.util.Utils;

/**
 * Axis2 dispatcher for the versioned gateway paths of SOAP APIs: it finds the Axis service from
 * [endpoint prefix/]API name[/version[/port]] and the operation from the segment after that.
 */
public class PGVersionURLBasedDispatcher extends AbstractDispatcher {

    public static final String NAME = "PGVersionURLBasedDispatcher";

    @Override
    public void initDispatcher() {
        // Registers the handler description under NAME, the name Axis2 uses for this dispatcher.
        init(new HandlerDescription(NAME));
    }

    @Override
    public AxisService findService(MessageContext messageContext) throws AxisFault {
        List<String> segments = pathSegments(messageContext);
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        PGServiceFindResult result = new PGServiceFinder().findServiceFromURL(messageContext, segments);
        return result.getService();
    }

    @Override
    public AxisOperation findOperation(AxisService service, MessageContext messageContext) throws AxisFault {
        List<String> segments = pathSegments(messageContext);
        if (service == null || segments == null || segments.isEmpty()) {
            return null;
        }
        PGServiceFinder finder = new PGServiceFinder();
        Node node = finder.findServiceFromURL(segments, true);
        if (node == null) {
            node = finder.findServiceFromURL(segments, false);
        }
        // depth counts the non-root nodes from the match up to the root and is used as the index
        // of the operation segment. For example, a match two levels below the root gives depth 2,
        // so with segments ["Orders","v1","create"] the operation is "create".
        int depth = 0;
        for (Node n = node; n != null && !n.isRoot(); n = n.getParent()) {
            depth++;
        }
        // No match, or no segment left after the matched path (such as ["Orders","v1"] with depth
        // 2), means no operation.
        if (node == null || depth >= segments.size()) {
            return null;
        }
        // The operation QName has no namespace, only the decoded segment.
        return service.getOperation(new QName(PathUtil.decode(segments.get(depth))));
    }

    private List<String> pathSegments(MessageContext messageContext) {
        EndpointReference to = messageContext.getTo();
        // Without an address or a configuration context there are no segments, and both find
        // methods return null.
        if (to == null || to.getAddress() == null || messageContext.getConfigurationContext() == null) {
            return null;
        }
        String part = Utils.getServiceAndOperationPart(to.getAddress(),
                messageContext.getConfigurationContext().getServiceContextPath());
        if (part == null) {
            return null;
        }
        // Drops the query string before splitting, so "Orders/v1/create?wsdl" is split as
        // "Orders/v1/create".
        int q = part.indexOf('?');
        return PathUtil.segments(q < 0 ? part : part.substring(0, q));
    }
}
