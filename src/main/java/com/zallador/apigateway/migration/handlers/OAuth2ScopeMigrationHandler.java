/*
 * Reads every API document from "apis" and every ScopeData from "oauth2scopedata", then, for each
 * scope an API exposes that has a ScopeData of the same name, writes an OAuth2Scope, a
 * GatewayScope and that scope's reverse-map entries straight into the destination "gateway_"
 * index. Each API contributes its whole-API scope first, then its own scopes. Each GatewayScope is
 * tied to every external authorization server alias plus "local". The thread-local secrets store
 * for PassmanSecret deserialization is installed before any document is read. Any exception leaves
 * execute without setting success.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.base.ReverseMap;
import com.zallador.apigateway.core.security.OAuth2ScopeMapper;
import com.zallador.apigateway.core.security.OAuth2ScopeNameMapper;
import com.zallador.apigateway.core.security.ResourceURIMapper;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.security.IPasswordManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This handlers fetches all the existing OAuth2 scopes, used in the APIs.
 * For each scope creates:
 * * OAuth2Scope
 * * GatewayScope
 * * ReverseMapEntry
 */
public class OAuth2ScopeMigrationHandler extends Handler {
    static Logger logger = LogManager.getLogger(OAuth2ScopeMigrationHandler.class);
    private boolean handlerEnabled;

    @Override
    public boolean isHandlerEnabled() {
        return this.handlerEnabled;
    }

    @Override
    public void setHandlerEnabled(boolean enabled) {
        this.handlerEnabled = enabled;
    }

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        initPassmanStore(context.getPasswordManager());

        // Get all APIs
        GatewayQuery.RootQuery.RootQueryBuilder<BaseGatewayAPI> rootQueryBuilder =
                new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<BaseGatewayAPI> rootQuery =
                rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        List<BaseGatewayAPI> apis = MigrationHandlersUtil.searchESDocuments(context, "apis", rootQuery, BaseGatewayAPI.class);

        logger.info("Total number of apis are: " + apis.size());
        status.addConsoleLog("Number of APIs " + apis.size());
        // get the source scopes
        GatewayQuery.RootQuery.RootQueryBuilder<ScopeData> scopeDataRootQueryBuilder =
                new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<ScopeData> rootScopeDataQuery =
                scopeDataRootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        // get existing scopes
        List<ScopeData> scopeDataList = MigrationHandlersUtil.searchESDocuments(context, "oauth2scopedata", rootScopeDataQuery, ScopeData.class);
        // Keys are scope names. Two ScopeData with the same name make toMap throw
        // IllegalStateException, so execute fails before any document is written.
        Map<String, ScopeData> scopeDataMap = scopeDataList.stream().collect(Collectors.toMap(ScopeData::getName, s -> s));

        ElasticsearchClient esClient = context.getEsClient();
        // Every document below goes to "gateway_" plus the destination index name; a destination
        // of "default" gives "gateway_default".
        String gatewayESIndex = "gateway_" + context.getDestESIndex();
        ObjectMapper objectMapper = new ObjectMapper();

        // get the alias list for the external authorization servers
        Collection<String> authServerAliases = getAllAuthServers(context);

