/*
 * Manages gateway applications: creation (optionally routed through an approval request), updates,
 * deletion, API registrations, API access key generation and expiry, and the cluster notifications
 * that keep other nodes in step. Writes go through the inherited persistence handler and are
 * followed by a create, update or delete notification, and the cluster callbacks near the end
 * replay listener and reverse-index work on the receiving node. API keys are written to a secret
 * store and replaced on the entity by their SHA-256 hex digest before it is persisted, while
 * retrieveSecrets reads them back from whichever SecretsStore is current. Registration bookkeeping
 * goes to a RegisteredApplicationManager built for this instance, which gets this manager's
 * registered-application listeners on first access.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.core.validators.ApplicationValidator;
import com.zallador.apigateway.core.validators.BeanValidator;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.runtime.provider.handlers.ListenerUtil;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class ApplicationManager. Handles create/update/delete operations for the applications in the gateway.
 */
public class ApplicationManager extends BaseClusterManager<Application> implements IApplicationManager, IClusterListener,ChangeOwnershipManager<Application> {

    /**
     * Log message for each place that catches a failure from saveSecrets, so a secret-store error
     * is logged but does not stop the application from being saved.
     */
    private static final String EXCEPTION_IN_SAVING_SECRETS_TO_PASSMAN = "Exception in saving secrets to passman";

    /**
     * Request-context key whose value replaces the default approval event type "createApplication"
     * when createApplication looks up the approval configuration.
     */
    public static final String APPROVAL_EVENT_TYPE = "approvalEventType";
    /** The api manager. */
    private IAPIManager apiManager;
    /** The OAuth2 manager. */
    private IOAuth2Manager oAuth2Manager;
    private ApprovalManager approvalManager;

    /**
     * Request-context keys that populateApprovalDetailsFromContext copies into the requester
     * fields of an approval request; requesterComment is also read from the application
     * properties.
     */
    public static final String STR_REQUESTER_ID = "requesterId";
    public static final String STR_REQUESTER_EMAIL = "requesterEmail";
    public static final String STR_REQUESTER_FIRST_NAME = "requesterFirstName";
    public static final String STR_REQUESTER_LAST_NAME = "requesterLastName";
    public static final String STR_REQUESTER_NAME = "requesterName";
    public static final String STR_REQUESTER_COMMENT = "requesterComment";
    /**
     * Application property whose value seeds the requesterComment entry of the approval context
     * for create and package-subscription events.
     */
    public static final String STR_REGISTER_APPLICATIONS_REQUESTOR_COMMENT = "registerApplicationsRequestorComment";
    /**
     * Key and name of the identifier that addDefaultJWTClaim appends to an application.
     */
    private static final String JWT_CLAIM_KEY = "jwtClaims";

    private static final String DEFAULT_JWT_CLAIM = "JWT default claims set";

    /**
     * Format of that identifier's single value; with application id "a1" it gives {"app_id":"a1"}.
     */
    private static final String APP_ID_CLAIM = "{\"app_id\":\"%s\"}";

    /** The LOG Resources. */
    private static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ApplicationManager.class,
                    ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();


    /**
     * Built in a field initializer with this manager as its owner, so it exists before any setter
     * runs; its listener list is filled in later by getRegisteredApplicationManager.
     */
    private final RegisteredApplicationManager registeredApplicationManager = new RegisteredApplicationManager(this);

    /**
     * Static writer and cleaner shared by all instances: saveSecrets writes key material through
     * the writer, and cleanSecrets removes a handle through the cleaner.
     */
    private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();

    private static PassmanStore.PassmanStoreCleaner passmanStoreCleaner = new PassmanStore.PassmanStoreCleaner();

    /**
     * The Application listener.
     */
    private List<GatewayEventListener<Application>> applicationListener;

    /**
     * Returns the listeners for application changes
     *
     * @return Application listeners
     */
    public List<GatewayEventListener<Application>> getApplicationListener() {
        return applicationListener;
    }

    /**
     * Sets the Application event listeners that will be notified when
     * an application is modified.
     *
     * @param applicationListener The list of listeners for the modifications of applications
     */
    public void setApplicationListener(List<GatewayEventListener<Application>> applicationListener) {
        this.applicationListener = applicationListener;
    }

    /**
     * The registered application listener.
     */
    private List<GatewayEventListener<RegisteredApplication>> registeredApplicationListener;

    /**
     * Returns the listeners for registered application changes
     *
     * @return RegisteredApplication listeners
     */
    public List<GatewayEventListener<RegisteredApplication>> getRegisteredApplicationListener() {
        return registeredApplicationListener;
    }

    /**
     * Sets the RegisteredApplication event listeners that will be
     * notified when an application registration changes.
     *
     * @param registeredApplicationListener The listeners for registered application changes
     */
    public void setRegisteredApplicationListener(List<GatewayEventListener<RegisteredApplication>> registeredApplicationListener) {
        this.registeredApplicationListener = registeredApplicationListener;
    }

    /**
     * Base constructor
     */
    public ApplicationManager(NotifierType notifierType, GatewayEntityType entityType) {
        super(notifierType, entityType);
    }

    public ApplicationManager() {
        // Binds this manager to the application notifier channel and the APPLICATIONS entity type;
        // the two-argument constructor lets a caller pass other values.
        this(NotifierType.APPLICATION_MANAGER, GatewayEntityType.APPLICATIONS);
    }


    public ApprovalManager getApprovalManager() {
        return approvalManager;
    }

