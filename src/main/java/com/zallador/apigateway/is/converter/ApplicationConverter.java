/*
 * Converts between an Application model and a webMethods IData pipeline in both directions.
 * convertToObject reads flat pipeline fields and picks its starting point: a new application with
 * a generated id and the invoking user as owner, or a copy of a stored one loaded through the
 * applicationManager bean. It then overlays the supplied values, and convertAccessTokens handles
 * the nested accessTokens document. convertToIData goes the other way: it passes identifiers to
 * ApplicationIdentifierConverter and access tokens to convertAcessTokensToIData, and fills in
 * missing team names from access profiles. Custom fields and teams cross between the two
 * representations as Jackson JSON strings, and the JSON-string methods wrap the IData methods.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.apigateway.api.model.application.ExpireCheck;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.converter.IConverter;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.security.oauth2.OAuth2Util;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Converts an {@link Application} object to {@link IData} and vice-versa.
 */
public class ApplicationConverter extends AbstractConverter implements IConverter
{
    /** The constant to represent the bean name for the ApplicationConvertor. **/
    public static final String BEAN_NAME = "applicationConverter";

    /**
     * Indicates the name of the input field holding the site URLs of the application.
     */
    private static final String SITE_URLS_FIELD           = "siteUrlsField";

    /**
     * Indicates the name of the field in the {@link Application#getProperties()} for storing the user
     * comment from application request.
     */
    private static final String STR_REQUESTER_COMMENT = "requesterComment";

    /**
     * Indicates the name of the field in the {@link Application#getProperties()} for storing the user
     * comment from application registration request.
     */
    private static final String STR_REGISTER_APPLICATIONS_REQUESTOR_COMMENT = "registerApplicationsRequestorComment";

