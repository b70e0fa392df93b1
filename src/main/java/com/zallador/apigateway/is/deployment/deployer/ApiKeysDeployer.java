/*
 * Deploys, prepares and undeploys API-key applications on the gateway, one response per request
 * collected into a ConsolidatedResponses. Each deploy or undeploy request is validated first, and
 * only a request that passes reaches the application manager bean; any exception there becomes a
 * FAILED response carrying the exception message. Deploy looks up the application whose ID is the
 * request key with the UDDI prefix removed, and creates it if absent. It then copies client data
 * and the API key with its expiration date, registers the application for the named service and
 * saves it. Prepare only creates missing applications and builds no response.
 */
package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeyUndeployResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployInput;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysUndeployInput;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Reuses the shared application fields, identifier handling and response status logic of
 * ApplicationDeployer, and adds API-key specific access tokens.
 */
public class ApiKeysDeployer extends ApplicationDeployer {
	
	public static final String BEAN_NAME = "apiKeysDeployer";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApiKeysDeployer.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

	public ApiKeysDeployer() {
		super();
	}

	/**
	 * Requests are handled one at a time, so a failed deploy yields a FAILED response and the loop
	 * goes on. A null element makes validation throw IllegalArgumentException, which ends the loop
	 * and skips the remaining requests.
	 */
	public void handleDeployRequests(ConsolidatedResponses responses, Collection<ApiKeysDeployInput> deployRequests) {
		for(ApiKeysDeployInput nextRequest: deployRequests) {
			ApiKeysDeployResponse response = deployApiKey(nextRequest);
			responses.addApiKeysDeployResponse(response);
		}
	}
	
	public void handleUndeployRequests(ConsolidatedResponses responses,
			Collection<ApiKeysUndeployInput> undeployRequests) throws Exception {
		
		for(ApiKeysUndeployInput nextRequest: undeployRequests) {
			ApiKeyUndeployResponse response = undeployApiKey(nextRequest);
			responses.addApiKeyUndeployResponse(response);
		}
	}
	
	/**
	 * No response is built for prepared requests, and prepareApiKey catches nothing, so an
	 * exception from the application manager ends the loop.
	 */
	public void handlePrepareRequests(ConsolidatedResponses responses, Collection<ApiKeysDeployInput> deployRequests) {
		for(ApiKeysDeployInput nextRequest: deployRequests) {
			prepareApiKey(nextRequest);
		}
	}
	
	private ApiKeysDeployResponse deployApiKey(ApiKeysDeployInput inRequest) {
		
		// A null result means every required field is present; otherwise the result is already the
		// FAILED response and no deployment is attempted.
		ApiKeysDeployResponse response = validateKeyDeployRequest(inRequest);
		if(response == null) {
			try {
				doDeployAndUpdateApiKeysApplication(inRequest);
				response = createApiKeyDeployResponse(inRequest, DeployStatusCode.OK, null);
			}
			catch(Exception ex) {
				LOG_RES.logger().errorStackTrace("Exception in deployApiKey", ex);
				response = createApiKeyDeployResponse(inRequest, DeployStatusCode.FAILED, ex.getMessage());
			}
		}
		
		return response;
	}
	
	private ApiKeyUndeployResponse undeployApiKey(ApiKeysUndeployInput inRequest) {
		
		ApiKeyUndeployResponse response = validateKeyUndeployRequest(inRequest);
		if(response == null) {
			// The manager is looked up from the bean registry on each call rather than held in a
			// field.
			ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
			try {
				applicationMgr.removeApplication(CollectionUtils.removeUddiPrefix(inRequest.getKey()));
				response = createKeyUndeployResponse(inRequest, DeployStatusCode.OK, null);
			}
			catch(Exception ex) {
				LOG_RES.logger().errorStackTrace("Exception in undeployApiKey", ex);
				response = createKeyUndeployResponse(inRequest, DeployStatusCode.FAILED, ex.getMessage());
			}
		}
		
		return response;
	}
	
	/**
	 * The order is: find or build the application, fill it from the input, create it if new,
	 * register it for the service, then save it with updateApplication. That final update runs for
	 * both new and existing applications, so edits made to an existing one are persisted there.
	 */
	private void doDeployAndUpdateApiKeysApplication(ApiKeysDeployInput apiKeysDeployInput) throws Exception {
		ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		
		String applicationId = CollectionUtils.removeUddiPrefix(apiKeysDeployInput.getKey());
		Application application = applicationMgr.getApplication(applicationId);
		boolean newApplication = false;
		// An unknown ID starts a new application marked with the API-key provider type so it can
		// be told apart from plain consumer applications.
		if(application == null) {
			application = createApplication(applicationId);
			application.setProviderApplicationType(ApplicationDeployer.PROVIDER_APPLICATION_TYPE_API_KEY);
			newApplication=true;
		}
		
		updateApiKeysApplicationWithInput(application, apiKeysDeployInput);
		updateAPIAccessKey(application, apiKeysDeployInput);
		
		if(newApplication) {
			applicationMgr.createApplication(application);
		}
		
		applicationMgr.registerApplications(applicationId, Arrays.asList(new String[]{apiKeysDeployInput.getServiceName()}));
		
		applicationMgr.updateApplication(application);
	}
	
