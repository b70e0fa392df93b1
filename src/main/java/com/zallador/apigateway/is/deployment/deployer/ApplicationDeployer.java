/*
 * Creates, updates and removes consumer applications on the gateway from deployment requests,
 * adding one response per request to a ConsolidatedResponses. Each request is validated first, and
 * a non-null validation result is used directly as the FAILED response. A valid update request
 * finds the stored application by its key with the UDDI prefix removed. If none is stored, it
 * builds a new one; otherwise it edits a copy. It then fills in owner, name, description, version
 * and identifiers from the input, and creates or updates the application through the application
 * manager bean. Subclasses reuse createApplication and updateApplicationWithInput for their own
 * application types.
 */
package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveResponse;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateResponse;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.utils.CentraSiteUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class ApplicationDeployer extends BasicDeployer {
	/**
	 * Fallback value used as the certificate identifier name when the input gives no certificate
	 * name.
	 */
	public static final String PROVIDER_CENTRA_SITE = "CentraSite";
	/**
	 * Provider application type values that mark how an application was deployed: plain consumer
	 * application, OAuth2 token or API key.
	 */
	public static final String PROVIDER_APPLICATION_TYPE_APPLICATION = "application";	
	public static final String PROVIDER_APPLICATION_TYPE_OAUTH2_TOKEN = "OAuth2Token";
	public static final String PROVIDER_APPLICATION_TYPE_API_KEY = "apiKey";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationDeployer.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);
	public static final String BEAN_NAME = "applicationDeployer";
	
	
	/**
	 * A null element throws IllegalArgumentException from validation and stops the loop, but a
	 * failed deployment only yields a FAILED response and processing continues.
	 */
	public void handleConsumerApplicationsRequest(ConsolidatedResponses consolidatedResponses, Collection<ConsumerApplicationUpdateInput> inRequest) {
		for(ConsumerApplicationUpdateInput nextRequest: inRequest) {
			
			//Validate app deployment request
			ConsumerApplicationUpdateResponse response = validateUpdateRequest(nextRequest);
			
			//deploy the application to Gateway
			if(response == null) {
				response = deployAndUpdateApplication(nextRequest);
			}
			
			consolidatedResponses.addConsumerAppUpdateResponse(response);
		}
	}

	/**
	 * The trace of the application name is built only when tracing is enabled, which avoids
	 * allocating the parameters otherwise.
	 */
	public void handleRemoveConsumerApplicationRequest(ConsolidatedResponses responses ,Collection<ConsumerApplicationRemoveInput> caUpdateRequests) {
		for(ConsumerApplicationRemoveInput nextRequest: caUpdateRequests) {
			//validate remove request
			ConsumerApplicationRemoveResponse response = validateRemoveRequest(nextRequest);
			
			//remove the application from Gateway
			if(response == null) {
				//validation passed, trace the name of the application to remove
				if (LOG_RES.logger().isTraceEnabled()) {
					final Object[] params = new Object[]{nextRequest.getName()};
					LOG_RES.logger().trace("0030.0331", params);
				}
				response = removeApplication(nextRequest);				
			}
			responses.addConsumerAppRemoveResponse(response);
		}
	}

	
	/**
	 * Name is checked before key, and only the first missing one is reported. For example, a
	 * request lacking both name and key fails with the "name" message.
	 */
	private ConsumerApplicationUpdateResponse validateUpdateRequest( IBasicDeploymentInput inRequest) {
		LocalizedMessage msg = null;
        
        //Input null values check
        if (inRequest == null){
		   	LOG_RES.logger().error("0030.0328", new Object[]{"update"});
		   	LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0328", new Object[]{"update"});
			throw new IllegalArgumentException(exceptMsg.getMessage());
		}
		
		if (CollectionUtils.eitherNullOrEmpty(inRequest.getName())) {
			LOG_RES.logger().error("0030.0336", new Object[]{"name"});
			msg = LOG_RES.newMessage("0030.0336", new Object[]{"name"});
		}
		else if (CollectionUtils.eitherNullOrEmpty(inRequest.getKey())) {
			LOG_RES.logger().error("0030.0336", new Object[]{"key"});
			msg = LOG_RES.newMessage("0030.0336", new Object[]{"key"});
		}	       

		// A null result tells the caller the request is valid and may be deployed.
		return msg==null ? null : createUpdateResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
	}
	
	private ConsumerApplicationRemoveResponse validateRemoveRequest( IBasicDeploymentInput inRequest) {
		ConsumerApplicationRemoveResponse response = null;
		
		//Input null values check
		if (inRequest == null ){
		   	LOG_RES.logger().error("0030.0328", new Object[]{"remove"});
		   	LocalizedMessage msg = LOG_RES.newMessage("0030.0328", new Object[]{"remove"});
			throw new IllegalArgumentException(msg.getMessage());
		}
		boolean lacksName = CollectionUtils.eitherNullOrEmpty(inRequest.getName());
		boolean lacksKey = CollectionUtils.eitherNullOrEmpty(inRequest.getKey());
		
		// Removal goes ahead only when the key is present, since removal is done by key.
		if (lacksName && lacksKey) {
			LOG_RES.logger().error("0030.0358");
			LocalizedMessage msg = LOG_RES.newMessage("0030.0358");
			response = createRemoveResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
		}
		else if (lacksKey) {
			LOG_RES.logger().error("0030.0336", new Object[]{"key"});
			LocalizedMessage msg = LOG_RES.newMessage("0030.0336", new Object[]{"key"});
			response = createRemoveResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
		}
		
		return response;
	}
	
	
	/**
	 * Any exception from the manager is turned into a FAILED response, so callers always get a
	 * response object back.
	 */
	private ConsumerApplicationRemoveResponse removeApplication(IBasicDeploymentInput inRequest) {
		
		ConsumerApplicationRemoveResponse response = null;
		ApplicationManager applicationMgr = (ApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");
		
		try {	
			applicationMgr.removeApplication(CollectionUtils.removeUddiPrefix(inRequest.getKey()));
			response = createRemoveResponse(inRequest, DeployStatusCode.OK, null);
		}
		catch(Exception ex) {
			response = createRemoveResponse(inRequest, DeployStatusCode.FAILED, ex.getMessage());			
		}
		
		if (LOG_RES.logger().isTraceEnabled()) {
			final Object[] params = new Object[2];
			params[0] = "unknown";
			params[1] = "unknown";
			
			params[0] = response.getKey();
			params[1] = response.getStatusCode();
			
			LOG_RES.logger().trace("0030.0334", params);
		}	
		
		return response;
	}
	

	/**
	 * The finally block traces the key and status for both outcomes. It falls back to "unknown"
	 * only when no response was built, for example when createUpdateResponse itself throws.
	 */
	private ConsumerApplicationUpdateResponse deployAndUpdateApplication(ConsumerApplicationUpdateInput applicationUpdateInput) {
		
		ConsumerApplicationUpdateResponse response = null;
		try {
			doDeployAndUpdateApplication(applicationUpdateInput);
			response = createUpdateResponse(applicationUpdateInput, DeployStatusCode.OK, null);
		}
		catch(Exception ex) {
			Object[] paramsA = new Object[]{"deployAndUpdateApplication", ex.getClass().getName(), ex.getLocalizedMessage()};
			LOG_RES.logger().error("0030.0333", paramsA);
			response = createUpdateResponse(applicationUpdateInput, DeployStatusCode.FAILED, ex.getMessage());	
		} finally {
			if (LOG_RES.logger().isTraceEnabled()) {
				final Object[] params = new Object[2];
				params[0] = "unknown";
				params[1] = "unknown";
				
				if (response != null) {
					params[0] = response.getKey();
					params[1] = response.getStatusCode();
				}
				
				LOG_RES.logger().trace("0030.0332", params);
			}	
		}

		return response;
	}

	/**
	 * New applications are always given the CentraSite provider and the current CentraSite URL;
	 * the caller sets the provider application type.
	 */
	protected Application createApplication(String applicationId) {
		Application application = new Application();
		application.setApplicationID(applicationId);
		application.setProvider(ApplicationProvider.CentraSite);
		application.setCentraSiteURL(CentraSiteUtils.getCentraSiteURL()); 
		return application;
	}
	
	/**
	 * An existing application is copied before it is modified, so the instance returned by
	 * getApplication is never edited in place. The changes reach storage only through
	 * updateApplication.
	 */
	private void doDeployAndUpdateApplication(ConsumerApplicationUpdateInput applicationUpdateInput) throws Exception {
		ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		
		String applicationId = CollectionUtils.removeUddiPrefix(applicationUpdateInput.getKey());
		Application application = applicationMgr.getApplication(applicationId);
		boolean newApplication = false;
		if(application == null) {
			application = createApplication(applicationId);
			application.setProviderApplicationType(ApplicationDeployer.PROVIDER_APPLICATION_TYPE_APPLICATION);
			newApplication=true;
		}
		else {
			// work on a copy of the stored application
			application = new Application(application); 
		}
		
		updateApplicationWithInput(application, applicationUpdateInput,applicationUpdateInput.getName());
		        
		if(newApplication) {
			applicationMgr.createApplication(application);
		}
		else {
			applicationMgr.updateApplication(application);
		}
	}
	
	/**
	 * The name is passed separately so subclasses can supply it from another input field, as the
	 * API-key deployer does with the client name.
	 */
	protected void updateApplicationWithInput(Application application, ConsumerApplicationUpdateInput applicationUpdateInput,String name) {		
		
		//Update application with input data		 
		 
		String inputOwner = applicationUpdateInput.getOwner();
		// A null or empty owner falls back to the user of the current invocation.
		application.setOwner( inputOwner == null || inputOwner.isEmpty() ? InvokeState.getCurrentUser().getName() : inputOwner);
		 
		application.setName(name);
		application.setDescription(applicationUpdateInput.getDescription());
		 
		application.setVersion(applicationUpdateInput.getVersion());
		
		updateIdentifiers(applicationUpdateInput,application);
		
	}
	
	/**
	 * Existing identifiers are cleared first, so the result reflects only this input. An omitted
	 * IP list, certificate, partner ID or token list therefore drops that identifier. Each
	 * identifier added gets a freshly generated ID.
	 */
	private void updateIdentifiers(ConsumerApplicationUpdateInput applicationUpdateInput, Application application ) {
		application.setIdentifiers(Collections.emptyList());
		//ip-addresses
		Collection<String> ipAddresses = applicationUpdateInput.getIpAddresses();		 
		if (ipAddresses != null && !ipAddresses.isEmpty()) {
			ApplicationIdentifier identifier =  new ApplicationIdentifier(IdentifierType.ipAddressRange);
			identifier.setId(PGUuidStringGenerator.generate());
			String[] valueArr = new String[ipAddresses.size()];
			identifier.setNamedValues("IP Addresses", ipAddresses.toArray(valueArr));
			application.addIdentifier(identifier);
		}
		
		
		//http cert
		String certString = applicationUpdateInput.getCertificateString();
		String certName = applicationUpdateInput.getCertificateName();
		// Only a null certificate string is skipped; an empty one still creates an identifier.
		// When no certificate name is given, the value is stored under the CentraSite name.
		if(certString!=null) {
			ApplicationIdentifier identifier = new ApplicationIdentifier(IdentifierType.httpsCertificate);
			identifier.setId(PGUuidStringGenerator.generate());
			if(certName==null) {
				certName = ApplicationDeployer.PROVIDER_CENTRA_SITE;
			}
			String[] valueArr = new String[1];
			identifier.setNamedValues(certName, Arrays.asList(new String[] {certString}).toArray(valueArr));
			application.addIdentifier(identifier);
		}
		
		//partnerid
		String partnerId= applicationUpdateInput.getPartnerid();
		// The partner ID becomes a single-value identifier named "Partner ID".
		if(partnerId!=null) {
			ApplicationIdentifier identifier =  new ApplicationIdentifier(IdentifierType.partnerId);
			identifier.setId(PGUuidStringGenerator.generate());
			String[] valueArr = new String[1];
			identifier.setNamedValues("Partner ID", Arrays.asList(new String[] {partnerId}).toArray(valueArr));
			application.addIdentifier(identifier);
		}

		//identification Tokens
		Collection<String> idTokens = applicationUpdateInput.getIdentificationTokens();		 
		if (idTokens != null && !idTokens.isEmpty()) {
			ApplicationIdentifier identifier =  new ApplicationIdentifier(IdentifierType.token);
			identifier.setId(PGUuidStringGenerator.generate());
			String[] valueArr = new String[idTokens.size()];
			identifier.setNamedValues("Token", idTokens.toArray(valueArr));
			application.addIdentifier(identifier);
		}		
	}
	
		
	/**
	 * The key is read without a null check, so this is called only with a non-null request; null
	 * requests are rejected by validation before this point.
	 */
	private ConsumerApplicationUpdateResponse createUpdateResponse(IBasicDeploymentInput inRequest, DeployStatusCode statusCode, String inMsg) {
		ConsumerApplicationUpdateResponse returnResp = new ConsumerApplicationUpdateResponse();
		
		returnResp.setKey(inRequest.getKey());
		createResponseStatus( inRequest,  statusCode,  inMsg,  returnResp);
		
		return returnResp;
	}

	/**
	 * Unlike createUpdateResponse, this tolerates a null request, leaving the key unset.
	 */
	private ConsumerApplicationRemoveResponse createRemoveResponse(IBasicDeploymentInput inRequest, DeployStatusCode statusCode, String inMsg) {
		ConsumerApplicationRemoveResponse returnResp = new ConsumerApplicationRemoveResponse();
		
		//If exception occurs very early then inRequest will be null
		if(inRequest!=null) {
			returnResp.setKey(inRequest.getKey());
		}
		createResponseStatus( inRequest,  statusCode,  inMsg,  returnResp);
				
		return returnResp;
	}

}