        // Create Data
        for (BaseGatewayAPI<?> api : apis) {
            // getOAuth2ScopeNames always yields the whole-API scope first, keyed by the API entity
            // id, followed by the API's own scopes.
            for (OAuth2Scope.ApiScope apiScope : getOAuth2ScopeNames(api)) {
                ScopeData scopeData = scopeDataMap.get(apiScope.getoAuth2ScopeName());
                // Scopes with no ScopeData of the same name are skipped, and nothing is written
                // for them.
                if (scopeData == null) {
                    continue;
                }

                // Id and name both come from the ScopeData name. The description falls back to a
                // "%name%=" value, and those values are then dropped: values ["read",
                // "%name%=Orders"] with no description give description "Orders" and values
                // ["read"].
                OAuth2Scope oAuth2Scope = new OAuth2Scope.Builder()
                        // descriptions may be stored as an extra value (%name%=)
                        .withDescription(getDescription(scopeData))
                        .withName(scopeData.getName())
                        .withApiScope(apiScope)
                        .withId(scopeData.getName())
                        .withValues(scopeData.getValues() == null ?
                                Collections.<String>emptyList() : filterDescription(scopeData.getValues()))
                        .build();
                // create the document directly
                esClient.createDocument(gatewayESIndex, "oauth2scopes", oAuth2Scope.getEntityId(), objectMapper.writeValueAsString(oAuth2Scope), false);

                // Unlike the OAuth2Scope, this description is the raw ScopeData description with
                // no "%name%=" fallback. Each alias from getAllAuthServers becomes one
                // AuthServerScope that pairs the alias with this scope name.
                GatewayScope gatewayScope = new GatewayScope.Builder()
                        .withScopeDescription(scopeData.getDescription())
                        // the name is the actual scope name, not the display name
                        .withScopeName(apiScope.getoAuth2ScopeName())
                        // for migration we will just have one api scope
                        .withApiScopes(Collections.singletonList(apiScope.getoAuth2ScopeName()))
                        // add this scope to all the external authorization server
                        .withRequiredAuthScopes(authServerAliases.stream().map(alias ->
                                new GatewayScope.AuthServerScope(alias, apiScope.getoAuth2ScopeName())).collect(Collectors.toList()))
                        .build();
                // create the document directly
                esClient.createDocument(gatewayESIndex, "gatewayscopes", gatewayScope.getEntityId(), objectMapper.writeValueAsString(gatewayScope), false);

                // save all the different reverse map entries
                saveReverseMapEntries(new ReverseMap<GatewayScope>(ReverseIndexType.resourceUris,
                        new ResourceURIMapper(getOAuth2ScopeSupplier(oAuth2Scope))), gatewayScope, context);
                // Besides the resource-URI entries above, the same GatewayScope is also indexed by
                // OAuth2 scope and by scope name. Each call writes whatever entries its mapper
                // derives.
                saveReverseMapEntries(new ReverseMap<GatewayScope>(ReverseIndexType.oAuth2Scopes,
                        new OAuth2ScopeMapper()), gatewayScope, context);
                saveReverseMapEntries(new ReverseMap<GatewayScope>(ReverseIndexType.oAuth2ScopeName,
                        new OAuth2ScopeNameMapper()), gatewayScope, context);
            }
        }

