package com.zallador.apigateway.core.migration.transformation.application;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.GatewayScope.AuthServerScope;
import com.zallador.apigateway.archiveimport.acdl.ImportOptions;
import com.zallador.apigateway.core.acdl.AssetImportHelper;
import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.apigateway.core.converter.IConverter;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer.AssetTransformationMode;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.ext.beans.StringModel;
import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * For application payloads, creates gateway scopes and default OAuth2 auth strategies from the
 * application, then returns its JSON without the OAuth2 token value. Payloads for other resource
 * paths pass through unchanged.
 */
public class Application102to103Transformation implements TemplateMethodModelEx {
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(Application102to103Transformation.class);

	/**
	 * Reassigned on every exec call; the helper methods below read them, so they must be set
	 * before any helper runs.
	 */
	ObjectMapper mapper;
	IConverter converter;

	/* (non-Javadoc)
	 * @see freemarker.template.TemplateMethodModelEx#exec(java.util.List)
	 */
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		logger.debug("Application102to103Transformation migration started");
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			logger.debug("arguments is either null or empty");
			return "";
		}

		try {
			mapper = new ObjectMapper();
			mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
			// Unknown properties are ignored when an archive payload is mapped to Application, and
			// NON_NULL drops null fields from the returned JSON.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			converter = (IConverter) BeanConfigUtil.getInstance().getBean("applicationConverter");

			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
			// Argument order: 0 payload map, 1 transformation mode name, 2 HTTP method name, 3
			// optional wrapped ImportOptions. An unknown name makes valueOf throw, which the outer
			// catch wraps.
			AssetTransformationMode transformationMode = IAssetTransformer.AssetTransformationMode.valueOf(arguments.get(1).toString());
			MethodType httpMethod = MethodType.valueOf(arguments.get(2).toString());
			ImportOptions importProperties = null;
			if (arguments.get(3) != null) {
				importProperties = (ImportOptions) ((StringModel) arguments.get(3)).getWrappedObject();
			}
			String resourcePath = null;
			//get's the resourcePath from payload
			if(jsonPayload != null && jsonPayload.get("$path") != null){
				resourcePath=jsonPayload.get("$path").toString();
			}
			// if resourcePath exists and not path equals application do not transform the data
			if(resourcePath != null && !resourcePath.equals("applications")){
				return mapper.writeValueAsString(jsonPayload.getWrappedObject());
			}
			Application app = null;
			//deserialize json payload to application object.
			app = getObjectFromJson(jsonPayload, transformationMode);

			// When importing without overwrite and the application already exists, return the payload unchanged.
			if (isImportWithoutOverwrite(transformationMode, importProperties) && isApplicationAlreadyExists(app.getApplicationID())) {
				return mapper.writeValueAsString(jsonPayload.getWrappedObject());
			}

			// Create or update the gateway scopes for the application's OAuth2 scopes
			createDefaultGatewayScopes(app);

			/*
			 Archive import: delete the default strategies of an existing application, then create new ones.
			 POST/PUT: create or update the default strategies.
			 DELETE: delete the default strategies.
			*/
			if (transformationMode == AssetTransformationMode.ARCHIVE) {
				// On archive import, the strategies deleted are those of the stored application,
				// looked up by ID, not those of the incoming payload.
				Application oldApp = getAlreadyExistingApplication(app.getApplicationID());
				if(oldApp != null){
					deleteDefaultStrategies(oldApp);
				}
				createOrUpdateDefaultStrategies(app, httpMethod, transformationMode);
			} else if (httpMethod == MethodType.POST || httpMethod == MethodType.PUT) {
				createOrUpdateDefaultStrategies(app, httpMethod, transformationMode);
			} else if (httpMethod == MethodType.DELETE) {
				deleteDefaultStrategies(app);
			}

			// Remove the Oauth2Token value(only) from the payload.
			if (app.getAccessTokens() != null) {
				// Cleared only after createDefaultGatewayScopes has read the token's scopes.
				app.getAccessTokens().setOAuth2Token(null);
			}

			return getJsonFromObject(app, transformationMode);
		} catch (Exception e) {
			// Every failure, including casts on the arguments, reaches the template as a
			// TemplateModelException.
			throw new TemplateModelException(e);
		}
	}

	/**
	 * Returns null for a null ID or when no application with that ID is stored.
	 */
	private Application getAlreadyExistingApplication(String applicationID){
		if(applicationID == null){
			return null;
		}
		ApplicationManager applicationManager = AssetImportHelper.getApplicationManager();
		return applicationManager.getApplication(applicationID);
	}

	/**
	 * A null ID counts as not existing, so such an import is never skipped.
	 */
	private boolean isApplicationAlreadyExists(String applicationID){
		if(applicationID == null){
			return false;
		}
		// Application with the given id exists in durstore?
		ApplicationManager applicationManager = AssetImportHelper.getApplicationManager();
		Application oldApp = applicationManager.getApplication(applicationID);
		return oldApp != null;
	}

	private boolean isImportWithoutOverwrite(AssetTransformationMode transformationMode, ImportOptions importProperties) {
		if (importProperties == null) {
			return false;
		}
		// Import is skipped only in archive mode with overwrite turned off; missing options mean
		// the application is processed.
		return transformationMode == AssetTransformationMode.ARCHIVE && !importProperties.isOverWriteApplications();
	}

	/**
	 * Delete(removes & destroys entities) default auth strategies and default scopes
	 *
	 * @param app the app
	 */
	private void deleteDefaultStrategies(Application app) {
		DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
		helper.deleteDefaultStrategies(app);
	}

	/**
	 * Get Application object from Json data, through the mapper for archives and the converter otherwise.
	 *
	 * @param jsonPayload the json payload
	 * @param transformationMode the transformation mode
	 * @return the application
	 * @throws TemplateModelException the template model exception
	 */
	private Application getObjectFromJson(DefaultMapAdapter jsonPayload, AssetTransformationMode transformationMode) throws TemplateModelException {
		// Archive payloads use the plain mapper and REST payloads use applicationConverter;
		// getJsonFromObject makes the same choice, so output matches the input format.
		if (transformationMode == AssetTransformationMode.ARCHIVE) {
			return getObjectFromJsonThruMapper(jsonPayload);
		} else {
			return getObjectFromJsonThruConverter(jsonPayload);
		}
	}

	private Application getObjectFromJsonThruMapper(DefaultMapAdapter jsonPayload) {
		return mapper.convertValue(jsonPayload.getWrappedObject(), Application.class);
	}

	private Application getObjectFromJsonThruConverter(DefaultMapAdapter jsonPayload) throws TemplateModelException {
		try {
			return (Application) converter.convertToObject(mapper.writeValueAsString(jsonPayload.getWrappedObject()));
		} catch (IOException e) {
			throw new TemplateModelException(e);
		}
	}

	private Object getJsonFromObject(Application app, AssetTransformationMode transformationMode) throws TemplateModelException {
		if (transformationMode == AssetTransformationMode.ARCHIVE) {
			return getJsonFromObjectThruMapper(app);
		} else {
			return getJsonFromObjectThruConverter(app);
		}
	}

	private Object getJsonFromObjectThruMapper(Application app) throws TemplateModelException {
		try {
			return mapper.writeValueAsString(app);
		} catch (Exception e) {
			throw new TemplateModelException(e);
		}
	}

	private Object getJsonFromObjectThruConverter(Application app) throws TemplateModelException {
		try {
			return converter.convertToJsonString(app);
		} catch (Exception e) {
			throw new TemplateModelException(e);
		}
	}

	/**
	 * Create or update gateway scopes based on the auth server alias and the application's OAuth2 scopes.
	 * Ex. local:invoices
	 *
	 * @param app the app
	 */
	private void createDefaultGatewayScopes(Application app) {
		ISWattPropertyManager wattPropertyManager = (ISWattPropertyManager) BeanConfigUtil.getInstance().getBean("ISWattPropertyManager");
		// "local" is used when the watt property is missing, empty, or cannot be read.
		String authServerAlias = "local";
		try {
			//Auth Server Alias, used as a prefix to OAuth 2.0 scopes.
			String wattProperty = wattPropertyManager.getAllWattProperty().get("watt.server.oauth.authServer.alias");
			if (wattProperty != null && !wattProperty.isEmpty()) {
				authServerAlias = wattProperty;
			}
		} catch (Exception e) {
			logger.debug("Error while getting the auth server alias");
		}
		if (app != null) {
			ApplicationToken accessTokens = app.getAccessTokens();
			if (accessTokens != null) {
				OAuth2Token oAuth2Token = accessTokens.getOAuth2Token();
				if (oAuth2Token != null && oAuth2Token.getScopes() != null) {
					for(String scope : oAuth2Token.getScopes() ){
						// the scope name is "<authServerAlias>:<scope>"
						GatewayScopeManager gatewayScopeManager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
						// Alias "local" and scope "invoices" give scope name "local:invoices", API
						// scope "invoices" and required auth scope (local, invoices). A repeated
						// scope updates the same entry again.
						GatewayScope gatewayScope = new GatewayScope.Builder()
								.withScopeName(authServerAlias + ":" + scope)
								.withApiScopes(Collections.singletonList(scope))
								.withRequiredAuthScopes(Collections.singletonList(new AuthServerScope(authServerAlias, scope))).build();
						gatewayScopeManager.updateGatewayScope(gatewayScope);
					}
				}
			}
		}
	}

	/**
	 * Create or update default strategies.
	 *
	 * @param app the app
	 * @param httpMethod the http method
	 * @param transformationMode the transformation mode
	 */
	private void createOrUpdateDefaultStrategies(Application app, MethodType httpMethod, AssetTransformationMode transformationMode) {
		ApplicationManager applicationManager = AssetImportHelper.getApplicationManager();
		// Secrets are loaded into the application before the helper creates or updates strategies
		// from it.
		applicationManager.retrieveSecrets(app);

		DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
		// Archive mode always creates strategies, whatever the HTTP method; PUT updates them only
		// outside archive mode.
		if ((transformationMode == AssetTransformationMode.ARCHIVE) || (httpMethod == MethodType.POST)) {
			// While importing or on POST, default strategies are created.
			helper.createAuthStrategies(app);
		} else if (httpMethod == MethodType.PUT) {
			// On PUT, default strategies are updated.
			helper.updateAuthStrategies(app);
		}
	}
}
