/*
 * Handles portal events about applications and subscriptions by turning each one into calls on
 * gateway managers, which are looked up by bean name, and then publishing or withdrawing access
 * tokens through ApplicationPublisher. requestApplication finds or creates an application named in
 * the event and owned by tenant:userId, registers the requested API on it, and publishes a token
 * only when no approval workflow is enabled. requestSubscription and revokeSubscription subscribe
 * to or unsubscribe from a package plan, mapping portal ids to gateway ids first.
 * revokeApplication unregisters one API and removes the application once it consumes none.
 * updateApplication refreshes redirect URIs and identifiers. The only state kept between calls is
 * the publisher and the approval manager set in the constructor.
 */
package com.zallador.apigateway.managers.application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.apigateway.managers.ApplicationPublisher;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.events.PortalEvent;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PortalApplicationEventHandler {

	
	/**
	 * Keys of the request context map that is handed to the application and subscription managers
	 * along with each request.
	 */
	private static final String STR_EVENT_ID = "eventId";
	private static final String STR_PROVIDER_ID = "providerId";
	private static final String STR_FROM_PORTAL = "fromPortal";
	private static final String STR_API_ID = "apiId";
	private static final String STR_REQUESTER_ID = "requesterId";
	private static final String STR_REQUESTER_EMAIL = "requesterEmail";
	private static final String STR_REQUESTER_NAME = "requesterName";
	/**
	 * Names under which approval configurations are looked up in the ApprovalManager.
	 */
	private static final String STR_REGISTER_APPLICATION = "registerApplication";
	private static final String STR_CREATE_APPLICATION = "createApplication";
	private static final String STR_SUBSCRIBE_PACKAGE = "subscribePackage";
	private static final String STR_PKG_ID = "packageId";
	private static final String STR_PLAN_ID = "planId";
	private static final String STR_REDIRECT_URIS = "redirectURIs";
	private static final String STR_REQUESTOR_FIRSTNAME = "requesterFirstName";
	private static final String STR_REQUESTOR_LASTNAME = "requesterLastName";
	
	private ApplicationPublisher appPublisher;
	private ApprovalManager approvalManager;
	
	/**
	 * The approval manager comes from the bean container once per handler, so every event handled
	 * by this instance checks approvals against that same manager.
	 */
	public PortalApplicationEventHandler() {
		
		appPublisher = new ApplicationPublisher();
		approvalManager = (ApprovalManager) BeanConfigUtil.getInstance().getBean("approvalManager");
	}
	
	/**
	 * Builds a request context describing the portal requester and the requested API, obtains the
	 * matching or a new application, and only then runs the approval-dependent steps.
	 */
	public void requestApplication(PortalEvent event) throws Exception {

		log("Request Application from Portal with event : " + event.getEventId() );
		log("Context data: " + event.getContextData());
		
		Map<String,String> requestContext = new HashMap<>(3);
		requestContext.put(STR_FROM_PORTAL, "true");
		requestContext.put(STR_EVENT_ID, event.getEventId());
		requestContext.put(STR_PROVIDER_ID, event.readContextInfoAsString("provider_id"));	
		requestContext.put(STR_REQUESTER_ID, event.getExecutor().getId());
		requestContext.put(STR_REQUESTER_EMAIL, event.getExecutor().getEmail());
		requestContext.put(STR_REQUESTER_NAME, event.getExecutor().getName());
		requestContext.put(STR_REQUESTOR_FIRSTNAME, event.getExecutor().getFirstname());
		requestContext.put(STR_REQUESTOR_LASTNAME, event.getExecutor().getLastname());
		
		log("External Ref: " + event.getSource().getExternalref() );
		
		// The source's external reference is the id of the API to consume; it is used both in the
		// context and for registration.
		String apiToConsume = event.getSource().getExternalref();
		requestContext.put(STR_API_ID, apiToConsume);
		
		Application application = getApplication(event,requestContext);
		
		log("Application found/created: " +  application.getApplicationID());

		//Get approval configurations for create and register app
		boolean isApprovalConfigured = false;
		ApprovalConfiguration createApprovalConfiguration = approvalManager.getApprovalConfiguration(STR_CREATE_APPLICATION);
		// A missing configuration counts as disabled, so approval is required only when a
		// configuration exists and is enabled.
		isApprovalConfigured = createApprovalConfiguration != null && createApprovalConfiguration.getIsEnabled();
		log("Create APP Approval Configuration: " + isApprovalConfigured );
		
		// The API is registered and the strategy scopes are updated when create approval is off,
		// or when a second lookup finds an owned, non-subscription application with the requested
		// name.
		if( !isApprovalConfigured || getMatchingApplication(event) != null ) {
			//Register API to an APP
			registerAPI(application, apiToConsume,requestContext);

			//Update the auth strategy scopes
			DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
			helper.updateAuthStrategyScopes(application);
		}
		
		ApprovalConfiguration registerApprovalConfiguration = approvalManager.getApprovalConfiguration(STR_REGISTER_APPLICATION);
		// From here the flag means that either approval is on. For example, with create approval
		// off and register approval on, the API is registered above, but no token is published
		// below.
		isApprovalConfigured = isApprovalConfigured 
				|| registerApprovalConfiguration != null && registerApprovalConfiguration.getIsEnabled();
		log("Register APP Approval Configuration: " + isApprovalConfigured );
		
		if( !isApprovalConfigured ) { //if neither approval is enabled, generate token
			appPublisher.publishAccessToken(application, event.readContextInfoAsString("provider_id"), event.getEventId());
		}
	}
	
	/**
	 * Subscribes the executor's application to a package plan. Without approval, it subscribes and
	 * publishes a token right away; with approval, it passes an approval context to subscribe and
	 * publishes no token here.
	 */
	public void requestSubscription(PortalEvent event) throws Exception {
				
		SubscriptionManager subScriptionManager = (SubscriptionManager) BeanConfigUtil.getInstance().getBean("subscriptionManager");
		PortalDeploymentManager deploymentManager = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");

		String consumer = event.getExecutor().getId();
		String consumer_appName = event.readContextInfoAsString("consumer_appName");
		String consumer_appDesc = event.readContextInfoAsString("consumer_appDesc");
		String packRef = event.readContextInfoAsString("domain_id");
		String planRef = event.readContextInfoAsString("plan_id");
		// The portal sends its own ids for the package and plan; the deployment map translates
		// them into gateway ids before they are used.
		packRef = deploymentManager.getGatewayID(packRef);
		planRef = deploymentManager.getGatewayID(planRef);
		String[] redirectUris = event.readContextInfoAsArray("redirect_uris");
		String eventContext = event.readContextInfoAsString("provider_id");
		
		ApprovalConfiguration subsPkgApprovalConfiguration = approvalManager.getApprovalConfiguration(STR_SUBSCRIBE_PACKAGE);
		boolean isApprovalConfigured = subsPkgApprovalConfiguration != null && subsPkgApprovalConfiguration.getIsEnabled();
				
		if( !isApprovalConfigured ) {
		
			// Passing a null context marks the direct path, which has no approval event data.
			Application subApplication = subScriptionManager.subscribe(packRef, planRef, consumer_appName, consumer_appDesc, consumer, redirectUris, null, ApplicationProvider.APIPORTAL );
			ApplicationPublisher publisher = new ApplicationPublisher();
			publisher.publishAccessToken(subApplication,eventContext, event.getEventId());
		} else {
			
			Map<String,String> requestContext = new HashMap<>(3);
			requestContext.put(STR_FROM_PORTAL, "true");
			requestContext.put(STR_EVENT_ID, event.getEventId());
			requestContext.put(STR_PROVIDER_ID, event.readContextInfoAsString("provider_id"));
			requestContext.put(STR_REQUESTER_ID, event.getExecutor().getId());
			requestContext.put(STR_REQUESTER_EMAIL, event.getExecutor().getEmail());
			requestContext.put(STR_REQUESTER_NAME, event.getExecutor().getName());			
			requestContext.put(STR_REQUESTOR_FIRSTNAME, event.getExecutor().getFirstname());
			requestContext.put(STR_REQUESTOR_LASTNAME, event.getExecutor().getLastname());
			requestContext.put(STR_PKG_ID, packRef );
			requestContext.put(STR_PLAN_ID, planRef );
			
			if( redirectUris != null ) {
				// The redirect URIs are stored as one string, joined with a comma separator.
				requestContext.put(STR_REDIRECT_URIS, Utils.getArrayAsString(redirectUris, ",") );
			}
			
			if( eventContext != null ) {
				requestContext.put("eventContext", eventContext);
			}
			
			//add approval event type
			requestContext.put("approvalEventType", STR_SUBSCRIBE_PACKAGE);
			
			subScriptionManager.subscribe(packRef, planRef, consumer_appName, consumer_appDesc, consumer, redirectUris,requestContext, ApplicationProvider.APIPORTAL );
		}
	}
	
	/**
	 * Undoes a subscription whose portal id is the event source id, then withdraws its token from
	 * the provider recorded in the deployment entry.
	 */
	public void revokeSubscription(PortalEvent event) throws Exception {
	
		PortalDeploymentManager deploymentManager = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
		SubscriptionManager subScriptionManager = (SubscriptionManager) BeanConfigUtil.getInstance().getBean("subscriptionManager");
		ApplicationPublisher appPublisher = new ApplicationPublisher();
		
		String portalRef = event.getSource().getId();
		String applicationId = deploymentManager.getGatewayID(portalRef);
		// The application is read before unSubscribe so that the object passed to
		// unPublishAccessToken is obtained while the subscription is still in place.
		Application  application = subScriptionManager.getApplication(applicationId);
		PortalDeploymentEntry deploymentEntry = deploymentManager.getDeploymentEntry(portalRef);
		subScriptionManager.unSubscribe(applicationId);
		appPublisher.unPublishAccessToken(application, deploymentEntry.getProviderRefId(), event.getEventId());
	}
	
	
	/**
	 * Removes one API, named in the event's "api" context object, from the application, and
	 * deletes the application once it consumes no APIs.
	 */
	public void revokeApplication(PortalEvent event) throws Exception {

		PortalDeploymentManager deploymentManager = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
		ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		
		String appId = event.getSource().getExternalref();
		// The application is loaded before it is unregistered or removed, so the token can still
		// be unpublished for it at the end.
		Application application = appManager.getApplication(appId);
		
		JsonElement apiJson = PortalEvent.readFromJson(event.getContextData(),"api");
		String apiId = ((JsonObject)apiJson).get("externalRef").getAsString();		
		
		if (appId != null) {

			appManager.unregisterApplications(appId, Collections.singletonList(apiId));
			
            List<String> apis = appManager.getConsumedAPIs(appId);
			
			// A null or empty list of consumed APIs means this was the last API, so the whole
			// application is removed.
			if (apis == null || apis.size() < 1) {
				appManager.removeApplication(appId);
			}
		}
		
		ApplicationPublisher appPublisher = new ApplicationPublisher();
		// The deployment entry is looked up by the portal source id, and its provider reference
		// picks the token provider to unpublish from.
		PortalDeploymentEntry deploymentEntry = deploymentManager.getDeploymentEntry(event.getSource().getId());
		appPublisher.unPublishAccessToken(application, deploymentEntry.getProviderRefId(), event.getEventId());
	}
	
	/**
	 * The method returns the matching application for the event or creates a new application
	 */
	private Application getApplication( PortalEvent tokenRequest, Map<String,String> requestContext ) throws Exception {
		
		log("Get Application method invoked: Looking for matching App");
		Application matchingApplication = getMatchingApplication(tokenRequest);
		
		if( Objects.nonNull(matchingApplication) ) {
			log("Matching APP found: " + matchingApplication.getApplicationID());
			return matchingApplication;
		}
			
		log("No matching APP found, creating new APP");
		return createApplication(tokenRequest, requestContext);
		
	}
	
	/**
	 * Fills in the owner, name, version, identifiers and a new OAuth strategy, then persists the
	 * application with createApplicationWithJWT, passing the request context along.
	 */
	private Application createApplication( PortalEvent tokenRequest,Map<String,String> requestContext ) throws Exception {
		
			ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
			Application application = new Application();
			populateBaseData(tokenRequest,application);
			
			appManager.createApplicationWithJWT(application,requestContext);
			
			return application;
	}
	
	/**
	 * Finds an application by name that is owned by the executor of the event and is not a subscription
	 */
	private Application getMatchingApplication( PortalEvent tokenRequest ) {
		
		// The search only yields application ids, so the full application is fetched from
		// ApplicationManager afterwards.
		SearchManager searchManager = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
		ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		
		String userId = tokenRequest.getExecutor().getId();
		String appName = tokenRequest.readContextInfoAsString("consumer_appName");
		// The owner format matches populateBaseData and MatchingApplicationPredicate; for example,
		// tenant "t1" and user "u7" give "t1:u7".
		String owner = tokenRequest.readContextInfoAsString("tenant") + ":" + userId;
		
		log("Matching App with - appName: " + appName + " owner: " + owner);
		
		Map<String, Object> searchResult = searchManager.search(generateAppContext(appName));
		if( searchResult == null || searchResult.isEmpty() ) {
			return null;
		}

		// The search result maps each type name to its hits; only the "application" entry is read.
		List<Application> matchingApps = (List<Application>) searchResult.get("application");
		
		if ( matchingApps == null || matchingApps.isEmpty() ) {
			return null;
		}
		
		log("Matching application found, fetching application");
		// Because the search size is 1, only the first hit by name is checked; if it belongs to
		// another owner or is a subscription, the method returns null.
		Application app = applicationManager.getApplication(matchingApps.get(0).getApplicationID());
		
		if ( owner.equals(app.getOwner()) && !app.getSubscription() ) {
			return app;
		} else {
			return null;
		}
	
	}
	
	/**
	 * The method populates base data for application
	 * @param tokenRequest
	 * @param application
	 */
	private void populateBaseData(PortalEvent tokenRequest, Application application) {
		
		// The owner uses the same tenant:userId form that getMatchingApplication compares against.
		application.setOwner(tokenRequest.readContextInfoAsString("tenant") + ":" + tokenRequest.getExecutor().getId());		
		application.setName(tokenRequest.readContextInfoAsString("consumer_appName"));
		application.setDescription(tokenRequest.readContextInfoAsString("consumer_appDesc"));
		application.setVersion("1.0");		
		
		application.setIdentifiers(Collections.emptyList());
		application.setIdentifiers(tokenRequest.readClaims("claims"));
		
		String apiId = tokenRequest.getSource().getExternalref();
		
		DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
		
		// A generated suffix makes each client name distinct even when two applications share a
		// name.
		String clientName = application.getName() + PGUuidStringGenerator.generate();
		// The new strategy gets the scopes of the requested API, the default auth server and the
		// event's redirect URIs, and its ids become the application's strategy set.
		application.setAuthStrategyIds( new HashSet<>( 
				helper.createAuthStrategy(helper.getAuthScopes(apiId), helper.getDefaultAuthServer(), clientName, Arrays.asList( tokenRequest.readContextInfoAsArray("redirect_uris"))) )
		);
	}
	
	/**
	 * Builds a search for at most one application with the given name
	 */
	private SearchContext generateAppContext( String appName ) {
		
		SearchContext context = new SearchContext();
		
		SearchFactory.TYPES[] types = new SearchFactory.TYPES[] {SearchFactory.TYPES.APPLICATION};
		// Only applicationID is requested, since the caller only needs the id to fetch the full
		// application.
		String[] fields = new String[] {"applicationID"};
		SearchField filterField = new SearchField();
		filterField.setFieldKey("name");
		filterField.setFieldValue(appName);
		
		SearchField[] inputs = new SearchField[] {filterField};
		
		context.setTypes(types);
		context.setFields(fields);
		context.setInput(inputs);
		// A size of 1 limits the search to a single hit.
		context.setSize(1);
		
		return context;
	}
	
	/**
	 * Updates the redirect URIs of the application's remote OAuth strategy and its identifiers
	 */
	public void updateApplication(PortalEvent event) throws Exception {
		
		// Redirect URIs are changed only when the event carries at least one; identifiers are
		// replaced from the event claims whenever the application exists.
		StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
		ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		
		String appId = event.getSource().getExternalref();
		String[] redirect_uris = event.readContextInfoAsArray("redirect_uris");
		
		Application app = appManager.getApplication(appId);
		if (app != null) {
			
			if (redirect_uris != null && redirect_uris.length > 0) {
				
				// Picks the first strategy, among those the ids resolve to, whose name is the
				// application name followed by "remote-oauth"; ids that resolve to null are
				// skipped.
				Optional<BaseStrategy> remote = app.getAuthStrategyIds().stream()
						.map(id -> manager.getStrategy(id))
						.filter(Objects::nonNull) 
						.filter(s -> s.getName().equals(app.getName() + "remote-oauth"))
						.map(s -> (BaseStrategy) s)
						.findFirst();
				
				if (remote.isPresent()) {
					OAuth2RemoteIntrospectionAuthStrategy strategy = (OAuth2RemoteIntrospectionAuthStrategy) remote.get();
					// The strategy is not modified in place. Copy builders rebuild it with a new
					// DCR configuration that holds the new redirect URIs, and the copy is stored
					// through updateStrategy.
					manager.updateStrategy(
							new OAuth2RemoteIntrospectionAuthStrategy.Builder(strategy).withDcrConfig(
									new DynamicClientRegistrationConfig.Builder(strategy.getDcrConfig()).withRedirectUris(Arrays.asList(redirect_uris)).build()
							).build()
					);
				}
			}
			
			app.setIdentifiers(event.readClaims("claims"));
		}
		
		appManager.updateApplication(app);
	}
	
	
	/**
	 * Reads the application's current consumed APIs, appends the new one, and registers the
	 * complete list, so the APIs already registered are passed again along with the new one.
	 */
	private void registerAPI(Application application, String apiToConsume, Map<String,String> requestContext) throws Exception {
				
		log("Registering API: " + apiToConsume + " to APP: " + application.getApplicationID() );
		ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		
		List<String> consumedAPIs = appManager.getConsumedAPIs(application.getApplicationID());
		
		consumedAPIs.add(apiToConsume);
		
		appManager.registerApplications(application.getApplicationID(), consumedAPIs, requestContext);
	}
	
	//LOG
	private static final LogUtils log = new LogUtils(PortalApplicationEventHandler.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
	private static final PGLogger logger = log.getLogger();
	/**
	 * Writes a trace message prefixed with the runtime class name and a dot, for example
	 * "...PortalApplicationEventHandler.Registering API: ...".
	 */
	private void log( String txt ){
		logger.traceString(getClass().getName() + "." + txt );
	}
	//END OF LOG	
}