        // Reached only when every API was processed. An exception from any search or write
        // propagates out, and success is never set here.
        status.setSuccess(true);
    }

    /**
     * Return all the authorization servers registered in the gw
     *
     * @param context the migration context
     * @return all the authorization server aliases
     */
    private Collection<String> getAllAuthServers(MigrationContext context) throws IOException {
        // Fetches every alias document regardless of type; the authorization server aliases are
        // picked out of this list below.
        Collection<Alias> aliases = context.getEsClient().searchDocuments(
                "gateway_" + context.getDestESIndex(),
                "aliases",
                GatewayQueryHelper.buildGetAllQuery(), -1,-1, Alias.class).getEntities();
        // With no aliases at all the result holds only the local authorization server.
        if (aliases == null || aliases.isEmpty()) {
            return Collections.singletonList("local");
        }
        // Only aliases of type authServerAlias contribute their names. The set removes duplicates
        // and has no defined order: aliases A (authServerAlias), B (another type) and a second A
        // yield {A, local}. If no alias qualifies, the result is just {local}.
        List<String> names = aliases.stream().filter(alias -> alias.getType() == AliasType.authServerAlias).map(alias -> alias.getName()).collect(Collectors.toList());
        Set<String> nameSet = new HashSet<>(names);
        // add the local authorization server too
        nameSet.add("local");
        return nameSet;
    }

    /**
     * This method is used to create supplier for a given oAuth2 scope
     *
     * @param oAuth2Scope the given scope
     * @return Returns the given scope, only if its name equals the requested scope name
     */
    private Function<String, OAuth2Scope> getOAuth2ScopeSupplier(OAuth2Scope oAuth2Scope) {
        // The returned function is passed to ResourceURIMapper. It resolves only an exact,
        // case-sensitive match on this scope's name and yields null for any other name.
        return apiScope -> {
            if (oAuth2Scope.getName().equals(apiScope)) {
                return oAuth2Scope;
            }
            return null;
        };
    }


    private void saveReverseMapEntries(IReverseMap<GatewayScope> reverseMap,
                                       GatewayScope gatewayScope, MigrationContext context) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        String gatewayESIndex = "gateway_" + context.getDestESIndex();
        ObjectMapper objectMapper = new ObjectMapper();

        // The map's mapper derives the entries from the GatewayScope and its entity id, and each
        // entry is written under its own entity id.
        Collection<ReverseMapEntry> entries = reverseMap.getReverseMapEntries(gatewayScope.getEntityId(), gatewayScope);

        for (ReverseMapEntry entry : entries)
            esClient.createDocument(gatewayESIndex, "reversemaps", entry.getEntityId(), objectMapper.writeValueAsString(entry), false);
    }

    /**
     * Precedence: the stored description; else the first value starting with "%name%=", with those
     * 7 characters removed ("%name%=Orders API" gives "Orders API"); else null.
     */
    private String getDescription(ScopeData scopeData) {
        if (scopeData.getDescription() != null) {
            return scopeData.getDescription();
        }
        if (scopeData.getValues() == null) {
            return null;
        }

        for (String value : scopeData.getValues()) {
            if (value.startsWith("%name%=")) {
                return value.substring(7, value.length());
            }
        }

        return null;
    }

    /**
     * Keeps every value except "%name%=" entries, in their original order. A null array gives an
     * empty list.
     */
    private List<String> filterDescription(String[] values) {
        List<String> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (String v : values) {
            if (!v.startsWith("%name%=")) {
                result.add(v);
            }
        }

        return result;
    }

    /**
     * Get the different OAuth2 scope names from the API
     *
     * @param api to get the names from
     * @return a list of scope names
     */
    private List<OAuth2Scope.ApiScope> getOAuth2ScopeNames(BaseGatewayAPI<?> api) {
        // The whole-API entry is migrated only if some ScopeData is named exactly as the API
        // entity id, because execute looks ScopeData up by OAuth2 scope name.
        List<OAuth2Scope.ApiScope> result = new ArrayList<>();

        // add the default first - the scope covering the complete API, named by the API id
        result.add(new OAuth2Scope.ApiScope("API Scope", "The complete API", api.getEntityId()));

        if (api.getScopes() != null) {
            // Each API scope keeps its name, description and OAuth2 scope name. The OAuth2 scope
            // name is the key that execute looks up in the ScopeData map.
            result.addAll(api.getScopes().stream().map(s -> {
                return new OAuth2Scope.ApiScope(s.getName(), s.getDescription(), s.getoAuth2ScopeName());
            }).collect(Collectors.toList()));
        }

        return result;
    }

    /**
     * Returns null for the dependent files, and setDependentFiles ignores its argument.
     */
    @Override
    public List<String> getDependentFiles() {
        return null;
    }

    @Override
    public void setDependentFiles(List<String> fileList) {

    }

    /**
     * Replaces the static thread-local on every run. Each thread that reads it lazily builds its
     * own PassmanStore, and the store's reader, writer and cleaner all use the given password
     * manager.
     */
    private void initPassmanStore(IPasswordManager passwordManager) {
        PassmanSecret.PassmanSecretDeserializer.secretsStore = ThreadLocal.withInitial(() -> {
            return new PassmanStore(
                    new PassmanStore.PassmanStoreReader(passwordManager),
                    new PassmanStore.PassmanStoreWriter(passwordManager),
                    new PassmanStore.PassmanStoreCleaner(passwordManager));
        });
    }


}
