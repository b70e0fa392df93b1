/*
 * Adds OAuth2 strategies to every stored application and writes them, with their lookup entries,
 * into the destination gateway index. For each application found by a match-all search,
 * DefaultOAuth2StrategyHelper derives the strategies and their ids are stored on the application.
 * The updated application, one new document per strategy, and reverse-map entries for the
 * strategies, client id and JWT claims lookups are then written. Before the search, the static
 * secrets store used by PassmanSecret's deserializer is pointed at the migration password manager.
 * The default authorization server name comes from the activeOAuth2Server configuration document.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.base.ReverseMap;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.mediators.enforce.appfinders.AudienceMapper;
import com.zallador.pg.mediators.enforce.appfinders.ClientIdMapper;
import com.zallador.pg.mediators.enforce.appfinders.JWTClaimsMapper;
import com.zallador.pg.security.IPasswordManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationStrategyMigrationHandler extends Handler {

    static Logger logger = LogManager.getLogger(OAuth2ScopeMigrationHandler.class);

    private boolean handlerEnabled;

    @Override
    public boolean isHandlerEnabled() {
        return handlerEnabled;
    }

    @Override
    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    /**
     * Builds a lookup from strategy entity id to the first strategy in the list with that id, or
     * null when none matches. The mappers get it so they resolve ids against the list just derived
     * for one application rather than against the datastore.
     */
    private Function<String, BaseStrategy> getStrategySupplier (List<BaseStrategy> strategies) {
        return id -> {
            Optional<BaseStrategy> strategy = strategies.stream().filter(s -> s.getEntityId().equals(id)).findFirst();
            return strategy.isPresent() ? strategy.get() : null;
        };
    }

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        GatewayQuery.RootQuery.RootQueryBuilder<Application> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<Application> rootQuery = rootQueryBuilder
                .withQuery(new GatewayQuery.MatchAllQuery())
                .build();
        IPasswordManager passwordManager = APIGatewayAssetsMigrationHandler.getPasswordManager(context);
        // Runs before the search so that documents read afterwards use this password manager for
        // their secrets.
        initPassmanStore(passwordManager);
        List<Application> applications = MigrationHandlersUtil.searchESDocuments(context, "applications", rootQuery, Application.class);
        ElasticsearchClient esClient = context.getEsClient();
        // The same "gateway_" prefix is built in saveReverseMapEntries and getDefaultAuthServer,
        // so all three must stay in step.
        String gatewayESIndex = "gateway_" + context.getDestESIndex();
        String defaultAuthServer = getDefaultAuthServer(context);
        DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
        ObjectMapper objectMapper = new ObjectMapper();
        // Shared across the loop, while the client id and JWT claims maps are rebuilt per
        // application because their mappers capture that application's strategy list.
        IReverseMap<Application> strategiesMap = ReverseMapFactory.getInstance()
                .getReverseMap(ReverseIndexType.strategies);
        for (Application app : applications) {
            List<BaseStrategy> strategies = helper.migrateOAuth2(app, defaultAuthServer, () -> passwordManager);
            // Ids are collected into a set, so strategies sharing an id leave a single entry.
            app.setAuthStrategyIds(strategies.stream().map(s -> s.getEntityId()).collect(Collectors.toSet()));
            esClient.updateDocument(gatewayESIndex, "applications",
                    app.getEntityId(), objectMapper.writeValueAsString(app), false);
            for (BaseStrategy strategy : strategies) {
                esClient.createDocument(gatewayESIndex, "strategies", strategy.getEntityId(),
                        objectMapper.writeValueAsString(strategy), false);
            }
            // Reverse-map entries are written after the application and its strategies, all with
            // refresh off.
            saveReverseMapEntries(strategiesMap, app, context);
            ClientIdMapper clientIdMapper = new ClientIdMapper(getStrategySupplier(strategies));
            saveReverseMapEntries(new ReverseMap(ReverseIndexType.clientId, clientIdMapper), app, context);
            // Both the client id mapper and the audience mapper resolve ids through lookups over
            // the same per-application strategy list.
            saveReverseMapEntries(new ReverseMap(ReverseIndexType.jwtClaims,
                    new JWTClaimsMapper(clientIdMapper, new AudienceMapper(getStrategySupplier(strategies)))),
                    app, context);
        }
        // Reached only when every application was written; any exception leaves execute with the
        // status untouched.
        status.setSuccess(true);
    }

    /**
     * Creates one "reversemaps" document per entry the map derives for the application, using the
     * entry's own id as the document id; an empty collection writes nothing.
     */
    private void saveReverseMapEntries(IReverseMap<Application> reverseMap, Application application, MigrationContext context) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        String gatewayESIndex = "gateway_" + context.getDestESIndex();
        ObjectMapper objectMapper = new ObjectMapper();
        Collection<ReverseMapEntry> entries = reverseMap.getReverseMapEntries(application.getEntityId(), application);
        for (ReverseMapEntry entry : entries) {
            esClient.createDocument(gatewayESIndex, "reversemaps", entry.getEntityId(),
                    objectMapper.writeValueAsString(entry), false);
        }
    }

    /**
     * Returns "local" when no activeOAuth2Server configuration exists; otherwise returns its
     * "aliasName" property, which is null when the property is absent.
     */
    private String getDefaultAuthServer(MigrationContext context) throws IOException {
        Configuration configuration = context.getEsClient().getDocument("gateway_" + context.getDestESIndex(), "configurations",
                "activeOAuth2Server", Configuration.class);
        if (configuration == null) {
            return "local";
        }
        return (String) configuration.getProperties().get("aliasName");
    }

    /**
     * No dependent files are declared, and callers receive null rather than an empty list.
     */
    @Override
    public List<String> getDependentFiles() {
        return null;
    }

    @Override
    public void setDependentFiles(List<String> dependentFiles) {
    }

    /**
     * The assignment is static, so it affects every later use of the deserializer; each thread
     * lazily gets its own PassmanStore whose reader, writer and cleaner all wrap the same password
     * manager.
     */
    private void initPassmanStore(IPasswordManager passwordManager) {
        PassmanSecret.PassmanSecretDeserializer.secretsStore =
                ThreadLocal.withInitial(() -> new PassmanStore(new PassmanStore.PassmanStoreReader(passwordManager),
                        new PassmanStore.PassmanStoreWriter(passwordManager),
                        new PassmanStore.PassmanStoreCleaner(passwordManager)));
    }
}