    /**
     * Shared logger for the application-management facility; failures converting custom fields and
     * teams are logged through it instead of being thrown.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationConverter.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    /**
     * Populate an {@code Application} using the input {@code IDataCursor} instance. If
     * {@code applicationCursor} does not contain an application id, a new application is created.
     *
     * @return a {@link Application} object.
     * @throws BadRequestException if the referenced application does not exist or an identifier is invalid.
     */
    @Override
    public Object convertToObject(IDataCursor applicationCursor) throws BadRequestException {
        // Every input is read before the application is resolved; a key missing from the cursor
        // yields null and is handled field by field below.
        Application app = null;
        String appName = IDataUtil.getString(applicationCursor, "name");
        String id = IDataUtil.getString(applicationCursor, "$resourceID");
        String appDesc = IDataUtil.getString(applicationCursor, "description");
        String version = IDataUtil.getString(applicationCursor, "version");
        String requesterComment = IDataUtil.getString(applicationCursor, STR_REQUESTER_COMMENT);
        String registerApplicationsRequestorComment = IDataUtil.getString(applicationCursor,
                STR_REGISTER_APPLICATIONS_REQUESTOR_COMMENT);
        String provider = IDataUtil.getString(applicationCursor, "provider");
        String isSuspended = IDataUtil.getString(applicationCursor, "isSuspended");
        String[] contactEmails = IDataUtil.getStringArray(applicationCursor, "contactEmails");
        String[] siteURLs = IDataUtil.getStringArray(applicationCursor, SITE_URLS_FIELD);
        // The siteUrlsField key wins; the plain siteURLs key, which convertToIData writes, is read
        // only when the first is absent, so both input shapes are accepted.
        if (siteURLs == null) {
            siteURLs = IDataUtil.getStringArray(applicationCursor, "siteURLs");
        }
        String[] jsOrigins = IDataUtil.getStringArray(applicationCursor, "jsOrigins");
        String[] authStrategyIds = IDataUtil.getStringArray(applicationCursor, "authStrategyIds");
        IData customFields = IDataUtil.getIData(applicationCursor, "customFields");
        IData[] teamsIdataArray = IDataUtil.getIDataArray(applicationCursor, "teams");

        // No $resourceID means a create: a fresh id is generated and written back to the cursor
        // under id so the caller can read it. The owner is the user from InvokeState when there is
        // one, otherwise left unset.
        if (id == null) {
            id = PGUuidStringGenerator.generate();
            IDataUtil.put(applicationCursor, "id", id);
            app = new Application();
            User currentUser = InvokeState.getCurrentUser();
            if (currentUser != null) {
                String owner = currentUser.getName();
                app.setOwner(owner);
            }
        } else {
            // An update: the stored application is looked up through the applicationManager bean,
            // and an unknown id fails with BadRequestException before anything is changed.
            IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance()
                    .getBean("applicationManager");
            app = appManager.getApplication(id);
            if (app == null) {
                throw new BadRequestException("Incorrect application Id");
            }
            // work on a copy of the stored application and restore its secrets
            app = new Application(app);
            appManager.retrieveSecrets(app);
        }
        // For scalar values only non-null inputs replace what the new or stored application
        // already holds, so a partial update keeps every omitted value.
        app.setApplicationID(id);
        if (appName != null) {
            app.setName(appName);
        }
        if (appDesc != null) {
            app.setDescription(appDesc);
        }
        if (version != null) {
            app.setVersion(version);
        }
        if (provider != null) {
            // ApplicationProvider.valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException, which is not caught here and aborts the conversion.
            app.setProvider(ApplicationProvider.valueOf(provider));
        }
        if (isSuspended != null) {
            // Boolean.valueOf yields true only for the text true in any letter case, so an input
            // such as yes or 1 sets the flag to false.
            app.setIsSuspended(Boolean.valueOf(isSuspended));
        }
        if (customFields != null) {
            // Custom fields cross from IData to a Map by way of a JSON string; if that fails the
            // error is only logged and the application keeps its previous custom fields.
            try {
                ObjectMapper mapper = new ObjectMapper();
                String s = documentToJsonString(customFields);
                app.setCustomFields(mapper.readValue(s, new TypeReference<Map<String, Object>>() {
                }));
            } catch (Exception e) {
                LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            }
        }

        // Both comment properties are set on every call, passing null when the input lacks them,
        // unlike the overlay fields above.
        app.setProperty(STR_REQUESTER_COMMENT, requesterComment);
        app.setProperty(STR_REGISTER_APPLICATIONS_REQUESTOR_COMMENT, registerApplicationsRequestorComment);

        // Each identifier document goes through ApplicationIdentifierConverter, which may assign
        // and write back an id and throws BadRequestException for a missing or unknown key.
        List<ApplicationIdentifier> appIdentifiers = new ArrayList<>();
        IData[] identifiers = IDataUtil.getIDataArray(applicationCursor, "identifiers");
        if (identifiers != null) {
            ApplicationIdentifierConverter convertor = new ApplicationIdentifierConverter();
            for (IData iData : identifiers) {
                IDataCursor identifierCursor = iData.getCursor();
                ApplicationIdentifier appIdentifier = (ApplicationIdentifier) convertor
                        .convertToObject(identifierCursor);
                appIdentifiers.add(appIdentifier);
            }
        }
        // The identifiers list replaces the stored one whenever the key holds a value, even an
        // empty array, which clears them; when the key is absent the existing identifiers stay.
        if (IDataUtil.get(applicationCursor, "identifiers") != null) {
            app.setIdentifiers(appIdentifiers);
        }

        // These three lists are always replaced: a missing input clears them to an empty list
        // instead of keeping stored values. Arrays.asList gives a fixed-size list backed by the
        // input array.
        app.setContactEmails(contactEmails != null ? Arrays.asList(contactEmails) : new ArrayList<>());
        app.setSiteURLs(siteURLs != null ? Arrays.asList(siteURLs) : new ArrayList<>());
        app.setJsOrigins(jsOrigins != null ? Arrays.asList(jsOrigins) : new ArrayList<>());
        // Auth strategy ids are replaced only when supplied, and the HashSet drops duplicates,
        // e.g. [a, b, a] becomes {a, b}.
        if (authStrategyIds != null) {
            app.setAuthStrategyIds(new HashSet<>(Arrays.asList(authStrategyIds)));
        }

        // The icon is assigned without a null check, so an update that carries no icon passes null
        // to the setter.
        String icon = IDataUtil.getString(applicationCursor, "icon");
        app.setIconbyteArray(icon);
        convertAccessTokens(applicationCursor, app);
        // Teams are cleared before being rebuilt, so if convertDocumentToTeam throws, the error is
        // logged and the application is left with no teams rather than its stored ones.
        app.getTeams().clear();
        try {
            app.getTeams().addAll(convertDocumentToTeam(teamsIdataArray));
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }

        return app;
    }

