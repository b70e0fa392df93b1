/*
 * Lists AuthorizationPolicy objects in the deployment's namespace and keeps those whose workload
 * selector applies to the deployment. Each kept policy becomes a ServiceMeshObject carrying its
 * name and serialized specification. Any failure is logged at debug level, and the objects
 * gathered before it are returned.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers;

import com.zallador.apigateway.appmesh.istio.ServiceMeshObject;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.IstioObjectProvider;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.snowdrop.istio.api.security.v1beta1.AuthorizationPolicy;
import me.snowdrop.istio.api.type.v1beta1.WorkloadSelector;
import me.snowdrop.istio.client.DefaultIstioClient;
import me.snowdrop.istio.client.internal.operation.security.v1beta1.AuthorizationPolicyOperationImpl;

public class AuthorizationRuleProvider implements IstioObjectProvider {

    private DefaultIstioClient client;
    private Deployment deployment;
    private static final String AUTHORIZATION_RULE = "Authorization Rule";
    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
                                                           .getLoggingResources(AuthorizationRuleProvider.class,
                                                               ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger();


    public AuthorizationRuleProvider(DefaultIstioClient client, Deployment deployment) {
        this.client = client;
        this.deployment = deployment;
    }

    @Override
    public List<ServiceMeshObject> get() {
        List<ServiceMeshObject> serviceMeshObjects = new ArrayList<>();
        try {
            // The operation is built by hand from the Istio client's HTTP client and
            // configuration, and it queries only the deployment's namespace.
            AuthorizationPolicyOperationImpl authorizationPolicyOperation =
                new AuthorizationPolicyOperationImpl(client.getHttpClient(), client.getConfiguration());
            List<AuthorizationPolicy> items =
                authorizationPolicyOperation.inNamespace(deployment.getMetadata().getNamespace()).list().getItems();
            // The deployment's labels come from its selector matchLabels, not from its pod
            // template labels.
            Map<String, String> deploymentLabels = deployment.getSpec().getSelector().getMatchLabels();
            for (AuthorizationPolicy policy : items) {

                WorkloadSelector selector = policy.getSpec().getSelector();
                // A policy without a selector applies to every workload in its namespace, so it is
                // always included.
                if (selector == null) {
                    serviceMeshObjects.add(new ServiceMeshObject.Builder(AUTHORIZATION_RULE
                                           ).withName(policy.getMetadata().getName())
                                           .withYAMLSpecification(AppMeshUtils.convertToString(policy)).build());
                    continue;
                }

                Map<String, String> matchLabels = selector.getMatchLabels();
                // A policy is kept when every selector label appears with the same value among the
                // deployment labels. For example, {app: web} matches {app: web, tier: front}, but
                // {app: web, ver: v2} does not. An empty selector map matches any deployment.
                if (deploymentLabels.entrySet().containsAll(matchLabels.entrySet())) {
                    serviceMeshObjects.add(new ServiceMeshObject.Builder(AUTHORIZATION_RULE
                                           ).withName(policy.getMetadata().getName())
                                           .withYAMLSpecification(AppMeshUtils.convertToString(policy)).build());
                }

            }
        } catch (Exception e) {
            // A throw part-way, such as from a null selector label map, ends the loop, but the
            // matches already added are still returned.
            logger.debugString(() -> ("Exception occured while obtaining the v1Alpha1 Virtual Services" +
                                      ".Reason:" + e));
        }

        return serviceMeshObjects;
    }
}
