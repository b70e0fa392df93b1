package com.zallador.apigateway.runtime.provider.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.runtime.provider.policy.PolicySequenceFactory;
import com.zallador.apigateway.runtime.provider.policy.factory.ProxyPolicyCreator;
import com.zallador.pg.common.EndpointUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.Endpoint;

/**
 * <p>Provides convenience implementation methods for common Service methods.</p>
 *
 */
public abstract class AbstractService extends AbstractPolicyHolder implements Service {

    private String apiId;
    private String description;
    private final ServiceType serviceType;
    private String displayName;
    private String userVersion;
    private String latestVersionKey;
    private String firstVersionKey;
    private String url;
    private final Map<String, Object> parameters = new HashMap<>();
    private int systemVersion;
    private boolean isActive;
    /**
     * These hide the sequence fields of AbstractPolicyHolder; the getters and setters of this
     * class read and write only these copies.
     */
    private IPolicySequence targetInLineInSequence;
    private IPolicySequence targetInLineOutSequence;
    private IPolicySequence targetInLineFaultSequence;
    private Endpoint targetInLineEndpoint;

    protected ArrayList<String> transports;
    /**
     * Starts at 2 until setTraceState changes it.
     */
    protected int traceState = 2;
    private final GatewayAPI gatewayAPI;

    private boolean isAggregatePolicyPresent = false;
    private boolean isWSSEnforced = false;

    private String deploymentType = null;

    /**
     * List of scopes that should be enforced for the service.
     */
    private List<String> enforcedScopes;

    /**
     * gatewayAPI must not be null, since name, version, description and active flag are read from
     * it here.
     */
    public AbstractService(ServiceType serviceType, String apiID, GatewayAPI gatewayAPI) {
        // in, out and fault sequences of the holder for serviceType REST or ODATA
        super(serviceType);

        this.gatewayAPI = gatewayAPI;
        this.serviceType = serviceType;
        // These setters are final, so calling them from the constructor cannot run a subclass
        // override on a half-built object.
        this.setApiName(gatewayAPI.getApiName());
        this.setUserVersion(gatewayAPI.getApiVersion());
        this.setDescription(gatewayAPI.getApiDescription());
        this.setActive(gatewayAPI.getIsActive());
        this.setApiId(apiID);

        // Unlike the super constructor, this passes serviceType unchanged, so a type other than
        // REST or ODATA reaches the factory as given.
        PolicySequenceFactory factory = (PolicySequenceFactory) ConfigProvider.getInstance()
                .getBeanProvider().getBean("policySequenceFactory");

        this.targetInLineInSequence = factory.createPolicySequence(PolicyActionSequenceType.insequence,
                serviceType);
        this.targetInLineOutSequence = factory.createPolicySequence(PolicyActionSequenceType.outsequence,
                serviceType);
        this.targetInLineFaultSequence = factory.createPolicySequence(PolicyActionSequenceType.faultsequence,
                serviceType);
    }

    /**
     * @return The description of the service.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the description of the service.
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the service type.
     *
     * @return The service type.
     */
    @Override
    public ServiceType getServiceType() {
        return this.serviceType;
    }

    /**
     * Gets the API identifier.
     *
     * @return The API identifier.
     */
    @Override
    public String getApiId() {
        return this.apiId;
    }

    /**
     * Sets the API identifier.
     */
    public final void setApiId(String apiId) {
        this.apiId = apiId;
    }

    /**
     * Gets the service URL.
     *
     * @return The service URL.
     */
    public String getUrl() {
        return getEndpointPrefix();
    }

    /**
     * Gets the API name.
     *
     * @return The API name.
     */
    @Override
    public String getApiName() {
        return this.displayName;
    }

    /**
     * Gets the API name that shall be used by the service deployer. In this
     * implementation it is equal to the display name of the API.
     *
     * @return The API name.
     */
    public String getApiNameForDeployment() {
        return getApiName();
    }

    /**
     * Gets the API version.
     *
     * @return The API version.
     */
    @Override
    public String getApiVersion() {
        // Falls back to the numeric system version when no user version is set, e.g. systemVersion
        // 3 gives "3".
        if (this.userVersion == null) {
            return String.valueOf(this.systemVersion);
        } else {
            return this.userVersion;
        }
    }

    public int getSystemVersion() {
        return this.systemVersion;
    }

    public void setSystemVersion(int systemVersion) {
        this.systemVersion = systemVersion;
    }