    /**
     * Convert accessTokens to ApplicationToken 
     * 
     * @param applicationCursor application cursor
     * @param app empty application object
     */
    public void convertAccessTokens(IDataCursor applicationCursor, Application app) {
        // Without an accessTokens document nothing changes; with one, a token holder is created on
        // demand so the setters below have a target.
        IData accessTokens = IDataUtil.getIData(applicationCursor, "accessTokens");
        if (accessTokens != null) {
            if (app.getAccessTokens() == null) {
                app.setAccessTokens(new ApplicationToken());
            }

            IDataCursor accessTokensCur = accessTokens.getCursor();
            // API key expiration values are copied as plain strings onto the application; a
            // present node with a missing field passes null to the setter.
            IData apiAccessKeyData = IDataUtil.getIData(accessTokensCur, "apiAccessKey_credentials");
            if (apiAccessKeyData != null) {
                IDataCursor apiAccessKeyDataCur = apiAccessKeyData.getCursor();
                String expirationInterval = IDataUtil.getString(apiAccessKeyDataCur, "expirationInterval");
                app.setApiAccessKeyExpiration(expirationInterval);
                String expirationDate = IDataUtil.getString(apiAccessKeyDataCur, "expirationDate");
                app.setApiAccessKeyExpirationDate(expirationDate);
            }

            // Returning here keeps the API key settings already applied and leaves any existing
            // OAuth2 token untouched. The output side omits oauth_credentials when there is no
            // client id, so this is also the path such applications take on a round trip.
            IData oauthData = IDataUtil.getIData(accessTokensCur, "oauth_credentials");            
            if (oauthData == null) {
                return;
            }
            
            // A new OAuth2Token replaces any previous one, so client id, secret and other values
            // missing from the input end up null instead of keeping stored values.
            OAuth2Token token = new OAuth2Token();
            app.getAccessTokens().setOAuth2Token(token);
            IDataCursor oauthDataCur = oauthData.getCursor();
            String tokenLifetime = IDataUtil.getString(oauthDataCur, "token_lifetime");
            String tokenRefreshLimit = IDataUtil.getString(oauthDataCur, "token_refresh_limit");
            String[] redirectUris = IDataUtil.getStringArray(oauthDataCur, "redirect_uris");
            // Without redirect_uris the token still gets a one-element list holding a fixed URI;
            // supplied URIs replace that list entirely.
            Collection<String> redirectUrisList = Collections.singletonList("https://placeholder_redirect_uri");
            if(redirectUris != null) {
                redirectUrisList = Arrays.asList(redirectUris);
            }
               
            token.setRedirectUris(redirectUrisList);
            // token_lifetime is normalized through OAuth2Util.getExpirationIntervalString, the
            // same helper the output side applies to the stored interval.
            token.setExpirationInterval(OAuth2Util.getExpirationIntervalString(tokenLifetime));
            token.setRefreshCount(tokenRefreshLimit);
            token.setClientId(IDataUtil.getString(oauthDataCur, "clientID"));
            token.setClientSecret(IDataUtil.getString(oauthDataCur, "clientSecret"));
            token.setScopes(IDataUtil.getStringArray(oauthDataCur, "scopes"));
            token.setClientName(IDataUtil.getString(oauthDataCur, "clientName"));
            // The key Type is capitalized, matching what convertAcessTokensToIData writes.
            token.setType(IDataUtil.getString(oauthDataCur, "Type"));
        }
    }

