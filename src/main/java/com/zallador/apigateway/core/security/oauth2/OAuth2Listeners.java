/*
 * Keeps OAuth2 scope records in step with the gateway API lifecycle through the nested
 * OAuth2APIListener. On create it saves every OAuth2 scope that OAuth2Util streams for the API. On
 * delete it removes those scopes and strips their names from gateway scopes. On update it detaches
 * and deletes the scopes dropped from the API, then saves the new API's scopes. When the extended
 * property pg_oauth2_createDefaultScopes is true and the default auth server is named "local",
 * create and update also add a scope named after the API id to that auth server alias, together
 * with a matching gateway scope, and delete removes both; collaborators are looked up from
 * BeanConfigUtil by bean name on each call.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IOAuth2ScopeManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class OAuth2Listeners {

    /**
     * Logging resources are bound to the application management facility, and the single logger
     * derived from them is shared by every listener method.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2Listeners.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Reacts to GatewayAPI create, update and delete events; each handler returns at once when it
     * receives a null API.
     */
    public static class OAuth2APIListener implements GatewayEventListener<GatewayAPI> {
        public static final String BEAN_NAME = "OAuth2APIListener";
        private IOAuth2Manager oAuth2Manager;

        public OAuth2APIListener() {
        }

        public OAuth2APIListener(IOAuth2Manager oAuth2Manager) {
            this.oAuth2Manager = oAuth2Manager;
        }

        @Override
        public void onCreate(GatewayAPI api) {
            if (api == null) {
                return;
            }
            logger.debugString(() -> "Calling onCreate of " + OAuth2APIListener.class.getName() + " for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
            String apiName = api.getApiName();

            IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            // Boolean.parseBoolean yields false for null or any text other than "true" in any
            // case, so the default scope is added only when the property is explicitly true.
            boolean createScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended","pg_oauth2_createDefaultScopes"));
            if(createScope) {
                IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean(IDefaultAuthServerHelper.BEAN_NAME);
                String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
                // Comparing from the literal side keeps a null server name from throwing; any name
                // other than "local" skips the default scope and goes straight to the normal scope
                // save.
                if ("local".equals(defaultAuthServerName))
                    createDefaultScopeAndMapping(api, defaultAuthServerName);
            }
            // Each OAuth2 scope streamed for the API is saved whether or not the default scope
            // step ran.
            OAuth2Util.streamOAuth2Scopes(api, apiManager)
                    .forEach(oAuth2Scope -> {
                        logger.debugString(() -> "Creating scope " + oAuth2Scope.getName() + " for api " + apiName + " with id " + api.getId());
                        scopeManager.saveScope(oAuth2Scope);
                    });
            logger.debugString(()-> OAuth2APIListener.class.getName() + " finished processing onCreate for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
        }

        /**
         * Adds a scope named after the API id to the default auth server alias if it is absent,
         * then creates a gateway scope of the same name that requires that auth server scope. Both
         * steps first check for an existing entry, so repeated calls, such as one on every update,
         * do not add duplicates. Exceptions inside the try are logged as a warning and swallowed,
         * so the API event still completes.
         */
        private static void createDefaultScopeAndMapping(GatewayAPI api, String defaultAuthServerName) {
            IAliasManager aliasManager = (IAliasManager)BeanConfigUtil.getInstance().getBean("aliasManager");
            AuthServerAlias authServerAlias  = (AuthServerAlias) aliasManager.getAlias(defaultAuthServerName);
            try {
                // A new alias object is built from the stored one, and that new object is the one
                // changed and saved.
                AuthServerAlias newAlias = new AuthServerAlias.Builder(authServerAlias).build();
                String apiId = api.getId();
                Collection<AuthServerAlias.Scope> scopeList = newAlias.getScopes();
                // Example: with API id a1 and alias scopes [x, y], no name equals a1, so a1 is
                // appended and the alias is saved; if a1 is already listed, the alias is left
                // untouched.
                if((CollectionUtils.eitherNullOrEmpty(scopeList)) || (scopeList.stream().noneMatch(scope -> scope.getName().equals(apiId)))) {
                    new AuthServerAlias.Scope.Builder();
                    newAlias.getScopes().add(new AuthServerAlias.Scope.Builder().withName(apiId).withDescription(apiId).build());
                    aliasManager.updateAlias(newAlias);
                }

                IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
                IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
                IReverseMap<GatewayScope> gatewayScopeMap = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
                // A missing reverse map counts as no existing gateway scope, so one is created.
                if((gatewayScopeMap == null) || (!isScopeAlreadyPresent(apiId, gatewayScopeMap, gatewayScopeManager))) {
                    GatewayScope.Builder builder = new GatewayScope.Builder();
                    builder.withScopeName(apiId);
                    // For example, API Orders at version 1.0 is described as "Orders/1.0 - API
                    // Scope".
                    builder.withScopeDescription(api.getApiName() + "/" + api.getApiVersion() + " - " + "API Scope");
                    builder.withApiScopes(Collections.singleton(apiId));
                    // The gateway scope requires the auth server scope of the same name, and it
                    // refers to the default alias by the alias id rather than by name.
                    GatewayScope.AuthServerScope authServerScope = new GatewayScope.AuthServerScope.Builder()
                            .withAuthServerAlias(authServerAlias.getId())
                            .withScopeName(apiId)
                            .build();
                    builder.withRequiredAuthScopes(Collections.singletonList(authServerScope));

                    GatewayScope gatewayScope = builder.build();
                    gatewayScopeManager.updateGatewayScope(gatewayScope);
                }
            } catch (Exception e) {
                logger.warnString("Exception occurred while creating oauth2 scope during api creation. Exception:" + e.getMessage());
            }
        }

        /**
         * Looks up the gateway scope ids indexed under the API id in the oAuth2Scopes reverse map.
         * It returns true only when one of them resolves to a gateway scope whose name equals the
         * API id; ids that resolve to null, to an empty name or to a different name are skipped.
         */
        private static boolean isScopeAlreadyPresent(String apiId, IReverseMap<GatewayScope> gatewayScopeMap, IGatewayScopeManager gatewayScopeManager) {
            if(gatewayScopeMap == null) {
                return false;
            }
            Collection<String> gatewayScopes = gatewayScopeMap.get(apiId);
            if(CollectionUtils.eitherNullOrEmpty(gatewayScopes)) {
                return false;
            }
            for(String scopeId : gatewayScopes) {
                GatewayScope gatewayScope = gatewayScopeManager.getGatewayScope(scopeId);
                if((gatewayScope == null) || (!CollectionUtils.neitherNullNorEmpty(gatewayScope.getScopeName())) || (!gatewayScope.getScopeName().equals(apiId))) {
                   continue;
                }else{
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDelete(GatewayAPI api) {
            if (api == null) {
                return;
            }

            logger.debugString(() -> "Calling onDelete of " + OAuth2APIListener.class.getName() + " for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");

            // The same property that gates creation also gates removal of the default scope.
            boolean deleteDefaultScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended","pg_oauth2_createDefaultScopes"));
            if(deleteDefaultScope) {
                IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean(IDefaultAuthServerHelper.BEAN_NAME);
                String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
                // The default alias scope and gateway scope are removed before the API's streamed
                // scopes are deleted.
                if ("local".equals(defaultAuthServerName))
                    deleteDefaultScope(api, defaultAuthServerName);
            }

            IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            // Each scope is deleted by entity id and then detached from gateway scopes; if one
            // fails, the failure is logged under its name and the loop goes on to the next scope.
            OAuth2Util.streamOAuth2Scopes(api, apiManager)
                    .forEach(oAuth2Scope -> {
                        logger.info("0003.0052", new Object[]{oAuth2Scope.getName()});
                        try {
                            scopeManager.deleteScope(oAuth2Scope.getEntityId());
                            removeGatewayScopeAssociation(oAuth2Scope);
                        } catch (Exception ex) {
                            logger.warn("0003.0042", new Object[]{oAuth2Scope.getName()}, ex);
                        }
                    });
            logger.debugString(()-> OAuth2APIListener.class.getName() + " finished processing onDelete for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
        }

        /**
         * Reverses createDefaultScopeAndMapping. It removes the alias scope named after the API id
         * and saves the alias even when nothing matched. It then deletes the gateway scopes
         * indexed under the API id whose name equals that id. A missing reverse map ends the
         * method after the alias update, and exceptions inside the try are logged and swallowed.
         */
        private void deleteDefaultScope(GatewayAPI api, String defaultAuthServerName) {
            IAliasManager aliasManager = (IAliasManager)BeanConfigUtil.getInstance().getBean("aliasManager");
            AuthServerAlias authServerAlias  = (AuthServerAlias) aliasManager.getAlias(defaultAuthServerName);
            try {
                AuthServerAlias newAlias = new AuthServerAlias.Builder(authServerAlias).build();
                String apiId = api.getId();
                if(CollectionUtils.neitherNullNorEmpty(newAlias.getScopes())) {
                    // removeIf drops every alias scope with that name, not just the first one.
                    Predicate<AuthServerAlias.Scope> condition = n -> n.getName().equals(apiId);
                    newAlias.getScopes().removeIf(condition);
                }
                aliasManager.updateAlias(newAlias);

                IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
                IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
                IReverseMap<GatewayScope> gatewayScopeMap = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
                if(gatewayScopeMap == null) {
                    return;
                }
                Collection<String> gatewayScopes = gatewayScopeMap.get(apiId);
                if (gatewayScopes != null) {
                    for (String scopeId : gatewayScopes) {
                        GatewayScope gatewayScope = gatewayScopeManager.getGatewayScope(scopeId);
                        if ((gatewayScope == null) || (!CollectionUtils.neitherNullNorEmpty(gatewayScope.getScopeName())) || (!gatewayScope.getScopeName().equals(apiId))) {
                            continue;
                        } else {
                            // The matching gateway scope is deleted directly through the
                            // persistence handler by its id.
                            gatewayScopeManager.getPersistenceHandler().deleteEntity(scopeId);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warnString("Exception occurred while deleting oauth2 scope during api creation. Exception:" + e.getMessage());
            }
        }

        /**
         * Finds the gateway scopes indexed under this OAuth2 scope's name and saves each one
         * without that name in its API scope list; ids that resolve to no gateway scope are
         * skipped. The list is first copied into a new ArrayList so it can be edited, and
         * List.remove takes out only the first occurrence. Example: API scopes [s1, s2] with name
         * s1 become [s2].
         */
        private void removeGatewayScopeAssociation(OAuth2Scope oAuth2Scope) {
            IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
            IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
            IReverseMap<GatewayScope> gatewayScopeMap = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
            if(gatewayScopeMap != null) {
                Collection<String> gatewayScopes = gatewayScopeMap.get(oAuth2Scope.getName());
                if (gatewayScopes != null) {
                    gatewayScopes.stream()
                            .map(id -> gatewayScopeManager.getGatewayScope(id))
                            .filter(Objects::nonNull)
                            .forEach(s -> {
                                List<String> scopes = new ArrayList<>(s.getApiScopes());
                                scopes.remove(oAuth2Scope.getName());
                                gatewayScopeManager.updateGatewayScope(new GatewayScope.Builder(s).withApiScopes(scopes).build());
                            });
                }
            }
        }

        @Override
        public void onUpdate(GatewayAPI newApi, GatewayAPI oldApi) {
            // Both versions of the API are needed to work out which scopes were dropped.
            if ((newApi == null) || (oldApi == null)) return;

            logger.debugString(() -> "Calling onUpdate of " + OAuth2APIListener.class.getName() + " for API - " + oldApi.getApiName()
                    + "[" + oldApi.getApiVersion() + "], updatedAPI - " + newApi.getApiName() + "[" + newApi.getApiVersion() + ']');
            IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            Collector<Scope, ?, List<Scope>> scopeListCollector = Collectors.toList();
            List<Scope> oldScopes = oldApi.getScopes();
            if (oldScopes != null) {
                // A scope counts as dropped when the new API has no scope list or its list does
                // not contain the scope by equals; for example, old [A, B] and new [B] gives [A].
                List<Scope> deletedScopes = oldScopes.stream()
                        .filter(scope -> newApi.getScopes() == null || !newApi.getScopes().contains(scope))
                        .collect(scopeListCollector);
                // scopes no longer present in the updated API lose their gateway scope associations and are deleted
                logger.traceString(() -> "Removing association for " + " API " + " - " + oldApi.getApiName() + "[" + oldApi.getApiVersion() + ']');
                // Records are looked up by each dropped scope's OAuth2 scope name, the same key
                // deleteScopes uses afterwards to delete them.
                deletedScopes.stream()
                        .map(Scope::getoAuth2ScopeName)
                        .map(scpName -> scopeManager.getScope(scpName))
                        .forEach(this::removeGatewayScopeAssociation);
                deleteScopes(deletedScopes);
                logger.traceString(() -> "Deleted scopes for " + " API " + " - " + oldApi.getApiName() + "[" + oldApi.getApiVersion() + "] , scopes " + deletedScopes);
            }
            // The default scope step runs after the deletions and before the save, and it uses the
            // new API's id and name.
            boolean createScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended","pg_oauth2_createDefaultScopes"));
            if(createScope) {
                IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean(IDefaultAuthServerHelper.BEAN_NAME);
                String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
                if ("local".equals(defaultAuthServerName))
                    createDefaultScopeAndMapping(newApi, defaultAuthServerName);
            }
            logger.traceString(() -> "Adding new scopes for API - " + newApi.getApiName() + "[" + newApi.getApiVersion() + "]");
            // Every scope of the new API is saved again, including scopes unchanged from the old
            // API.
            OAuth2Util.streamOAuth2Scopes(newApi, apiManager).forEach(oAuth2Scope -> scopeManager.saveScope(oAuth2Scope));
            logger.debugString(()-> OAuth2APIListener.class.getName() + " finished processing onUpdate for API - " + oldApi.getApiName() + "[" + oldApi.getApiVersion()
                    + "], updatedAPI - " + newApi.getApiName() + "[" + newApi.getApiVersion() + ']');
        }

        /**
         * Deletes each scope by its OAuth2 scope name, whereas onDelete deletes by entity id. Each
         * name is logged with code 0003.0052, and a failure is logged with 0003.0042 without
         * stopping the loop.
         */
        void deleteScopes(List<Scope> deletedScopes) {
            IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            deletedScopes.stream()
                    .map(Scope::getoAuth2ScopeName)
                    .forEach(oAuth2ScopeName -> {
                        logger.info("0003.0052", new Object[]{oAuth2ScopeName});
                        try {
                            scopeManager.deleteScope(oAuth2ScopeName);
                        } catch (Exception ex) {
                            logger.warn("0003.0042", new Object[]{oAuth2ScopeName}, ex);
                        }
                    });
        }

        /**
         * Loading an API makes no scope changes.
         */
        @Override
        public void onLoad(GatewayAPI obj) {

        }

        public IOAuth2Manager getoAuth2Manager() {
            return oAuth2Manager;
        }

        public void setoAuth2Manager(IOAuth2Manager oAuth2Manager) {
            this.oAuth2Manager = oAuth2Manager;
        }
    }
}
