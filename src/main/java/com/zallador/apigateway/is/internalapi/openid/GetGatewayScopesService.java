/*
 * Resolves the gateway scopes an identified application can reach. getRegisteredAPIScopes asks the
 * supplier context for the application's consuming API ids and can narrow them to one requested
 * API. For each API it builds lookup keys from the API entity id and its OAuth2 scope names, and
 * maps each key through the oAuth2Scopes reverse index to gateway scope ids. It then resolves each
 * id to a GatewayScope. The service entry points wrap that set in ServiceOutput, which turns each
 * scope into a GatewayScopeOutput and resolves its API scope ids to name and description pairs.
 * ExchangeIDTokenService calls the static lookup directly, without a request object.
 */
package com.zallador.apigateway.is.internalapi.openid;

import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.SupplierType;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.runtime.provider.service.internal.InternalService;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Defines a service {@link GetGatewayScopesService} to fetch the list of gateway scopes which are associated to registered application.
 * When API is passed as an argument, only associated scopes fetched against that specific API.
 */
public class GetGatewayScopesService
        extends InternalService<GetGatewayScopesService.ServiceInput, GetGatewayScopesService.ServiceOutput> {

    /**
     * Execute service method.
     *
     * @param identityContext Identity context of a caller.
     * @param supplierContext Supplier context.
     * @param apiId Api entity id for which scopes needs to return.
     * @return Collection of scopes associated to an application for a specified API.
     */
    public ServiceOutput executeService(IdentityContext identityContext, SupplierContext supplierContext, String apiId) {

        // The scopes are computed first, and the same supplier context goes to ServiceOutput so it
        // can resolve the API scope details of each one.
        return new ServiceOutput(getRegisteredAPIScopes(identityContext, supplierContext, apiId), supplierContext);
    }

    /**
     * Get the scopes only for the registered apis with the application via identity context.
     * @param identityContext The application identity context.
     * @param supplierContext The supplier context.
     * @param requiredApiId Id of the api for which scopes needs to return. It can be null
     * @return the scopes corresponding to the registered apis.
     */
    public static Set<GatewayScope> getRegisteredAPIScopes(IdentityContext identityContext, SupplierContext supplierContext, String requiredApiId) {
        Application application = identityContext.getIdentifiedApplication();
        // The default application stands for a caller with no identified application. Neither it
        // nor a null application has consuming APIs to look up, so the request is rejected as bad
        // instead of returning an empty set.
        if (application == null || application == IdentityContext.defaultApplication) {
            throw new BadRequestException("Application not identified");
        }

        // find all the APIs that are associated to a consumer
        @SuppressWarnings("unchecked")
        Collection<String> apiIds = supplierContext.getSupplier(NonGatewayEntitySupplierType.CONSUMING_APIS, Collection.class)
                .apply(application.getApplicationID());

        // if api id passed then keep only that API, if the application has it registered
        if (StringUtils.isNotBlank(requiredApiId)) {
            // Copying first keeps retainAll from changing the collection the supplier returned,
            // and turns a null result into an empty list.
            apiIds = new ArrayList<>(apiIds == null ? Collections.emptyList() : apiIds);
            // For example, ids [a1, a2] with requiredApiId a2 leave [a2], while a3 leaves [],
            // which the check below reports as not registered.
            apiIds.retainAll(Collections.singletonList(requiredApiId));
        }

        // An empty list here means either that the requested API is not registered with the
        // application or that the application has no APIs at all. Both cases raise
        // IllegalStateException, not BadRequestException.
        if (CollectionUtils.eitherNullOrEmpty(apiIds)) {
            if (StringUtils.isNotBlank(requiredApiId)) {
                throw new IllegalStateException(
                        "API with id: " + requiredApiId + " is not  registered with this application name: " + application.getName() + " id: "
                                + application.getApplicationID());
            }

            throw new IllegalStateException(
                    "No Apis are registered with this application name: " + application.getName() + " id: " + application.getApplicationID());
        }

        // from api, fetch all the scopes
        @SuppressWarnings("unchecked")
        Function<String, Collection> oauth2Scopes = supplierContext.getSupplier((SupplierType) (Object) ReverseIndexType.oAuth2Scopes, Collection.class);
        // Without the oAuth2Scopes reverse index, no OAuth2 scope name can be mapped to a gateway
        // scope id, so the lookup stops here.
        if (oauth2Scopes == null) {
            throw new IllegalStateException("No gateway scopes found");
        }

        // Both suppliers look entities up by id: apiSupplier turns an API id into a GatewayAPI,
        // and scopeSupplier turns a gateway scope id into a GatewayScope.
        Function<String, GatewayAPI> apiSupplier = supplierContext.getSupplier((SupplierType) (Object) GatewayEntityType.APIS, GatewayAPI.class);
        Function<String, GatewayScope> scopeSupplier = supplierContext.getSupplier((SupplierType) (Object) GatewayEntityType.GATEWAY_SCOPE, GatewayScope.class);

        // A set keeps a scope only once when two APIs or two OAuth2 scope names lead to equal
        // gateway scopes.
        Set<GatewayScope> result = new HashSet<>();

        for (String apiId : apiIds) {
            // Each key from getOAuth2Scopes is looked up in the reverse index. A key with no entry
            // returns null and is skipped.
            for (String oAuth2Scope : getOAuth2Scopes(apiSupplier.apply(apiId))) {
                @SuppressWarnings("unchecked")
                Collection scopes = oauth2Scopes.apply(oAuth2Scope);
                if (scopes == null) {
                    continue;
                }
                for (Object scope : scopes) {
                    // The reverse index holds ids as plain objects, so toString gives the key. An
                    // id that scopeSupplier cannot resolve adds null, and GatewayScopeOutput turns
                    // a null scope into an output with empty fields.
                    result.add(scopeSupplier.apply(scope.toString()));
                }
            }
        }

        return result;
    }

    /**
     * Builds the reverse-index keys for one API: its entity id first, then the OAuth2 scope name
     * of each of its legacy scopes. For example, API e1 with scopes named s1 and s2 yields [e1,
     * s1, s2]. A missing API yields an empty list, so the outer loop adds nothing for it.
     */
    private static List<String> getOAuth2Scopes(GatewayAPI api) {
        if (api == null) {
            return Collections.emptyList();
        }

        @SuppressWarnings("deprecation") List<Scope> oldScopes = api.getScopes();
        List<String> result = new ArrayList<>();
        result.add(api.getEntityId());
        result.addAll(oldScopes.stream().map(Scope::getoAuth2ScopeName).collect(Collectors.toList()));
        return result;
    }

    @Override
    public ServiceOutput executeService(ServiceInput input, IdentityContext identityContext, SupplierContext supplierContext) {
        // The apiId from the request is null when no ids were sent, which selects the scopes of
        // all registered APIs.
        return executeService(identityContext, supplierContext, input.getApiId());
    }

    @Override
    public Class<ServiceInput> getInputClass() {
        return ServiceInput.class;
    }

    public String getDescription() {
        return "GetGatewayScopes Service";
    }

    @Override
    public String getApiId() {
        return "getGatewayScopes";
    }

    @Override
    public String getApiName() {
        return "getGatewayScopes";
    }

    /** Output from the service */
    public static class ServiceOutput implements InternalServiceResponse {
        private final List<GatewayScopeOutput> gatewayScopes = new ArrayList<>();

        public ServiceOutput(Collection<GatewayScope> gatewayScopes, SupplierContext sc) {
            // Each scope becomes one output entry, in the iteration order of the collection passed
            // in.
            this.gatewayScopes.addAll(gatewayScopes.stream().map(s -> new GatewayScopeOutput(s, sc)).collect(Collectors.toList()));
        }

        public List<GatewayScopeOutput> getScopes() {
            return gatewayScopes;
        }
    }

    /** Input class for GetGatewayScopesService */
    public static class ServiceInput implements InternalServiceRequest {
        private String apiId;

        @SuppressWarnings("unused")
        public void setApiId(List<String> apiIds) {
            // Only the first supplied API id is kept. An empty list leaves apiId null, so the
            // scopes of all registered APIs are returned.
            this.apiId = CollectionUtils.isEmpty(apiIds) ? null : apiIds.get(0);
        }

        public String getApiId() {
            return apiId;
        }
    }

    /** Gateway scope output class for GetGatewayScopesService */
    public static class GatewayScopeOutput {
        private String id;
        private String scopeName;
        private String scopeDescription;
        private String audience;
        private List<ApiScopeOutput> apiScopes = new ArrayList<>();
        private List<GatewayScope.AuthServerScope> requiredAuthScopes = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public GatewayScopeOutput(GatewayScope scope, SupplierContext context) {
            // A null scope leaves every string field null and both lists empty.
            if (scope == null) {
                return;
            }

            this.id = scope.getId();
            this.scopeName = scope.getScopeName();
            this.scopeDescription = scope.getScopeDescription();
            this.audience = scope.getAudience();
            this.requiredAuthScopes = scope.getRequiredAuthScopes();

            // Each API scope id is resolved to an OAuth2Scope, and only the name and description
            // of its API scope are kept.
            for (String apiScopeId : scope.getApiScopes()) {
                OAuth2Scope oauth2Scope = context.getSupplier((SupplierType) (Object) GatewayEntityType.OAUTH2SCOPE, OAuth2Scope.class).apply(apiScopeId);

                // An id with no matching OAuth2Scope is skipped, so apiScopes can be shorter than
                // the scope's list of ids.
                if (oauth2Scope == null) {
                    continue;
                }

                this.apiScopes
                        .add(new ApiScopeOutput(oauth2Scope.getApiScope().getName(), oauth2Scope.getApiScope().getDesc()));
            }
        }

        public String getId() {
            return id;
        }

        public String getScopeName() {
            return scopeName;
        }

        public String getScopeDescription() {
            return scopeDescription;
        }

        public String getAudience() {
            return audience;
        }

        public List<ApiScopeOutput> getApiScopes() {
            return apiScopes;
        }

        public List<GatewayScope.AuthServerScope> getRequiredAuthScopes() {
            return requiredAuthScopes;
        }
    }

    /**
     * Api scope class.
     *
     */
    private static class ApiScopeOutput {
        private String scopeName;
        private String scopeDescription;

        /**
         * A plain name and description pair, exposed through getName and getDescription.
         */
        public ApiScopeOutput(String scopeName, String scopeDescription) {
            this.scopeName = scopeName;
            this.scopeDescription = scopeDescription;
        }

        public String getName() {
            return scopeName;
        }

        public String getDescription() {
            return scopeDescription;
        }
    }
}