    public void setApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }

    public void createApplication(Application app) {
        createApplication(app, null);
    }

    /**
     * Wraps the four-argument createApplication with a cluster-synchronization check and audit
     * events. When the request context is null or has no non-blank newApisForAssociation value, an
     * empty registration record is created right after, so the application starts with no consumed
     * APIs; when the value is present, no empty record is made here. The SUCCESS event is written
     * whenever no exception escapes, including the case where an approval request was raised
     * instead of a save.
     */
    public void createApplication(Application app, Map<String, String> requestContext) {
        try {
            checkAliveClusterSynchronization();
            createApplication(app, requestContext, false,false);
            String consumedAPIS=requestContext==null?null:requestContext.get("newApisForAssociation");
            if(StringUtils.isBlank(consumedAPIS)){
                getRegisteredApplicationManager().createRegisteredApplication(app.getApplicationID(), Collections.emptyList());
            }
        } catch (Exception e) {
            // The FAILED event records the application as passed in, with any id the inner call
            // generated, and the original exception is then rethrown.
            CoreUtils.createAuditlogEvent(app.getApplicationID(), AuditlogObjectType.APPLICATION_MANAGEMENT.name(), app, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "Application create operation has failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(app.getApplicationID(), AuditlogObjectType.APPLICATION_MANAGEMENT.name(), app, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "Application has been created successfully");
    }


    /**
     * Unlike the two-argument form, this skips the cluster check, the empty registration record
     * and the audit events, and asks the inner call to add the default JWT claim.
     */
    public void createApplicationWithJWT(Application app, Map<String, String> requestContext) {
        createApplication(app, requestContext, false, true);
    }

    /**
     * Adds the default JWT claim holding the application id as an identifier of the application
     *
     * @param application the application
     */
    private void addDefaultJWTClaim(Application application) {
        // Called only from createApplication after the id has been generated, so the claim value
        // always holds a real id. The identifier is keyed by JWT_CLAIM_KEY, has the single JSON
        // value from APP_ID_CLAIM, and is appended to the existing identifiers.
        String appId = application.getApplicationID();
        ApplicationIdentifier identifier = new ApplicationIdentifier();
        identifier.setKey(JWT_CLAIM_KEY);
        identifier.setName(DEFAULT_JWT_CLAIM);
        identifier.setValues(Collections.singletonList(String.format(APP_ID_CLAIM,appId)));
        application.addIdentifier(identifier);
    }

    /**
     * Creates the application, or raises an approval request when approval is configured for the event
     *
     * @param app the application that is created
     */
    public void createApplication(Application app, Map<String, String> requestContext, boolean isOauthMigration, boolean addDefaultJWTClaims) {
        // Steps in order: assign an id, validate, pick the approval event type, look up the
        // approvers group, optionally add the JWT claim, then either save or raise an approval
        // request. The id is assigned first so the JWT claim and the approval payload carry it.
        log("createApplication(): app " + app.getApplicationID());
        try {
            // Generate an application id if not provided
            if (app.getApplicationID() == null || app.getApplicationID().isEmpty()) {
                // A null or empty id is replaced by a generated UUID string; a supplied id is kept
                // unchanged.
                app.setApplicationID(PGUuidStringGenerator.generate());
            }

            ApplicationValidator validator = new ApplicationValidator();
            validator.validate(app);

            String approvalEventType = "createApplication";
            // An approvalEventType entry in the context overrides the event, so one create path
            // can be checked against a different approval configuration.
            if (requestContext != null && requestContext.get(APPROVAL_EVENT_TYPE) != null) {
                approvalEventType = requestContext.get(APPROVAL_EVENT_TYPE);
            }
            String accessProfileId = getConfiguredApproversAccessProfileId(approvalEventType);
            if(addDefaultJWTClaims){
                log("Adding default JWT claim and updating");
                addDefaultJWTClaim(app);
                // Reads the API key and OAuth client secret from the current secret store into the
                // application, where a non-blank value exists, before it is saved or serialized
                // into an approval payload.
                retrieveSecrets(app);
                log("Application Updated with default JWT claim");
            }
            if (accessProfileId == null) {
            
                // No approvers group, or approval disabled: the application is saved with create
                // listeners enabled and then linked to its team ids. The team list is streamed
                // directly, so it must not be null here.
                saveApplication(app, isOauthMigration,true);
                TeamUtils.associateTeamWithAssets(app, app.getTeams().stream()
        					        .map(Team::getId).collect(Collectors.toList())
        					        ,GatewayEntityType.APPLICATIONS);
           
            } else {
                // With approval enabled nothing is persisted here; the application only travels as
                // the approval request payload.
                createApprovalRequest(approvalEventType, app, requestContext, accessProfileId);
            }

        } catch (IllegalArgumentException ex) {
            logger.errorStackTrace("Exception in createApplication", ex);
            throw ex;
        } catch (Exception ex) {
            logger.errorStackTrace("Exception in createApplication", ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Convert application into string
     *
     * @param app Application
     * @return Application as string
     */
    private static String getApplicationAsString(Application app) throws Exception {
    	// Serializes the application for an approval payload with named teams. If the application
    	// holds no teams they are fetched through TeamUtils for it, and each team's name is set
    	// from its id, which changes the Team objects in place. The "teams" entry of the converted
    	// map is replaced by this list before writing JSON.
    	List<Team> teamList=app.getTeams();
        if (CollectionUtils.eitherNullOrEmpty(teamList)) {
			teamList = TeamUtils.getTeamsForAssetId(app);
		}
        teamList.stream().forEach(team -> team.setName(TeamUtils.getTeamName(team.getId())));
        ObjectMapper objectMapper = new ObjectMapper();
        HashMap<String,Object> map = objectMapper.convertValue(app, HashMap.class);
		map.put("teams", teamList);
        return objectMapper.writeValueAsString(map);
    }

    /**
     * Returns the approvers group id configured for the event type
     *
     * @param eventType the approval event type
     * @return the approvers group id, or null if approval is not enabled
     */
    protected String getConfiguredApproversAccessProfileId(String eventType) throws Exception {
        // Returns the approvers group id only when a configuration exists for the event type and
        // is enabled; null tells the caller to proceed without approval.
        ApprovalConfiguration approvalConfiguration = approvalManager.getApprovalConfiguration(eventType);
        if (null != approvalConfiguration && approvalConfiguration.getIsEnabled()) {
            return approvalConfiguration.getApproversGroupId();
        }
        return null;
    }


    /**
     * Returns the application from the given client Id.
     *
     * @param clientId the client Id
     * @return the applications with the input clientId
     */
    public List<Application> getApplicationsFromClientId(String clientId) {
        List<Application> appList = new ArrayList<Application>();
        // The clientId reverse index maps one client id to any number of application ids; ids
        // whose entity no longer loads are skipped rather than reported.
        IReverseMap clientIdToApplicationId = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.clientId);
        for (Object id : clientIdToApplicationId.get(clientId)) {
            Application app = getApplication((String) id);
            if (app != null) {
                appList.add(app);
            }
        }

        return appList;
    }

    /**
     * Saves the application to the repository and notifies all listeners and cluster members.
     *
     * @param app the application that is saved
     */
    public void saveApplication(Application app) {
        // Both short forms end in the three-argument save with listeners off; in this class only
        // createApplication passes true.
        saveApplication(app, false);
    }

    /**
     * Saves the application to the repository and notifies all listeners and cluster members.
     *
     * @param app              the application that is saved
     * @param isOauthMigration argument to indicate if the functionality is invoked during the OAuth migration
     */
    public void saveApplication(Application app, boolean isOauthMigration) {
        saveApplication(app, isOauthMigration, false);
    }

    /**
     * Saves the application to the repository and notifies all listeners and cluster members.
     *
     * @param app              the application that is saved
     * @param isOauthMigration argument to indicate if the functionality is invoked during the OAuth migration
     * @param runListeners     whether the application create listeners are run
     */
    public void saveApplication(Application app, boolean isOauthMigration,boolean runListeners) {
    	// Every identifier gets a newly generated id on each save, so ids from an earlier save are
    	// replaced, including on saves made through changeOwnership.
    	for(ApplicationIdentifier identifier:app.getIdentifiers()) {
    		identifier.setId(PGUuidStringGenerator.generate());
    	}
    	
        // Set only when missing, and before token generation, because generateApplicationTokens
        // counts the key expiry from the creation date.
        if (app.getCreationDate() == null) {
            app.setCreationDate(CommonUtils.getFormattedDate());
        }

        ApplicationToken appTokens = app.getAccessTokens();
        // During OAuth migration the application must already hold tokens, else PGException with
        // code 0300.0174. generateApplicationTokens replaces the application's token object as a
        // side effect, so the following lines copy only its new API key into the original token
        // object and set that object back, keeping the other tokens the application had.
        if(isOauthMigration){
            ApplicationToken apiKeyTokens = generateApplicationTokens(app);
            if(appTokens == null){
                throw new PGException(ApplicationManager.class, "0300.0174");
            } else {
                appTokens.setApiAccessKey(apiKeyTokens.getApiAccessKey());
                app.setAccessTokens(appTokens);
            }
        }else if(appTokens == null || appTokens.getApiAccessKey() == null){
            appTokens = generateApplicationTokens(app);
            app.setAccessTokens(appTokens);
        }
  
        log("createApplication(): id: " + app.getApplicationID() + " appTokens: " + appTokens);

        // Stores the secrets, then saves the application in the repository
        try {
            // saveSecrets swaps the key for its digest, so it must run before saveEntity for the
            // persisted entity to hold the digest. Its failure is logged and swallowed, and the
            // application is still saved and announced.
            saveSecrets(app);
        }catch (Exception e){
            logger.errorStackTrace(EXCEPTION_IN_SAVING_SECRETS_TO_PASSMAN,e);
        }

        app.setLastUpdated(System.currentTimeMillis());
        // Persist first, then announce the create to the cluster; create listeners run only when
        // requested.
        getPersistenceHandler().saveEntity(app.getApplicationID(), app);
        sendCreateNotification(app.getApplicationID());
        if(runListeners) {
        	// Run all the applications Create listeners
        	ListenerUtil.runAppCreateListeners(app,getApplicationListener());
        }

        LOG_RES.logger().info("0003.0001", app.getApplicationID());
    }

    @Override
    public Application getApplication(String applicationId) {
        // Returns null for an unknown id; otherwise the loaded entity enriched with its team
        // information.
        Application application=getPersistenceHandler().getEntity(applicationId);
        if(application==null) {
        	return null;
        }
        TeamUtils.addTeamInfoInApplication(Collections.singletonList(application));
        return application;
    }

    /**
     * Builds applications together with their API keys. A null or empty id list returns all
     * applications visible under team filtering, one id is loaded directly and copied, and several
     * ids are queried in batches. Each result then gets its consumed APIs and its secrets from
     * either the unmasked or the masked store.
     */
    public List<Application> getApplicationWithAccessKey(List<String> applicationIds,String user,boolean subscription) {

        List<Application> applications=new ArrayList<Application>();
        if(CollectionUtils.eitherNullOrEmpty(applicationIds)) {
             applications=getApplications();
        } else if(applicationIds.size()==1){
            if(isApplicationExists(applicationIds.get(0))) {
                Application application=getApplication(applicationIds.get(0));
                if(application==null) {
                    throw new NotFoundException("Application id - "+applicationIds.get(0)+" does not exists");
                }
                applications= Collections.singletonList(new Application(application));
                if(applications.get(0)!=null  && (subscription && !Boolean.TRUE.equals(applications.get(0).getSubscription()))){
                        throw new BadRequestException("Application Id - "+applicationIds.get(0)+" is not a subscription");
                }

            }else {
                throw new NotFoundException("Application id - "+applicationIds.get(0)+" does not exists");
            }
        }else {
            // Ids are grouped by list position divided by 50, so 120 ids give batches of 50, 50
            // and 20, each queried as an AND of an ids match and, with subscription set,
            // subscription equal to "true". Since indexOf finds the first occurrence, a repeated
            // id joins the batch of its first position. In this path a non-subscription id is left
            // out of the result instead of raising an error.
            Collection<List<String>> values = applicationIds.stream()
                    .collect(Collectors.groupingBy(s -> (applicationIds.indexOf(s) / 50))).values();
            for(List<String> value:values) {
                GatewayQuery.IdsQuery<Application> idsQuery = new GatewayQuery.IdsQuery.IdsQueryBuilder<Application>()
                        .withIds(value)
                        .build();
                GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<Application>, Application> idsBooleanQuery = new GatewayQuery.BooleanQuery
                        .BooleanQueryBuilder<GatewayQuery.ANDQuery<Application>, Application>(new GatewayQuery.ANDQuery<>()).withChild(idsQuery);

                if(Boolean.TRUE.equals(subscription)){
                    GatewayQuery.EqualsQuery<Application> equalsQuery = new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<GatewayQuery.EqualsQuery<Application>, Application>(new GatewayQuery.EqualsQuery<>()).withKey("subscription").withValue("true").build();
                    idsBooleanQuery.withChild(equalsQuery);

                }
                GatewayQuery.ANDQuery<Application> applicationANDQuery =idsBooleanQuery.build();
                GatewayQuery.RootQuery<Application> rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
                        .withQuery(applicationANDQuery)
                        .build();
                applications.addAll(getApplicationByQuery(rootQuery));
            }
        }

        for(Application application:applications) {
            application.setConsumedAPIs(getConsumedAPIs(application.getApplicationID()));
            // The unmasked store is used only when a non-empty user is given and TeamUtils lets
            // that user see secrets of this application; every other case uses the masked store.
            // The store is set through SecretsStoreSetter in try-with-resources, scoping the
            // choice to this block where retrieveSecrets picks it up, and any failure becomes an
            // IllegalStateException.
            SecretsStore secretsStore=CollectionUtils.neitherNullNorEmpty(user)? TeamUtils.canUserViewSecretsInApplication(user,application)?PassmanStore.unMaskedStore:PassmanStore.maskedStore: PassmanStore.maskedStore;
            try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(secretsStore)) {
                retrieveSecrets(application);
            }catch (Exception e){
                logger.errorStackTrace("Exception in retrieving secrets", e);
                throw new IllegalStateException(e);
            }
        }

        return applications;
    }

    public List<Application> getApplicationByQuery(GatewayQuery.RootQuery<Application> query) {
        // Applies the same team enrichment as getApplication to every query result.
        List<Application> applications=getPersistenceHandler().getAllByQuery(query);
        TeamUtils.addTeamInfoInApplication(applications);
        return applications;
    }

    public void updateApplication(Application application) throws Exception {
        updateApplication(application, true);
    }

    /**
     * With checkApproval false, or no enabled approval for "updateApplication", the update is
     * applied directly; otherwise only an approval request is created. The SUCCESS audit event is
     * written in both cases once no exception escapes.
     */
    public void updateApplication(Application application, boolean checkApproval) throws Exception {
        try {
            checkAliveClusterSynchronization();
            String accessProfileId = getConfiguredApproversAccessProfileId("updateApplication");
            if (null != accessProfileId && checkApproval) {
                createApprovalRequest("updateApplication", application, null, accessProfileId);
            } else {
                updateApplicationFinal(application);
            }
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(application.getApplicationID(), AuditlogObjectType.APPLICATION_MANAGEMENT.name(), application, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "Application update operation has failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(application.getApplicationID(), AuditlogObjectType.APPLICATION_MANAGEMENT.name(), application, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "Application has been updated successfully");
    }

    public void updateApplicationFinal(Application app) throws Exception {
        log("updateApplication(): app " + app.getApplicationID());
        try {
            // Timestamps are set before validation, and the old entity is read before the
            // overwrite so the update notification can hand the previous state to listeners.
            // Unlike saveApplication, this neither renews identifier ids nor stores secrets.
            app.setLastModified(CommonUtils.getFormattedDate());
            app.setLastUpdated(System.currentTimeMillis());
            ApplicationValidator validator = new ApplicationValidator();
            validator.validate(app);
            Application oldApp=getPersistenceHandler().getEntity(app.getApplicationID());

            log("updateApplication(): id: " + app.getApplicationID() + " appTokens: " + app.getAccessTokens());
            getPersistenceHandler().saveEntity(app.getApplicationID(), app);
            sendUpdateNotificationInformListeners(app.getApplicationID(), oldApp);
            LOG_RES.logger().info("0003.0002", app.getApplicationID());
        } catch (Exception ex) {
            logger.errorStackTrace("Exception in updateApplication", ex);
            throw ex;
        }
    }


    /**
     * Creates an approval request for the given event on the application
     *
     * @param app the application the request is raised for
     */
    protected void createApprovalRequest(String eventType, Application app, Map<String, String> requestContext, String accessProfileId) throws Exception {
        createApprovalRequest(eventType, app, requestContext, accessProfileId,false);
    }

    /**
     * Builds and submits the approval request. The requester comment comes from the application
     * properties. When the context lists newApisForAssociation as comma-separated ids, only those
     * the application is not yet registered for are described under RegisteredApplicationDetails,
     * which is written into the caller's context map, so that map must be mutable.
     */
    protected void createApprovalRequest(String eventType, Application app, Map<String, String> requestContext, String accessProfileId,boolean populateApprovalRequestDetails) throws Exception {

        ApprovalRequest request = new ApprovalRequest();
        Map<String, String> properties = app.getProperties();
        String requesterComment = "";
        String registerApplicationsRequestorComment = "";
        if (null != properties) {
            requesterComment = properties.get(STR_REQUESTER_COMMENT);
            registerApplicationsRequestorComment = properties.get(STR_REGISTER_APPLICATIONS_REQUESTOR_COMMENT);
        }
        String consumedAPIS = requestContext == null ? null : requestContext.get("newApisForAssociation");
        if (StringUtils.isNotEmpty(consumedAPIS)) {
            List<String> apis = Arrays.asList(consumedAPIS.split(","));
            List<String> finalAPIs = RegisteredApplicationManager.findUnregisteredAPIs(app, apis);
            String registeredAppDetailsAsString = RegisteredApplicationManager.getRegisteredAppDetailsAsString(app, finalAPIs);
            requestContext.put("RegisteredApplicationDetails", registeredAppDetailsAsString);
        }
        request.setRequesterComment(requesterComment);
        request.setApproversGroupId(accessProfileId);
        request.setApprovalEvent(eventType);

        // Create and package-subscription events match case-insensitively, while the update and
        // subscription-change events below match exactly. For the former, requester details come
        // from the request context when given, else from the approval manager; the
        // register-applications comment seeds the context under requesterComment, but a
        // requesterComment in the request context replaces it through putAll. Teams come from the
        // application itself here, and are looked up by application id for update events.
        if ("createApplication".equalsIgnoreCase(eventType) || "subscribePackage".equalsIgnoreCase(eventType)) {
            Map<String, String> context = new HashMap<>(2);
            if (StringUtils.isNotEmpty(registerApplicationsRequestorComment)) {
                context.put(STR_REQUESTER_COMMENT, registerApplicationsRequestorComment);
            }
            if (requestContext != null) {
                populateApprovalDetailsFromContext(requestContext, request, context);
            } else {
                approvalManager.updateRequestorInformation(request);
            }
			if (TeamUtils.isTeamWorkEnabled() && app.getTeams()!=null) {
						request.setAssetSpecificTeams(
										app.getTeams().stream().map(Team::getId).collect(Collectors.toList()));
			}
        } else if ("updateApplication".equals(eventType)
                || "updateSubscription".equals(eventType)
                || "removeSubscription".equals(eventType)) {
            approvalManager.updateRequestorInformation(request);
			if (TeamUtils.isTeamWorkEnabled()) {
							request.setAssetSpecificTeams(TeamUtils.getTeamsForAssetId(app.getApplicationID()));
			}
        }
        // When requested, the request context is applied again onto a fresh map, so the request
        // properties become exactly that context and lose the register-applications comment added
        // earlier.
        if (populateApprovalRequestDetails && requestContext!=null){
            Map<String, String> context = new HashMap<>(2);
            populateApprovalDetailsFromContext(requestContext, request, context);
        }

        // The serialized application, with team names, is set as the event payload before the
        // request is submitted.
        String applicationAsString = getApplicationAsString(app);
        request.setApprovalEventPayloadAsString(applicationAsString);
        approvalManager.createApprovalRequest(request);
    }

    private void populateApprovalDetailsFromContext(Map<String, String> requestContext, ApprovalRequest request, Map<String, String> context) {
        // Merges the context into the given map and sets it as the request properties. Each
        // requester field is overwritten only when its key is present, so with only requesterId
        // "u1" given, the name, mail and first and last names keep whatever the request already
        // held.
        context.putAll(requestContext);
        String requesterId = context.get(STR_REQUESTER_ID);
        if (requesterId != null) {
            request.setRequestorId(requesterId);
        }
        String requesterName = context.get(STR_REQUESTER_NAME);
        if (requesterName != null) {
            request.setRequestorName(requesterName);
        }
        String requesterEmail = context.get(STR_REQUESTER_EMAIL);
        if (requesterEmail != null) {
            request.setRequestorMail(requesterEmail);
        }
        String requesterFirstName = context.get(STR_REQUESTER_FIRST_NAME);
        if (requesterFirstName != null) {
            request.setRequestorFirstName(requesterFirstName);
        }
        String requesterLastName = context.get(STR_REQUESTER_LAST_NAME);
        if (requesterLastName != null) {
            request.setRequestorLastName(requesterLastName);
        }
        request.setProperties(context);
    }

    /**
     * Sends update notification and calls the listeners
     *
     * @param appId the application id
     */
    private void sendUpdateNotificationInformListeners(String appId,Application oldApp) {
        // The previous application state travels with the cluster notification so receivers can
        // act on what changed.
        NotifyData notifyData = new NotifyData(getType(), appId);
        notifyData.setOldApplication(oldApp);
        sendUpdateNotification(notifyData);

    }

    /**
     * Sends Delete notification and calls the listeners
     *
     * @param appId the application id
     * @param oldAPP the application
     */
    private void sendDeleteNotificationWithOldApp(String appId,Application oldAPP,RegisteredApplication registeredApplication) {
        // Attaching the removed application and its registration lets notifyDelete on other nodes
        // drop reverse-index entries and run delete listeners without reloading anything.
        NotifyData notifyData = new NotifyData(getType(), appId);
        if(oldAPP != null) {
        	 notifyData.setOldApplication(oldAPP);
        }
        if(registeredApplication!=null){
            notifyData.setOldObject(registeredApplication);
        }
        sendDeleteNotification(notifyData);

    }

    /**
     * Removes a application along with its secrets
     *
     * @param applicationId the application id
     */
    public void removeApplication(String applicationId) throws Exception {
        // Order of removal: the registration record, then the default OAuth2 strategies, the
        // entity and its access-control list, then the API key secret, the cluster notification,
        // the delete listeners and finally the strategies listed on the application. A missing
        // application raises NotFoundException after its registration is already gone. Any failure
        // is logged, audited as FAILED with the {"applicationId": id} payload and rethrown.
        log("removeApplication(): applicationId " + applicationId);
        JsonObject payload = new JsonObject();
        payload.addProperty("applicationId", applicationId);
		
        try {
            checkAliveClusterSynchronization();
            RegisteredApplication registeredApplication = getRegisteredApplicationManager().getRegisteredApplication(applicationId);
            if (registeredApplication != null) {
                getRegisteredApplicationManager().removeRegisteredApplication(applicationId);
            }

            Application application=getApplication(applicationId);

            if(application==null) {
                String msg=LOG_RES.getLocalizedMessage("0003.0071", applicationId);
                LOG_RES.logger().info("0003.0071", applicationId);
                throw new NotFoundException(msg);
            }
            //delete the auth strategies
            try {
                (new DefaultOAuth2StrategyHelper()).deleteDefaultStrategies(application);
                // The entity and its access-control list are deleted only after the default OAuth2
                // strategies; a DataStoreException from these calls is rethrown as is and reaches
                // the outer catch like any other exception.
                getPersistenceHandler().deleteEntity(applicationId);
				TeamUtils.deleteAccessControlListForAssetId(applicationId);
            }catch (DataStoreException e){
                throw e;
            }

            // Cleans only the API key handle; the delete notification then carries the old
            // application and its registration to other nodes.
            cleanSecrets(application);
            sendDeleteNotificationWithOldApp(applicationId, application,registeredApplication);
            ListenerUtil.runAppDeleteListeners(application, getApplicationListener());
            deleteStrategies(application);

            LOG_RES.logger().info("0003.0003", applicationId);
        } catch (Exception ex) {
            logger.error("0003.0068", new Object[]{applicationId}, ex);
            CoreUtils.createAuditlogEvent(applicationId, AuditlogObjectType.APPLICATION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED, "Application delete operation has failed");
            throw ex;
        }
        CoreUtils.createAuditlogEvent(applicationId, AuditlogObjectType.APPLICATION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS, "Application has been deleted successfully");
    }

    /**
     * Deletes the Auth strategies associated with the application.
     * We catch the general exception here to absorb any exception thrown
     * @param application the specific application
     */
    private void deleteStrategies(Application application) {
        // Each strategy is looked up and deleted on its own; a failure is logged and the loop
        // moves on, so one failing id does not stop removal of the rest.
        IStrategyManager strategyManager =(IStrategyManager) ConfigProvider.getInstance().getBeanProvider().getBean("strategyManager");
        for (String strategyId:application.getAuthStrategyIds()){
            try{
                strategyManager.deleteStrategy(strategyManager.getStrategy(strategyId));
            }catch (Exception e){
                logger.errorString(()->e.getMessage());
                logger.debugStackTrace(()->"Error while deleting strategy "+strategyId+" associated with application "+application.getApplicationID(),e);
            }
        }
    }

    /**
     * Gets the application by the provided query. The query contains the keys and values passed in the parameters.
     *
     * @param fields the fields to be included in the search
     * @param key    the key
     * @param value  the value
     * @return the Application
     */
    public List<Application> getApplicationByQuery(String[] fields, String key, String value) {
        // GatewayQueryHelper turns fields, key and value into a root query; results get team
        // information like the other lookups.
        List<Application> applications=getPersistenceHandler().getAllByQuery(GatewayQueryHelper.getRootQuery(fields, key, value));
        TeamUtils.addTeamInfoInApplication(applications);
        return applications;
    }



    /**
     * Gets the subscription manager.
     *
     * @return the subscription manager
     */
    public SubscriptionManager getSubscriptionManager() {
        // Looked up by bean name on each call.
        return (SubscriptionManager) BeanConfigUtil.getInstance().getBean("subscriptionManager");
    }


    /**
     * Creates the identifiers in the system
     *
     * @param app the application
     * @return the application
     */
    public Application createIdentifiers(Application app) {
        // The identifiers are saved as part of the application
        getPersistenceHandler().saveEntity(app.getApplicationID(), app);
        // The whole application, identifiers included, is stored; the cluster receives a create
        // notification, not an update, and the same instance is returned.
        sendCreateNotification(app.getApplicationID());
        LOG_RES.logger().info("0003.0010", app.getApplicationID());

        return app;
    }

    /**
     * Saves the application directly and sends an update notification.
     *
     * @param app the application
     */
    @Override
    public void saveDirect(Application app) {
        // Stores without validation, identifier renewal or secret handling; only lastUpdated is
        // stamped, and the old entity is read first for the update notification.
        app.setLastUpdated(System.currentTimeMillis());
        Application oldApp=getPersistenceHandler().getEntity(app.getApplicationID());
        getPersistenceHandler().saveEntity(app.getApplicationID(), app);
        sendUpdateNotificationInformListeners(app.getApplicationID(), oldApp);
    }


    /**
     * Gets the applications whose name equals the provided name.
     *
     * @param name the name of the application
     * @return the applications
     */
    public List<Application> getApplicationsByName(String name) {
        // Exact match on the name field, so several applications can come back when names repeat.
        List<Application> applications=getPersistenceHandler().getAllByQuery(new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
                        .withValue(name)
                        .withKey("name")
                        .build())
                .build());
        TeamUtils.addTeamInfoInApplication(applications);
        return applications;
    }


    /**
     * Updates the register applications details for an api
     *
     * @param applicationId the application id
     * @param apiIds        the api ids to register against
     */
    public void updateRegisterApplications(String applicationId, List<String> apiIds) throws BadRequestException {
        updateRegisterApplications(applicationId, apiIds, null);
    }

    /**
     * A non-empty comment becomes a one-entry context under requesterComment; registration then
     * runs with overwrite true and register false.
     */
    public void updateRegisterApplications(String applicationId, List<String> apiIds, String requestorComment) throws BadRequestException {
        Map<String, String> requestContext = null;
        if (StringUtils.isNotEmpty(requestorComment)) {
            requestContext = new HashMap<>(1);
            requestContext.put(STR_REQUESTER_COMMENT, requestorComment);
        }
        registerApplications(applicationId, apiIds, requestContext,true,false);
    }

    public IAPIManager getApiManager() {
        return apiManager;
    }

    public void setApiManager(IAPIManager apiManager) {
        this.apiManager = apiManager;
    }



    /**
     * Registers an application against API.
     *
     * @param applicationId the application id
     * @param apiIds        the api ids
     * @throws BadRequestException the bad request exception
     */
    public void registerApplications(String applicationId, List<String> apiIds, Map<String, String> requestContext, boolean overwrite,boolean register) throws BadRequestException {
        // The reverse index is updated only when the registered-application manager reports a
        // change by returning true.
        if (getRegisteredApplicationManager().registerApplications(applicationId, apiIds, requestContext, overwrite,register)) {
            updatedCacheAndNotifyListeners(register,applicationId, apiIds);
        }
    }

    /**
     * Audited form for direct registration: no context, overwrite false, register true.
     */
    public void registerApplications(String applicationId, List<String> apiIds) throws BadRequestException {
        JsonObject payload = new JsonObject();
        payload.addProperty("applicationId", applicationId);
        payload.addProperty("Associated apiIds", apiIds.stream().collect(Collectors.joining(",")));
        try {
            registerApplications(applicationId, apiIds, null,false,true);
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(applicationId, AuditlogObjectType.APPLICATION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.REGISTER.name(), AuditlogEventStatus.FAILED, "Application registration to the APIs has failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(applicationId, AuditlogObjectType.APPLICATION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.REGISTER.name(), AuditlogEventStatus.SUCCESS, "Application has been successfully registered to the APIs");
    }

    public void registerApplications(String applicationId, List<String> apiIds, Map<String, String> requestContext) throws Exception {
        registerApplications(applicationId, apiIds, requestContext,false,true);
    }


    /**
     * Unlike registerApplications, the index update here runs unconditionally after the
     * association is saved.
     */
    public void saveApplicationAPIAssociation(String applicationId, List<String> apiIds,boolean overwrite,boolean register) {
        getRegisteredApplicationManager().saveApplicationAPIAssociation(applicationId,apiIds,overwrite);
        updatedCacheAndNotifyListeners(register,applicationId,apiIds);
    }

    /**
     * Removes the registration of the application for the given APIs
     *
     * @param applicationId the application id
     * @param apiIds        the api ids to unregister
     */
    public void unregisterApplications(String applicationId, List<String> apiIds) {
        // Audit wrapper around the helper; no index update runs here.
        JsonObject payload = new JsonObject();
        payload.addProperty("applicationId", applicationId);
        payload.addProperty("Associated apiIds", apiIds.stream().collect(Collectors.joining(",")));
        try {
            getRegisteredApplicationManager().unregisterApplications(applicationId, apiIds);
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(applicationId, AuditlogObjectType.APPLICATION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.UNREGISTER.name(), AuditlogEventStatus.FAILED, "Application un registration to the APIs has failed");
            throw e;
        }
        CoreUtils.createAuditlogEvent(applicationId, AuditlogObjectType.APPLICATION_MANAGEMENT.name(), payload.toString(), AuditlogActionType.UNREGISTER.name(), AuditlogEventStatus.SUCCESS, "Application has been successfully un registered to the APIs");
    }

    public void unregisterAPI(String apiId) {
        unregisterAPI(apiId, false);
    }

    /**
     * Returns the application ids registered for the API as a new list, so filtering does not
     * touch the helper's collection. When only provider-specific applications are requested, each
     * id is loaded and kept only if its provider equals the ApplicationProvider constant tested
     * below.
     */
    private List<String> getAssociatedApplications(String apiId, boolean centraSiteProvidedApplicationsOnly) {
        if (getRegisteredApplicationManager().getAssociatedApplications(apiId) == null) {
            return Collections.emptyList();
        }
        List<String> applicationIds = new ArrayList<>(getRegisteredApplicationManager().getAssociatedApplications(apiId));

        if (!centraSiteProvidedApplicationsOnly) {
            return applicationIds;
        }
        return applicationIds.stream().filter(appId -> getApplication(appId).getProvider() == ApplicationProvider.CentraSite).collect(Collectors.toList());
    }

    public RegisteredApplicationManager getRegisteredApplicationManager() {
        // Listeners are pushed into the helper on access while it has none, because the helper is
        // built in a field initializer before any setter of this class has run.
        if(CollectionUtils.eitherNullOrEmpty(registeredApplicationManager.getRegisteredApplicationListener())){
            registeredApplicationManager.setRegisteredApplicationListener(getRegisteredApplicationListener());
        }

        return registeredApplicationManager;
    }

    public void unregisterAPI(String apiId, boolean centraSiteProvidedApplicationsOnly) {
        // With no associated applications the method returns without calling the helper or writing
        // an audit event.
        Collection<String> applicationIds = getAssociatedApplications(apiId, centraSiteProvidedApplicationsOnly);
        if (applicationIds.isEmpty()) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("apiId", apiId);
        payload.addProperty("applicationIds", applicationIds.stream().collect(Collectors.joining(",")));
        try {
            getRegisteredApplicationManager().unregisterAPI(apiId, applicationIds);
            CoreUtils.createAuditlogEvent(apiId, AuditlogObjectType.API_MANAGEMENT.name(), payload.toString(), AuditlogActionType.UNREGISTER.name(), AuditlogEventStatus.SUCCESS, "API has been successfully un registered to the applications");
        } catch (Exception e) {
            CoreUtils.createAuditlogEvent(apiId, AuditlogObjectType.API_MANAGEMENT.name(), payload.toString(), AuditlogActionType.UNREGISTER.name(), AuditlogEventStatus.FAILED, "API un registration to the applications has failed");
            throw e;
        }
    }

    @Override
    public ArrayList<Application> getRegisteredApplications(String apiId) {
        return getRegisteredApplicationManager().getRegisteredApplications_2(apiId);
    }

    /**
     * Checks whether the application is persisted.
     *
     * @param appID the application id
     * @return true if the application exists
     */
    public boolean isApplicationExists(String appID) {
        // Existence is tested by loading the entity through the persistence handler.
        Application application=getPersistenceHandler().getEntity(appID);
        return application!=null;
    }

    /**
     * Gets the APIs the application uses
     *
     * @param applicationId the application id
     * @return the APIs the application uses
     */
    public List<String> getConsumedAPIs(String applicationId) {
        return getRegisteredApplicationManager().getConsumedAPIs(applicationId);
    }

    /**
     * Removes the consumed ids from the list returned by getAllAPIIds, changing that list in
     * place; all [a, b, c] with consumed [b] gives [a, c].
     */
    public List<String> getNonConsumedAPIs(String applicationId) {
        List<String> allAPIIds=getApiManager().getAllAPIIds();
        allAPIIds.removeAll(getRegisteredApplicationManager().getConsumedAPIs(applicationId));
        return allAPIIds;
    }

    //================================= APPLICATION TOKENS MANAGEMENT =================================================

    /**
     * Get oAuth management service
     *
     * @return oAuth management service
     */
    public IOAuth2Manager getoAuth2Manager() {
        return oAuth2Manager;
    }

    /**
     * Set oAuth manager service
     *
     * @param oAuth2Manager the oAuth manager
     */
    public void setoAuth2Manager(IOAuth2Manager oAuth2Manager) {
        this.oAuth2Manager = oAuth2Manager;
    }

    /**
     * Generate API Access Key and save in the application
     *
     * @param app the application for which the new API Access Key needs to be generated
     */
    public void regenerateApiAccessKey(Application app) {

        // Works on two copies: oldApp goes into the update notification as the previous state,
        // while newCopy gets a generated key and a fresh lastUpdated and is persisted.
        LOG_RES.logger().debugString(() -> "regenerateApiAccessKey " + app.getApplicationID());
        Application oldApp=new Application(app);
        Application newCopy=new Application(app);
        regenerateApiAccessKeyInternal(newCopy,PGUuidStringGenerator.generate());
        newCopy.setLastUpdated(System.currentTimeMillis());
        getPersistenceHandler().saveEntity(app.getApplicationID(), newCopy);
        // Cluster update notification
        NotifyData notifyData = new NotifyData(getType(), app.getApplicationID());
        notifyData.setOldApplication(oldApp);
        sendUpdateNotification(notifyData);
    }

    public void regenerateApiAccessKey(Application app,String apiKey) {

        LOG_RES.logger().debugString(() -> "regenerateApiAccessKey " + app.getApplicationID());
        // The supplied key is hashed the way saveSecrets stores it, so the apiKey reverse index
        // can be searched by digest; any existing entry, including one for this same application,
        // rejects the key.
        String hashedKey = DigestUtils.sha256Hex(apiKey);
        Collection<String> apps = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.apiKey).get(hashedKey);

        if (apps!=null && !apps.isEmpty()){
            throw new BadRequestException("Provided API Key is already configured in another application! Provide an unique API Key!");
        }

        Application oldApp=new Application(app);
        Application newCopy=new Application(app);
        regenerateApiAccessKeyInternal(newCopy,apiKey);
        newCopy.setLastUpdated(System.currentTimeMillis());
        getPersistenceHandler().saveEntity(app.getApplicationID(), newCopy);
        // Cluster update notification
        NotifyData notifyData = new NotifyData(getType(), app.getApplicationID());
        notifyData.setOldApplication(oldApp);
        sendUpdateNotification(notifyData);
    }

    private void regenerateApiAccessKeyInternal(Application app,String newApiKey) {
        LOG_RES.logger().debugString(() -> "regenerateApiAccessKeyInternal " + app.getApplicationID());
        // The new key keeps the application's mask and expiration interval, but its expiration
        // date counts from now, not from the creation date as in generateApplicationTokens. The
        // token object must already exist. saveSecrets then writes the key and swaps in its
        // digest; a secret-store failure is only logged, and the SUCCESS audit event is written
        // either way.
        ApplicationToken accessTokens = app.getAccessTokens();
        APIAccessKey newKey = new APIAccessKey();
        PassmanSecret secret=new PassmanSecret(app.getAPIKeyMask(),newApiKey);
        newKey.setApiAccessKey(secret);
        newKey.setExpirationInterval(app.getApiAccessKeyExpiration());
        newKey.setExpirationDate(getApiAccessKeyExpirationDate());
        accessTokens.setApiAccessKey(newKey);

        try {
            saveSecrets(app);
        }catch (Exception e){
            logger.errorStackTrace(EXCEPTION_IN_SAVING_SECRETS_TO_PASSMAN,e);
        }
        CoreUtils.createAuditlogEvent(app.getApplicationID(), AuditlogObjectType.APPLICATION_MANAGEMENT.name(), app, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "Application API key has been regenerated");
    }

    /**
     * Clear the API Access Key in the application
     *
     * @param app the application that needs to be unregistered
     */
    public void clearApiAccessKey(Application app) {
        // Clears the key on a copy, removes the stored API key secret by application id and
        // persists the copy; no cluster notification or lastUpdated change happens here.
        Application newCopy=new Application(app);
        newCopy.getAccessTokens().setApiAccessKey(null);
        cleanSecrets(newCopy);
        getPersistenceHandler().saveEntity(app.getApplicationID(), newCopy);
    }

    /**
     * Generate a new set of access tokens for the application.
     *
     * @param app the application
     */
    public void regenerateAccessTokens(Application app) {

        // Same key regeneration as regenerateApiAccessKey, but lastUpdated is not changed and the
        // notification carries only the id, without the previous application.
        Application newCopy=new Application(app);
        regenerateApiAccessKeyInternal(newCopy,PGUuidStringGenerator.generate());
        getPersistenceHandler().saveEntity(app.getApplicationID(), newCopy);

        // Cluster update notification
        sendUpdateNotification(app.getApplicationID());
    }

    /**
     * Clear the access tokens for the application.
     *
     * @param app the application that needs to be unregistered
     */
    public void clearAccessTokens(Application app) throws Exception {
        // Same effect as clearApiAccessKey; cleanSecrets reads only the application id, which the
        // copy shares with the original.
        Application newCopy=new Application(app);
        newCopy.getAccessTokens().setApiAccessKey(null);

        cleanSecrets(app);

        getPersistenceHandler().saveEntity(app.getApplicationID(), newCopy);
    }

    /**
     * Updates the expiration date of the API keys of all applications, counted from now with the default
     * expiry period configured in the gateway.
     */
    public void updateExpiryForAllAPIKeys() {
        try {
            // The reference date is taken once, so every application gets the same expiry string.
            // The list comes from getApplications(), which under team work covers only the current
            // user's applications. Each copy is saved and announced with its old state; an
            // exception from one application ends the loop with earlier ones already saved and
            // records a FAILED audit event.
            String creationDateString = CommonUtils.getFormattedDate();
            List<Application> applications = getApplications();
            applications.stream()
                    .forEach(app->{

                        Application oldApp=new Application(app);
                        Application newCopy=new Application(app);
                        // Expects each application to have tokens with an API key; a missing one
                        // ends the loop through the catch.
                        newCopy.getAccessTokens().getApiAccessKey().setExpirationDate(getApiAccessKeyExpirationDate(creationDateString));
                        newCopy.setLastUpdated(System.currentTimeMillis());
                        getPersistenceHandler().saveEntity(app.getApplicationID(), newCopy);

                        // Cluster update notification
                        NotifyData notifyData = new NotifyData(getType(), app.getApplicationID());
                        notifyData.setOldApplication(oldApp);
                        sendUpdateNotification(notifyData);
                    });
            CoreUtils.createAuditlogEvent("all", AuditlogObjectType.APPLICATION_MANAGEMENT.name(), "", AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "Expiry of API Keys associated to all applications is updated successfully.");

        } catch (Exception e) {
            CoreUtils.createAuditlogEvent("all", AuditlogObjectType.APPLICATION_MANAGEMENT.name(), "", AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "Updating expiry of API Keys associated to all applications has failed.");
            throw e;
        }
    }


    /**
     * Generate the Application tokens for the application and sets it in the application.
     *
     * @param app the application
     * @return the application tokens
     */
    protected ApplicationToken generateApplicationTokens(Application app) {
        // Replaces the application's token object as a side effect, then fills it with an API key
        // built from a generated UUID, the application's mask and expiration interval, and an
        // expiration date counted from the creation date, which saveApplication sets beforehand
        // when missing.
        ApplicationToken applicationToken = new ApplicationToken();
        app.setAccessTokens(applicationToken);

        APIAccessKey apiAccessKey = new APIAccessKey();
        PassmanSecret secret=new PassmanSecret(app.getAPIKeyMask(),PGUuidStringGenerator.generate());
        apiAccessKey.setApiAccessKey(secret);

        apiAccessKey.setExpirationInterval(app.getApiAccessKeyExpiration());
        apiAccessKey.setExpirationDate(getApiAccessKeyExpirationDate(app));
        applicationToken.setApiAccessKey(apiAccessKey);

        LOG_RES.logger().info("0003.0011", app.getApplicationID());
        return applicationToken;
    }

    protected void log(String txt) {
        // Trace output is prefixed with the class name, so log("x") appears as
        // ApplicationManager.x.
        LOG_RES.logger().traceString("ApplicationManager." + txt);
    }
    //============================= END APPLICATION TOKENS MANAGEMENT =================================================

    //============================= Cluster listener overrides ========================================================

    /**
     * Notify create.
     *
     * @param notifyData the notification data of the entity
     * @see com.zallador.apigateway.core.cluster.IClusterListener#notifyCreate(com.zallador.apigateway.core.cluster.NotifyData)
     */
    @Override
    public void notifyCreate(NotifyData notifyData) {

        // If this node already holds an application under the id, it is unloaded and delete
        // listeners run for it first, so listeners see a removal followed by a creation. After the
        // base class handles the create, the application is fetched again for the create
        // listeners, and the registeredApis index is updated from its consumed APIs.
        log(String.format("notifyCreate: %s", notifyData));
        Application oldApp = getApplication(notifyData.getId());
        if (oldApp != null) {
            getPersistenceHandler().unload(notifyData.getId());
            ListenerUtil.runAppDeleteListeners(oldApp, getApplicationListener());
        }
        super.notifyCreate(notifyData);
        // Re load up this since we have created it
        ListenerUtil.runAppCreateListeners(getApplication(notifyData.getId()), getApplicationListener());
        updatedCacheAndNotifyListeners(true,notifyData.getId(),oldApp);
    }


    /**
     * Notify update.
     *
     * @param notifyData the notification data of the entity
     * @see com.zallador.apigateway.core.cluster.IClusterListener#notifyUpdate(com.zallador.apigateway.core.cluster.NotifyData)
     */
    @Override
    public void notifyUpdate(NotifyData notifyData) {

        log(String.format("notifyUpdate: %s", notifyData));

        // The registration record is reloaded before the base update so the consumed APIs read
        // afterwards reflect the remote change.
        String applicationId = notifyData.getId();
        getRegisteredApplicationManager().getPersistenceHandler().load(applicationId);
        super.notifyUpdate(notifyData);
        updatedCacheAndNotifyListeners(false,applicationId,(Application) notifyData.getOldApplication());
    }

    /**
     * Notify delete.
     *
     * @param notifyData the notification data of the entity
     * @see com.zallador.apigateway.core.cluster.IClusterListener#notifyDelete(com.zallador.apigateway.core.cluster.NotifyData)
     */

    @Override
    public void notifyDelete(NotifyData notifyData) {
        // Relies on the registration and old application carried in the notification: the
        // registration is removed from the registeredApis index and unloaded, delete listeners run
        // only when an old application is present and a listener is set, and the base class is
        // called last.
        String applicationId = notifyData.getId();
        RegisteredApplication registeredApplication =(RegisteredApplication) notifyData.getOldObject();
        if(registeredApplication!=null){
            ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.registeredApis).removeFromIndex(applicationId, registeredApplication);
            getRegisteredApplicationManager().getPersistenceHandler().unload(applicationId);
        }
        if(notifyData.getOldApplication()!=null && CollectionUtils.neitherNullNorEmpty(getApplicationListener())){
            ListenerUtil.runAppDeleteListeners((Application) notifyData.getOldApplication(), getApplicationListener());
        }
        super.notifyDelete(notifyData);
    }
    //============================== END Cluster listener overrides ===================================================

    /**
     * Updates the registered APIs cache with the APIs the application consumes.
     *
     * @param oldApp    The old application
     */
    private void updatedCacheAndNotifyListeners(boolean register,String applicationId, Application oldApp){
        // Loads the application, sets its consumed APIs and passes those ids to the list form; the
        // application must exist at this point.
        Application app=getApplication(applicationId);

        List<String> consumedApis=getConsumedAPIs(applicationId);
        app.setConsumedAPIs(consumedApis);
        updatedCacheAndNotifyListeners(true,applicationId,consumedApis);
    }

    /**
     * Adds the application to the registered APIs cache for each given API it is not yet indexed for.
     *
     * @param apiIds        the api ids
     */
    private void updatedCacheAndNotifyListeners(boolean register,String applicationId,List<String> apiIds){

        // For each API the application id is added to the registeredApis index only if not already
        // listed there, each new entry carrying the full API list and the current time. With ids
        // [a1, a2] and the application already under a1, one entry is added, from the a2 pass. A
        // copy of the stored entity then has its secrets read.
        IReverseMap reverseMap=ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.registeredApis);
        for(String apiId:apiIds) {
            if(!reverseMap.get(apiId).contains(applicationId)) {
                reverseMap.addToIndex(applicationId,
                        new RegisteredApplication(applicationId, apiIds, System.currentTimeMillis()));

            }
        }

        Application application=getPersistenceHandler().getEntity(applicationId);
        Application clonedApplication = new Application(application);

        retrieveSecrets(clonedApplication);
    }

	public void associateAPIWithApplications(String oldAPIId, String newAPIId) throws BadRequestException {
		getRegisteredApplicationManager().associateAPIWithApplications(oldAPIId, newAPIId);

	}

    /**
     * Expiry counted from the application's creation date; the no-argument form below counts from
     * now.
     */
    protected String getApiAccessKeyExpirationDate(Application app) {
        String creationDateString = app.getCreationDate();
        return getApiAccessKeyExpirationDate(creationDateString);
    }

    protected String getApiAccessKeyExpirationDate() {
        String creationDateString = CommonUtils.getFormattedDate();
        return getApiAccessKeyExpirationDate(creationDateString);
    }

    protected String getApiAccessKeyExpirationDate(String dateString) {
        // Parses the date in the gateway's configured format in GMT, adds the configured expiry
        // period and formats the result in the same pattern. An unparsable date, or a period for
        // which DurationParser returns no date, yields null, which leaves the key without an
        // expiration date.
        SimpleDateFormat formatter = new SimpleDateFormat(CommonUtils.getDateFormat());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date creationDate = formatter.parse(dateString);
            Date expirationDate = DurationParser.calculateNewDate(creationDate, getDefaultApiAccessKeyExpirationPeriod());
            if (expirationDate == null) {
                return null;
            } else {
                return formatter.format(expirationDate);
            }

        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Return the default value of the API Access Key expiration period configured in the gateway.
     *
     * @return API Access key expiry period
     */
    protected String getDefaultApiAccessKeyExpirationPeriod() {
        // Read from extended settings on every call, so a changed period applies to keys generated
        // afterwards, and updateExpiryForAllAPIKeys applies it to existing ones.
        return ExtendedSettingsUtils.getExtendedConfigurationStringValue("apiKeyExpirationPeriod");
    }

    public PersistenceHandler.GatewayPersistenceHandler<String,Application> getApplicationPersistenceHandler() {
        return getPersistenceHandler();
    }

    /**
     * Gets the applications.
     *
     * @return the applications
     */
    public List<Application> getApplications() {
        return getApplications(false);
    }

    /**
     * Gets the applications, limited to the assets of the current user's teams unless ignoreTeam is set
     *
     * @return the applications
     */
    public List<Application> getApplications(boolean ignoreTeam) {
        List<Application> applications;
        // Under team work with ignoreTeam false, only the current user's application ids are
        // fetched from the applicationRepository bean; otherwise all applications come through the
        // persistence handler. Both paths add team information.
        if (!ignoreTeam && TeamUtils.isTeamWorkEnabled()) {
			Set<String> assets=TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APPLICATIONS,null);
			GatewayQuery.RootQuery rootQuery=GatewayQueryHelper.buildGetQueryByIds(new ArrayList<>(assets));
            IGatewayRepository repository=(IGatewayRepository) BeanConfigUtil.getInstance().getBean("applicationRepository");
            applications=repository.findRecords(rootQuery);
		}else {
        	applications= getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		}
        TeamUtils.addTeamInfoInApplication(applications);
        return applications;
    }


    /**
     * Gets the applications which are not registered with the given API
     *
     * @param apiId the api id
     * @return the Unregistered applications
     */
    public List<Application> getUnRegisteredApplications(String apiId) {

        logger.traceString(()->"Fetching un registered application for API Id - "+apiId);

        // Only the applicationID field is requested, so the returned applications carry just their
        // ids. All [A, B, C] with B registered yields [A, C]; with nothing registered the full
        // list is returned, and with no applications an empty list.
        GatewayQuery.RootQuery<Application> query = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder()
                        .build())
                .includeField("applicationID")
                .build();

        List<Application> allByQuery = getPersistenceHandler().getAllByQuery(query);

        if (allByQuery == null || allByQuery.isEmpty()) {
            return Collections.emptyList();
        }
        logger.traceString(()->"Applications is not empty. Number of applications fetched - "+allByQuery.size()+" for api id - "+apiId);
        List<Application> registeredApplication = getRegisteredApplications(apiId);

        if (registeredApplication == null || registeredApplication.isEmpty()) {
            return allByQuery;
        }
        logger.traceString(()->"Number of registered applications for api Id - "+apiId+" is "+registeredApplication.size());
        Set<String> registeredApplicationIds = registeredApplication.stream().map(Application::getApplicationID).collect(Collectors.toSet());

        List<Application> applicationList = allByQuery.stream()
                .filter(app -> !registeredApplicationIds.contains(app.getApplicationID()))
                .collect(Collectors.toList());

        logger.traceString(()->"Total number of un registered applications for api id - "+apiId+" is "+applicationList.size());
        return applicationList;
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Applications are removed one at a time; the first failure stops the loop, leaving
        // earlier deletions in place.
        for(String id:ids){
            removeApplication(id);
        }
    }

    @Override
    public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {
        // For each application id, its consumed APIs are fetched with five fields and turned into
        // maps, and its team dependencies are added to the given map. All APIs are then put under
        // the single "api" key, replacing any earlier entry; an API consumed by two applications
        // appears twice.
        List<Map<String, String>> dependentAssets=new ArrayList<>();
        SearchFactory searchFactory=(SearchFactory) BeanConfigUtil.getInstance().getBean("searchFactory");
        for(String value:values) {
            List<String> consumedAPIs=getConsumedAPIs(value);
            dependentAssets.addAll(searchFactory.getApiRepository().findByIds(new HashSet<>(consumedAPIs),new String[]{"id","apiName","apiDescription","apiVersion","type"}).stream().map(each->{
                Map<String,String> map=new HashMap<>();
                map.put("id",each.getId());
                map.put("apiName",each.getApiName());
                map.put("apiDescription",each.getApiDescription());
                map.put("apiVersion",each.getApiVersion());
                map.put("type",each.getType());
                return map;
            }).collect(Collectors.toList()));

            TeamUtils.getSoftDependencies(dependencies,value);

        }

        dependencies.put("api",dependentAssets);

    }


    public List<Application> getApplications(Set<String> ids, long from) {
        // An empty id set adds no id filter, and a negative from adds no range; from greater than
        // -1 adds a lastUpdated range starting at that value.
        GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<Application>, Application> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<Application>, Application>(new GatewayQuery.ANDQuery<>());

        if(!ids.isEmpty()) {
           andQueryBuilder
                    .withChild(new GatewayQuery.TermsQuery.TermsQueryBuilder<Application>()
                            .withKey("applicationID").withTerms(ids).build()
                            );
        }

        if(from>-1L){
            andQueryBuilder.withChild(new GatewayQuery.RangeQuery.RangeQueryBuilder<Application>()
                    .withKey("lastUpdated").withFrom(from).build()
            );
        }

        GatewayQuery.RootQuery rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(andQueryBuilder.build())
                .build();
        IGatewayRepository repository=(IGatewayRepository) BeanConfigUtil.getInstance().getBean("applicationRepository");

        List<Application> applications=repository.findRecords(rootQuery);
        TeamUtils.addTeamInfoInApplication(applications);
        return applications;
    }


    private void saveSecrets(Application app) throws Exception {
        // Acts only when a key object with a readable value exists: the application's secrets are
        // written through the shared writer, then the key is replaced by a secret holding its
        // SHA-256 hex digest, 64 characters, under the same mask. An application without tokens or
        // key is left unchanged.
        if(app.getAccessTokens()!=null && app.getAccessTokens().getApiAccessKey()!=null && app.getAccessTokens().getApiAccessKey().getApiAccessKey() !=null){
            String apiKey = app.getAccessTokens().getApiAccessKey().getApiAccessKey().getXRAYView();
            if(apiKey!=null) {
                app.writeSecret(passmanStoreWriter);
                PassmanSecret secret=new PassmanSecret(app.getAPIKeyMask(),DigestUtils.sha256Hex(apiKey));
                app.getAccessTokens().getApiAccessKey().setApiAccessKey(secret);
            }
        }

    }

    @Override
    public void retrieveSecrets(Application app) {
        // Reads from the store currently set on PassmanSecretDeserializer. The API key is read
        // under the mask's handle and the OAuth client secret under APPLICATION_OAUTH_SECRET
        // followed by the client id; a blank or missing value leaves the field as it was.
        SecretsStore secretsStore=PassmanSecret.PassmanSecretDeserializer.secretsStore.get();
        if(app.getAccessTokens() != null){
            if(app.getAccessTokens().getApiAccessKey() != null){
                String apiKey = secretsStore.getReader().readSecret(app.getAPIKeyMask().getMaskHandle().handle);
                if(StringUtils.isNotBlank(apiKey)) {
                    PassmanSecret secret=new PassmanSecret(app.getAPIKeyMask(),apiKey);
                    app.getAccessTokens().getApiAccessKey().setApiAccessKey(secret);
                }
            }
            if(app.getAccessTokens().getOAuth2Token() != null && app.getAccessTokens().getOAuth2Token().getClientId() != null){
                String pwdHandle = "APPLICATION_OAUTH_SECRET"+app.getAccessTokens().getOAuth2Token().getClientId();
                String secret = secretsStore.getReader().readSecret(pwdHandle);
                if(StringUtils.isNotBlank(secret)) {
                    app.getAccessTokens().getOAuth2Token().setClientSecret(secret);
                }
            }
        }
    }


    private void cleanSecrets(Application app){
        // Removes only the API access key handle, built as API_ACCESS_KEY followed by the
        // application id.
        String apikeyHandle="API_ACCESS_KEY"+app.getApplicationID();
        passmanStoreCleaner.removeSecret(apikeyHandle);
    }

    /**
     * Reduces each application to a map of id, name and description for listings.
     */
    public List<Map<String,String>> getApplications(List<Application> applications){
        return applications.stream().map(each->{
            Map <String,String> map=new HashMap<>();
            map.put("applicationID",each.getApplicationID());
            map.put("name",each.getName());
            map.put("description",each.getDescription());
            return map;
        }).collect(Collectors.toList());
    }

    public void validateObject(Object dataBean){
        // With no beanValidator bean registered, validation is skipped with a warning instead of
        // failing.
        BeanValidator beanValidator=(BeanValidator) BeanConfigUtil.getInstance().getBean("beanValidator");
        if(beanValidator ==null){
            logger.warn("Bean validator is null, ignoring validation");
            return;
        }
        beanValidator.validate(dataBean);
    }

	@Override
	public void changeOwnership(List<Application> assets, String newOwner, String ownerType, List<String> newTeams) {
		// For each asset, a non-empty newOwner triggers a reload from storage, a copy with its
		// secrets read back, new owner fields and timestamps, a save through saveApplication (new
		// identifier ids, key digest stored again, no create listeners) and an audit event. New
		// teams, when given, are associated with the reloaded application, or with the passed-in
		// one when no owner change was requested.
		for (Application oldApplication : assets) {

			if (StringUtils.isNotEmpty(newOwner)) {
				oldApplication = getApplication(oldApplication.getApplicationID());
				Application application = new Application(oldApplication);
				retrieveSecrets(application);
				application.setOwner(newOwner);
				application.setOwnerType(ownerType);
				application.setLastModified(CommonUtils.getFormattedDate());
				application.setLastUpdated(System.currentTimeMillis());
				Application finalApplication = application;
				LOG_RES.logger()
						.debugString(() -> "Changing ownership for the application: " + finalApplication.getApplicationID());
				saveApplication(application);
				CoreUtils.createAuditlogEvent(application.getApplicationID(),
						AuditlogObjectType.APPLICATION_MANAGEMENT.name(), "", AuditlogActionType.CHANGE_OWNERSHIP.name(),
						AuditlogEventStatus.SUCCESS, "Application ownership has been changed to " + newOwner);
			}
			if (CollectionUtils.neitherNullNorEmpty(newTeams)) {
				// Associate the new teams with the application
				TeamUtils.associateTeamWithAssets(oldApplication, new ArrayList<>(newTeams), null);
			}
		}

	}

	@Override
	public List<Application> changeOwnership(List<LinkedHashMap> assets) {
		// Converts raw maps, such as parsed JSON, into Application objects with the inherited
		// mapper.
		return mapper.convertValue(assets, new TypeReference<List<Application>>(){});
	}

	
}
