/*
 * Joins a namespace and a name into one key string, e.g. namespace default and name web give
 * default_web.
 */
package com.zallador.apigateway.api.model.appmesh;

public class DeploymentKey {

    public static final String DELIMITER = "_";

    private String name;
    private String namespace;

    public DeploymentKey(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getKey() {
        return namespace + DELIMITER + name;
    }

}
