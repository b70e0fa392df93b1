/*
 * Gathers the inputs for one deployment through fluent setters and checks them in validate. When
 * no namespace is set here, it comes from the attached ConfigMapData.
 */
package com.zallador.apigateway.api.model.appmesh;

/**
 * A class to aggregate all the parameters for a Kubernetes Deployment
 */
public final class DeploymentData {
    private ConfigMapData configMapData;
    private String deploymentName;
    private String namespace;
    private String dockerImage;
    /**
     * Without setter calls, a deployment has one replica and Prometheus enabled.
     */
    private int replicaCount = 1;
    private boolean withPrometheus = true;

    public ConfigMapData getConfigMapData() {
        return configMapData;
    }

    public DeploymentData withConfigMapData(ConfigMapData configMapData) {
        this.configMapData = configMapData;
        return this;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public DeploymentData withDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
        return this;
    }

    public String getNamespace() {
        if (namespace != null) {
            return namespace;
        }
        // When no namespace was given, configMapData must be set, or this dereferences null.
        return  configMapData.getNamespace();
    }

    public DeploymentData withNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public String getDockerImage() {
        return dockerImage;
    }

    public DeploymentData withDockerImage(String dockerImage) {
        this.dockerImage = dockerImage;
        return this;
    }

    public int getReplicaCount() {
        return replicaCount;
    }

    public DeploymentData withReplicaCount(int replicaCount) {
        this.replicaCount = replicaCount;
        return this;
    }

    public boolean isWithPrometheus() {
        return withPrometheus;
    }

    public DeploymentData withPrometheus(boolean withPrometheus) {
        this.withPrometheus = withPrometheus;
        return this;
    }

    public void validate() {
        if (configMapData == null || deploymentName == null || dockerImage == null) {
            throw new IllegalArgumentException("missing values in DeploymentData");
        }
        
        // Allows only letters, digits, hyphen and dot, e.g. orders-v1.2 passes and orders_v1
        // fails; the star also accepts an empty name.
        if (!deploymentName.matches("[a-zA-Z0-9-.]*")) {
            throw new IllegalArgumentException("invalid name for Deployment");
        }
    }
}