    /**
     * Populate an {@link IData} object using the input {@link Application} object 
     */
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) {
        // The object must be an Application; anything else fails here with ClassCastException.
        Application application = (Application) object;
        IDataUtil.put(pipelineCursor, "name", application.getName());
        IDataUtil.put(pipelineCursor, "description", application.getDescription());
        List<String> contactEmails = application.getContactEmails();
        if (contactEmails != null) {
            IDataUtil.put(pipelineCursor, "contactEmails", contactEmails.toArray(new String[contactEmails.size()]));
        }
        
        // ApplicationIdentifierConverter writes identifiers straight into this cursor under the
        // identifiers key, one document per named value.
        List<ApplicationIdentifier> createdAppIdentifiers = application.getIdentifiers();
        ApplicationIdentifierConverter convertor = new ApplicationIdentifierConverter();
        convertor.convertToIDataArray(createdAppIdentifiers.toArray(), pipelineCursor);

        List<String> siteURLs = application.getSiteURLs();
        if (siteURLs != null) {
            // Written under siteURLs, which convertToObject reads as its fallback key.
            IDataUtil.put(pipelineCursor, "siteURLs", siteURLs.toArray(new String[siteURLs.size()]));
        }
        List<String> jsOrigins = application.getJsOrigins();
        if (jsOrigins != null) {
            IDataUtil.put(pipelineCursor, "jsOrigins", jsOrigins.toArray(new String[jsOrigins.size()]));
        }
        Set<String> authStrategyIds = application.getAuthStrategyIds();
        if (authStrategyIds != null) {
            IDataUtil.put(pipelineCursor, "authStrategyIds",
                    authStrategyIds.toArray(new String[authStrategyIds.size()]));
        }
        // These values are put without a null check, unlike the list fields above.
        IDataUtil.put(pipelineCursor, "version", application.getVersion());
        IDataUtil.put(pipelineCursor, "id", application.getApplicationID());
        IDataUtil.put(pipelineCursor, "created", application.getCreationDate());
        IDataUtil.put(pipelineCursor, "lastupdated", application.getLastModified());
        IDataUtil.put(pipelineCursor, "owner", application.getOwner());
        IDataUtil.put(pipelineCursor, "ownerType", application.getOwnerType());
        IDataUtil.put(pipelineCursor, "subscription", application.getSubscription());
        // Custom fields are emitted only when non-empty; they go from Map to JSON to IData, and on
        // failure the error is logged and the key is omitted.
        if (application.getCustomFields() != null && application.getCustomFields().size() > 0) {

            try {
                ObjectMapper mapper = new ObjectMapper();
                IDataUtil.put(pipelineCursor, "customFields", jsonStringToDocument(
                        mapper.writeValueAsString(application.getCustomFields())));
            } catch (Exception e) {
                LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            }
        }
        // isSuspended is written only when true, so a reader must treat a missing key as not
        // suspended.
        if (application.getIsSuspended()) {
            IDataUtil.put(pipelineCursor, "isSuspended", application.getIsSuspended());
        }
        Collection<String> consumingAPIs = application.getConsumedAPIs();
        if (consumingAPIs != null) {
            IDataUtil.put(pipelineCursor, "consumingAPIs",
                consumingAPIs.toArray(new String[consumingAPIs.size()]));
        }
        
        // Teams with an empty name take the name of the access profile with the same id; setName
        // is called on the Team objects returned by getTeams.
        try {
            AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance()
                .getBean("accessProfileManager");
            for (Team team : application.getTeams()) {
                if (StringUtils.isEmpty(team.getName())) {
                    AccessProfile accessProfile = accessProfileManager.get(team.getId());
                    if (accessProfile != null) {
                        team.setName(accessProfile.getName());
                    }
                }
            }
            // Teams are serialized to JSON and parsed into an IData. Any failure in the bean
            // lookup, profile lookup or serialization is logged, and only the teams key is
            // skipped.
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(application.getTeams());           
            IDataUtil.put(pipelineCursor, "teams", CommonUtils.jsonStringToDocument(json));
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        // The accessTokens key is always produced, possibly empty; see convertAcessTokensToIData.
        convertAcessTokensToIData(pipelineCursor, application);
    }

	/**
	 * Populate AccessToken IData node
	 * 
	 * @param pipelineCursor cursor to save access Token
	 * @param application application data to populate Access Token Node
	 */
	public void convertAcessTokensToIData(IDataCursor pipelineCursor, Application application) {
		// The accessTokens document is put even when the application has no token holder, so
		// readers always find the key.
		IData accessTokens = IDataFactory.create();
		IDataCursor accessTokenCur = accessTokens.getCursor();
		ApplicationToken appToken = application.getAccessTokens();
		if (appToken != null) {
		    // When a holder exists, apiAccessKey_credentials is always added, and it stays empty
		    // if there is no API key.
		    IData apiAccessKeyCredentials = IDataFactory.create();
		    IDataCursor apiAccessKeyCur = apiAccessKeyCredentials.getCursor();
		    APIAccessKey applicationKey = appToken.getApiAccessKey();
		    if (applicationKey != null) {
		    	// The key is emitted through getXRAYView, and expired is computed at conversion
		    	// time by ExpireCheck.isExpired.
		    	IDataUtil.put(apiAccessKeyCur, "apiAccessKey", applicationKey.getApiAccessKey().getXRAYView());
		    	IDataUtil.put(apiAccessKeyCur, "expirationInterval", applicationKey.getExpirationInterval());
		    	IDataUtil.put(apiAccessKeyCur, "expirationDate", applicationKey.getExpirationDate());
		        IDataUtil.put(apiAccessKeyCur, "expired", ExpireCheck.isExpired(applicationKey));
		    }
		    IDataUtil.put(accessTokenCur, "apiAccessKey_credentials", apiAccessKeyCredentials);
		    
		    
		    IData oauthCredentials = IDataFactory.create();
		    IDataCursor oauthCur = oauthCredentials.getCursor();		                      
		    OAuth2Token oauth2Token = appToken.getOAuth2Token();
		    // OAuth credentials are emitted only when a client id is set; without one the
		    // oauth_credentials key is absent, which convertAccessTokens reads as no OAuth
		    // settings.
		    if(oauth2Token != null && oauth2Token.getClientId() != null) {
		    	IDataUtil.put(oauthCur, "clientID", oauth2Token.getClientId());
		    	IDataUtil.put(oauthCur, "clientSecret", oauth2Token.getClientSecret());
		    	IDataUtil.put(oauthCur, "clientName", oauth2Token.getClientName());
		    	IDataUtil.put(oauthCur, "scopes", oauth2Token.getScopes());
		    	// token_lifetime goes through the same OAuth2Util helper that convertAccessTokens
		    	// uses on input.
		    	IDataUtil.put(oauthCur, "token_lifetime", OAuth2Util.getExpirationIntervalString(oauth2Token.getExpirationInterval()));
		     	IDataUtil.put(oauthCur, "token_refresh_limit", oauth2Token.getRefreshCount());
		    	IDataUtil.put(oauthCur, "redirect_uris", oauth2Token.getRedirectUris().toArray(new String[oauth2Token.getRedirectUris().size()]));
		    	IDataUtil.put(oauthCur, "Type", oauth2Token.getType());
		    	IDataUtil.put(accessTokenCur, "oauth_credentials", oauthCredentials);
		    }	    
		}
		IDataUtil.put(pipelineCursor, "accessTokens", accessTokens);
	}

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        /* Not Implemented */
    }

    /**
     * Parses the JSON into an IData and delegates to the cursor overload. Any failure, including
     * BadRequestException, is printed and yields null, so callers must check for null.
     */
    public Object convertToObject(String jsonPayload) {
        try {
            IData iData = CommonUtils.jsonStringToDocument(jsonPayload);
            IDataCursor cursor = iData.getCursor();
            return convertToObject(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
	/**
	 * Builds a fresh document, fills it through convertToIData and serializes it, so the JSON keys
	 * are exactly those convertToIData writes; exceptions propagate to the caller.
	 */
	public String convertToJsonString(Object object) throws Exception {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		convertToIData(object, cursor);
		return CommonUtils.documentToJsonString(idata);
	}

}
