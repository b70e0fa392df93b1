package com.zallador.pg.dispatch;

import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;

import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;

/**
 * Finds the SOAP API, and its Axis service, that the path elements after the web service context
 * ("ws") address: [endpoint prefix/]API name[/version[/port]].
 */
public class PGServiceFinder {

    /** Bean name of the manager of the deployed SOAP APIs. */
    public static final String SOAP_SERVICE_MANAGER = "pgServiceManager";

    /**
     * The deepest API node the path elements lead to. With versionRequired, a path that names
     * no version gives null; otherwise an API name alone leads to its latest version.
     */
    public Node findServiceFromURL(List<String> pathElements, boolean versionRequired) {
        if (pathElements == null || pathElements.isEmpty()) {
            return null;
        }
        ServicePathTree tree = getServiceManager().getServiceTree();
        if (tree == null) {
            return null;
        }
        ServicePathTree.Match match = tree.match(pathElements);
        if (match == null) {
            return null;
        }
        Node node = match.getNode();
        if (versionRequired && node.getType() == Node.Type.SERVICE_NAME) {
            return null;
        }
        return node;
    }

    /**
     * Looks the path up, first with a version and then without, and gives the Axis service it
     * leads to.
     */
    public PGServiceFindResult findServiceFromURL(MessageContext msgContext, List<String> pathElements) throws AxisFault {
        PGServiceFindResult result = new PGServiceFindResult();
        ConfigurationContext configurationContext = msgContext.getConfigurationContext();
        Node node = findServiceFromURL(pathElements, true);
        if (node == null) {
            node = findServiceFromURL(pathElements, false);
        }
        if (node == null) {
            return result;
        }
        result.setServiceKey(node.getServiceKey());
        result.setService(node.getType() == Node.Type.SERVICE_NAME
                ? getServiceVersion(node, configurationContext)
                : getServiceForName(axisServiceName(node.getServiceKey()), configurationContext));
        return result;
    }

    /**
     * The Axis service of the latest active version an API name node leads to.
     */
    public AxisService getServiceVersion(Node node, ConfigurationContext configurationContext) throws AxisFault {
        if (node == null) {
            return null;
        }
        String key = node.getLatestVersionKey() != null ? node.getLatestVersionKey() : node.getServiceKey();
        return getServiceForName(axisServiceName(key), configurationContext);
    }

    /**
     * The Axis service deployed under the name, or null.
     */
    public AxisService getServiceForName(String name, ConfigurationContext configurationContext) throws AxisFault {
        if (name == null || configurationContext == null) {
            return null;
        }
        return configurationContext.getAxisConfiguration().getService(name);
    }

    /**
     * The deployed SOAP API with the id, or null.
     */
    public Service getServiceByKey(String serviceKey) {
        return serviceKey == null ? null : getServiceManager().get(serviceKey);
    }

    private String axisServiceName(String serviceKey) {
        Service service = getServiceByKey(serviceKey);
        if (service instanceof PGService && ((PGService) service).getAxisServiceId() != null) {
            return ((PGService) service).getAxisServiceId();
        }
        return serviceKey;
    }

    private ServiceManager getServiceManager() {
        return (ServiceManager) BeanConfigUtil.getInstance().getBean(SOAP_SERVICE_MANAGER);
    }
}
