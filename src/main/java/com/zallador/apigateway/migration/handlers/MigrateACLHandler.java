/*
 * Sets up access control in the destination gateway index: an Everybody group holding every user
 * id, a Default access profile that refers to that group, one access control list per API,
 * application, plan and package, reverse-map entries keyed by team and by owner, and a Manage
 * Scope Mapping bit for profiles that can manage APIs. execute calls init to put the
 * StatusTracker, MigrationContext, Elasticsearch client and index name into fields, then runs the
 * steps in sequence. Each step reads documents through MigrationHandlersUtil.searchESDocuments,
 * serializes new objects with Jackson and writes them through createDocument or updateDocument.
 * Those helpers record the failure on the shared StatusTracker before rethrowing.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.api.model.team.AccessControl;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.api.model.team.AccessControlSource;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.Privilege;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrateACLHandler extends Handler {

	static Logger logger = LogManager.getLogger(MigrateACLHandler.class);
	
	/**
	 * Stored and reported through the accessors only; execute does not check it.
	 */
	private boolean handlerEnabled;

	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}


	/**
	 * Set by init; every step method reads these fields, so init must run before any step is
	 * called on its own.
	 */
	StatusTracker status;
	MigrationContext context;
	ElasticsearchClient esClient;	

	/**
	 * The destination index name is "gateway_" followed by the context's destination index, so a
	 * destination of "prod" gives "gateway_prod".
	 */
	String gatewayESIndex; 

	/**
	 * EVERYBODY is both the id and the name of the group, and DEFAULT is the profile id, the
	 * group's owner and a team id in every ACL. ADMINISTRATORS is used only as a team id; no
	 * profile or group of that name is created here.
	 */
	private static final String EVERYBODY = "Everybody";
	private static final String DEFAULT = "Default";
	private static final String ADMINISTRATORS = "Administrators";

	@Override
	public void execute(StatusTracker status, MigrationContext context) throws Exception {
		init(status, context);

		// Order matters: the Default profile lists the Everybody group id, and each ACL names the
		// Default and Administrators teams. Each of the next seven steps returns at once when status
		// is not successful, so the first failure skips them.
		createEverybodyGroup();
		createDefaultAccessProfile();
		createACLForAPI();
		createACLForApplication();
		createACLForPlan();
		createACLForPackage();
		createScopeMappingPrivilege();
	}

	public void init(StatusTracker status, MigrationContext context) {
		this.status = status;
		this.context = context;

		esClient = context.getEsClient();
		gatewayESIndex = "gateway_" + context.getDestESIndex();
		
		loggerPlusConsoleLog("starting Migrate ACL's");

		// Marks the run successful up front so the first step's guard lets it through; each step
		// then sets the flag again on its own success or failure.
		status.setSuccess(true);
	}

	public void createEverybodyGroup() throws Exception {
		if (!status.isSuccess()) return;
		try {
			loggerPlusConsoleLog("...creating Everybody group");
			List<String> userIds = getAllUserIds();

			Group everybodyGroup = buildEverybodyGroup(userIds);
			// Written under the fixed id Everybody, the same id the Default profile lists in its
			// group ids.
			createDocument(gatewayESIndex, "groups", everybodyGroup.getId(), new ObjectMapper().writeValueAsString(everybodyGroup), true);
			
		} catch (Exception e) {
			status.setSuccess(false);
			// The cause reads as this step's text, then the exception message, then the cause that
			// createDocument already recorded. A failed write therefore ends with "Exception
			// occurred while creating groups[Everybody] in ElasticSearch".
			status.setCauseOfFailure("Exception occurred while creating Everybody group "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created Everybody group");
		status.setSuccess(true);
	}

	public List<String> getAllUserIds() throws Exception {
		GatewayQuery.RootQuery.RootQueryBuilder<User> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
		GatewayQuery.RootQuery<User> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();

		// Match-all search on the users type; with no users the group is still written, with an
		// empty id list.
		List<User> users = MigrationHandlersUtil.searchESDocuments(context, "users", rootQuery, User.class);
		// Null entries are dropped; each remaining user's id is taken as returned.
		List<String> userIds = users.stream()
						.filter(Objects::nonNull)
						.map(user -> user.getId())
						.collect(Collectors.toList());
		loggerPlusConsoleLog("......User ID count : "+userIds.size());
		return userIds;
	}

	/**
	 * Builds the group in memory only; nothing is stored until createEverybodyGroup calls
	 * createDocument.
	 */
	public Group buildEverybodyGroup(List<String> userIds) {
		Group everybodyGroup = new Group();

		everybodyGroup.setId(EVERYBODY);
		everybodyGroup.setName(EVERYBODY);
		everybodyGroup.setDescription("All users in APIGateway will be part of this group.");
		everybodyGroup.setOwner(DEFAULT);
		everybodyGroup.setType("local");
		everybodyGroup.setSystemDefined(true);
		everybodyGroup.setUserIds(userIds);
		return everybodyGroup;
	}

	public void createDefaultAccessProfile() throws Exception {
		if (!status.isSuccess()) return;
		try {
			loggerPlusConsoleLog("...creating Default accessProfile");

			AccessProfile defaultAccessProfile = buildDefaultAccessProfile();
			// Written under the id Default before any ACL step runs.
			createDocument(gatewayESIndex, "accessprofiles", defaultAccessProfile.getId(), new ObjectMapper().writeValueAsString(defaultAccessProfile), true);
			
		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while creating Default accessProfile "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created Default accessProfile");
		status.setSuccess(true);
	}

	public AccessProfile buildDefaultAccessProfile() {

		AccessProfile defaultAccessProfile = new AccessProfile();

		defaultAccessProfile.setId(DEFAULT);
		defaultAccessProfile.setName(DEFAULT);
		defaultAccessProfile.setDescription("All users in APIGateway will be part of this team.");

		defaultAccessProfile.setSystemDefined(true);
		// An empty 64-bit set, so the profile starts with no privilege bit. Because the Manage
		// APIs bit is clear, createScopeMappingPrivilege leaves this profile unchanged.
		defaultAccessProfile.setPrivilege(new BitSet(64));

		List<String> groupIds = new ArrayList<>();
		// Refers to the group by the same constant id that createEverybodyGroup wrote.
		groupIds.add(EVERYBODY);
		defaultAccessProfile.setGroupIds(groupIds);

		return defaultAccessProfile;
	}

	public void createACLForAPI() throws Exception {
		if (!status.isSuccess()) return;

		try {
			loggerPlusConsoleLog("...creating ACL's for existing API's");

			//get list of all API's
			List<BaseGatewayAPI> apis = getAllApis();

			// Any exception stops the loop at that API; nothing here removes the ACLs and maps
			// already written for earlier APIs.
			for(BaseGatewayAPI api : apis) {
				// Entries without an entity id are skipped, because both the ACL and the owner map
				// need it.
				if(api == null || api.getEntityId() == null) continue;

				// The two team maps point at the generated ACL id, while the owner map points at
				// the API's entity id. One API owned by X yields one ACL document and three
				// reversemaps documents: Administrators→aclId, Default→aclId, X→entityId.
				String aclId = createDefaultACLForAssetId(GatewayEntityType.APIS, api.getEntityId());

				//create reverse Map for Administrators
				createReverseMapForAssetId("teamToApi", ADMINISTRATORS, aclId);
				//create reverse Map for Default
				createReverseMapForAssetId("teamToApi", DEFAULT, aclId);
				//add entry to reverse map
				createReverseMapForAssetId("ownerToApi", api.getOwner(), api.getEntityId());
			}

		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while creating ACL's for existing API's "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created ACL's for API's");
		status.setSuccess(true);
	}

	public List<BaseGatewayAPI> getAllApis() throws Exception {
		GatewayQuery.RootQuery.RootQueryBuilder<BaseGatewayAPI> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
		GatewayQuery.RootQuery<BaseGatewayAPI> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
		
		// Loads full documents, unlike the applications query, which limits the returned fields.
		List<BaseGatewayAPI> apis = MigrationHandlersUtil.searchESDocuments(context, "apis", rootQuery, BaseGatewayAPI.class);
		
		loggerPlusConsoleLog("......API count : "+apis.size());
		return apis;
	}	

		
	public void createACLForApplication() throws Exception {
		if (!status.isSuccess()) return;

		try {
			loggerPlusConsoleLog("...creating ACL's for existing Applications");

			//get list of all Applications
			List<Application> applications = getAllApplications();

			for(Application application : applications) {
				if(application == null || application.getEntityId() == null) continue;

				String aclId = createDefaultACLForAssetId(GatewayEntityType.APPLICATIONS, application.getEntityId());

				//create reverse Map for Administrators
				createReverseMapForAssetId("teamToApp", ADMINISTRATORS, aclId);
				//create reverse Map for Default
				createReverseMapForAssetId("teamToApp", DEFAULT, aclId);
				//add entry to reverse map
				createReverseMapForAssetId("ownerToApplication", application.getOwner(), application.getEntityId());
			}

		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while creating ACL's for existing Applications "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created ACL's for Applications");
		status.setSuccess(true);
	}
	
	//get all applications with their id and owner only
	public List<Application> getAllApplications() throws Exception {
		GatewayQuery.RootQuery.RootQueryBuilder<Application> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
		// The loop in createACLForApplication reads only the entity id and the owner.
		String [] respFields = {"applicationID", "owner"};
		
		GatewayQuery.RootQuery<Application> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).withIncludedFields(respFields).build();
		
		List<Application> applications = MigrationHandlersUtil.searchESDocuments(context, "applications", rootQuery, Application.class);
		
		loggerPlusConsoleLog("......Application count : "+applications.size());
		return applications;
	}

	/**
	 * Same flow as createACLForAPI, but each plan gets only the two team maps and no owner map.
	 */
	private void createACLForPlan() {
		if (!status.isSuccess()) return;

		try {
			loggerPlusConsoleLog("...creating ACL's for existing Plans");

			//get list of all Plans
			List<Plan> plans = getAllPlans();

			for(Plan plan : plans) {
				if(plan == null || plan.getEntityId() == null) continue;

				String aclId = createDefaultACLForAssetId(GatewayEntityType.PLANS, plan.getEntityId());

				//create reverse Map for Administrators
				createReverseMapForAssetId("teamToPlan", ADMINISTRATORS, aclId);
				//create reverse Map for Default
				createReverseMapForAssetId("teamToPlan", DEFAULT, aclId);
			}

		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while creating ACL's for existing Plans "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created ACL's for Plans");
		status.setSuccess(true);
		
	}

	//get all plans
	public List<Plan> getAllPlans() throws Exception {
		GatewayQuery.RootQuery.RootQueryBuilder<Plan> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
		GatewayQuery.RootQuery<Plan> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
		
		List<Plan> plans = MigrationHandlersUtil.searchESDocuments(context, "plans", rootQuery, Plan.class);
		
		loggerPlusConsoleLog("......Plan count : "+plans.size());
		return plans;
	}

	/**
	 * Same flow as createACLForPlan: one ACL and two team maps per package, with no owner map.
	 */
	private void createACLForPackage() {
		if (!status.isSuccess()) return;

		try {
			loggerPlusConsoleLog("...creating ACL's for existing Packages");

			//get list of all Packages
			List<Package> pkgs = getAllPackages();

			for(Package pkg : pkgs) {
				if(pkg == null || pkg.getEntityId() == null) continue;

				String aclId = createDefaultACLForAssetId(GatewayEntityType.PACKAGES, pkg.getEntityId());

				//create reverse Map for Administrators
				createReverseMapForAssetId("teamToPackage", ADMINISTRATORS, aclId);
				//create reverse Map for Default
				createReverseMapForAssetId("teamToPackage", DEFAULT, aclId);
			}

		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while creating ACL's for existing Packages "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created ACL's for Packages");
		status.setSuccess(true);
		
	}

	//get all packages
	public List<Package> getAllPackages() throws Exception {
		GatewayQuery.RootQuery.RootQueryBuilder<Package> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
		GatewayQuery.RootQuery<Package> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
		
		List<Package> pkgs = MigrationHandlersUtil.searchESDocuments(context, "packages", rootQuery, Package.class);
		
		loggerPlusConsoleLog("......Package count : "+pkgs.size());
		return pkgs;
	}


	// Pass the entity Id of the asset -- api's, plans, etc.
	public String createDefaultACLForAssetId(GatewayEntityType assetType, String assetId) throws Exception {
		// Creates a default ACL for the asset granting the Default and Administrators teams access.
		try {
			// Default is listed before Administrators; each entry gets its own new bit set from
			// getAccessControlForTeam.
			List<AccessControl> accessControls = new ArrayList<>();
			accessControls.add(getAccessControlForTeam(DEFAULT));
			accessControls.add(getAccessControlForTeam(ADMINISTRATORS));

			// A fresh id from PGUuidStringGenerator on each call; the asset id is stored inside
			// the ACL and is not used as its document id.
			String aclId = PGUuidStringGenerator.generate();
			AccessControlList acl = new AccessControlList(aclId, assetId, assetType, accessControls);

			//persist to ElasticSearch
			createDocument(gatewayESIndex, "accessControlList", aclId, new ObjectMapper().writeValueAsString(acl), true);

			return aclId;

		}  catch (Exception e) {
			logger.error(e.getMessage()); 
			status.setSuccess(false);
			// Replaces the cause recorded by createDocument with the asset type and id. After the
			// rethrow, the calling step puts its own text and the exception message in front of
			// it.
			status.setCauseOfFailure("Exception occurred while saving default ACL in ElasticSearch, for assetType : "+assetType+ " with ID : "+assetId);
			throw e;
		}
	}

	private void createReverseMapForAssetId(String revIndexType, String key, String value) throws Exception{
		try {
			ReverseMapEntry reverseMapEntry = new ReverseMapEntry();

			reverseMapEntry.setKey(key);
			reverseMapEntry.setValue(value);
			// valueOf needs the exact enum constant name, so an unknown type string throws
			// IllegalArgumentException, which is recorded and rethrown below like a write failure.
			reverseMapEntry.setType(ReverseIndexType.valueOf(revIndexType)); 
			// Each entry gets its own generated id, so the Administrators and Default entries for
			// one asset are separate documents.
			String reverseMapId = PGUuidStringGenerator.generate();
			reverseMapEntry.setId(reverseMapId);
			createDocument(gatewayESIndex, "reversemaps", reverseMapId, new ObjectMapper().writeValueAsString(reverseMapEntry), true);

		}catch (Exception e) {
			logger.error(e.getMessage());
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while saving reversemap ("+revIndexType+") with key = "+key+ " value = "+value);
			throw e;
		}		
	}

	public AccessControl getAccessControlForTeam(String teamId) {
		// grant all three asset privileges (bits 0-2)
		BitSet assetPrivilege = new BitSet(3);
		assetPrivilege.set(0);
		assetPrivilege.set(1);
		assetPrivilege.set(2);

		AccessControl accessControl = new AccessControl();
		// The access control's id is the team id passed in (Default or Administrators), not a
		// generated value.
		accessControl.setId(teamId);
		accessControl.setAccessControlSource(AccessControlSource.SYSTEM);
		accessControl.setPrivilege(assetPrivilege);
		return accessControl;
	}

	public void createScopeMappingPrivilege() throws Exception {
		if (!status.isSuccess()) return;
		try {
			loggerPlusConsoleLog("...creating Scope Mapping privileges");

			List<AccessProfile> accessProfiles = getAllAccessProfiles();
			for(AccessProfile accessProfile : accessProfiles) {
				// The bit set is changed in place and then written back. A profile whose privilege
				// is null throws at toString below, which fails the whole step.
				BitSet privilege = accessProfile.getPrivilege();
				loggerPlusConsoleLog("...... privileges for accessProfile ["+accessProfile.getName()+"] : "+privilege.toString());

				// Bit positions come from Privilege by name. Profiles without Manage APIs are
				// neither changed nor rewritten.
				if(privilege.get(Privilege.getIndexByPrivilegeName("Manage APIs"))) {
					//if accessProfile has Manage Apis privilege, add scope mapping privilege
					privilege.set(Privilege.getIndexByPrivilegeName("Manage Scope Mapping"));
					accessProfile.setPrivilege(privilege);
					// The update targets the profile's existing id and sends the whole serialized
					// profile.
					updateDocument(gatewayESIndex, "accessprofiles", accessProfile.getId(), new ObjectMapper().writeValueAsString(accessProfile), true);
					
					loggerPlusConsoleLog("...... added Manage Scope Mapping for accessProfile ["+accessProfile.getName()+"]");
				}
			}
		} catch (Exception e) {
			status.setSuccess(false);
			// Builds the cause the same way as the other steps: this text, the exception message,
			// then the cause already recorded by updateDocument.
			status.setCauseOfFailure("Exception occurred while creating Scope Mapping privileges "+e.getMessage() + status.getCauseOfFailure());
			return;
		}
		loggerPlusConsoleLog("......created Scope Mapping privileges");
		status.setSuccess(true);
	}

	private List<AccessProfile> getAllAccessProfiles() throws Exception {
		GatewayQuery.RootQuery.RootQueryBuilder<AccessProfile> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
		GatewayQuery.RootQuery<AccessProfile> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
		
		List<AccessProfile> accessProfiles = MigrationHandlersUtil.searchESDocuments(context, "accessprofiles", rootQuery, AccessProfile.class);
		
		loggerPlusConsoleLog("......AccessProfile count : "+accessProfiles.size());
		return accessProfiles;
	}

	/**
	 * Every call in this class passes refresh as true. On failure the type and id are logged and
	 * set as the cause, and the exception is rethrown so the enclosing step's catch can add its
	 * own message.
	 */
	public void createDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {
		try {
			esClient.createDocument(indexName, typeName, docId, docPayload, refresh);		

		} catch (Exception e) {
			logger.error(String.format("Exception occurred while creating %s[%s] in ElasticSearch", typeName, docId));
			logger.error(e.getMessage());
			status.setSuccess(false);
			status.setCauseOfFailure(String.format("Exception occurred while creating %s[%s] in ElasticSearch", typeName, docId));
			throw e;
		}
	}

	/**
	 * Same pattern as createDocument; only createScopeMappingPrivilege calls it.
	 */
	private void updateDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {
		try {
			esClient.updateDocument(indexName, typeName, docId, docPayload, refresh);		

		} catch (Exception e) {
			logger.error(String.format("Exception occurred while updating %s[%s] in ElasticSearch", typeName, docId));
			logger.error(e.getMessage());
			status.setSuccess(false);
			status.setCauseOfFailure(String.format("Exception occurred while updating %s[%s] in ElasticSearch", typeName, docId));
			throw e;
		}
	}

	/**
	 * Only logs at info level through the class logger; nothing is added to the StatusTracker
	 * console log.
	 */
	public void loggerPlusConsoleLog(String logMessage) {
		logger.info(logMessage);
	}

	@Override
	public List<String> getDependentFiles() {
		// Returns a new empty list; this handler takes all its input from Elasticsearch through
		// the context.
		return new ArrayList<>();
	}
 
	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		// this handler doesnt need this
	}

}
