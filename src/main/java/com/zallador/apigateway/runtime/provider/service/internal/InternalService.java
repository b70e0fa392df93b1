/*
 * Base class for services answered inside the gateway rather than proxied to a backend: a subclass
 * supplies only executeService and getInputClass, and every other Service member has a fixed
 * answer. Getters return null, false, 0, an empty string or an empty array, and setters accept
 * their argument and keep nothing, so values set on an instance can never be read back. The two
 * nested interfaces carry no methods and only bound the generic request and response types.
 */
package com.zallador.apigateway.runtime.provider.service.internal;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.Endpoint;

public abstract class InternalService<I extends InternalService.InternalServiceRequest, O extends InternalService.InternalServiceResponse> implements Service {


    /**
     * To be implemented by the concrete {@link InternalService}s. For instance: call a backend service and
     * return the response
     *
     * @param request           the {@link InternalServiceRequest}
     * @param identityContext   the caller identity
     * @param supplierContext   the {@link SupplierContext}
     * @return the {@link InternalServiceResponse}
     */
    public abstract O executeService(I request, IdentityContext identityContext, SupplierContext supplierContext);

    /**
     * To be implemented by the concrete {@link InternalService}s.
     *
     * @return the class of the request
     */
    public abstract Class<I> getInputClass();

    /**
     * Both version keys always read as null, and their setters discard the value passed in.
     */
    @Override
    public String getLatestVersionKey() {
        return null;
    }

    @Override
    public void setLatestVersionKey(String latestVersionKey) {

    }

    @Override
    public String getFirstVersionKey() {
        return null;
    }

    @Override
    public void setFirstVersionKey(String latestVersionKey) {

    }

    /**
     * Every subclass reports REST unless it overrides this method.
     */
    @Override
    public ServiceType getServiceType() {
        return ServiceType.REST;
    }

    public void setApiId(String apiId) {

    }

    public void setDescription(String description) {

    }

    public void setApiName(String apiName) {

    }

    /**
     * Returns an empty string, not null, unlike most other getters here.
     */
    public String getApiNameForDeployment() {
        return "";
    }

    public int getSystemVersion() {
        return 0;
    }

    public void setSystemVersion(int systemVersion) {

    }

    public String getUserVersion() {
        return null;
    }

    public void setUserVersion(String userVersion) {

    }

    public String getUrl() {
        return null;
    }

    /**
     * Always false; setActive does not change it.
     */
    public boolean isActive() {
        return false;
    }

    public void setActive(boolean active) {

    }

    public Endpoint getTargetInLineEndpoint() {
        return null;
    }

    public void setTargetInLineEndpoint(Endpoint endpoint) {

    }

    /**
     * Parameters are never stored: addParameter discards its input, so getParameters and
     * getParameter return null for any key.
     */
    public Map<String, Object> getParameters() {
        return null;
    }

    public Object getParameter(String key) {
        return null;
    }

    @Override
    public void addParameter(String propertyKey, Object propertyValue) {

    }

    public ArrayList<String> getTransports() {
        return null;
    }

    public void setExposedTransports(ArrayList<String> transports) {

    }

    @Override
    public boolean isAggregatePolicyPresent() {
        return false;
    }

    @Override
    public void setAggregatePolicyPresent(boolean isPolicyPresent) {

    }

    @Override
    public GatewayAPI getGatewayAPI() {
        return null;
    }

    public IEndpointHandler getEndPointHandler() {
        return null;
    }

    /**
     * Returns an empty array and never throws, despite the throws clause.
     */
    public String[] getGatewayEndpoints() throws Exception {
        return new String[0];
    }

    public int getTraceState() {
        return 0;
    }

    public void setTraceState(int traceState) {

    }

    /**
     * The policy scope and all three per-invoke sequences below are null for any MessageContext.
     */
    public PolicyScope getDefaultPolicyScope() {
        return null;
    }

    public RuntimeScope getScopeForCurrentInvoke(MessageContext ctx) {
        return null;
    }

    public IPolicySequence getInsequenceForCurrentInvoke(MessageContext ctx) {
        return null;
    }

    public IPolicySequence getOutsequenceForCurrentInvoke(MessageContext ctx) {
        return null;
    }

    public IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext ctx) {
        return null;
    }

    @Override
    public List<String> getEnforcedScopes() {
        return null;
    }

    /**
     * Neither validation method checks anything, so they return normally for any input.
     */
    public void validateResource(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation) throws Exception {

    }

    public void validateResourcePath(MessageContext context, ServiceFinderMatch finderMatch) throws Exception {

    }

    /**
     * Always reports that no service document was added.
     */
    public boolean serviceDocumentAdded(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation) throws Exception {
        return false;
    }

    public void setEndpointPrefix(String endpointPrefix) {

    }

    @Override
    public String getEndpointPrefix() {
        return null;
    }

    /**
     * The target in-line in, out and fault sequences are always null, and their setters ignore the
     * sequence passed in.
     */
    @Override
    public IPolicySequence getTargetInLineInSequence() {
        return null;
    }

    public void setTargetInLineInSequence(IPolicySequence inMediators) {

    }

    @Override
    public IPolicySequence getTargetInLineOutSequence() {
        return null;
    }

    public void setTargetInLineOutSequence(IPolicySequence outMediators) {

    }

    @Override
    public IPolicySequence getTargetInLineFaultSequence() {
        return null;
    }

    public void setTargetInLineFaultSequence(IPolicySequence faultMediators) {

    }

    /**
     * Identifier and resource ID are null for every subclass that does not override them.
     */
    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public String getResourceID() {
        return null;
    }

    public void checkOperationExists(MessageContext context, Path matchedResource, String incomingOperation) throws Exception {

    }

    /**
     * A fixed version string, not derived from any state.
     */
    @Override
    public String getApiVersion() {
        return "10.7";
    }

    public interface InternalServiceRequest {

    }

    public interface InternalServiceResponse {

    }
}
