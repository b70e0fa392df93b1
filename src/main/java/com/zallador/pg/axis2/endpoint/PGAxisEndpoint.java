package com.zallador.pg.axis2.endpoint;

import java.net.URI;
import java.util.Iterator;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;

/**
 * An endpoint of a SOAP API as the gateway exposes it: the address is the gateway URL of the API
 * (on the host and port the request came in on), not the Axis2 service address.
 */
public class PGAxisEndpoint extends AxisEndpoint {

    private final String url;

    private final String apiName;

    private final String apiVersion;

    private final String axisServiceId;

    public PGAxisEndpoint(AxisEndpoint endpoint, String url, String apiName, String apiVersion, String axisServiceId) {
        this.url = url;
        this.apiName = apiName;
        this.apiVersion = apiVersion;
        this.axisServiceId = axisServiceId;
        setName(endpoint.getName());
        setAlias(endpoint.getAlias());
        setBinding(endpoint.getBinding());
        AxisService service = endpoint.getAxisService();
        if (service != null) {
            setParent(service);
        }
        setEndpointURL(endpoint.getEndpointURL());
        for (Iterator<Parameter> it = endpoint.getParameters().iterator(); it.hasNext();) {
            try {
                addParameter(it.next());
            } catch (AxisFault e) {
                // a locked parameter of the original endpoint is left out
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getAxisServiceId() {
        return axisServiceId;
    }

    /**
     * @return the gateway URL of the API on the scheme, host and port Axis2 computes for the request
     */
    @Override
    public String calculateEndpointURL(String hostIP) {
        String base = super.calculateEndpointURL(hostIP);
        if (url == null || url.isEmpty()) {
            return base;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        try {
            URI uri = URI.create(base);
            String path = url.startsWith("/") ? url : "/" + url;
            return uri.getScheme() + "://" + uri.getRawAuthority() + path;
        } catch (RuntimeException e) {
            return base;
        }
    }
}
