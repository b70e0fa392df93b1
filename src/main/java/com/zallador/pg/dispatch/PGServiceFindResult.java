package com.zallador.pg.dispatch;

import org.apache.axis2.description.AxisService;

/**
 * Result of looking up the Axis service of a SOAP API from a request path.
 */
public class PGServiceFindResult {

    private AxisService service;

    private String serviceKey;

    public boolean isServiceFound() {
        return service != null;
    }

    public AxisService getService() {
        return service;
    }

    public void setService(AxisService service) {
        this.service = service;
    }

    /**
     * Id of the API the path leads to.
     */
    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    @Override
    public String toString() {
        return "PGServiceFindResult[serviceKey=" + serviceKey + ", service=" + (service == null ? null : service.getName()) + "]";
    }
}
