/*
 * Handles the access-token sub-resource of an application, with the application ID supplied by the
 * caller. GET builds OAuth2 URL structures for each authorization server used by the application's
 * strategies. POST regenerates an API key or all tokens. PUT either updates expiry for every API
 * key (collection path, admin privilege required) or converts and saves one application's tokens.
 * DELETE clears the API key or all tokens. Each method looks up its managers from BeanConfigUtil
 * on every call and rejects an unknown application with BadRequestException. One shared instance
 * is exposed through getInstance.
 */
package com.zallador.apigateway.is.rest.resource.handler.application;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.OAuth2URIInfoMap;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.umc.Privilege;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ApplicationConverter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthorizationException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles API applications accessTokens REST calls
 */
public final class AccessTokensResourceHandler implements SubResourceHandler {

    /**
     * Output keys for GET: each auth server alias maps to a structure holding "uris", which holds
     * authorizeUrl, accessTokenUrl and refreshTokenUrl.
     */
    private static final String AUTHORIZE_URL = "authorizeUrl";

    private static final String ACCESS_TOKEN_URL = "accessTokenUrl";

    private static final String URIS = "uris";

    private static final String REFRESH_TOKEN_URL = "refreshTokenUrl";

    /**
     * Created eagerly at class load; the private constructor leaves getInstance as the only
     * source.
     */
    private static AccessTokensResourceHandler instance = new AccessTokensResourceHandler();
    /**
     * Two loggers: the commons one carries authorization messages for the collection PUT, and the
     * application-management one supplies message 0003.0091.
     */
    private static PGLoggingResources commonsLogRes = new PGLoggingResources(
            AccessTokensResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static PGLoggingResources logRes = new PGLoggingResources(
            AccessTokensResourceHandler.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private AccessTokensResourceHandler() {
    }

    public static AccessTokensResourceHandler getInstance() {
        return instance;
    }

    @Override
    public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
        ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");
        if (appManager.isApplicationExists(applicationID)) {
            Application application = appManager.getApplication(applicationID);
            IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance()
                    .getBean("oAuth2Manager");
            StrategyManager strategyManager = (StrategyManager) BeanConfigUtil.getInstance()
                    .getBean("strategyManager");
            // Strategy IDs with no matching strategy are dropped by the filter. Each found
            // strategy is cast to BaseStrategy to read its auth server alias. Collecting into a
            // set means two strategies on the same server produce one entry.
            Set<String> authServers = application.getAuthStrategyIds().stream()
                    .map(id -> strategyManager.getStrategy(id)).filter(Objects::nonNull)
                    .map(st -> ((BaseStrategy) st).getAuthServerAlias()).collect(Collectors.toSet());
            OAuth2URIInfoMap infoMap = oAuth2Manager.getOAuth2URIInfoMap(authServers);
            Map<String, OAuth2URIInfoMap.OAuth2URIInfo> map = infoMap.getMap();
            // Each map key becomes its own top-level pipeline key. For example, key "local" yields
            // local/uris/authorizeUrl, with the access and refresh URLs beside it.
            for (Map.Entry<String, OAuth2URIInfoMap.OAuth2URIInfo> entry : map.entrySet()) {
                IData info = IDataFactory.create();
                IDataCursor infoCursor = info.getCursor();
                IDataUtil.put(infoCursor, AUTHORIZE_URL, entry.getValue().getAuthorizeUrl());
                IDataUtil.put(infoCursor, ACCESS_TOKEN_URL, entry.getValue().getAccessTokenUrl());
                IDataUtil.put(infoCursor, REFRESH_TOKEN_URL, entry.getValue().getRefreshTokenUri());

                IData uris = IDataFactory.create();
                IDataUtil.put(uris.getCursor(), URIS, info);
                // GET does not clear the pipeline, so the request inputs remain next to these
                // entries.
                IDataUtil.put(pipeline.getCursor(), entry.getKey(), uris);
            }
        } else {
            throw new BadRequestException("Application doesn't exist");
        }
    }

    @Override
    public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
        ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");
        if (appManager.isApplicationExists(applicationID)) {
            // A new Application is built from the stored one and passed to the regenerate calls.
            Application application = new Application(appManager.getApplication(applicationID));
            IDataCursor pipelineCursor = pipeline.getCursor();
            String type = IDataUtil.getString(pipelineCursor, "type");
            if ("apiAccessKeyCredentials".equals(type)) {
                String apiKey = IDataUtil.getString(pipelineCursor, "apiKey");
                // A blank or missing apiKey lets the manager generate a key; otherwise the
                // supplied value is used.
                if (StringUtils.isBlank(apiKey)) {
                    appManager.regenerateApiAccessKey(application);
                } else {
                    appManager.regenerateApiAccessKey(application, apiKey);
                }
            } else if ("all".equals(type)) {
                appManager.regenerateAccessTokens(application);
            } else {
                // Any other type, including a missing one, is rejected before the pipeline is
                // cleared, so nothing is changed.
                throw new BadRequestException("Invalid access token type");
            }

            // The pipeline is cleared only after a successful regeneration, leaving an empty
            // response.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            pipelineCursor.destroy();
        } else {
            throw new BadRequestException("Application doesn't exist");
        }
    }

