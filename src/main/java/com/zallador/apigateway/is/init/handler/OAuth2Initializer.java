/*
 * Runs at startup to set the OAuth approval-page logo and to migrate two kinds of OAuth2 data in
 * the gateway store. Client metadata mapping aliases have their legacy extended values rewritten
 * as per-endpoint entries, and each one is saved back. Stored tokens are merged with their access
 * and refresh token entities into MaterializedToken entities, and the old records are then
 * deleted. A failure while migrating one token is logged and that token is skipped, while other
 * failures are logged and end initialization without rethrowing.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.oauth2.AccessToken;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.api.model.oauth2.RefreshToken;
import com.zallador.apigateway.api.model.oauth2.Token;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.util.Config;

import java.util.Collection;
import java.util.Map;

public class OAuth2Initializer implements Initializer {
  private static final String LOGO_URL = "/WmAPIGateway/images/logo.png";

  private static final PGLoggingResources
    LOG_RES = new PGLoggingResources(OAuth2Initializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

  @Override
  public void initialize() {
    try { // init is just informal, shouldn't stop rest of server startup.
      Config.setProperty("watt.server.oauth.approvalpage.logo", LOGO_URL);

      migrateOAuth2Providers();

      initializeMaterializedTokens();

    } catch (Exception ex) {
      LOG_RES.logger().error("0004.0046", new Object[]{OAuth2Initializer.class.getSimpleName(), ex.getMessage()}, ex);
    }
  }

  private void migrateOAuth2Providers() {
    AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
    // Loads every alias and handles only the clientMetadataMapping ones; other alias types are not
    // changed or saved.
    for (Alias alias: aliasManager.getAllByQuery(GatewayQueryHelper.buildGetAllQuery())) {
      if (alias.getType() == AliasType.clientMetadataMapping) {
        ClientMetadataMapping mapping = (ClientMetadataMapping) alias;
        if (mapping.getExtendedValues() != null) {
          for (Map.Entry<String, String> entry : mapping.getExtendedValues().entrySet()) {
            //legacy extended values were not configured per endpoint, so each one is granted
            //for all 4 client operations -- read, register, update and delete.
            mapping.getExtendedValuesV2().add(new ClientMetadataMapping.ExtendedValue(OAuth2Endpoints.Type.CLIENT_READ, entry.getKey(), entry.getValue()));
            mapping.getExtendedValuesV2().add(new ClientMetadataMapping.ExtendedValue(OAuth2Endpoints.Type.CLIENT_REGISTRATION, entry.getKey(), entry.getValue()));
            mapping.getExtendedValuesV2().add(new ClientMetadataMapping.ExtendedValue(OAuth2Endpoints.Type.CLIENT_UPDATE, entry.getKey(), entry.getValue()));
            mapping.getExtendedValuesV2().add(new ClientMetadataMapping.ExtendedValue(OAuth2Endpoints.Type.CLIENT_DELETE, entry.getKey(), entry.getValue()));
          }
          // Clearing the legacy map after copying means the next startup finds it empty and does
          // not add the same four V2 entries again.
          mapping.getExtendedValues().clear();
        }
        //saved even if nothing was changed above, to get rid of the old extended metadata
        aliasManager.getPersistenceHandler().saveEntity(mapping.getEntityId(), mapping);
      }
    }
  }

  /**
   * Moves each stored token into a MaterializedToken that embeds its access and refresh tokens,
   * then deletes the old entities; returns at once when the token store is null or empty.
   */
  private void initializeMaterializedTokens() {
    OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
    Collection<Token> tokens = oAuth2Manager.getTokenPersistenceHandler().getAll();
    if (CollectionUtils.eitherNullOrEmpty(tokens)) {
      return;
    }
    LOG_RES.logger().info("0004.0063", new Object[]{tokens.size()});
    for (Token token : tokens) {
      LOG_RES.logger().traceString("Migrating token " + token.getTokenId());
      AccessToken accessToken = null;
      RefreshToken refreshToken = null;
      try {
        // Either id may be absent, in which case the matching token stays null in the
        // MaterializedToken and nothing is deleted for it.
        if (token.getAccessTokenId() != null) {
          accessToken = oAuth2Manager.getAccessTokenPersistenceHandler().get(token.getAccessTokenId());
        }
        if (token.getRefreshTokenId() != null) {
          refreshToken = oAuth2Manager.getRefreshTokenPersistenceHandler().get(token.getRefreshTokenId());
        }
        // The materialized token is saved before any delete, so a failure while building or saving
        // it leaves the original entities in place for a later startup.
        MaterializedToken materializedToken = buildMaterializedToken(token, accessToken, refreshToken);
        oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().save(materializedToken);
        //token entities were migrated, now we can delete their respective accessToken and refreshToken entities
        if (token.getAccessTokenId() != null) {
          oAuth2Manager.getAccessTokenPersistenceHandler().delete(token.getAccessTokenId());
        }
        if (token.getRefreshTokenId() != null) {
          oAuth2Manager.getRefreshTokenPersistenceHandler().delete(token.getRefreshTokenId());
        }
        //once migrated to MaterializedToken entity, delete the corresponding token entity from token store
        oAuth2Manager.getTokenPersistenceHandler().delete(token.getTokenId());
      } catch (Exception ex) {
        // Logged at info level and the loop continues, so one token that cannot be migrated does
        // not block the others.
        LOG_RES.logger().info("0004.0064", new Object[]{token.getTokenId(), ex.getMessage()});
      }
    }
  }


  /**
   * Copies the token's identifying, scope, owner, grant and type fields and attaches the loaded
   * access and refresh tokens, either of which may be null.
   */
  private static MaterializedToken buildMaterializedToken(Token token, AccessToken accessToken, RefreshToken refreshToken) {
    MaterializedToken matToken = new MaterializedToken();
    matToken.setAuthCode(token.getAuthCode());
    matToken.setTokenId(token.getTokenId());
    matToken.setClientId(token.getClientId());
    matToken.settScopes(token.gettScopes());
    matToken.setOwnerId(token.getOwnerId());
    matToken.setGrantType(token.getGrantType());
    matToken.setTokenType(token.getTokenType());
    matToken.setAccessToken(accessToken);
    matToken.setRefreshToken(refreshToken);
    return matToken;
  }
}
