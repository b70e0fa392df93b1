/*
 * Keeps, for each application, the list of API ids it consumes as a RegisteredApplication record,
 * and keeps other cluster nodes and local listeners in step with it. Every write path first saves
 * the new record through the inherited persistence handler, then sends a cluster create, update or
 * delete notification, then runs the matching create or delete listeners on this node. The notify
 * overrides run the same listeners when another node's notification arrives. registerApplications
 * checks the application and its APIs, then either saves the association directly or, when
 * approval is enabled for the "registerApplication" event, files approval requests that carry the
 * record as JSON. A reverse index keyed by API id, which RegisteredAPIsReverseMapper feeds,
 * answers which applications use an API.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.application.identifier.RegisteredApplicationDetails;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.runtime.provider.handlers.ListenerUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegisteredApplicationManager extends BaseClusterManager<RegisteredApplication> {
	
	private static PGLoggingResources LOG_RES = new PGLoggingResources(RegisteredApplicationManager.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	/**
	 * Looked up once, when the class is initialised, from the bean registry; checkAPIExists and
	 * getAPINames resolve API ids through it.
	 */
	private static APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * One shared Jackson mapper turns the approval payload and the registration details into JSON
	 * strings.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	public static final String BEAN_NAME = "registeredApplicationManager";
		
	/**
	 * Get the Listener for RegisteredApplication events
	 * @return RegisteredApplication listener
	 */
	public List<GatewayEventListener<RegisteredApplication>> getRegisteredApplicationListener() {
		return registeredApplicationListener;
	}
	/**
	 * Set the Listener for RegisteredApplication events 
	 * @param  registeredApplicationListener  Object of list of type GatewayEventListener
	 */
	public void setRegisteredApplicationListener(List<GatewayEventListener<RegisteredApplication>> registeredApplicationListener) {
		this.registeredApplicationListener = registeredApplicationListener;
	}
	
	/**
	 * Reverse index from API id to the ids of the applications registered to it, built with
	 * RegisteredAPIsReverseMapper; getAssociatedApplications, getRegisteredApplications_2 and
	 * associateAPIWithApplications read it.
	 */
	private final IReverseMap<RegisteredApplication> apiToApplicationsReverseMap = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.registeredApis);
	private final ApplicationManager applicationManager;
	/**
	 * Has no initial value, so it is null until the setter is called; every listener run passes it
	 * to ListenerUtil.
	 */
	private List<GatewayEventListener<RegisteredApplication>> registeredApplicationListener;
	/**
	 * Called on a node when a create notification is received from 
	 * cluster for RegisteredApplication.
	 */
    @Override
    public void notifyCreate(NotifyData notifyData) {
    	// Create notifications are handled by id alone: the record is read again from persistence,
    	// and if it is absent no listener runs.
    	super.notifyCreate(notifyData);
    	String id = notifyData.getId();
    	RegisteredApplication registeredApplication = getRegisteredApplication(id);
    	if (registeredApplication != null) {
    		ListenerUtil.runRegisteredAppCreateListeners(registeredApplication, getRegisteredApplicationListener());
    	}
    }
	/**
	 * Called on a node when a update notification is received from 
	 * cluster for RegisteredApplication.
	 */
    @Override
    public void notifyUpdate(NotifyData notifyData) {
    	super.notifyUpdate(notifyData);
    	
    	// An old object marks an update that removed APIs, as sent from unregisterAppFromApi, so
    	// delete listeners run for only that removed subset. Without one, as after
    	// saveApplicationAPIAssociation or unregisterAPI, the current record is reloaded and
    	// create listeners run with its full list.
    	RegisteredApplication registeredApplication = (RegisteredApplication) notifyData.getOldObject();
    	if (registeredApplication != null) {
    		ListenerUtil.runRegisteredAppDeleteListeners(registeredApplication, getRegisteredApplicationListener());
    	}
    	else {
    		// no old object was sent, so load the current registered application
    		registeredApplication = getRegisteredApplication(notifyData.getId());
    		if (registeredApplication != null) {
    			ListenerUtil.runRegisteredAppCreateListeners(registeredApplication, getRegisteredApplicationListener());
    		}
    	}
    }
	/**
	 * Called on a node when a delete notification is received from 
	 * cluster for RegisteredApplication.
	 */
    @Override
    public void notifyDelete(NotifyData notifyData) {
    	super.notifyDelete(notifyData);
    	// Only the attached old object is used, because the record has already left persistence by
    	// the time the delete arrives; without it no listener runs.
    	RegisteredApplication registeredApplication = (RegisteredApplication) notifyData.getOldObject();
    	if (registeredApplication != null) {
    		ListenerUtil.runRegisteredAppDeleteListeners(registeredApplication, getRegisteredApplicationListener());
    	}
    }
    /**
	 * Firing an update notification on cluster with old registered applications.
	 */
    public void sendUpdateNotificationWithOldRegApp(RegisteredApplication registeredApplication) {
    	// The notification is keyed by application id, and the given record goes along as the old
    	// object so receivers run delete listeners for it instead of reloading.
    	NotifyData notifyData = new NotifyData(getType(), registeredApplication.getApplicationId());
    	notifyData.setOldObject(registeredApplication);
    	sendUpdateNotification(notifyData);
    }
	/**
	 * Firing a delete notification on cluster with old registered applications.
	 */
    public void sendDeleteNotificationWithOldRegApp(RegisteredApplication registeredApplication) {
    	NotifyData notifyData = new NotifyData(getType(), registeredApplication.getApplicationId());
    	notifyData.setOldObject(registeredApplication);
    	sendDeleteNotification(notifyData);
    }
	/**
	 * Constructor keeps the given ApplicationManager.
	 */
	public RegisteredApplicationManager(final ApplicationManager applicationManager) {
		// The notifier type and entity type are passed to the base class, which owns the cluster
		// channel and persistence handler used throughout.
		super(NotifierType.REGISTERED_APPLICATION_MANAGER, GatewayEntityType.REGISTERED_APPLICATIONS);
		this.applicationManager = applicationManager;
	}
	/**
	 * Get registeredapi's reverse map.
	 */
	public IReverseMap<RegisteredApplication> getApiToApplicationsReverseMap() {
		return apiToApplicationsReverseMap;
	}
	/**
	 * Remove a registered application.
	 */
	public void removeRegisteredApplication(String applicationId){
    	try {

    	// The record is read before the delete so it can travel with the notification and reach
    	// listeners. If none existed the delete still runs but nothing fires. A DataStoreException
    	// is only logged, so the caller never learns of the failure.
    	RegisteredApplication registeredApp = getPersistenceHandler().getEntity(applicationId);
    	getPersistenceHandler().deleteEntity(applicationId);
    	// send delete notification to cluster with the removed registered application
		if (registeredApp != null) {
			sendDeleteNotificationWithOldRegApp(registeredApp);
			ListenerUtil.runRegisteredAppDeleteListeners(registeredApp, getRegisteredApplicationListener());
		}
    	} catch (DataStoreException ex) {
    		logger.errorString((ILogger.LazyDebugString) () -> {
    			return "Error while deleting registered application - " + applicationId + " Message - " + ex.getMessage();
    		});
    		logger.debugStackTrace(() -> {
    			return "Error while deleting registered application - " + applicationId + " Message - " + ex.getMessage();
    		}, ex);
    	}
    }
    /**
	 * Create a registered application.
	 */
	public void createRegisteredApplication(String applicationId, List<String> apiIds) {
	    
		// Saved under applicationId, replacing any record already stored there; the timestamp is
		// the current time in milliseconds.
		RegisteredApplication application = new RegisteredApplication(applicationId, apiIds, System.currentTimeMillis());
		getPersistenceHandler().saveEntity(applicationId, application);
		sendCreateNotification(application.getApplicationId());
		ListenerUtil.runRegisteredAppCreateListeners(application, getRegisteredApplicationListener());
	}
	/**
	 * Saves the associations between application and api i.e. whether the application consumes the api or not.
	 */
	public void saveApplicationAPIAssociation(String applicationId, List<String> apiIds, boolean overwrite) {
		// Merge example: stored [a,b], apiIds [b,c]. With overwrite false, apisToAdd becomes
		// [b,c,a] and that list is saved. With overwrite true, a goes into apisToRemove and is
		// unregistered first, then [b,c] is saved. With no stored record, apiIds is saved as
		// given.
		final RegisteredApplication app = getPersistenceHandler().getEntity(applicationId);
		final List<String> existingAPIIds = new ArrayList<>();
		final List<String> apisToAdd = new ArrayList<>();
		apisToAdd.addAll(apiIds);
		if(app != null) {
			existingAPIIds.addAll(app.getApiIds());
			final List<String> apisToRemove = new ArrayList<>();
			for(final String apiId : existingAPIIds) {
				if(!apiIds.contains(apiId)){
					if(overwrite) {
						apisToRemove.add(apiId);
					} else {
						apisToAdd.add(apiId);
					}
				}
			}
			if (overwrite && !apisToRemove.isEmpty()) {
				// Runs before the final save so that the dropped APIs get their own saved record,
				// update notification carrying the old object, and delete listeners; the save
				// below then replaces that record.
				unregisterApplications(applicationId, apisToRemove);
			}
		}
		// The list is reused to hold the final API ids for the new record.
		existingAPIIds.clear();
		existingAPIIds.addAll(apisToAdd);

		final RegisteredApplication newObj = new RegisteredApplication.Builder()
				.withApplicationId(applicationId)
				.withApiIds(existingAPIIds)
				.withLastUpdated(System.currentTimeMillis())
				.build();
		getPersistenceHandler().saveEntity(newObj.getApplicationId(), newObj);
		// This update carries no old object, so other nodes reload the record and run create
		// listeners; this node runs them too, with the whole new list rather than only the added
		// ids.
		sendUpdateNotification(applicationId);
		ListenerUtil.runRegisteredAppCreateListeners(newObj, getRegisteredApplicationListener());
	}

	/**
	 * Unregister an application with given apis.
	 */
	public void unregisterApplications(final String applicationId, final List<String> apiIds) {
	    
		log("registerApplications(): applicationId " + applicationId + " apiIds " + apiIds);
		try {
			// A missing record makes unregisterAppFromApi do nothing. Any exception is logged and
			// then rethrown unchanged.
			final RegisteredApplication registeredApplication = getPersistenceHandler().getEntity(applicationId); 
			unregisterAppFromApi(applicationId, apiIds, registeredApplication);
		} catch (Exception ex) {
			logger.errorStackTrace("Exception in unregisterApplications", ex);
			throw ex;
		}
	}

	/**
	 * Get all application which registered to a particular api.
	 */
	public Collection<String> getAssociatedApplications(final String apiId) {
		// Reads the reverse index directly; the other readers in this class guard against a null
		// or empty result.
		return apiToApplicationsReverseMap.get(apiId);
	}

	/**
	 * Unregister an api with given applications.
	 */
	public void unregisterAPI(final String apiId, final Collection<String> appIds) {
		log("unregisterAPI(): apiId " + apiId);
		try {
			// A single-element list is reused for every application. Each one can get two updates:
			// one carrying the removed API as old object from unregisterAppFromApi, which fires
			// delete listeners, then a plain one that makes receivers reload and fire create
			// listeners.
			final List<String> apiIds = new ArrayList<>();
			apiIds.add(apiId);
			RegisteredApplication registeredApplication = null;
			for (String appId : appIds) {
				registeredApplication = getPersistenceHandler().getEntity(appId); 
				unregisterAppFromApi(appId, apiIds, registeredApplication);
				sendUpdateNotification(appId);
			}
		} catch (Exception ex) {
			logger.errorStackTrace("Exception in unregisterApplications", ex);
			throw ex;
		}
	}
	/**
	 * Get a list of all registered applications for a given api. 
	 */
	public ArrayList<Application> getRegisteredApplications_2(String apiId) {
	    // Each application id from the reverse index is resolved to its Application through the
	    // APPLICATIONS persistence handler; ids with no Application are skipped, and an unknown
	    // API gives an empty list.
	    final Collection<String> appIds = this.apiToApplicationsReverseMap.get(apiId);
		final ArrayList<Application> registeredApplications = new ArrayList<>();
		final IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory)BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
		if (appIds != null) {
			for (String appId : appIds) {
				final PersistenceHandler.GatewayPersistenceHandler persistenceHandler = factory.getPersistenceHandler((GatewayEntityType.APPLICATIONS));
				final Application application = (Application) persistenceHandler.getEntity(appId);
				if (application != null) {
					registeredApplications.add(application);
				}
			}
		}
		return registeredApplications;
	}

	/**
	 * Return an object of registeredApplication based on the applicationId
	 */
	public RegisteredApplication getRegisteredApplication(String applicationId) {
		return getPersistenceHandler().getEntity(applicationId);
	}
	
	
	/**
	 * Builds an AND query: a terms clause on applicationId for includeIds, a not-terms clause for
	 * excludeIds, and a range on lastUpdated starting at from when from is above -1. For example,
	 * includeIds {a1}, excludeIds empty and from 0 give the terms and range clauses only. Null
	 * sets throw, since isEmpty is called on them.
	 */
	public List<RegisteredApplication> getRegisteredApplications(Set<String> includeIds, Set<String> excludeIds, long from) {
		
		 GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<RegisteredApplication>, RegisteredApplication> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder<>(new GatewayQuery.ANDQuery<>());
		 if (!includeIds.isEmpty()) {
			 GatewayQuery.TermsQuery<RegisteredApplication> termsQuery =  new GatewayQuery.TermsQuery.TermsQueryBuilder<RegisteredApplication>().withKey("applicationId").withTerms(includeIds).build();
			 andQueryBuilder.withChild(termsQuery);
		 }
		 if (!excludeIds.isEmpty()) {
			 GatewayQuery.TermsQuery<RegisteredApplication> termsQuery =  new GatewayQuery.TermsQuery.TermsQueryBuilder<RegisteredApplication>(new GatewayQuery.NotTermsQuery()).withKey("applicationId").withTerms(excludeIds).build();
			 andQueryBuilder.withChild(termsQuery);
		 }
		 if (from>-1) {
			 GatewayQuery.RangeQuery<RegisteredApplication> rangeQuery =  new GatewayQuery.RangeQuery.RangeQueryBuilder<RegisteredApplication>().withKey("lastUpdated").withFrom(from).build();
			 andQueryBuilder.withChild(rangeQuery);
		 }
		 GatewayQuery.RootQuery rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(andQueryBuilder.build()).build();
		
		 final IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory)BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
		 IGatewayRepository repository = factory.getRepository(GatewayEntityType.REGISTERED_APPLICATIONS);
		 return repository.findRecords(rootQuery);
	}

	/**
	 * Get list of all apis consumed by a registered application.
	 */
	public List<String> getConsumedAPIs(final String applicationId){
		// Returns a new mutable list that is empty when there is no record or it has no API ids,
		// so callers can change it freely.
		final ArrayList<String> apisList = new ArrayList<>();
		final RegisteredApplication regApp = getPersistenceHandler().getEntity(applicationId);
		if(regApp != null) {
			final List<String> apiIds = regApp.getApiIds();
			if (apiIds != null) {
				apisList.addAll(apiIds);
			}
		}
		return apisList;
	}
	/**
	 * Unregister registered application from api. 
	 */
	private void unregisterAppFromApi(String applicationId, List<String> apiIds,
			RegisteredApplication registeredApplication) {
		// A missing record, null list or empty list means nothing is saved or sent.
		log("unregisterAppFromApi(): applicationId " + applicationId +	" apiIds " + apiIds);
		if (registeredApplication != null) {
			final List<String> currApiIds = registeredApplication.getApiIds();
			if (currApiIds != null) {
				// A copy is made so the record that was read keeps its own list.
				final List<String> currApiIdsList = new LinkedList<>(currApiIds);
				// Remove the apis getting unregistered in currApiIds.
				if(!currApiIdsList.isEmpty()) {
					// Example: current [a,b,c] and apiIds [b,x] save [a,c], while the notification
					// and delete listeners get a record holding [b,x], the requested ids including
					// any that were not registered.
					currApiIdsList.removeAll(apiIds);
					final RegisteredApplication newRegApp = new RegisteredApplication(registeredApplication.getApplicationId(), currApiIdsList, System.currentTimeMillis());
					getPersistenceHandler().saveEntity(newRegApp.getApplicationId(), newRegApp);
					final RegisteredApplication regAppWithAPIstoRemove = new RegisteredApplication(registeredApplication.getApplicationId(), apiIds, System.currentTimeMillis());
					sendUpdateNotificationWithOldRegApp(regAppWithAPIstoRemove);
					ListenerUtil.runRegisteredAppDeleteListeners(regAppWithAPIstoRemove, getRegisteredApplicationListener());
					LOG_RES.logger().info("0003.0008", applicationId); // Unregistered API from specified application
				}
			}
		}
	}
	/**
	 * Trace level only, with the class name added as a prefix.
	 */
	private void log(String txt) {
	    LOG_RES.logger().traceString("RegisteredApplicationManager." + txt);
	}

	/**
	 * Each application of oldAPIId is re-saved, notified and passed to listeners one at a time.
	 */
	public void associateAPIWithApplications(final String oldAPIId, final String newAPIId) {
		// Register the applications of the old API with the new API as well.
		final Collection<String> applicationIds = this.apiToApplicationsReverseMap.get(oldAPIId);
		if (CollectionUtils.eitherNullOrEmpty(applicationIds)) {
			return;
		}
		// overwrite is false, so current APIs are kept. For example, [x,y] with newAPIId n becomes
		// [n,x,y]; if n is already present it still appears once.
		applicationIds.stream().forEach((appId)->{
			saveApplicationAPIAssociation(appId, Collections.singletonList(newAPIId), false);
		});
	}

	/**
	 * Returns true when there is nothing to do or the association was saved at once, and false
	 * when approval requests were filed and the registration is pending. Any exception, including
	 * a BadRequestException thrown here, is logged and wrapped in a new BadRequestException.
	 */
	public boolean registerApplications(final String applicationId, final List<String> apiIds, final Map<String, String> requestContext, final boolean overwrite, final boolean register) throws BadRequestException{
	    
		log("registerApplications(): applicationId " + applicationId + " apiIds " + apiIds);

		if (CollectionUtils.isEmpty(apiIds)) {
			return true;
		}
		try{
			final Application application = applicationManager.getApplication(applicationId);
			if(application == null) {
				LOG_RES.logger().info("0003.0005", applicationId); // Application not exist error message 
				throw new BadRequestException("Application doesn't exist for applicationId - "+ applicationId);
			}
			// Throws at the first requested API that apiManager cannot resolve.
			checkAPIExists(apiIds, applicationId);
			// Only APIs the application does not already consume go on. If none remain, true is
			// returned and nothing is saved.
			final List<String> finalAPIs = findUnregisteredAPIs(application, apiIds);
			if (finalAPIs.isEmpty()) {
				return true;
			}
			final ApprovalManager approvalManager = applicationManager.getApprovalManager();
			final ApprovalConfiguration approvalConfiguration = approvalManager.getApprovalConfiguration("registerApplication");
			// If the approval mechanism is not enabled for register applications event
			// then directly save the association between application and api.
			if(approvalConfiguration == null || !approvalConfiguration.getIsEnabled()) {
				// The full requested list is saved, not only finalAPIs; with overwrite true,
				// stored APIs outside that list are unregistered.
				saveApplicationAPIAssociation(applicationId, apiIds, overwrite);
				return true;
			}

			// With team approvers each new API gets its own request, holding that API's teams. For
			// example, finalAPIs [a,b] give two requests here and one in the else branch.
			if (approvalConfiguration.isTeamApprovers()) {
				for (String apiId: finalAPIs) {
					final ApprovalRequest request = new ApprovalRequest();
					request.setAssetSpecificTeams(TeamUtils.getTeamsForAssetId(apiId));
					createApprovalRequest(Arrays.asList(apiId), request,
							requestContext, overwrite, register, application, approvalManager, approvalConfiguration);
				}
			} else {
				final ApprovalRequest request = new ApprovalRequest();
				createApprovalRequest(finalAPIs, request,
						requestContext, overwrite, register, application,
						approvalManager, approvalConfiguration);
			}
			return false;
		} catch (Exception ex) {
			logger.errorStackTrace("Exception in registerApplications", ex);
			throw new BadRequestException(ex);
		}
	}

	private void createApprovalRequest(List<String> apiIds, ApprovalRequest request, Map<String, String> requestContext, boolean overwrite, boolean register, Application application, ApprovalManager approvalManager, ApprovalConfiguration approvalConfiguration) throws Exception {
		// The details describe only the API ids of this request, so with team approvers that is a
		// single API.
		final String registeredApplicationDetails = getRegisteredAppDetailsAsString(application,
				apiIds);
		
		// Must run before the properties step below, because it may already have set the request's
		// properties map.
		updateRequestInformation(request, approvalConfiguration, requestContext, approvalManager, overwrite, register);
		// The approval payload is the registered application to be created
		RegisteredApplication app = new RegisteredApplication(application.getApplicationID(), apiIds, System.currentTimeMillis());
		final String registerAppAsString = mapper.writeValueAsString(app);
		request.setApprovalEventPayloadAsString(registerAppAsString);
		Map<String, String> appRequestProperties = new HashMap<String, String>();
		// When updateRequestInformation stored the context as properties, the details are added to
		// that same map; otherwise a fresh map is used. The application name is added in both
		// cases.
		if (request.getProperties() != null) {
			appRequestProperties = request.getProperties();
			appRequestProperties.put("RegisteredApplicationDetails", registeredApplicationDetails);

		} else {
			appRequestProperties.put("RegisteredApplicationDetails", registeredApplicationDetails);
		}
		appRequestProperties.put("application.name", application.getName());
		request.setProperties(appRequestProperties);
		approvalManager.createApprovalRequest(request);
	}

	private void checkAPIExists(final List<String> apiIds, final String applicationId) {
		// Only checks that each API exists; the map it fills is not returned.
		final Map<String, GatewayAPI> apis = new HashMap<>();
		for(final String apiID : apiIds) {
			final GatewayAPI api = apiManager.getApi(apiID);
			if(api == null) {
				LOG_RES.logger().info("0003.0005", applicationId); // Application not exist error message 
				throw new BadRequestException("One (or) more API(s) doesn't exist");
			}
			apis.put(apiID, api);
		}
	}

	private void updateRequestInformation(final ApprovalRequest request,
			final ApprovalConfiguration approvalConfiguration,
			final Map<String, String> requestContext, final ApprovalManager approvalManager, final boolean overwrite, final boolean register) throws Exception {
		request.setApproversGroupId(approvalConfiguration.getApproversGroupId());
		request.setApprovalEvent("registerApplication");
		// The flags go in first, so a requestContext holding "overwrite" or "register" replaces
		// them.
		final Map<String, String> context = new HashMap<String, String>(2);
		context.put("overwrite", Boolean.toString(overwrite));
		context.put("register", Boolean.toString(register));
		if (requestContext != null) {
			context.putAll(requestContext);
			String requesterComment = requestContext.get("requesterComment");
			// A missing requester comment is stored as an empty string. Requester id, name and
			// mail are only set when present.
			request.setRequesterComment(requesterComment == null ? "" : requesterComment);

			String requesterId = context.get("requesterId");
			if (requesterId != null) {
				request.setRequestorId(requesterId);
			}

			String requesterName = context.get("requesterName");
			if (requesterName != null) {
				request.setRequestorName(requesterName);
			}

			String requesterEmail = context.get("requesterEmail");
			if (requesterEmail != null) {
				request.setRequestorMail(requesterEmail);
			}
			request.setProperties(context);
		} else {
			// With no context, approvalManager fills in the requester data, and the properties
			// stay unset for createApprovalRequest to replace.
			approvalManager.updateRequestorInformation(request);
		}
	}

	/**
	 * Filters the apiIds which are not registered to the application
	 * and returns them in a list.
	 *
	 * @param app
	 *            Application for which the apis are registered
	 * @param apiIds
	 *            List of apiIds to be checked in the application consumed APIs
	 * @return List of apiIds which are not already registered.
	 */
	public static List<String> findUnregisteredAPIs(Application app, List<String> apiIds) {
		final List<String> finalAPIs = new ArrayList<String>();
		// The cast needs getConsumedAPIs to return a Set at runtime. The order and any duplicates
		// of apiIds are kept: consumed {a} with apiIds [a,b,b] gives [b,b].
		Set<String> consumedAPIs = (Set<String>) app.getConsumedAPIs();
		for(String apiId : apiIds) {
		    if(!consumedAPIs.contains(apiId)) {
		    	finalAPIs.add(apiId);
		    }
		}
		return finalAPIs;
	}

	public static String getRegisteredAppDetailsAsString(Application app,
			List<String> finalAPIs) throws Exception {
		// The JSON holds the application id and name, finalAPIs and the current time, plus display
		// names built by getAPINames.
		RegisteredApplicationDetails registeredApplicationDetails = new RegisteredApplicationDetails(
				app.getApplicationID(), finalAPIs, System.currentTimeMillis());
		registeredApplicationDetails.setApplicationName(app.getName());
		List<String> apiNames = getAPINames(finalAPIs);
		registeredApplicationDetails.setApis(apiNames);
		return mapper.writeValueAsString(registeredApplicationDetails);
	}

	private static List<String> getAPINames(List<String> apiIds) {
		List<String> apiNames = new ArrayList<String>();
		for (final String apiId : apiIds) {
			final GatewayAPI api = apiManager.getApi(apiId);
			if (null != api) {
				// Formats each name as "name ( version )". An id that no longer resolves is left
				// out of the names but stays among the ids.
				apiNames.add(api.getApiName() + " ( " + api.getApiVersion() + " )");
			}
		}
		return apiNames;
	}
	
	/**
	 * Indexes each record under every API id it lists, so the reverse map can look up applications
	 * by API; a null record indexes under nothing.
	 */
	public static class RegisteredAPIsReverseMapper implements Mapper<RegisteredApplication> {
		@Override
		public Collection<String> index(RegisteredApplication value) {
			if (value == null) {
				return Collections.emptyList();
			}
			return value.getApiIds();
		}
	}


}
