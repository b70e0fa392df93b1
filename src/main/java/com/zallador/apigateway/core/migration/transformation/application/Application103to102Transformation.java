package com.zallador.apigateway.core.migration.transformation.application;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.core.converter.IConverter;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Converts an application payload back to the older format: fills the legacy oauth2Token from the
 * application's strategies and drops properties the older format lacks.
 */
public class Application103to102Transformation implements TemplateMethodModelEx {
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(Application103to102Transformation.class);

	/* (non-Javadoc)
	 * @see freemarker.template.TemplateMethodModelEx#exec(java.util.List)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		logger.debug("Application103to102Transformation migration started");
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			logger.debug("arguments is either null or empty");
			// Missing arguments yield an empty JSON object.
			return "{}";
		}

		ObjectMapper mapper = AssetTransformationUtils.getMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
		// Read outside the try block, so a cast failure here is not wrapped in a
		// TemplateModelException.
		DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
		try {
			// nonApplicationRequest returns true if the request is for teams or other resource except applications
			// if returns true, returns the payload without transformation.
			if(nonApplicationRequest(jsonPayload)){
				return mapper.writeValueAsString(jsonPayload.getWrappedObject());
			}
			Application application = null;
			Map applicationMap = null;
			if(jsonPayload != null) {
				applicationMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
			}
			// $resourceID is set from id for the IConverter
			if(applicationMap != null && applicationMap.get("id") != null) {
				// For example, {"id":"a1"} gains "$resourceID":"a1" before conversion.
				applicationMap.put("$resourceID", applicationMap.get("id"));
			}

			String applicationPayload = mapper.writeValueAsString(applicationMap);
			IConverter applicationConverter = (IConverter) BeanConfigUtil.getInstance().getBean("applicationConverter");
			application = (Application) applicationConverter.convertToObject(applicationPayload);

			// populate oauth2Token for legacy endpoint support
			DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
			OAuth2Token oauth2Token = helper.getOAuth2Token(application);
			// A converted application without accessTokens throws here, and the outer catch wraps
			// it.
			application.getAccessTokens().setOAuth2Token(oauth2Token);
			//clear the auth strategy id to remove the Internal Auth Strategy property from resulting application json
			application.setAuthStrategyIds(null);

			// generate json string through the application converter
			String jsonApplication = applicationConverter.convertToJsonString(application);
			Map map = mapper.readValue(jsonApplication, Map.class);

			// Remove the teams from application props
			map.remove("teams");
			// Remove jsOrigins from application props
			map.remove("jsOrigins");

			// Remove authStrategyIds since it is not part of applications.json
			// Remove the isSuspended flag
			// Remove jsOrigins since it is not deserialized by IConverter
			// Remove lastUpdated flag
			// Remove scopes property in tokens.oauth2Token object when there are none
			if(applicationMap != null && applicationMap.containsKey("applicationID")) {
				// In this branch the returned JSON is the input map with keys removed; the
				// converted map is returned only when there is no applicationID.
				ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
				Application app = applicationManager.getApplication((String)applicationMap.get("applicationID"));
				String username = BaseUtils.getCurrentUser();
				// An empty username or lack of view rights selects the masked store. The store
				// applies only inside the try-with-resources, and a failed retrieval fails the
				// transformation.
				SecretsStore secretsStore = (("".equals(username)) || (!TeamUtils.canUserViewSecretsInApplication(username, app))) ?
						PassmanStore.maskedStore : PassmanStore.unMaskedStore;
				// Retrieve the secrets through the store chosen for the current user
				try(PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(secretsStore)) {
					applicationManager.retrieveSecrets(app);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					throw new TemplateModelException("Error while retrieving application secrets");
				}
				applicationMap.remove("authStrategyIds");
				applicationMap.remove("isSuspended");
				applicationMap.remove("jsOrigins");
				applicationMap.remove("lastUpdated");
				if(application.getAccessTokens() != null && application.getAccessTokens().getOAuth2Token() != null){
					OAuth2Token oAuth2Token = application.getAccessTokens().getOAuth2Token();
					Map oauth2Map = mapper.convertValue(oauth2Token, Map.class);
					if(oauth2Token.getScopes() == null || oAuth2Token.getScopes().length == 0){
						oauth2Map.remove("scopes");
					}
					// oauth2Token comes from the converted application and apiAccessKey from the
					// stored one; both are written only if the payload already has accessTokens.
					if(applicationMap.get("accessTokens") != null){
						((Map)applicationMap.get("accessTokens")).put("oauth2Token", oauth2Map);
						((Map) applicationMap.get("accessTokens")).put("apiAccessKey", app.getAccessTokens()
								.getApiAccessKey());
					}

				}
				return mapper.writeValueAsString(applicationMap);
			}

			return mapper.writeValueAsString(map);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while converting application into JSON");
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while converting application into JSON");
		}
	}

	/**
	 * Non application request.
	 *
	 * @param jsonPayload the json payload
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	private boolean nonApplicationRequest(DefaultMapAdapter jsonPayload) throws Exception{
		String resourcePath = null;
		//get's the resourcePath from payload
		if(jsonPayload != null && jsonPayload.get("$path") != null){
			resourcePath=jsonPayload.get("$path").toString();
		}
		// if resourcePath exists and is not applications do not transform the data
		return (resourcePath!=null && !resourcePath.equals("applications"));
		
	}
}