    /**
     * Gets the user version.
     *
     * @return The API version.
     */
    public String getUserVersion() {
        // Reads the version from gatewayAPI, not from the userVersion field, so setUserVersion
        // does not change this result.
        return this.gatewayAPI.getApiVersion();
    }

    /**
     * Adds a service parameter for later use.
     *
     * @param propertyKey The parameter key.
     * @param propertyValue The parameter value.
     */
    @Override
    public void addParameter(String propertyKey, Object propertyValue) {
        this.parameters.put(propertyKey, propertyValue);
    }

    public Object getParameter(String key) {
        return this.parameters.get(key);
    }

    public Map<String, Object> getParameters() {
        return this.parameters;
    }

    /**
     * Sets the value indicating which transports are exposed. The value shall be a list
     * containing the exposed transports.
     *
     */
    public void setExposedTransports(ArrayList<String> transports) {
        this.transports = transports;
    }

    /**
     * Gets the exposed transports.
     *
     * @see #setExposedTransports(ArrayList)
     */
    public ArrayList<String> getTransports() {
        // Created on first access so the result is never null and additions by callers are kept in
        // the field.
        if (this.transports == null) {
            this.transports = new ArrayList<>();
        }
        return this.transports;
    }

    /**
     * Sets the value indicating whether the API is active.
     */
    public final void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * Determines whether the API is active.
     */
    public boolean isActive() {
        return this.isActive;
    }

    @Override
    public boolean isAggregatePolicyPresent() {
        return this.isAggregatePolicyPresent;
    }

    @Override
    public void setAggregatePolicyPresent(boolean isAccPoliciesPresent) {
        this.isAggregatePolicyPresent = isAccPoliciesPresent;
    }

    @Override
    public GatewayAPI getGatewayAPI() {
        return this.gatewayAPI;
    }

    public final void setApiName(String displayName) {
        this.displayName = displayName;
    }

    public final void setUserVersion(String userVersion) {
        this.userVersion = userVersion;
    }

    @Override
    public String getIdentifier() {
        return getApiId();
    }

    @Override
    public IPolicySequence getTargetInLineInSequence() {
        return this.targetInLineInSequence;
    }

    @Override
    public void setTargetInLineInSequence(IPolicySequence inSeq) {
        this.targetInLineInSequence = inSeq;
    }

    @Override
    public IPolicySequence getTargetInLineOutSequence() {
        return this.targetInLineOutSequence;
    }

    @Override
    public void setTargetInLineOutSequence(IPolicySequence outSeq) {
        this.targetInLineOutSequence = outSeq;
    }

    @Override
    public IPolicySequence getTargetInLineFaultSequence() {
        return this.targetInLineFaultSequence;
    }

    @Override
    public void setTargetInLineFaultSequence(IPolicySequence faultSeq) {
        this.targetInLineFaultSequence = faultSeq;
    }

    public Endpoint getTargetInLineEndpoint() {
        return this.targetInLineEndpoint;
    }

    public void setTargetInLineEndpoint(Endpoint createEndpoint) {
        this.targetInLineEndpoint = createEndpoint;
    }

    public boolean shldEngageRampart() {
        return this.isWSSEnforced;
    }

    public void setWSSEnforced(boolean isWSSEnforced) {
        this.isWSSEnforced = isWSSEnforced;
    }

    /**
     * Gets the trace state.
     *
     * @return The service trace state.
     */
    public int getTraceState() {
        return this.traceState;
    }

    /**
     * Sets the trace state.
     *
     */
    public void setTraceState(int traceState) {
        this.traceState = traceState;
    }

    @Override
    public String toString() {
        // The url field printed here is separate from getUrl, which returns the endpoint prefix.
        StringBuilder builder = new StringBuilder();
        builder.append("Service: {\n");
        builder.append("apiId: ");
        builder.append(this.apiId);
        builder.append("\n");
        builder.append("serviceType: ");
        builder.append(this.serviceType);
        builder.append("\n");
        builder.append("displayName: ");
        builder.append(this.displayName);
        builder.append("\n");
        builder.append("userVersion: ");
        builder.append(this.userVersion);
        builder.append("\n");
        builder.append("url: ");
        builder.append(this.url);
        builder.append("\n");
        builder.append("parameters: ");
        builder.append(this.parameters);
        builder.append("\n");
        builder.append("isActive: ");
        builder.append(this.isActive);
        builder.append("\n");
        builder.append("systemVersion: ");
        builder.append(this.systemVersion);
        builder.append("\n");
        builder.append("targetInLineInSequence: ");
        builder.append(this.targetInLineInSequence);
        builder.append("\n");
        builder.append("targetInLineOutSequence: ");
        builder.append(this.targetInLineOutSequence);
        builder.append("\n");
        builder.append("targetInLineFaultSequence: ");
        builder.append(this.targetInLineFaultSequence);
        builder.append("\n");
        builder.append("targetInLineEndpoint: ");
        builder.append(this.targetInLineEndpoint);
        builder.append("\n");
        builder.append("transports: ");
        builder.append(this.transports);
        builder.append("\n");
        builder.append("gatewayAPI: ");
        builder.append(this.gatewayAPI);
        builder.append("\n");
        builder.append("isAggregatePolicyPresent: ");
        builder.append(this.isAggregatePolicyPresent);
        builder.append("\n");
        builder.append("isWSSEnforced: ");
        builder.append(this.isWSSEnforced);
        builder.append("\n");
        builder.append("}");
        return builder.toString();
    }

