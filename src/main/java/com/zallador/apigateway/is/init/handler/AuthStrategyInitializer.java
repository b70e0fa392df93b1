/*
 * Runs once per tenant to move stored authentication secrets into masked form and records when
 * that work is done. initialize derives the tenant index name, the masked-store writer and a run
 * timestamp, then calls maskSecrets. maskSecrets stops if the status document already exists or if
 * neither the strategies type nor the OAuth2 client-registration type holds any documents.
 * Otherwise it selects scoped strategies, OAuth2 HS strategies and client registrations whose
 * secret is not yet the asterisk placeholder. It writes a Base64 backup of every selected secret
 * before rewriting any entity, and writes the status document last.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2HSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;
import com.zallador.apigateway.persistence.query.GatewayQuery.MatchAllQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery.RootQueryBuilder;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MaskStrategies handler.
 */
public class AuthStrategyInitializer implements Initializer {

    private static final PGLoggingResources LOG_RES =
        new PGLoggingResources(AuthStrategyInitializer.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Injected by Spring, so it is null until the bean is wired; every read, update and scroll in
     * this class goes through it.
     */
    @Autowired
    private ElasticsearchClient elasticsearchClient;

    @Autowired
    private TenantInfoProvider tenantInfoProvider;

    /**
     * MessageFormat pattern: {0} is replaced by the tenant id, so tenant "t1" gives "gateway_t1".
     */
    private static final String ES_GATEWAY_INDEX_FORMAT = "gateway_{0}";

    /**
     * Set in init from the tenant id; all documents this class reads or writes live under this
     * index.
     */
    private String gatewayIndexName;
    /**
     * Always "internalsettings" after init; the document type that holds the status and the three
     * backup maps.
     */
    private String internalSettings;
    /**
     * Prefix joined with "Status" or one of the three backup suffixes to form internal document
     * ids, such as "maskStrategiesStatus".
     */
    private static final String ES_MASK_STRATEGIES_DOC_PREFIX = "maskStrategies";
    private static final String SCOPED_STRATEGY_BACKUP = "ScopedStrategyBackup";
    private static final String OAUTH2_HSA_STRATEGY_BACKUP = "Oauth2HSAStrategyBackup";
    private static final String CLIENT_REGN_BACKUP = "ClientRegnBackup";

    private static final String STRATEGIES = "strategies";
    private static final String OAUTH2_CLIENT_REGN = "oauth2clientregistration";

    /**
     * Writer of the masked store; each writeSecret call in the mask methods receives it.
     */
    private SecretsStore.Writer writer;

    /**
     * Timestamp in yyyyMMddHHmmss form, fixed once per run, so every backup key written in one run
     * shares the same prefix.
     */
    private String processTime;

    private ObjectMapper objectMapper;


    /**
     * Entry point. init must run before maskSecrets because maskSecrets reads the index name,
     * writer, timestamp and mapper that init sets.
     */
    @Override
    public void initialize() throws RuntimeException {
        init();
        maskSecrets();
    }

    private void init() {
        this.gatewayIndexName = getGatewayIndexForTenant();
        this.internalSettings = "internalSettings".toLowerCase();
        // Taken from the static masked store once and reused for every secret masked in this run.
        this.writer = PassmanStore.maskedStore.getWriter();
        Date date = Calendar.getInstance().getTime();
        // Fourteen digits with no separators, so backup keys from different runs sort by time as
        // plain strings.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        this.processTime = dateFormat.format(date);
        this.objectMapper = new ObjectMapper();

    }

    /**
     * Computes gateway ElasticSearch Index from tenant info.
     *
     * @return Index for tenant
     */
    private String getGatewayIndexForTenant() {
        return MessageFormat.format(ES_GATEWAY_INDEX_FORMAT, tenantInfoProvider.getTenantId());
    }

    /**
     * Fixed order: check done, check data, select all three kinds, back up all three, mask all
     * three, then mark done. Because the status document is written only after every update
     * succeeds, a failure partway leaves it missing, and the next start runs the whole pass again.
     * Already masked entities are then filtered out by the placeholder check.
     */
    private void maskSecrets() {
        try {
            // Re-running after success is a no-op, because the status document is the only marker
            // of a completed pass.
            if (maskedAlready()) {
                return;
            }
            // An empty tenant gets no status document either, so the check runs again on every
            // start until data appears.
            if (!dataExists()) {
                return;
            }
            LOG_RES.logger().infoString("103 MaskStrategies : starting ....");
            List<ScopedBaseStrategy> scopedStrategies = getApplicableScopedStrategies();
            LOG_RES.logger().infoString(
                "103 MaskStrategies : Number of applicable scoped strategies : "
                    + scopedStrategies.size());

            // Backups go first so that each original secret is already saved before the masked
            // version of its entity overwrites it.
            backupScopedStrategyData(scopedStrategies);

            List<OAuth2HSAuthStrategy> oauth2HSAStrategies = getApplicableOAuth2HSAStrategies();
            LOG_RES.logger().infoString(
                "103 MaskStrategies : Number of applicable oauth2 HSA strategies : "
                    + oauth2HSAStrategies.size());
            backupOAuth2HSAStrategyData(oauth2HSAStrategies);

            List<ClientRegistration> clientRegistrations = getApplicableClientRegns();
            LOG_RES.logger().infoString(
                "103 MaskStrategies : Number of applicable clientRegistrations : "
                    + clientRegistrations.size());
            backupClientRegistrationData(clientRegistrations);

            maskScopedStrategySecrets(scopedStrategies);

            maskOAuth2HSAStrategySecrets(oauth2HSAStrategies);

            maskClientRegistrationSecrets(clientRegistrations);

            // Serialized by Jackson to {"status":"processed"}; only the document's existence is
            // checked by maskedAlready, not this value.
            Map<String, String> maskStrategyStatus = new HashMap<String, String>();
            maskStrategyStatus.put("status", "processed");

            elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, ES_MASK_STRATEGIES_DOC_PREFIX + "Status",
                objectMapper.writeValueAsString(maskStrategyStatus), true);
            LOG_RES.logger().infoString("103 MaskStrategies : completed.");

        } catch (Exception e) {
            // Every failure is logged here and swallowed, so initialize never throws because of
            // masking and startup goes on.
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }

    }

