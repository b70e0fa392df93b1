package com.zallador.apigateway.core.appmesh.k8s.client.service;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * A deployment of the cluster with the services whose selectors match its pods.
 */
public class DeploymentServiceMap {

    private final Deployment deployment;
    private List<Service> serviceList = new ArrayList<>();

    public DeploymentServiceMap(Deployment deployment) {
        this.deployment = deployment;
    }

    public Deployment getDeployment() {
        return deployment;
    }

    /** Never null: an unset list reads as empty. */
    public List<Service> getServiceList() {
        return serviceList;
    }

    public void setServiceList(List<Service> serviceList) {
        this.serviceList = serviceList == null ? new ArrayList<>() : serviceList;
    }
}
