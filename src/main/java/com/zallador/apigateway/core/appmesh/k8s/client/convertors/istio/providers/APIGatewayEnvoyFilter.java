package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import me.snowdrop.istio.api.networking.v1alpha3.EnvoyFilter;

/**
 * An Envoy filter read from the cluster, together with its full rendering (as read, including
 * fields the typed model does not hold) that is deployed along with the gateway.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APIGatewayEnvoyFilter extends EnvoyFilter {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    private String jsonResult;

    @JsonIgnore
    public String getJsonResult() {
        return jsonResult;
    }

    @JsonIgnore
    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }
}