    @Override
    public List<String> getEnforcedScopes() {
        // Created on first access; the returned list is the field itself, so scopes added by
        // callers are kept.
        if (this.enforcedScopes == null) {
            this.enforcedScopes = new ArrayList<String>();
        }
        return this.enforcedScopes;
    }

    @Override
    public String getLatestVersionKey() {
        return this.latestVersionKey;
    }

    @Override
    public String getFirstVersionKey() {
        return this.firstVersionKey;
    }

    @Override
    public void setFirstVersionKey(String firstVersionKey) {
        this.firstVersionKey = firstVersionKey;
    }

    @Override
    public void setLatestVersionKey(String latestVersionKey) {
        this.latestVersionKey = latestVersionKey;
    }

    /**
     * Utility method that sets the status code and throws an exception with the provided message.
     *
     */
    protected void throwException(MessageContext message, int statusCode, String errorMessage) throws Exception {
        // The status code is set on the message before the throw, so whoever handles the exception
        // can read it from the message.
        message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);

        throw new Exception(errorMessage);
    }

    /**
     * <p>Validate the resource/method/http-verb.
     *
     * @param message the message context
     * @param serviceFinderMatch the serviceFinderMatch retrieved from the service dispatcher
     */
    public void validateResource(MessageContext message, ServiceFinderMatch serviceFinderMatch, String incomingOperation)
            throws Exception {
        // empty implementation
    }

    /**
     * <p>Validate the resource without the operation and verb.
     */
    public void validateResourcePath(MessageContext message, ServiceFinderMatch serviceFinderMatch) throws Exception {
        // empty implementation
    }

    /**
     * <p>Validates the operation.
     */
    public void checkOperationExists(MessageContext message, Path matchedResource, String incomingOperation)
            throws Exception {
        // empty implementation
    }

    /**
     * <p>Validate a GET call on the base path.
     *
     * @param message the message context
     * @param serviceFinderMatch the serviceFinderMatch retrieved from the service dispatcher
     */
    public boolean serviceDocumentAdded(MessageContext message, ServiceFinderMatch serviceFinderMatch,
            String incomingOperation) throws Exception {
        // empty implementation
        return false;
    }

    /**
     * Sets the endpoint prefix.
     *
     */
    public void setEndpointPrefix(String endpointPrefix) {
        // The prefix is stored on the shared GatewayAPI object; getUrl and getEndpointPrefix read
        // it back from there.
        this.gatewayAPI.setApiEndpointPrefix(endpointPrefix);
    }

    /**
     * Gets the endpoint prefix.
     *
     */
    @Override
    public String getEndpointPrefix() {
        return this.gatewayAPI.getApiEndpointPrefix();
    }

    /**
     * Determines the endpoint for this API with default implementation.
     *
     */
    public String determineEndpoint(String base) {
        // base is concatenated as is; no separator is added here.
        return base + EndpointUtils.getApiEndpoint(getApiName(), getUserVersion(), this.getEndpointPrefix());
    }

    @Override
    public boolean isMicrogatewayProxy() {
        // Both proxy checks return false while no deployment type has been set.
        return ProxyPolicyCreator.DEPLOYMENT_TYPE_MICROGW.equals(this.deploymentType);
    }

    @Override
    public boolean isAppmeshProxy() {
        return ProxyPolicyCreator.DEPLOYMENT_TYPE_APPMESH.equals(this.deploymentType);
    }

    @Override
    public void setDeploymentType(String deploymentType) {
        // The first non-null value wins and later calls are ignored; passing null leaves the type
        // open for a later call.
        if (this.deploymentType == null) {
            this.deploymentType = deploymentType;
        }
    }
}