    /**
     * True only when the status document is present in the internal settings location; any
     * IOException goes up to the catch in maskSecrets.
     */
    private boolean maskedAlready() throws IOException {
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings, "_doc",
            ES_MASK_STRATEGIES_DOC_PREFIX + "Status")) {
            return true;
        }
        return false;
    }

    /**
     * Scans both the strategies type and the client-registration type in full, paging by 1000, and
     * returns true if either has at least one document. The second scan runs even when the first
     * already found data.
     */
    private boolean dataExists() throws Exception {
        boolean dataExists = false;
        RootQuery.RootQueryBuilder<BaseStrategy> rootQueryBuilder = new RootQueryBuilder<>();
        RootQuery<BaseStrategy> rootQuery = rootQueryBuilder.withQuery(new MatchAllQuery()).build();
        List<BaseStrategy> strategies =
            getDocumentsFromES(gatewayIndexName, STRATEGIES, rootQuery, BaseStrategy.class, 1000);
        if (!strategies.isEmpty()) {
            dataExists = true;
        }
        RootQuery.RootQueryBuilder<ClientRegistration> rootQueryBuilder2 = new RootQueryBuilder<>();
        RootQuery<ClientRegistration> rootQuery2 = rootQueryBuilder2.withQuery(new MatchAllQuery()).build();
        List<ClientRegistration> clientRegistrations =
            getDocumentsFromES(gatewayIndexName, OAUTH2_CLIENT_REGN, rootQuery2, ClientRegistration.class, 1000);
        if (!clientRegistrations.isEmpty()) {
            dataExists = true;
        }
        return dataExists;
    }

    /**
     * Returns scoped strategies whose client registration, client secret and masked view are all
     * non-null and whose view differs from the asterisk placeholder. Nulls at any level simply
     * exclude the strategy rather than failing.
     */
    private List<ScopedBaseStrategy> getApplicableScopedStrategies() throws Exception {
        RootQuery.RootQueryBuilder<BaseStrategy> rootQueryBuilder = new RootQueryBuilder<>();
        RootQuery<BaseStrategy> rootQuery = rootQueryBuilder.withQuery(new MatchAllQuery()).build();
        List<BaseStrategy> strategies =
            getDocumentsFromES(gatewayIndexName, STRATEGIES, rootQuery, BaseStrategy.class, 1000);
        // Each selection method runs its own full scan of the index, so the three lists reflect
        // the index at slightly different moments.
        return strategies.stream()
            .filter(strategy -> strategy instanceof ScopedBaseStrategy)
            .map(strategy -> (ScopedBaseStrategy) strategy)
            .filter(scopedBaseStrategy -> scopedBaseStrategy.getClientRegistration() != null
                && scopedBaseStrategy.getClientRegistration().getClientSecret() != null
                && scopedBaseStrategy.getClientRegistration().getClientSecret().getXRAYView() != null
                && !scopedBaseStrategy.getClientRegistration().getClientSecret().getXRAYView()
                .equals("********************************"))
            .collect(Collectors.toList());
    }

    /**
     * For each strategy, writeSecret hands the secret to the masked-store writer. The whole entity
     * is then serialized and upserted by its entity id while a setter bound to the masked store is
     * open.
     */
    private void maskScopedStrategySecrets(List<ScopedBaseStrategy> strategies) throws Exception {
        for (ScopedBaseStrategy scopedBaseStrategy : strategies) {
            scopedBaseStrategy.getClientRegistration().getClientSecret().writeSecret(writer);
            // try-with-resources closes the setter even when updateDocument or serialization
            // throws, so the masked-store scope never outlives this block.
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                elasticsearchClient.updateDocument(gatewayIndexName, STRATEGIES, scopedBaseStrategy.getEntityId(),
                    objectMapper.writeValueAsString(scopedBaseStrategy), true);
            }
            LOG_RES.logger().infoString("103 MaskStrategies : updated scoped strategy with strategyId : "
                + scopedBaseStrategy.getEntityId());
        }
    }

    /**
     * Builds one map from earlier runs' entries plus this run's entries and writes it back whole.
     * The key is processTime, a dot and the strategy id, and the value is the encoded secret.
     */
    private void backupScopedStrategyData(List<ScopedBaseStrategy> strategies) throws Exception {
        Map<String, String> strategyBackupData = new HashMap<String, String>();
        // Loading the old map first keeps backups from previous runs; only a key with the same
        // timestamp and id would be replaced.
        strategyBackupData.putAll(getExistingScopedStrategyBackupData());
        for (ScopedBaseStrategy scopedBaseStrategy : strategies) {
            String secret = null;
            // The plain secret is read while a setter for the unmasked store is open, and that
            // scope ends before the value is encoded.
            try (PassmanSecret.SecretsStoreSetter ss =
                new PassmanSecret.SecretsStoreSetter(PassmanStore.unMaskedStore)) {
                secret = scopedBaseStrategy.getClientRegistration().getClientSecret().getSecret();
            }
            // A null secret is still recorded, as the literal "NULL_VALUE", so every selected
            // strategy gets a backup entry.
            if (secret == null) {
                secret = "NULL_VALUE";
            }
            // For "abc", the last character is prepended to give "cabc", which Base64-encodes to
            // "Y2FiYw==". An empty secret skips this step and encodes to an empty string, and
            // "NULL_VALUE" becomes "ENULL_VALUE".
            if (secret.length() > 0) {
                // prepend the last character before encoding
                secret = secret.substring(secret.length() - 1) + secret;
            }
            String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
            strategyBackupData.put(processTime + "." + scopedBaseStrategy.getId(), encodedSecret);
        }
        LOG_RES.logger().infoString(
            "103 MaskStrategies : scoped strategy backup data : \n"
                + strategyBackupData.keySet());
        // The full merged map replaces the backup document in one upsert; only the keys are logged
        // above, not the encoded values.
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings,
            ES_MASK_STRATEGIES_DOC_PREFIX + SCOPED_STRATEGY_BACKUP,
            objectMapper.writeValueAsString(strategyBackupData), true);
    }

    /**
     * Returns the stored scoped-strategy backup map, or a new empty map when the document is
     * absent or reads back as null, so callers can always call putAll on it.
     */
    private Map<String, String> getExistingScopedStrategyBackupData() throws IOException {
        Map<String, String> existingStrategyBackupData = null;
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings, "_doc",
            ES_MASK_STRATEGIES_DOC_PREFIX + SCOPED_STRATEGY_BACKUP)) {
            existingStrategyBackupData = elasticsearchClient.getDocument(gatewayIndexName, internalSettings,
                ES_MASK_STRATEGIES_DOC_PREFIX + SCOPED_STRATEGY_BACKUP, Map.class);
        }
        if (existingStrategyBackupData == null) {
            existingStrategyBackupData = new HashMap<String, String>();
        }
        return existingStrategyBackupData;
    }

    /**
     * Keeps OAuth2 HS strategies whose JWT strategy is a JWTHSAuthStrategy with a non-null secret
     * and masked view, and whose view is not the asterisk placeholder.
     */
    private List<OAuth2HSAuthStrategy> getApplicableOAuth2HSAStrategies() throws Exception {
        RootQuery.RootQueryBuilder<BaseStrategy> rootQueryBuilder = new RootQueryBuilder<>();
        RootQuery<BaseStrategy> rootQuery = rootQueryBuilder.withQuery(new MatchAllQuery()).build();
        List<BaseStrategy> strategies =
            getDocumentsFromES(gatewayIndexName, STRATEGIES, rootQuery, BaseStrategy.class, 1000);
        return strategies.stream()
            .filter(strategy -> strategy instanceof OAuth2HSAuthStrategy)
            .map(strategy -> (OAuth2HSAuthStrategy) strategy)
            .filter(oauth2HSAStrategy -> oauth2HSAStrategy.getJwtAuthStrategy() != null
                && oauth2HSAStrategy.getJwtAuthStrategy() instanceof JWTHSAuthStrategy
                && oauth2HSAStrategy.getJwtAuthStrategy().getSecret() != null
                && oauth2HSAStrategy.getJwtAuthStrategy().getSecret().getXRAYView() != null
                && !oauth2HSAStrategy.getJwtAuthStrategy()
                .getSecret().getXRAYView().equals("********************************")
            )
            .collect(Collectors.toList());
    }

    /**
     * Same sequence as the scoped case, but the secret masked is the JWT strategy's secret, and
     * the strategy is upserted by its entity id.
     */
    private void maskOAuth2HSAStrategySecrets(List<OAuth2HSAuthStrategy> strategies) throws Exception {
        for (OAuth2HSAuthStrategy oauth2HSAStrategy : strategies) {
            oauth2HSAStrategy.getJwtAuthStrategy().getSecret().writeSecret(writer);
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                elasticsearchClient.updateDocument(gatewayIndexName, STRATEGIES, oauth2HSAStrategy.getEntityId(),
                    objectMapper.writeValueAsString(oauth2HSAStrategy), true);

            }
            LOG_RES.logger().infoString("103 MaskStrategies"
                + " : updated oauth2 HSA strategy with strategyId : "
                + oauth2HSAStrategy.getEntityId());
        }
    }

    /**
     * Mirrors the scoped-strategy backup: merge the existing map, read each JWT secret under the
     * unmasked store, substitute "NULL_VALUE" for null, prefix the last character, Base64-encode,
     * and key the result by processTime and strategy id.
     */
    private void backupOAuth2HSAStrategyData(List<OAuth2HSAuthStrategy> strategies) throws Exception {
        Map<String, String> strategyBackupData = new HashMap<String, String>();
        strategyBackupData.putAll(getExistingOAuth2HSAStrategyBackupData());
        for (OAuth2HSAuthStrategy oauth2HSAStrategy : strategies) {
            String secret = null;
            try (PassmanSecret.SecretsStoreSetter ss =
                new PassmanSecret.SecretsStoreSetter(PassmanStore.unMaskedStore)) {
                secret = oauth2HSAStrategy.getJwtAuthStrategy().getSecret().getSecret();
            }
            if (secret == null) {
                secret = "NULL_VALUE";
            }
            if (secret.length() > 0) {
                // prepend the last character before encoding
                secret = secret.substring(secret.length() - 1) + secret;
            }
            String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
            strategyBackupData.put(processTime + "." + oauth2HSAStrategy.getId(), encodedSecret);
        }
        LOG_RES.logger().infoString(
            "103 MaskStrategies : oauth2 HSA strategy backup data : \n"
                + strategyBackupData.keySet());
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings,
            ES_MASK_STRATEGIES_DOC_PREFIX + OAUTH2_HSA_STRATEGY_BACKUP,
            objectMapper.writeValueAsString(strategyBackupData), true);

    }

    /**
     * Same fallback as the scoped version: an absent or null document yields an empty mutable map.
     */
    private Map<String, String> getExistingOAuth2HSAStrategyBackupData() throws IOException {
        Map<String, String> existingStrategyBackupData = null;
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings, "_doc",
            ES_MASK_STRATEGIES_DOC_PREFIX + OAUTH2_HSA_STRATEGY_BACKUP)) {
            existingStrategyBackupData = elasticsearchClient.getDocument(gatewayIndexName, internalSettings,
                ES_MASK_STRATEGIES_DOC_PREFIX + OAUTH2_HSA_STRATEGY_BACKUP, Map.class);
        }
        if (existingStrategyBackupData == null) {
            existingStrategyBackupData = new HashMap<String, String>();
        }
        return existingStrategyBackupData;
    }


    /**
     * Client registrations are selected from their own type. Only those with a non-null secret and
     * masked view that differs from the asterisk placeholder are kept.
     */
    private List<ClientRegistration> getApplicableClientRegns() throws Exception {
        RootQuery.RootQueryBuilder<ClientRegistration> rootQueryBuilder = new RootQueryBuilder<>();
        RootQuery<ClientRegistration> rootQuery = rootQueryBuilder.withQuery(new MatchAllQuery()).build();
        List<ClientRegistration> clientRegistrations =
            getDocumentsFromES(gatewayIndexName, OAUTH2_CLIENT_REGN, rootQuery, ClientRegistration.class, 1000);
        return clientRegistrations.stream()
            .filter(clientRegistration -> clientRegistration.getClientSecret() != null
                && clientRegistration.getClientSecret().getXRAYView() != null
                && !clientRegistration.getClientSecret().getXRAYView().equals("********************************"))
            .collect(Collectors.toList());
    }

    /**
     * Registrations are upserted by client id rather than entity id, so the document id used here
     * must match the one the registrations were stored under.
     */
    private void maskClientRegistrationSecrets(List<ClientRegistration> clientRegistrations) throws Exception {
        for (ClientRegistration clientRegistration : clientRegistrations) {
            clientRegistration.getClientSecret().writeSecret(writer);
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                elasticsearchClient.updateDocument(gatewayIndexName, OAUTH2_CLIENT_REGN, clientRegistration.getClientId(),
                    objectMapper.writeValueAsString(clientRegistration), true);
            }
            LOG_RES.logger().infoString("103 MaskStrategies"
                + " : updated " + OAUTH2_CLIENT_REGN + " with clientId : "
                + clientRegistration.getClientId());
        }
    }


    /**
     * Same encoding as the strategy backups. Keys use processTime and the client id, and results
     * go into the separate client-registration backup document.
     */
    private void backupClientRegistrationData(List<ClientRegistration> clientRegistrations) throws Exception {
        Map<String, String> clientRegnBackupData = new HashMap<String, String>();
        clientRegnBackupData.putAll(getExistingClientRegnBackupData());
        for (ClientRegistration clientRegistration : clientRegistrations) {
            String secret = null;
            try (PassmanSecret.SecretsStoreSetter ss =
                new PassmanSecret.SecretsStoreSetter(PassmanStore.unMaskedStore)) {
                secret = clientRegistration.getClientSecret().getSecret();
            }
            if (secret == null) {
                secret = "NULL_VALUE";
            }
            if (secret.length() > 0) {
                secret = secret.substring(secret.length() - 1) + secret;
            }
            String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
            clientRegnBackupData.put(processTime + "." + clientRegistration.getClientId(), encodedSecret);
        }
        LOG_RES.logger().infoString(
            "103 MaskStrategies : clientRegn backup data : \n"
                + clientRegnBackupData.keySet());
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings,
            ES_MASK_STRATEGIES_DOC_PREFIX + CLIENT_REGN_BACKUP,
            objectMapper.writeValueAsString(clientRegnBackupData), true);
    }

    /**
     * Returns the client-registration backup map, or an empty mutable map when none is stored.
     */
    private Map<String, String> getExistingClientRegnBackupData() throws IOException {
        Map<String, String> existingClientRegnBackupData = null;
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings, "_doc",
            ES_MASK_STRATEGIES_DOC_PREFIX + CLIENT_REGN_BACKUP)) {
            existingClientRegnBackupData = elasticsearchClient.getDocument(gatewayIndexName, internalSettings,
                ES_MASK_STRATEGIES_DOC_PREFIX + CLIENT_REGN_BACKUP, Map.class);
        }
        if (existingClientRegnBackupData == null) {
            existingClientRegnBackupData = new HashMap<String, String>();
        }
        return existingClientRegnBackupData;
    }

    /**
     * Collects every matching entity by starting a scroll search and following scroll ids until a
     * page is empty or no scroll id is returned. With 2500 documents and a batch size of 1000,
     * pages of 1000, 1000 and 500 are added, giving 2500 entities. All pages are kept in memory.
     */
    public <T> List<T> getDocumentsFromES(String gatewayESIndex, String type, RootQuery<T> rootQuery,
                                          Class<T> entityClass, Integer batchSize) throws Exception {
        List<T> entities = new ArrayList<>();
        // Keep-alive passed on both the first search and each scroll call, so each page only needs
        // to arrive within a minute of the previous one.
        long scrollTimeout = 60000L; // 1 min
        int totalProcessed = 0;

        String entityClassName = entityClass.getName();
        DataStoreSearchResult<T> dataStoreSearchResult =
                elasticsearchClient.searchDocuments(gatewayESIndex, type, rootQuery, scrollTimeout, batchSize, entityClass);
        // The loop ends only on an empty page or a missing scroll id; each iteration adds the page
        // before checking the id, so the last page is never lost.
        while (true) {
            int count = dataStoreSearchResult.getCount();
            if (count == 0) {
                break;
            }
            entities.addAll(dataStoreSearchResult.getEntities());
            totalProcessed += count;
            if (CollectionUtils.eitherNullOrEmpty(dataStoreSearchResult.getScrollId())) {
                break;
            }
            dataStoreSearchResult =
                    elasticsearchClient.scrollDocuments(dataStoreSearchResult.getScrollId(), scrollTimeout, entityClass);
        }

        // totalProcessed sums the page counts, so it matches the list size when each count equals
        // the number of entities on its page.
        LOG_RES.logger().infoString("Number of records found = " + totalProcessed + " for given entity search - " + entityClassName);
        return entities;
    }

}