	/**
	 * Unlike deploy, an application that already exists is left untouched. Nothing is registered
	 * for the service or updated afterwards.
	 */
	private void prepareApiKey(ApiKeysDeployInput apiKeysDeployInput) {
		ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		String applicationId = CollectionUtils.removeUddiPrefix(apiKeysDeployInput.getKey());
		Application application = applicationMgr.getApplication(applicationId);
		if(application == null) {
			application = createApplication(applicationId);
			application.setProviderApplicationType(ApplicationDeployer.PROVIDER_APPLICATION_TYPE_API_KEY);
			updateApiKeysApplicationWithInput(application, apiKeysDeployInput);
			updateAPIAccessKey(application, apiKeysDeployInput);
			applicationMgr.createApplication(application);
		}
	}	

	
	private void updateApiKeysApplicationWithInput(Application application, ApiKeysDeployInput apiKeysApplicationUpdateInput) {		
		String name=apiKeysApplicationUpdateInput.getClientName();
		updateApplicationWithInput(application, apiKeysApplicationUpdateInput,name);	
		updateAPIAccessKey(application, apiKeysApplicationUpdateInput);		
	}
	
	
	/**
	 * A new APIAccessKey replaces any previous one on each call, while an existing
	 * ApplicationToken object is kept and only its API key is swapped.
	 */
	protected void updateAPIAccessKey(Application application, ApiKeysDeployInput apiKeysApplicationUpdateInput) {
		ApplicationToken accessTokens = application.getAccessTokens();
		
		APIAccessKey apiAccessKey = null;
		
		//Create new accessTokens object if it was not present already
		if(accessTokens == null) {
			accessTokens = new ApplicationToken();
		}
		
		//Set new APIkey
		apiAccessKey = new APIAccessKey();
		// The secret pairs the application's API key mask with the raw key from the input.
		PassmanSecret secret = new PassmanSecret(application.getAPIKeyMask(), apiKeysApplicationUpdateInput.getApiKey());
		apiAccessKey.setApiAccessKey(secret );
        //Set no expiration interval.
        apiAccessKey.setExpirationInterval(null);
        
        // Without an expiration date the key gets neither an interval nor a date.
        XMLGregorianCalendar expirationDate = apiKeysApplicationUpdateInput.getExpirationDate();
        if(expirationDate!=null) {
        	 Calendar gregCalendar = expirationDate.toGregorianCalendar();
        	
        	//Set new expiration date
    		SimpleDateFormat formatter = new SimpleDateFormat (CommonUtils.getDateFormat());
    		// The formatter uses the calendar's own time zone, so a date sent with a +02:00 offset
    		// is written in that offset rather than in the server's default zone.
    		formatter.setTimeZone(gregCalendar.getTimeZone());
    		String expirationDateString = formatter.format(gregCalendar.getTime());
    		apiAccessKey.setExpirationDate(expirationDateString);
        }
        
		//Set Access token
		accessTokens.setApiAccessKey(apiAccessKey);
		
		application.setAccessTokens(accessTokens);
	}
	
	
	/**
	 * Each failing check overwrites msg, so the response names only the last missing field. For
	 * example, with both apiKey and service-name empty the message reports service-name. Every
	 * failing check is still logged.
	 */
	private ApiKeysDeployResponse validateKeyDeployRequest( ApiKeysDeployInput inKey){
		LocalizedMessage msg = null;
		
		// Input null values check
		if (inKey == null){
			throw new IllegalArgumentException();
		}
		
		Object[] params = null;
		
		if (CollectionUtils.eitherNullOrEmpty(inKey.getApiKey())) {
			params = new Object[]{"apiKey"};
			LOG_RES.logger().error("0030.0372", params);
			msg = LOG_RES.newMessage("0030.0372", params);
		}
		
		if (CollectionUtils.eitherNullOrEmpty(inKey.getKey())) {
			params = new Object[]{"uddi-key"};
			LOG_RES.logger().error("0030.0372", params);
			msg = LOG_RES.newMessage("0030.0372", params);
		}
		
		
		if (CollectionUtils.eitherNullOrEmpty(inKey.getServiceName())) {
			params = new Object[]{"service-name"};
			LOG_RES.logger().error("0030.0372", params);
			msg = LOG_RES.newMessage("0030.0372", params);
		}
		
		return msg==null ? null : createApiKeyDeployResponse(inKey, DeployStatusCode.FAILED, msg.getMessage());
	}		
	
	/**
	 * Only the key is required, because undeploy removes the application by key.
	 */
	private ApiKeyUndeployResponse validateKeyUndeployRequest(ApiKeysUndeployInput inRequest) {
		
		LocalizedMessage msg = null;
        
        //Input null values check
        if (inRequest == null){
       	 	throw new IllegalArgumentException();
        }
        
        if (CollectionUtils.eitherNullOrEmpty(inRequest.getKey())) {
   		 
   		 final Object[] keyarr = new Object[]{"uddi-key"};
   		 
   		 LOG_RES.logger().error("0030.0377", keyarr);
   			msg = LOG_RES.newMessage("0030.0377", keyarr);
      	   	
        }
        
        ApiKeyUndeployResponse response = msg==null ? null : createKeyUndeployResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
        
        return response;
	}

	

	/**
	 * The key is copied only when the input is non-null; status and message are filled in by
	 * createResponseStatus.
	 */
	private ApiKeysDeployResponse createApiKeyDeployResponse(IBasicDeploymentInput inKey, DeployStatusCode statusCode, String inMsg) {
		ApiKeysDeployResponse returnResp = new ApiKeysDeployResponse();
		if(inKey!=null) {
			returnResp.setKey(inKey.getKey());
		}
		
		createResponseStatus( inKey,  statusCode,  inMsg,  returnResp);
				
		return returnResp;
	}
	
	private ApiKeyUndeployResponse createKeyUndeployResponse(IBasicDeploymentInput inRequest, DeployStatusCode statusCode, String inMsg) {
		ApiKeyUndeployResponse returnResp = new ApiKeyUndeployResponse();
		
		if(inRequest!=null) {
			returnResp.setKey(inRequest.getKey());
		}
		
		createResponseStatus( inRequest,  statusCode,  inMsg,  returnResp);
		
		return returnResp;
	}

}
