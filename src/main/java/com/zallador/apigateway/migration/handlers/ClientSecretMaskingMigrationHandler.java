/*
 * Masks stored OAuth2 and JWT secrets in the gateway's Elasticsearch index, after first saving an
 * encoded backup of each plain secret. execute calls init and then maskSecrets. init sets up
 * shared state: the index names, the run timestamp, a password-manager writer and the thread-local
 * secrets store. maskSecrets first writes the backup documents for all three secret sources, then
 * rewrites the entity documents in masked form, and last records a "processed" status document.
 * Any exception along the way is caught in execute and recorded on the StatusTracker instead of
 * being thrown.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2HSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectHSAuthStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectRSAuthStrategy;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.wm.passman.PasswordManagerException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Migration handler run through execute; it must not be used before init has filled its fields.
 */
public class ClientSecretMaskingMigrationHandler extends Handler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClientSecretMaskingMigrationHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    /**
     * Only stored and returned here; nothing in this class reads it to skip work.
     */
    private boolean handlerEnabled;

    /**
     * The fields below are assigned in init and shared by every mask and backup method.
     */
    StatusTracker status;
    MigrationContext context;
    ElasticsearchClient elasticsearchClient;
    /**
     * Built as "gateway_" plus the destination index from the context, and used as the first name
     * argument of every document read and write.
     */
    private String gatewayIndexName;
    private String internalSettings;

    private static final String ES_MASK_STRATEGIES_DOC_PREFIX = "maskStrategies";
    private static final String SCOPED_STRATEGY_BACKUP = "ScopedStrategyBackup";
    private static final String OAUTH2_HSA_STRATEGY_BACKUP = "Oauth2HSAStrategyBackup";
    private static final String CLIENT_REGN_BACKUP = "ClientRegnBackup";

    private static final String STRATEGIES = "strategies";
    private static final String OAUTH2_CLIENT_REGN = "oauth2clientregistration";

    /**
     * Passed to each secret's writeSecret call before that entity is serialized in masked form.
     */
    private SecretsStore.Writer writer;

    /**
     * Run timestamp in yyyyMMddHHmmss form, fixed once per init; it prefixes every backup key
     * written in that run.
     */
    private String processTime;

    private ObjectMapper objectMapper;

    @Override
    public boolean isHandlerEnabled() {
        return this.handlerEnabled;
    }

    @Override
    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        // init runs inside the try, so failures during setup are reported through the tracker as
        // well.
        try {
            init(status, context);
            maskSecrets();
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            status.setSuccess(false);
            status.setCauseOfFailure(e.getMessage());
        }
    }

    /**
     * Must run before maskSecrets. Status is set to success first, so it stays true unless
     * execute's catch later marks a failure.
     */
    public void init(StatusTracker status, MigrationContext context) throws PasswordManagerException {
        LOG_RES.logger().info("starting ClientSecretMaskingMigrationHandler");

        this.status = status;
        this.status.setSuccess(true);
        this.context = context;
        this.elasticsearchClient = context.getEsClient();
        this.gatewayIndexName = "gateway_" + context.getDestESIndex();
        // Evaluates to "internalsettings"; Elasticsearch index names must be lowercase.
        this.internalSettings = "internalSettings".toLowerCase(Locale.ENGLISH);

        writer = new PassmanStore.PassmanStoreWriter(this.context.getPasswordManager());

        // Captured once, so every backup entry from this run shares the same prefix and can be
        // told apart from entries kept from earlier runs.
        final Date date = Calendar.getInstance().getTime();
        final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        this.processTime = dateFormat.format(date);

        this.objectMapper = new ObjectMapper();

        // Done before any search, because the strategy documents are read as BaseStrategy and the
        // instanceof filters later rely on getting the concrete subclasses back.
        initializeStrategySerializer();
        initPassmanStore(APIGatewayAssetsMigrationHandler.getPasswordManager(context));
    }

    /**
     * Maps each AuthStrategy type to the class used when reading a strategy document. A type
     * missing from these seven would not come back as one of the listed classes.
     */
    private void initializeStrategySerializer() {
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.JWT_HSA, JWTHSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.JWT_RSA, JWTRSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OPENID_CONNECT_HSA, OpenIDConnectHSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OPENID_CONNECT_RSA, OpenIDConnectRSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OAUTH2, OAuth2RemoteIntrospectionAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OAUTH2_LOCAL_HSA, OAuth2HSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OAUTH2_LOCAL_RSA, OAuth2RSAuthStrategy.class);
    }

    private void initPassmanStore(IPasswordManager passwordManager) {

        // Replaces the static thread-local store used when PassmanSecret values are deserialized.
        // Each thread builds its own PassmanStore, with reader, writer and cleaner bound to the
        // given password manager, the first time it reads the value.
        PassmanSecret.PassmanSecretDeserializer.secretsStore = ThreadLocal.withInitial(() ->
                new PassmanStore(new PassmanStore.PassmanStoreReader(passwordManager),
                        new PassmanStore.PassmanStoreWriter(passwordManager),
                        new PassmanStore.PassmanStoreCleaner(passwordManager)
                )
        );
    }

    /**
     * Order matters: all three backups are written before any entity is rewritten. Each secret is
     * therefore read through the unmasked store and saved before its document changes, and a
     * failure while masking leaves the backups already in place.
     */
    private void maskSecrets() throws Exception {
        LOG_RES.logger().infoString("103 MaskStrategies : starting ....");
        List<ScopedBaseStrategy> scopedStrategies = getApplicableScopedStrategies();
        LOG_RES.logger().infoString("103 MaskStrategies : Number of applicable scoped strategies : " + scopedStrategies.size());
        backupScopedStrategyData(scopedStrategies);

        List<OAuth2HSAuthStrategy> oauth2HSAStrategies = getApplicableOAuth2HSAStrategies();
        LOG_RES.logger().infoString("103 MaskStrategies : Number of applicable oauth2 HSA strategies : " + oauth2HSAStrategies.size());
        backupOAuth2HSAStrategyData(oauth2HSAStrategies);

        List<ClientRegistration> clientRegistrations = getApplicableClientRegns();
        LOG_RES.logger().infoString("103 MaskStrategies : Number of applicable clientRegistrations : " + clientRegistrations.size());
        backupClientRegistrationData(clientRegistrations);

        // Each mask step reuses the lists gathered above; those lists are not read again after
        // backup.
        maskScopedStrategySecrets(scopedStrategies);
        maskOAuth2HSAStrategySecrets(oauth2HSAStrategies);
        maskClientRegistrationSecrets(clientRegistrations);

        // record that the secrets have been processed
        Map<String, String> maskStrategyStatus = new HashMap<>();
        // Written only when all three mask steps finish without throwing; on failure the exception
        // skips this step and no status document is written.
        maskStrategyStatus.put("status", "processed");
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, "maskStrategiesStatus",
                objectMapper.writeValueAsString(maskStrategyStatus), true);

        LOG_RES.logger().infoString("103 MaskStrategies : completed.");
    }

    // Scoped strategies whose client secret is not yet masked
    private List<ScopedBaseStrategy> getApplicableScopedStrategies() throws Exception {
        // Reads every document of the strategies type with a match-all query and keeps only the
        // scoped ones whose client secret is not yet masked.
        GatewayQuery.RootQuery.RootQueryBuilder<BaseStrategy> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<BaseStrategy> rootQuery = rootQueryBuilder
                .withQuery(new GatewayQuery.MatchAllQuery())
                .build();
        List<BaseStrategy> strategies = MigrationHandlersUtil.searchESDocuments(context, STRATEGIES, rootQuery, BaseStrategy.class);
        // A strategy qualifies only if the registration, the secret and its XRAY view are all
        // non-null and the view is not the 32-asterisk masked form. Strategies already masked are
        // skipped, so a rerun does not process them again.
        return strategies.stream()
                .filter(strategy -> strategy instanceof ScopedBaseStrategy)
                .map(strategy -> (ScopedBaseStrategy) strategy)
                .filter(scopedBaseStrategy ->
                        scopedBaseStrategy.getClientRegistration() != null
                                && scopedBaseStrategy.getClientRegistration().getClientSecret() != null
                                && scopedBaseStrategy.getClientRegistration().getClientSecret().getXRAYView() != null
                                && !scopedBaseStrategy.getClientRegistration().getClientSecret().getXRAYView().equals("********************************"))
                .collect(Collectors.toList());
    }

    private void maskScopedStrategySecrets(List<ScopedBaseStrategy> strategies) throws Exception {
        for (ScopedBaseStrategy scopedBaseStrategy : strategies) {
            // The secret is handed to the writer first; the strategy is then serialized with the
            // masked store selected, so the stored document carries the masked form.
            scopedBaseStrategy.getClientRegistration().getClientSecret().writeSecret(writer);
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                // The document is updated by its entity id, while the backup key below uses getId.
                elasticsearchClient.updateDocument(gatewayIndexName, STRATEGIES, scopedBaseStrategy.getEntityId(),
                        objectMapper.writeValueAsString(scopedBaseStrategy), true);
            }
            LOG_RES.logger().infoString("103 MaskStrategies : updated scoped strategy with strategyId : " + scopedBaseStrategy.getEntityId());
        }
    }

    private void backupScopedStrategyData(List<ScopedBaseStrategy> strategies) throws Exception {
        Map<String, String> strategyBackupData = new HashMap<>();
        // Backup entries from earlier runs are loaded and kept, so each run adds keys instead of
        // replacing the whole document.
        strategyBackupData.putAll(getExistingScopedStrategyBackupData());

        for (ScopedBaseStrategy scopedBaseStrategy : strategies) {
            String secret = null;
            // The unmasked store is selected only inside this try-with-resources block, so
            // getSecret returns the plain value for this one read.
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.unMaskedStore)) {
                secret = scopedBaseStrategy.getClientRegistration().getClientSecret().getSecret();
            }

            // if secret can't be retrieved, it will be NULL
            if (secret == null) {
                // A missing secret becomes "NULL_VALUE" and is backed up as "ENULL_VALUE" after
                // the step below, which keeps a record for every applicable strategy.
                secret = "NULL_VALUE";
            }
            // taking the last character of the string, then appending the complete string
            if(secret.length() > 0) {
                // An empty string skips this step and encodes to an empty value. For example "abc"
                // becomes "cabc", and the line below encodes that as "Y2FiYw==".
                secret = secret.substring(secret.length() - 1) + secret;
            }

            // then encoding it using base64
            String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
            // Key is the run timestamp, a dot, and the strategy id, so the same strategy backed up
            // in two runs gets two separate entries.
            strategyBackupData.put(processTime + "." + scopedBaseStrategy.getId(), encodedSecret);
        }
        // Only the keys are logged, never the encoded values.
        LOG_RES.logger().infoString("103 MaskStrategies : scoped strategy backup data : \n" + Collections.singletonList(strategyBackupData.keySet()));
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, ES_MASK_STRATEGIES_DOC_PREFIX
                        + SCOPED_STRATEGY_BACKUP,
                objectMapper.writeValueAsString(strategyBackupData), true);
    }

    private Map<String, String> getExistingScopedStrategyBackupData() throws IOException {
        Map<String, String> existingStrategyBackupData = null;
        // The existence check and the read take their index and id arguments in different shapes;
        // the read happens only when the check succeeds.
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings,
                "_doc", ES_MASK_STRATEGIES_DOC_PREFIX + SCOPED_STRATEGY_BACKUP)) {
            existingStrategyBackupData = elasticsearchClient.getDocument(gatewayIndexName, internalSettings,
                    ES_MASK_STRATEGIES_DOC_PREFIX + SCOPED_STRATEGY_BACKUP, Map.class);
        }

        // A null read or a missing document both produce an empty map, so callers can always call
        // putAll on the result.
        if (existingStrategyBackupData == null) {
            existingStrategyBackupData = new HashMap<>();
        }
        return existingStrategyBackupData;
    }

    // OAuth2 HSA strategies whose JWT secret is not yet masked
    private List<OAuth2HSAuthStrategy> getApplicableOAuth2HSAStrategies() throws Exception {
        // Same match-all read of strategies, narrowed to OAuth2 HSA strategies whose embedded JWT
        // HSA secret is present and not yet the masked form.
        GatewayQuery.RootQuery.RootQueryBuilder<BaseStrategy> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<BaseStrategy> rootQuery = rootQueryBuilder
                .withQuery(new GatewayQuery.MatchAllQuery())
                .build();
        List<BaseStrategy> strategies = MigrationHandlersUtil.searchESDocuments(context, STRATEGIES, rootQuery, BaseStrategy.class);

        return strategies.stream()
                .filter(strategy -> strategy instanceof OAuth2HSAuthStrategy)
                .map(strategy -> (OAuth2HSAuthStrategy) strategy)
                .filter(oauth2HSAStrategy -> oauth2HSAStrategy.getJwtAuthStrategy() != null
                        && oauth2HSAStrategy.getJwtAuthStrategy()  instanceof JWTHSAuthStrategy
                        && oauth2HSAStrategy.getJwtAuthStrategy().getSecret() != null
                        && oauth2HSAStrategy.getJwtAuthStrategy().getSecret().getXRAYView() != null
                        && !oauth2HSAStrategy.getJwtAuthStrategy().getSecret().getXRAYView().equals("********************************"))
                .collect(Collectors.toList());
    }

    /**
     * Same mask-then-serialize sequence as for scoped strategies, applied to the JWT secret held
     * inside each OAuth2 HSA strategy.
     */
    private void maskOAuth2HSAStrategySecrets(List<OAuth2HSAuthStrategy> strategies) throws Exception {
        for (OAuth2HSAuthStrategy oauth2HSAStrategy : strategies) {
            oauth2HSAStrategy.getJwtAuthStrategy().getSecret().writeSecret(writer);
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                elasticsearchClient.updateDocument(gatewayIndexName, STRATEGIES, oauth2HSAStrategy.getEntityId(),
                        objectMapper.writeValueAsString(oauth2HSAStrategy), true);
            }
            LOG_RES.logger().infoString("103 MaskStrategies : updated oauth2 HSA strategy with strategyId : " + oauth2HSAStrategy.getEntityId());
        }
    }

    /**
     * Same backup encoding as for scoped strategies, stored under a separate backup document for
     * OAuth2 HSA strategies.
     */
    private void backupOAuth2HSAStrategyData(List<OAuth2HSAuthStrategy> strategies) throws Exception {
        Map<String, String> strategyBackupData = new HashMap<>();
        strategyBackupData.putAll(getExistingOAuth2HSAStrategyBackupData());

        for (OAuth2HSAuthStrategy oauth2HSAStrategy : strategies) {
            String secret = null;
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.unMaskedStore)) {
                secret = oauth2HSAStrategy.getJwtAuthStrategy().getSecret().getSecret();
            }

            // if secret can't be retrieved, it will be NULL
            if (secret == null) {
                secret = "NULL_VALUE";
            }

            // taking the last character of the string, then appending the complete string
            if(secret.length() > 0) {
                secret = secret.substring(secret.length() - 1) + secret;
            }

            // then encoding it using base64
            String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
            // Keyed by the run timestamp and the strategy id.
            strategyBackupData.put(processTime + "." + oauth2HSAStrategy.getId(), encodedSecret);
        }
        LOG_RES.logger().infoString("103 MaskStrategies : oauth2 HSA strategy backup data : \n" + Collections.singletonList(strategyBackupData.keySet()));
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, ES_MASK_STRATEGIES_DOC_PREFIX
                        + OAUTH2_HSA_STRATEGY_BACKUP,
                objectMapper.writeValueAsString(strategyBackupData), true);
    }

    /**
     * Returns the earlier OAuth2 HSA backup entries, or an empty map when none could be read.
     */
    private Map<String, String> getExistingOAuth2HSAStrategyBackupData() throws IOException {
        Map<String, String> existingStrategyBackupData = null;
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings,
                "_doc", ES_MASK_STRATEGIES_DOC_PREFIX + OAUTH2_HSA_STRATEGY_BACKUP)) {
            existingStrategyBackupData = elasticsearchClient.getDocument(gatewayIndexName, internalSettings,
                    ES_MASK_STRATEGIES_DOC_PREFIX + OAUTH2_HSA_STRATEGY_BACKUP, Map.class);
        }

        if (existingStrategyBackupData == null) {
            existingStrategyBackupData = new HashMap<>();
        }
        return existingStrategyBackupData;
    }

    // Client registrations whose client secret is not yet masked
    private List<ClientRegistration> getApplicableClientRegns() throws Exception {
        // Reads every client registration document and keeps those whose client secret is present
        // and not in the 32-asterisk form.
        GatewayQuery.RootQuery.RootQueryBuilder<ClientRegistration> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<ClientRegistration> rootQuery = rootQueryBuilder
                .withQuery(new GatewayQuery.MatchAllQuery())
                .build();
        List<ClientRegistration> clientRegistrations = MigrationHandlersUtil.searchESDocuments(context, OAUTH2_CLIENT_REGN, rootQuery, ClientRegistration.class);

        return clientRegistrations.stream()
                .filter(clientRegistration -> clientRegistration.getClientSecret() != null
                        && clientRegistration.getClientSecret().getXRAYView() != null
                        && !clientRegistration.getClientSecret().getXRAYView().equals("********************************"))
                .collect(Collectors.toList());

    }

    /**
     * Registrations are written back under their client id, which is also used in their backup
     * keys.
     */
    private void maskClientRegistrationSecrets(List<ClientRegistration> clientRegistrations) throws Exception {
        for (ClientRegistration clientRegistration : clientRegistrations) {
            clientRegistration.getClientSecret().writeSecret(writer);
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                elasticsearchClient.updateDocument(gatewayIndexName, OAUTH2_CLIENT_REGN, clientRegistration.getClientId(),
                        objectMapper.writeValueAsString(clientRegistration), true);
            }
            LOG_RES.logger().infoString("103 MaskStrategies : updated oauth2clientregistration with clientId : "
                    + clientRegistration.getClientId());
        }
    }

    /**
     * Same encoding as the strategy backups: a null secret becomes "NULL_VALUE", the last
     * character is put in front, and the result is Base64-encoded.
     */
    private void backupClientRegistrationData(List<ClientRegistration> clientRegistrations) throws Exception {
        Map<String, String> clientRegnBackupData = new HashMap<>();
        clientRegnBackupData.putAll(getExistingClientRegnBackupData());

        for (ClientRegistration clientRegistration : clientRegistrations) {
            String secret = null;
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.unMaskedStore)) {
                secret = clientRegistration.getClientSecret().getSecret();
            }

            // if secret can't be retrieved, it will be NULL
            if(secret == null) {
                secret = "NULL_VALUE";
            }

            // taking the last character of the string, then appending the complete string
            if(secret.length() > 0) {
                secret = secret.substring(secret.length() - 1) + secret;
            }

            // then encoding it using base64
            String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
            // Key is the run timestamp, a dot, and the client id.
            clientRegnBackupData.put(processTime + "." + clientRegistration.getClientId(), encodedSecret);
        }
        LOG_RES.logger().infoString("103 MaskStrategies : clientRegn backup data : \n" + Collections.singletonList(clientRegnBackupData.keySet()));
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, ES_MASK_STRATEGIES_DOC_PREFIX
                        + CLIENT_REGN_BACKUP,
                objectMapper.writeValueAsString(clientRegnBackupData), true);
    }

    /**
     * Returns the earlier client registration backup entries, or an empty map when none could be
     * read.
     */
    private Map<String, String> getExistingClientRegnBackupData() throws IOException {
        Map<String, String> existingClientRegnBackupData = null;
        if (elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings,
                "_doc", ES_MASK_STRATEGIES_DOC_PREFIX + CLIENT_REGN_BACKUP)) {
            existingClientRegnBackupData = elasticsearchClient.getDocument(gatewayIndexName, internalSettings,
                    ES_MASK_STRATEGIES_DOC_PREFIX + CLIENT_REGN_BACKUP, Map.class);
        }

        if (existingClientRegnBackupData == null) {
            existingClientRegnBackupData = new HashMap<>();
        }
        return existingClientRegnBackupData;
    }

    @Override
    public List<String> getDependentFiles() {
        // A new empty list on every call; this handler declares no dependent files.
        return new ArrayList<>();
    }

    /**
     * Any files passed in are ignored, so getDependentFiles stays empty.
     */
    @Override
    public void setDependentFiles(List<String> dependentFiles) {
        // do nothing
    }
}