    @Override
    public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
        ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");
        // check if it is /applications/{applicationID}/accessTokens PUT or
        // /applications/accessTokens PUT
        if ("accessTokens".equals(applicationID)) {
            IDataCursor pipelineCursor = pipeline.getCursor();
            User currentUser = InvokeState.getCurrentUser();
            // The caller must hold the privilege index of "Manage General Administration".
            boolean isAuthroizedUser = UMCUtil.isAuthorizedUser(currentUser,
                    Collections.singletonList(
                            Privilege.getIndexByPrivilegeName("Manage General Administration").toString()));

            if (isAuthroizedUser) {
                commonsLogRes.logger().debugString(() -> "User: " + currentUser.getName()
                        + " is authorized to perform /applications/accessTokens PUT");
                // Only type "apiAccessKeyCredentials" is supported here; any other type falls
                // through to BadRequestException with message 0003.0091.
                String type = IDataUtil.getString(pipelineCursor, "type");
                if ("apiAccessKeyCredentials".equals(type)) {
                    appManager.updateExpiryForAllAPIKeys();
                    Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                    pipelineCursor.destroy();
                    return;
                }
                LocalizedMessage msg = logRes.newMessage("0003.0091");
                throw new BadRequestException(msg.getMessage());
            }
            // For an unauthorized user the message is built, logged at info level, and thrown as
            // an AuthorizationException.
            LocalizedMessage msg = commonsLogRes.newMessage("0300.0006",
                    new Object[] { currentUser.getName(), "PUT", "applications/accessTokens" });
            commonsLogRes.logger().info("0300.0006",
                    new Object[] { currentUser.getName(), "PUT", "/applications/accessTokens" });
            throw new AuthorizationException(msg.getMessage());
        }
        if (appManager.isApplicationExists(applicationID)) {
            IDataCursor pipelineCursor = pipeline.getCursor();
            // do the conversion on accessTokens
            ApplicationConverter converter = getApplicationConverter();
            converter.convertAccessTokens(pipelineCursor, appManager.getApplication(applicationID));
            appManager.updateApplication(appManager.getApplication(applicationID));
            converter.convertAcessTokensToIData(pipelineCursor,
                    appManager.getApplication(applicationID));
            // "$path" is removed so it does not appear among the returned token fields.
            IDataUtil.remove(pipelineCursor, "$path");
            pipelineCursor.destroy();
        } else {
            throw new BadRequestException("Application doesn't exist");
        }
    }

    /**
     * Resolves the APPLICATION converter from the converter factory bean on each call.
     */
    private ApplicationConverter getApplicationConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance()
                .getBean("converterFactory");
        ApplicationConverter converter = (ApplicationConverter) convFactory
                .getConverter(ResourceType.APPLICATION);
        return converter;
    }

    @Override
    public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
        ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");

        if (appManager.isApplicationExists(applicationID)) {
            Application application = appManager.getApplication(applicationID);
            IDataCursor pipelineCursor = pipeline.getCursor();
            String type = IDataUtil.getString(pipelineCursor, "type");

            // DELETE clears the pipeline before validating the type, so an invalid type still
            // leaves the pipeline emptied.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);

            // Both "apiAccessKeyCredentials" and "accessTokens" clear only the API access key;
            // "all" clears every access token.
            if ("apiAccessKeyCredentials".equals(type) || "accessTokens".equals(type)) {
                appManager.clearApiAccessKey(application);
            } else if ("all".equals(type)) {
                appManager.clearAccessTokens(application);
            } else {
                throw new BadRequestException("Invalid access token type");
            }
            pipelineCursor.destroy();
        } else {
            throw new BadRequestException("Application doesn't exist");
        }
    }
}
