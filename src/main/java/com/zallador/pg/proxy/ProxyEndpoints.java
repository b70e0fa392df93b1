/*
 * Works out and caches, for one API, the extra endpoints it is reachable at: the ones registered
 * microgateways report for its id, and, for an app mesh deployment, a service URL built from its
 * Kubernetes identifiers. Each list is looked up lazily by its getter and kept until reset, which
 * setBasicEndpoints also calls because the flag changes what the microgateway lookup returns.
 * Getters return unmodifiable views of the cached lists, and the lookups return empty lists, not
 * null, when the API, its id or the needed bean is missing.
 */
package com.zallador.pg.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.appmesh.IAppMeshManager;
import com.zallador.apigateway.api.model.microgateway.Apis;
import com.zallador.apigateway.api.model.microgateway.EndpointInfo;
import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * The endpoints an API is also served at, when it is proxied to microgateways or to an app mesh:
 * the endpoints reported for the API by the registered microgateways, and the mesh service of an API
 * created for a mesh deployment. The endpoints are looked up once, until {@link #reset()}.
 * <p>
 * With basic endpoints, all the endpoints (HTTP and HTTPS) of each microgateway are listed; otherwise
 * one per microgateway, the HTTPS one when there is one.
 */
public class ProxyEndpoints {

    private final GatewayAPI api;

    /**
     * Read by lookupMicrogatewayEndpoints: true lists both the HTTP and HTTPS endpoint of each
     * served API, false lists one, preferring HTTPS.
     */
    private boolean basicEndpoints;

    /**
     * Null means not looked up yet; an empty list means looked up and none found, which is cached
     * too.
     */
    private List<EndpointInfo> microgatewayEndpoints;

    private List<String> appmeshEndpoints;

    public ProxyEndpoints(GatewayAPI api) {
        this.api = api;
    }

    public void setBasicEndpoints(boolean basicEndpoints) {
        this.basicEndpoints = basicEndpoints;
        // Clears both caches so the next getter applies the new flag.
        reset();
    }

    public boolean isBasicEndpoints() {
        return basicEndpoints;
    }

    /** Forgets the endpoints looked up, so that they are looked up again. */
    public void reset() {
        microgatewayEndpoints = null;
        appmeshEndpoints = null;
    }

    public List<EndpointInfo> getMicrogatewayEndpointInfos() throws EffectivePolicyException {
        if (microgatewayEndpoints == null) {
            // If the lookup throws, the field stays null and the next call tries again.
            microgatewayEndpoints = lookupMicrogatewayEndpoints();
        }
        return Collections.unmodifiableList(microgatewayEndpoints);
    }

    public List<String> getMicrogatewayEndpoints() throws EffectivePolicyException {
        // Builds a new list on each call, in the cached order; the pool names are dropped.
        List<String> result = new ArrayList<String>();
        for (EndpointInfo info : getMicrogatewayEndpointInfos()) {
            result.add(info.getEndpoint());
        }
        return result;
    }

    public boolean isMicrogatewayEndpoints() throws EffectivePolicyException {
        return !getMicrogatewayEndpointInfos().isEmpty();
    }

    public List<String> getAppmeshEndpoints() throws EffectivePolicyException {
        if (appmeshEndpoints == null) {
            appmeshEndpoints = lookupAppmeshEndpoints();
        }
        return Collections.unmodifiableList(appmeshEndpoints);
    }

    public boolean isAppmeshEndpoints() throws EffectivePolicyException {
        return !getAppmeshEndpoints().isEmpty();
    }

    public boolean hasAppmeshEndpoints() throws EffectivePolicyException {
        return isAppmeshEndpoints();
    }

    private List<EndpointInfo> lookupMicrogatewayEndpoints() throws EffectivePolicyException {
        List<EndpointInfo> result = new ArrayList<EndpointInfo>();
        Object bean = BeanConfigUtil.getInstance().getBean("microGatewayRegistrationManager");
        // The bean is fetched before the API checks; no API id or no registration manager gives an
        // empty list, which the caller then caches.
        if (api == null || api.getId() == null || !(bean instanceof IMicroGatewayRegistrationManager)) {
            return result;
        }
        List<MicroGatewayRegistrationInfo> registrations;
        try {
            registrations = ((IMicroGatewayRegistrationManager) bean).getAllMicroGatewayRegistrationInfoObjects();
        } catch (Exception e) {
            // Any failure of the registration manager reaches the caller as
            // EffectivePolicyException.
            throw new EffectivePolicyException(e);
        }
        // Shared across all registrations, so an endpoint reported by two microgateways is listed
        // once, with the pool name of the first registration that reported it.
        Set<String> seen = new LinkedHashSet<String>();
        if (registrations == null) {
            return result;
        }
        for (MicroGatewayRegistrationInfo registration : registrations) {
            if (registration == null || registration.getAssets() == null) {
                continue;
            }
            for (Apis served : registration.getAssets().getApis()) {
                if (served == null || !api.getId().equals(served.getId())) {
                    continue;
                }
                List<String> endpoints = new ArrayList<String>();
                if (basicEndpoints) {
                    addIfSet(endpoints, served.getHttpEndpoint());
                    addIfSet(endpoints, served.getHttpsEndpoint());
                } else {
                    addIfSet(endpoints, isSet(served.getHttpsEndpoint()) ? served.getHttpsEndpoint() : served.getHttpEndpoint());
                }
                for (String endpoint : endpoints) {
                    if (seen.add(endpoint)) {
                        result.add(new EndpointInfo(endpoint, registration.getMicroGatewayPoolName()));
                    }
                }
            }
        }
        return result;
    }

    private List<String> lookupAppmeshEndpoints() {
        List<String> result = new ArrayList<String>();
        if (api == null || api.getId() == null) {
            return result;
        }
        Object bean = BeanConfigUtil.getInstance().getBean("appMeshManager");
        if (!(bean instanceof IAppMeshManager)) {
            return result;
        }
        // The map's values are API ids; only an API whose id appears among them is treated as a
        // mesh deployment.
        Map<String, String> deployments = ((IAppMeshManager) bean).getDeploymentAPIMap() == null ? null
                : ((IAppMeshManager) bean).getDeploymentAPIMap().getApis();
        if (deployments == null || !deployments.containsValue(api.getId())) {
            return result;
        }
        Map<String, String> k8s = api.getK8sIdentifiers();
        String service = k8s == null ? null : k8s.get(GatewayAPI.PROP_K8S_SERVICENAME);
        String namespace = k8s == null ? null : k8s.get(GatewayAPI.PROP_K8S_NAMESPACE);
        if (isSet(service)) {
            result.add("http://" + service + (isSet(namespace) ? "." + namespace : ""));
        }
        return result;
    }

    private static boolean isSet(String s) {
        // Blank strings count as unset, and addIfSet stores the trimmed value.
        return s != null && !s.trim().isEmpty();
    }

    private static void addIfSet(List<String> list, String s) {
        if (isSet(s)) {
            list.add(s.trim());
        }
    }
}
