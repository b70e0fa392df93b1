package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicySequence;
import java.util.ArrayList;
import java.util.List;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;

/**
 * A deployed API as the runtime sees it: its policy sequences, scopes and endpoints.
 */
public interface Service extends IPolicyHolder {

    ServiceType getServiceType();

    String getApiId();

    String getApiName();

    String getApiVersion();

    /**
     * The name of the Axis service the API is deployed as; an API without an Axis service of its own goes by its id.
     */
    default String getAxisServiceId() {
        return getApiId();
    }

    /**
     * The Axis service the API is deployed as; null for an API without an Axis service of its own.
     */
    default AxisService getAxisService() {
        return null;
    }

    GatewayAPI getGatewayAPI();

    String[] getGatewayEndpoints() throws Exception;

    IEndpointHandler getEndPointHandler();

    String getEndpointPrefix();

    void addParameter(String propertyKey, Object propertyValue);

    void setExposedTransports(ArrayList<String> transports);

    boolean isAggregatePolicyPresent();

    void setAggregatePolicyPresent(boolean isAccPoliciesPresent);

    void setTargetInLineInSequence(IPolicySequence inSeq);

    void setTargetInLineOutSequence(IPolicySequence outSeq);

    void setTargetInLineFaultSequence(IPolicySequence faultSeq);

    List<String> getEnforcedScopes();

    String getLatestVersionKey();

    void setLatestVersionKey(String latestVersionKey);

    String getFirstVersionKey();

    void setFirstVersionKey(String firstVersionKey);

    PolicyScope getDefaultPolicyScope();

    RuntimeScope getScopeForCurrentInvoke(MessageContext ctx);

    IPolicySequence getInsequenceForCurrentInvoke(MessageContext ctx);

    IPolicySequence getOutsequenceForCurrentInvoke(MessageContext ctx);

    IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext ctx);

    void validateResource(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation) throws Exception;

    void validateResourcePath(MessageContext context, ServiceFinderMatch finderMatch) throws Exception;

    boolean serviceDocumentAdded(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation) throws Exception;

    /**
     * Fails when the matched resource has no operation for the incoming HTTP method.
     */
    void checkOperationExists(MessageContext context, Path matchedResource, String incomingOperation) throws Exception;

    /**
 * Whether the API is deployed as a microgateway proxy; a service without a deployment type is
 * not.
 */
default boolean isMicrogatewayProxy() {
    return false;
};

    /**
 * Whether the API is deployed as a service-mesh proxy; a service without a deployment type is
 * not.
 */
default boolean isAppmeshProxy() {
    return false;
};

    /**
 * Sets how the API is deployed. A service without deployment types keeps none.
 */
default void setDeploymentType(String deploymentType) {
};
}
