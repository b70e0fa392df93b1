/*
 * Handles the lifecycle of security strategies: create, restore, refresh, update, delete and load,
 * plus the cluster notifications that keep other nodes in step. Each changing call runs inside an
 * AuditLogger try-with-resources and checks the strategy first. It then runs one of the strategy's
 * own hooks against the shared PassmanStore, saves or deletes through the base manager's
 * persistence handler, and sends a create, update or delete notification. On receiving nodes,
 * notifyCreate and notifyUpdate reload the OAuth2 client registration through
 * loadClientRegistration, and notifyDelete removes the client using the data carried in the
 * notification.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;
import com.zallador.apigateway.core.utils.AuditLogger;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Objects;

public class StrategyManager extends BaseManager<BaseStrategy<?, ?>> implements IStrategyManager {

    /**
     * Property key under which deleteStrategy puts the strategy's auth server alias in the delete
     * notification, and under which notifyDelete reads it back on the receiving side.
     */
    public static final String AUTH_SERVER_ALIAS = "authServerAlias";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            StrategyManager.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Built once in the constructor from a reader, writer and cleaner, then passed to every
     * strategy hook (onCreate, onRestore, onUpdate, onDelete, onLoad) that this manager calls.
     */
    private final PassmanStore passmanStore;

    public StrategyManager() {
        // Binds this manager to the strategy notifier type and entity type used by the base class
        // for persistence and notifications.
        super(NotifierType.STRATEGY_MANAGER, GatewayEntityType.STRATEGY);
        passmanStore = new PassmanStore(new PassmanStore.PassmanStoreReader(),
                new PassmanStore.PassmanStoreWriter(),
                new PassmanStore.PassmanStoreCleaner());
    }

    /**
     * Returns null only when the strategy is null; a missing or wrong-typed auth server alias
     * makes validateStrategy throw instead.
     */
    public BaseStrategy<?, ?> createStrategy(BaseStrategy strategy) {
        try (AuditLogger<BaseStrategy> auditLogger = new AuditLogger<>(strategy,
                AuditlogObjectType.APPLICATION_MANAGEMENT,
                AuditlogActionType.CREATE, "Create strategy")) {
            if (!validateStrategy(strategy)) {
                logger.traceString("create strategy was aborted due to invalid strategy");
                auditLogger.setFailure();
                return null;
            }
            // The object returned by onCreate replaces the input, so the supplier context, the
            // save and the return value all apply to the object the hook produced.
            strategy = (BaseStrategy) strategy.onCreate(passmanStore);//safe to cast
            strategy.setSupplierContext(DefaultSupplierContext.getInstance());

            getPersistenceHandler().saveEntity(strategy.getEntityId(), strategy);
            // Sent after the save because a receiving node's notifyCreate reads the strategy back
            // through getStrategy and would find nothing otherwise.
            sendCreateNotification(strategy.getEntityId());

            auditLogger.setSuccess();
            return strategy;
        }
    }

    @Override
    public void notifyCreate(NotifyData notifyData) {
        super.notifyCreate(notifyData);
        // Runs after the base handling so the local copy is in place when loadClientRegistration
        // reads it through getStrategy.
        loadClientRegistration(notifyData);
    }

    @Override
    public BaseStrategy<?, ?> restoreStrategy(BaseStrategy strategy) {
        try (AuditLogger<BaseStrategy> auditLogger = new AuditLogger<>(strategy,
                AuditlogObjectType.APPLICATION_MANAGEMENT,
                AuditlogActionType.UPDATE, "Restore strategy")) {
            if (!validateStrategy(strategy)) {
                logger.traceString("restore strategy was aborted due to invalid strategy");
                auditLogger.setFailure();
                return null;
            }
            strategy.setSupplierContext(DefaultSupplierContext.getInstance());
            // Read through getStrategy, so the old version has already passed through onLoad when
            // its client ID is compared.
            BaseStrategy oldStrategy = getStrategy(strategy.getId());
            if (oldStrategy instanceof ScopedBaseStrategy) {
                ScopedBaseStrategy oldScopedBaseStrategy = (ScopedBaseStrategy) oldStrategy;
                ScopedBaseStrategy newScopeBaseStrategy = (ScopedBaseStrategy) strategy;
                if (!Objects.equals(oldScopedBaseStrategy.getClientId(), newScopeBaseStrategy.getClientId())) {
                    oldScopedBaseStrategy.onDelete(passmanStore);
                }
            }
            strategy = (BaseStrategy) strategy.onRestore(passmanStore);
            getPersistenceHandler().saveEntity(strategy.getEntityId(), strategy);
            sendUpdateNotification(strategy.getEntityId());

            auditLogger.setSuccess();
            return strategy;
        }
    }

    /**
     * Re-registers a strategy. onDelete must run while the strategy still holds its current client
     * ID and secret. resetClientIDAndSecret then blanks them in the DCR config, so onCreate starts
     * from an empty client.
     */
    public BaseStrategy<?, ?> refreshStrategy(BaseStrategy strategy) {
        try (AuditLogger<BaseStrategy> auditLogger = new AuditLogger<>(strategy,
                AuditlogObjectType.APPLICATION_MANAGEMENT,
                AuditlogActionType.UPDATE, "Refresh strategy")) {
            if (!validateStrategy(strategy)) {
                logger.traceString("refresh strategy was aborted due to invalid strategy");
                auditLogger.setFailure();
                return null;
            }

            strategy.onDelete(passmanStore);
            strategy = resetClientIDAndSecret(strategy);
            strategy = (BaseStrategy) strategy.onCreate(passmanStore);

            getPersistenceHandler().saveEntity(strategy.getEntityId(), strategy);
            sendUpdateNotification(strategy.getEntityId());

            auditLogger.setSuccess();
            return strategy;
        }

    }

    /**
     * Unlike restoreStrategy, the previous version is read straight from the persistence handler,
     * without the onLoad step that getStrategy applies. It is passed to onUpdate, whose returned
     * object is the one saved and returned.
     */
    public BaseStrategy<?, ?> updateStrategy(BaseStrategy strategy) {
        try (AuditLogger<BaseStrategy> auditLogger = new AuditLogger<>(strategy,
                AuditlogObjectType.APPLICATION_MANAGEMENT,
                AuditlogActionType.UPDATE, "Update strategy")) {
            if (!validateStrategy(strategy)) {
                logger.traceString("update strategy was aborted due to invalid strategy");
                auditLogger.setFailure();
                return null;
            }
            BaseStrategy<?, ?> oldStrategy = getPersistenceHandler().getEntity(strategy.getEntityId());
            strategy.setSupplierContext(DefaultSupplierContext.getInstance());
            strategy = (BaseStrategy) strategy.onUpdate(oldStrategy, passmanStore);

            getPersistenceHandler().saveEntity(strategy.getEntityId(), strategy);
            sendUpdateNotification(strategy.getEntityId());

            auditLogger.setSuccess();
            return strategy;
        }

    }

    /**
     * Only a null strategy is rejected here; unlike the other changing calls, the alias check is
     * not run.
     */
    @Override
    public void deleteStrategy(BaseStrategy strategy) {
        try (AuditLogger<BaseStrategy> auditLogger = new AuditLogger<>(strategy,
                AuditlogObjectType.APPLICATION_MANAGEMENT,
                AuditlogActionType.DELETE, "Delete strategy")) {
            if (strategy == null) {
                logger.traceString("delete strategy was aborted due to null strategy");
                auditLogger.setFailure();
                return;
            }

            IReverseMap reverseMap = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.strategies);
            // The strategies reverse index maps a strategy entity ID to the IDs of applications
            // that reference it; null means no application is linked.
            Collection<String> associatedApps = reverseMap.get(strategy.getEntityId());
            if (associatedApps != null) {
                IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance()
                        .getBean("applicationManager");
                // Application IDs whose application no longer resolves are skipped by the nonNull
                // filter.
                associatedApps.stream()
                        .map(appId -> applicationManager.getApplication(appId))
                        .filter(Objects::nonNull)
                        .forEach(application -> {
                            // Works on a copy with its secrets retrieved, so the application
                            // written by saveDirect carries them along with the shortened strategy
                            // ID list.
                            Application newApp = new Application(application);
                            applicationManager.retrieveSecrets(newApp);
                            newApp.getAuthStrategyIds().remove(strategy.getEntityId());
                            applicationManager.saveDirect(newApp);
                        });
            }

            strategy.setSupplierContext(DefaultSupplierContext.getInstance());
            // onDelete failures are only logged, so the entity is still deleted and the delete
            // notification still sent.
            try {
                strategy.onDelete(passmanStore);
            } catch (Exception e) {
                logger.errorString(String.format("Error while deleting client from AuthServer; for strategy %s : strategyId : %s : %s",
                        strategy.getName(), strategy.getEntityId(), e.getMessage()));
            }

            getPersistenceHandler().deleteEntity(strategy.getEntityId());
            NotifyData notifyData = new NotifyData(getType(), strategy.getEntityId());
            // Only scoped strategies add clientId and the alias. Without clientId, notifyDelete on
            // receiving nodes skips the OAuth2 cleanup.
            if (strategy instanceof ScopedBaseStrategy) {
                ScopedBaseStrategy scopedBaseStrategy = (ScopedBaseStrategy) strategy;
                notifyData.setProperty("clientId", scopedBaseStrategy.getClientId());
                notifyData.setProperty(AUTH_SERVER_ALIAS, scopedBaseStrategy.getAuthServerAlias());
            }

            sendDeleteNotification(notifyData);

            auditLogger.setSuccess();
        }
    }

    @Override
    public BaseStrategy<?, ?> getStrategy(String strategyId) {
        BaseStrategy<?, ?> baseStrategy = getPersistenceHandler().getEntity(strategyId);
        if (baseStrategy != null) {
            baseStrategy.setSupplierContext(DefaultSupplierContext.getInstance());
            return (BaseStrategy) baseStrategy.onLoad(passmanStore);
        }
        return null;
    }

    /**
     * Returns false only for a null strategy. strategy.validate() may throw, and an alias that is
     * missing or not of type authServerAlias throws IllegalArgumentException, so callers' null
     * returns cover null input alone.
     */
    private boolean validateStrategy(BaseStrategy strategy) {
        if (strategy == null) {
            return false;
        }

        strategy.validate();
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance()
                .getBean("aliasManager");
        Alias alias = aliasManager.getAlias(strategy.getAuthServerAlias());

        if (alias == null || alias.getType() != AliasType.authServerAlias) {
            throw new IllegalArgumentException("authServerAlias with name " + strategy.getAuthServerAlias() + " is not present");
        }
        return true;
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        loadClientRegistration(notifyData);

    }

    public void loadClientRegistration(NotifyData notifyData) {
        if (notifyData == null || CollectionUtils.isBlank(notifyData.getId())
                || getStrategy(notifyData.getId()) == null) {
            return;
        }
        String id = notifyData.getId();
        LOG_RES.logger().infoString("Notify create/update called for strategy ID : " + id);
        BaseStrategy strategy = getStrategy(id);
        if (strategy instanceof ScopedBaseStrategy) {
            ScopedBaseStrategy scopedBaseStrategy = (ScopedBaseStrategy) strategy;
            String clientID = scopedBaseStrategy.getClientId();

            if (CollectionUtils.isBlank(clientID)) {
                LOG_RES.logger().infoString("Client Id is blank for the strategy : " + id);
                return;
            }
            // Loads the CLIENT_REGISTRATION entry keyed by the client ID through the cluster
            // persistence handler before the OAuth2 manager is updated with the DCR config.
            ClusterPersistenceHandlerFactory.getInstance()
                    .getPersistenceHandler(GatewayEntityType.CLIENT_REGISTRATION).load(clientID);

            IOAuth2Manager iOAuth2Manager = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
            // Update failures are logged, with the stack trace at debug level only, and are not
            // rethrown to the notification caller.
            try {
                iOAuth2Manager.update(scopedBaseStrategy.getDcrConfig(), scopedBaseStrategy.getClientId(), scopedBaseStrategy.getAuthServerAlias());
            } catch (Exception e) {
                LOG_RES.logger().errorString(e.getMessage());
                LOG_RES.logger()
                        .debugStackTrace("Error while updating IS client regn in another cluster node for strategy id " + scopedBaseStrategy.getId(), e);
            }
        }

    }

    @Override
    public void notifyDelete(NotifyData notifyData) {
        if (notifyData == null) {
            return;
        }
        super.notifyDelete(notifyData);
        Object clientId = notifyData.getProperty("clientId");
        if (clientId != null) {
            try {
                IOAuth2Manager iOAuth2Manager = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
                String authServerAlias = (String) notifyData.getProperty(AUTH_SERVER_ALIAS);
                iOAuth2Manager.removeClientRegistration((String) clientId, authServerAlias);
                boolean removed = iOAuth2Manager.removeClientIdUserInIS((String) clientId);
                String message = removed ? "Client Id user : " + clientId + " removed successfully from IS." :
                        "Client ID user " + clientId + " not removed from IS.";
                LOG_RES.logger().infoString(message);
            } catch (Exception e) {
                logger.debugStackTrace(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null for null input, and returns the input unchanged when it is not scoped or has no
     * DCR config. Otherwise each non-blank client ID or secret is rebuilt as "" through the
     * Builder. For example, client ID "abc" with a blank secret yields client ID "" and leaves the
     * secret untouched.
     */
    public BaseStrategy resetClientIDAndSecret(BaseStrategy s) {
        logger.debugString(() -> "StrategyManager.resetClientIDAndSecret called");
        BaseStrategy strategy = s;
        if (strategy == null) {
            logger.debugString(() -> "strategy is null");
            return null;
        }

        if (strategy instanceof ScopedBaseStrategy) {
            ScopedBaseStrategy scopedBaseStrategy = (ScopedBaseStrategy) strategy;
            DynamicClientRegistrationConfig dcrConfig = scopedBaseStrategy.getDcrConfig();
            if (dcrConfig == null) {
                logger.debugString(() -> "dcrConfig is null");
                return strategy;

            }

            if (!CollectionUtils.isBlank(dcrConfig.getClientId())) {
                String clientId = dcrConfig.getClientId();
                logger.debugString(() -> "ClientId is not null in dcrconfig so resetting. clientId : " + clientId);
                dcrConfig = new DynamicClientRegistrationConfig.Builder(dcrConfig).withClientId("").build();
            }

            if (!CollectionUtils.isBlank(dcrConfig.getClientSecret())) {
                logger.debugString(() -> "ClientSecret is not null in dcrconfig so resetting.");
                dcrConfig = new DynamicClientRegistrationConfig.Builder(dcrConfig).withClientSecret("").build();
            }

            // The object returned by setDCRConfig becomes the strategy this method returns.
            strategy = (BaseStrategy) (Object) scopedBaseStrategy.setDCRConfig(dcrConfig);
        }

        return strategy;
    }

}
