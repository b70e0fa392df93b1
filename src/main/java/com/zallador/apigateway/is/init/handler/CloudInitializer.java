/*
 * Seeds a gateway running in a cloud deployment from two files under the server installation root:
 * a properties file of tenant settings and a JSON file whose data_list array holds configuration
 * documents. initialize loads the properties into cloudProps and passes each data_list entry to
 * processDataItem. processDataItem picks a handler by the entry's document_id; most handlers fill
 * the entry's payload with values from cloudProps and then save it as a Configuration through
 * configMgr, create a policy action, or write it straight to the data store with persistDataItem.
 * After the list, the Strict-Transport-Security watt key is added to the saved settings and the
 * outbound password master expiry interval is set to 0; for IDM deployments, users whose id equals
 * their login id then get generated UUIDs, and group and access profile references are rewritten.
 * Any exception that escapes these steps is logged by initialize and ends the run, so the later
 * steps are skipped.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.configuration.Settings;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.StageManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * This class is used to load initial data (apigcloud.properties and CloudData.json) in order to run application in cloud env
 * This class reads a datasource file and initialises different components
 */
public class CloudInitializer implements Initializer {
    /**
     * LOG_RES and logRes below log to the same facility, and both are used in this class.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * The watt key and value that storeStrictTransportSecurity writes into the saved settings on
     * every run, replacing any value already stored under this key.
     */
    public static final String WATT_SERVER_HTTP_STRICT_TRANSPORT_SECURITY = "watt.server.http.Strict-Transport-Security";
    public static final String MAX_AGE_31536000_INCLUDE_SUB_DOMAINS = "max-age=31536000; includeSubDomains";
    /**
     * Filled by initialize from the properties file and read by every get and is getter below;
     * before it is loaded, or for a key the file lacks, those getters return null.
     */
    private Properties cloudProps = new Properties();

    /**
     * Service folder and service name that resetPasswordExpiryInterval invokes.
     */
    private static final String STR_OUTBOUND_PASSWORD_ADMINISTRATOR = "wm.server.internalOutboundPasswords";
    private static final String STR_SET_EXPIRATION_INTERVAL = "setMasterExpireInterval";
    /**
     * Key in the email configuration's properties whose presence decides whether email defaults
     * are written.
     */
    private static final String STR_SMTP_SERVER = "smtpServer";
    private static final String STR_PROPERTIES = "properties";
    /**
     * Compared with the type_of_deployment property ignoring case; a match turns on the user id
     * migration.
     */
    private static final String STR_IDM = "IDM";

    /**
     * Used both to read the deployment type from cloudProps and as the key it is written under in
     * the cloud configuration.
     */
    public static final String STR_TYPE_OF_DEPLOYMENT = "type_of_deployment";


    /**
     * These three managers are looked up from the bean container when the class is initialized, so
     * the container must already hold these beans before CloudInitializer is first used.
     */
    private static final UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
    private static final GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
    private static final AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");

    /**
     * esClient is used only by persistDataItem, so it must be set before a portal gateway entry is
     * handled.
     */
    ElasticsearchClient esClient;
    AnalyticsDataStoreClient analyticsDataStoreClient;

    public ElasticsearchClient getEsClient() {
        return esClient;
    }

    public void setEsClient(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    public AnalyticsDataStoreClient getAnalyticsDataStoreClient() {
        return analyticsDataStoreClient;
    }

    public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient) {
        this.analyticsDataStoreClient = analyticsDataStoreClient;
    }

    /**
     * configMgr reads and saves every Configuration handled here; it must be set before initialize
     * runs, since the config handlers and storeStrictTransportSecurity all call it.
     */
    private ConfigurationManager configMgr;

    public ConfigurationManager getConfigMgr() {
        return configMgr;
    }

    public void setConfigMgr(ConfigurationManager configMgr) {
        this.configMgr = configMgr;
    }


    private StageManager stageManager;

    public void setStageManager(StageManager stageManager) {
        this.stageManager = stageManager;
    }

    /**
     * Supplies the tenant id that getTenantIndexName puts into index name patterns.
     */
    @Autowired
    TenantInfoProvider tip;

    private static final PGLoggingResources logRes = new PGLoggingResources(CloudInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Both paths are relative to the server profile installation root, and both files must exist
     * for initialization to do anything.
     */
    private static final String CLOUD_PROP_FILE = "packages/WmAPIGateway/config/resources/cloud/apigcloud.properties";
    private static final String CLOUD_DATA_FILE = "packages/WmAPIGateway/config/resources/cloud/CloudData.json";
    /**
     * The assertion endpoint read from the properties file is published under this system property
     * name at the start of initialize.
     */
    private static final String THIRD_PARTY_LOGIN_INSTANCE = "watt.cloudthirdpartylogin.url";
    private static final String LOGIN_URL_PROP_KEY = "apigw_cloud_assertion_endpoint";
    private static final String KEYSTORE_CONFIG = "keystore";

    /**
     * Fields read from every data_list entry: the document id picks the handler, and the payload
     * holds the document body.
     */
    private static final String KEY_document_id = "document_id";
    private static final String KEY_payload = "payload";

    /**
     * The document_id values that processDataItem handles; entries with any other id are ignored.
     */
    private static final String DOC_ID_loadBalancer = "loadBalancer";
    private static final String DOC_ID_cloudConfig = "cloudConfig";
    private static final String DOC_ID_gatewayCloudPortalConfig = "gatewayCloudPortalConfig";
    private static final String DOC_ID_emailDestinationConfig = "emailDestinationConfig";
    private static final String DOC_ID_keystore = "keystore";
    private static final String DOC_ID_egviolationalert = "egviolationalert";
    private static final String DOC_ID_whiteListingIPs = "whiteListingIPs";

    /**
     * Fixed id given to the portal gateway created when none exists yet; it also prefixes the
     * password alias stored for that gateway.
     */
    private static final String PORTAL_GATEWAY_ID = "69ca5c6b-8b0a-4bae-8021-4ccf0ffd136f";

    /**
     * initialize is used to initialise the initial data
     */
    @Override
    public void initialize() {

        // Both files are resolved under the server profile root; if either is missing, the method
        // returns at once without logging and nothing is changed.
        Path cloudPropFilePath = Paths.get(SystemInfo.getISProfileInstallationRoot(), CLOUD_PROP_FILE);
        Path cloudDataFilePath = Paths.get(SystemInfo.getISProfileInstallationRoot(), CLOUD_DATA_FILE);
        if (!Files.exists(cloudPropFilePath, LinkOption.NOFOLLOW_LINKS)
                || !Files.exists(cloudDataFilePath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        // Both resources are closed automatically, also when a step below throws.
        try (
                InputStream cloudPropsStream = Files.newInputStream(cloudPropFilePath, StandardOpenOption.READ);
                BufferedReader cldBrd = Files.newBufferedReader(cloudDataFilePath, StandardCharsets.UTF_8);
        ) {
            cloudProps.load(cloudPropsStream);
            // System.setProperty rejects a null value, so a missing apigw_cloud_assertion_endpoint
            // property throws here, before any data item is processed.
            System.setProperty(THIRD_PARTY_LOGIN_INSTANCE, cloudProps.getProperty(LOGIN_URL_PROP_KEY));

            JsonParser parser = new JsonParser();
            // JSON that is not an object, or whose data_list is present but not an array, is
            // passed over without error, and the settings steps below still run.
            JsonElement jse = parser.parse(cldBrd);
            if (jse.isJsonObject()) {
                JsonObject jso = jse.getAsJsonObject();
                JsonElement datalistElem = jso.get("data_list");
                if (datalistElem.isJsonArray()) {
                    JsonArray jsa = datalistElem.getAsJsonArray();
                    // Entries are handled in array order. An exception from a handler ends the
                    // loop: later entries are not processed and the steps below are skipped, since
                    // the exception is caught only at the end of this method.
                    jsa.forEach(this::processDataItem);
                }
            }
            // A failed save of the settings is only logged inside this call, so the steps after it
            // still run.
            storeStrictTransportSecurity();
            // A failure here is rethrown as a RuntimeException, which skips the IDM user
            // migration.
            resetPasswordExpiryInterval();
            // IDM deployments need user ids migrated from login ids to UUIDs
            if(STR_IDM.equalsIgnoreCase(cloudProps.getProperty(STR_TYPE_OF_DEPLOYMENT))) {
                checkNSetUUIDForSAGCloudUser();
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so initialize itself never throws to its caller.
            LOG_RES.logger().error("0003.0060", e);
        }
    }

    /**
     * Method is used to check and update id field (which had the value as loginid and non-uuid format)
     */
    private void checkNSetUUIDForSAGCloudUser(){
        // usrIdMap maps each migrated user's login id, which was also its old id, to its new UUID;
        // teamAdminAPSet collects the ids of access profiles that list any of those users as team
        // admin.
        Map<String, String> usrIdMap = new HashMap<>();
        Set<String> teamAdminAPSet = new HashSet<>();;

        // With no stored users there is nothing to migrate, and groups and access profiles are not
        // touched.
        Collection<User> allUsers =  userManager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        if(allUsers == null || allUsers.isEmpty()){
            return;
        }
        // Only users whose id still equals their login id and that are not system defined are
        // picked; a user given a UUID on an earlier run no longer matches, so it is not moved
        // again.
        allUsers.stream()
                .filter(u -> u.getLoginId().equals(u.getId()) && !u.isSystemDefined())
                .forEach(user ->{
                    try {
                        // Access profiles are looked up by the old id, before the record under
                        // that id is deleted.
                        updateAPTeamAdminSet(user, teamAdminAPSet);
                        // The copy keeps the user's other fields, gets a freshly generated UUID as
                        // its id, and receives the stored hashed password as its password.
                        User usr = new User.Builder(user).withId(PGUuidStringGenerator.generate()).withPassword(user.getHashedPassword()).build();
                        // The copy is saved before the old record is deleted. If the save throws,
                        // the user stays under its old id, and no mapping is recorded for its
                        // groups or access profiles.
                        userManager.getPersistenceHandler().saveEntity(usr.getEntityId(), usr);
                        userManager.getPersistenceHandler().deleteEntity(user.getId());
                        // The mapping is recorded only when both the save and the delete return
                        // without an exception.
                        usrIdMap.put(usr.getLoginId(), usr.getId());
                    } catch(Exception e){
                        logRes.logger().error("Error while updating user with login id as id: "+e.getMessage());
                    }
                });

        // If no user was migrated, no group or access profile can hold a changed id.
        if(usrIdMap.isEmpty()){
            return;
        }
        if(!teamAdminAPSet.isEmpty()){
            // Only the access profiles collected in the loop above are loaded and rewritten.
            updateAccessProfileTeamAdmin(usrIdMap, teamAdminAPSet);
        }

        List<Group> allGroups = groupManager.getAll();
        if(allGroups == null || allGroups.isEmpty()){
            return;
        }
        for(Group group: allGroups){
            List<String> userList = new ArrayList<>();
            // Member ids are rebuilt in order: an id found as a key in usrIdMap is replaced by its
            // new UUID, and any other id is kept. For example, members [login1, u-9] with login1
            // migrated to x become [x, u-9].
            for(int i = 0; i < group.getUserIds().size(); i++){
                userList.add(usrIdMap.get(group.getUserIds().get(i)) != null ? usrIdMap.get(group.getUserIds().get(i)) : group.getUserIds().get(i));
            }
            group.setUserIds(userList);
            try {
                // Every group is saved, changed or not; a failed update is logged and the loop
                // moves on to the next group.
                groupManager.update(group);
            } catch(Exception e){
                logRes.logger().error("Error while updating group with user: "+e.getMessage());
            }
        }
    }

    /**
     * Loads each collected access profile and, in its team admin user list, replaces every id that
     * usrIdMap maps to a new UUID, keeping ids it does not map. The list is changed in place and
     * set back before the profile is saved; a failed save is logged and the next profile is
     * handled.
     */
    private void updateAccessProfileTeamAdmin(Map<String, String> usrIdMap, Set<String> apTeamAdminSet){

        for(String apId : apTeamAdminSet){
            AccessProfile accessProfile = accessProfileManager.get(apId);
            List<String> teamAdminUsrIds = accessProfile.getTeamAdmin().getUserIds();
            teamAdminUsrIds.replaceAll(u -> (usrIdMap.get(u) != null) ? usrIdMap.get(u) : u);
            accessProfile.getTeamAdmin().setUserIds(teamAdminUsrIds);
            try {
                accessProfileManager.update(accessProfile);
            } catch (Exception e) {
                logRes.logger().error("Error while updating access profile with team admin: "+e.getMessage());
            }
        }
    }

    /**
     * Get the access profile id that the user exist as the admin and update apTeamAdminSet with id.
     * @param user the user entity instance
     * @param apTeamAdminSet the set of access profile id
     */
    private void updateAPTeamAdminSet(User user, Set<String> apTeamAdminSet){
        // The id passed here is the old id, equal to the login id, which is why the login-id keys
        // of usrIdMap can later rewrite these profiles. Profile ids shared by several users appear
        // once in the set.
        List<AccessProfile> accessProfileList = accessProfileManager.getAccessProfilesOfTeamAdmin(user.getId());
        if(accessProfileList == null || accessProfileList.isEmpty()){
            return;
        }
        apTeamAdminSet.addAll(accessProfileList
                .stream()
                .map(AccessProfile::getId)
                .collect(Collectors.toList())
        );
    }

    /**
     * Method is used to set the master password expiry interval
     * of the outbound password store to 0
     */
    private void resetPasswordExpiryInterval(){
        try {
                // Builds an IData pipeline holding expireInterval as the string "0" and invokes
                // the server service with it; any failure becomes a RuntimeException carrying only
                // the original message.
                IData payload = IDataFactory.create();
                IDataCursor payLoadCursor = payload.getCursor();
                IDataUtil.put(payLoadCursor, "expireInterval", "0");
                Service.doInvoke(STR_OUTBOUND_PASSWORD_ADMINISTRATOR, STR_SET_EXPIRATION_INTERVAL, payload);

        } catch(Exception e){
            throw new RuntimeException("Error occurred while resetting password expiry interval to 0 :"+ e.getMessage());
        }
    }


    /**
     * Every entry must be a JSON object with a document_id; a non-object entry throws, which ends
     * processing of the whole list in initialize. For loadBalancer and cloudConfig the payload is
     * filled from cloudProps first and saved afterwards, so the saved configuration carries the
     * tenant values.
     */
    private void processDataItem(JsonElement dataItem) {
        if (dataItem.isJsonObject()) {
            JsonObject jso = dataItem.getAsJsonObject();
            String itemId = jso.get(KEY_document_id).getAsString();
            switch (itemId) {
                case DOC_ID_loadBalancer:
                    populateLBUrlsForCloud(jso);
                    loadConfig(jso);
                    break;
                case DOC_ID_cloudConfig:
                    populateCloudConfigs(jso);
                    loadConfig(jso);
                    break;
                case DOC_ID_gatewayCloudPortalConfig:
                    // Errors in the portal gateway case are caught inside it, so they do not stop
                    // the remaining entries.
                    final PortalGatewayManager pgm = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
                    try {
                        // When no portal gateway is stored and portal provisioning is "true" in
                        // any letter case, one is created under the fixed id with values from
                        // cloudProps.
                        if (pgm.getAllPortalGateways().isEmpty() && isPortalEnabled() != null && "true".equalsIgnoreCase(isPortalEnabled())) {
                            populatePortalGatewayConfigs(jso, PORTAL_GATEWAY_ID);
                            persistDataItem(jso);
                        }
                        // The list is read again after the possible create;
                        // populatePortalGatewayConfigs then overwrites the same jso's id and
                        // document_id for whichever gateway is picked below.
                        final Collection<PortalGateway> portalGateways = pgm.getAllPortalGateways();
                        if (CollectionUtils.neitherNullNorEmpty(portalGateways) && isPortalEnabled() != null && "true".equalsIgnoreCase(isPortalEnabled())) {
                            // update only the first external portal whose endpoint differs from the configured one
                            for (PortalGateway portalGateway : portalGateways) {
                                // A gateway whose external portal already points at the configured
                                // endpoint URL is left alone; the first one that differs gets the
                                // configured values and is written back under its own id. Gateways
                                // without an external portal are skipped.
                                if (portalGateway.getExternalPortal() != null && !portalGateway.getExternalPortal().getEndpointURL().equals(getEndPointUrl())) {
                                    populatePortalGatewayConfigs(jso, portalGateway.getId());
                                    persistDataItem(jso);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG_RES.logger().error("0003.0060", e);
                    }
                    break;
                case DOC_ID_emailDestinationConfig:

                    // When custom SMTP is enabled the email configuration is left to the tenant
                    // and nothing is written for this entry.
                    if (getCustomSMTP() != null && "true".equalsIgnoreCase(getCustomSMTP())) {
                        break;
                    }
                    Configuration emailDestConfig = configMgr.getConfiguration(DOC_ID_emailDestinationConfig);
                    // Defaults are written only when no email configuration is stored, it has no
                    // properties, or its smtpServer is missing or empty, so a configured server is
                    // not replaced by this step.
                    if (emailDestConfig == null || emailDestConfig.getProperties() == null
                            || emailDestConfig.getProperties().get(STR_SMTP_SERVER) == null
                            || ((String) emailDestConfig.getProperties().get(STR_SMTP_SERVER)).isEmpty()) {
                        populateEmailConfigs(jso);
                        loadConfig(jso);
                    }
                    break;
                case DOC_ID_keystore:
                    defaultKeystoreSetting(jso);
                    break;
                case DOC_ID_egviolationalert:
                    storePolicyAction(jso);
                    break;
                case DOC_ID_whiteListingIPs:
                    // The allowed IP list is saved as given in the file, with no values from
                    // cloudProps.
                    loadConfig(jso);
                    break;
                // Unknown document ids are ignored without error.
                default:
                    break;
            }
        } else {
            throw new RuntimeException("Incorrect data format in source file");
        }
    }

    /**
     * Adds the Strict-Transport-Security watt key to the saved settings
     * and persists the settings configuration
     */
    private void storeStrictTransportSecurity() {
        // Loads the settings configuration, if any, and works on a new HashMap holding its
        // properties, or an empty one when there is none.
        Configuration settingsConfiguration = configMgr.getConfiguration("settings");
        Map<String, Object> settingsProperties =
                (settingsConfiguration != null && settingsConfiguration.getProperties() != null)
                        ? new HashMap<>(settingsConfiguration.getProperties()) : new HashMap<>();
        Object savedSettingsProperties = settingsProperties.get("savedSettings");
        ObjectMapper objectMapper = new ObjectMapper();
        // A stored savedSettings value is converted to Settings with Jackson; without one, a
        // Settings built from two empty maps is used.
        Settings currentSavedSettings = savedSettingsProperties != null ?
                objectMapper.convertValue(savedSettingsProperties, Settings.class) :
                new Settings(new HashMap<>(), new HashMap<>());
        // Only this watt key is set; other watt keys already saved are kept.
        currentSavedSettings.getWattKeys().put(WATT_SERVER_HTTP_STRICT_TRANSPORT_SECURITY, MAX_AGE_31536000_INCLUDE_SUB_DOMAINS);
        settingsProperties.put("savedSettings", currentSavedSettings);
        Configuration.Builder configBuilder = new Configuration.Builder();
        // The saved configuration is built from just the properties and the id "settings".
        Configuration updatedConfiguration = configBuilder
                .withProperties(settingsProperties)
                .withConfigId("settings")
                .build();
        try {
            configMgr.save(updatedConfiguration);
        } catch (Exception e) {
            // The failure is logged with its message, and the stack trace only at debug level.
            LOG_RES.logger().errorString("Error while updating the settings. Exception message " + e.getMessage());
            LOG_RES.logger().debugStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Method is used to store the configuration contained in the document payload
     *
     * @param jso - The configuration document as json object
     */
    private void loadConfig(JsonObject jso) {

        // Deserializes the entry's payload object into a Configuration with Gson and saves it. If
        // the payload is missing or not an object, or the save fails, a RuntimeException wrapping
        // the cause is thrown, which ends the data_list loop in initialize.
        try {
            Configuration config = new Gson().fromJson(jso.getAsJsonObject(KEY_payload).toString(),
                    Configuration.class);
            configMgr.save(config);

        } catch (Exception e) {
            throw new RuntimeException("Failed to store configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the policy action from the payload only when none with the same id is stored, so
     * reruns do not create it twice. Any error becomes a RuntimeException that ends the data_list
     * loop.
     */
    public void storePolicyAction(JsonObject jso) {
        try {
            PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
            PolicyAction policyAction = new Gson()
                    .fromJson(jso.getAsJsonObject(KEY_payload)
                            .toString(), PolicyAction.class);
            PolicyAction existingPolicyAction = policyManager.getPolicyAction(policyAction.getId());
            if (existingPolicyAction != null && existingPolicyAction.getId() != null) {
                LOG_RES.logger().debugString("Policy action with id \"" + existingPolicyAction.getId() + "\" already exist.");
            } else {
                policyManager.createPolicyAction(policyAction);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to store eg policy action: " + e.getMessage(), e);
        }
    }

    /*
    populate default keystore
     */
    private void defaultKeystoreSetting(JsonObject jso) {

        // A stored keystore configuration counts as present only when its keystoreName property is
        // non-blank; otherwise the payload from the file is saved as the default, replacing
        // whatever was stored under that id.
        Configuration keystoreConfig;
        try {
            /* Check 1: If configuration already exists do not override again.
             * Check 2: Else save the default configuration.
             */
            keystoreConfig = configMgr.getConfiguration(KEYSTORE_CONFIG);
            String defKeystoreName = null;
            if (keystoreConfig != null && keystoreConfig.getProperties() != null) {
                defKeystoreName = (String) keystoreConfig.getProperties().get("keystoreName");
            }
            if (defKeystoreName == null || defKeystoreName.trim().isEmpty()) {
                keystoreConfig = new Gson().fromJson(jso.getAsJsonObject(KEY_payload).toString(), Configuration.class);
                configMgr.save(keystoreConfig);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to default keystore configuration: " + e.getMessage(), e);
        }

    }

    /**
     * Writes the entry's payload straight into the data store rather than through configMgr. The
     * entry needs document_id, type_name and index_name strings, and the document id is whatever
     * populatePortalGatewayConfigs last set on it.
     */
    private void persistDataItem(JsonObject jso) {
        String documentId = jso.get(KEY_document_id).getAsString();
        String typeName = jso.get("type_name").getAsString();
        String indexName = getTenantIndexName(jso.get("index_name").getAsString());
        try {
            // A failed write is logged and not thrown, and the debug line below is logged in
            // either case.
            esClient.createDocument(indexName, typeName, documentId,
                    jso.get(KEY_payload).getAsJsonObject().toString(), false);
        } catch (Exception e) {
            logRes.logger().error("0300.9999", new Object[]{"Error while creating doc - " + documentId + ", type - " + typeName}, e);
        }
        logRes.logger().debug("0300.0074", new Object[]{documentId, typeName});
    }

    /**
     * Copies tenant values from cloudProps into payload.properties of the cloud configuration
     * entry, changing the JSON in place before loadConfig saves it. Gson's addProperty stores a
     * null value as JSON null, so a key missing from the properties file replaces the file's value
     * with null.
     */
    private void populateCloudConfigs(JsonObject ccdo) {
        String tenantRedirectUrl = getTenantRedirectUrl();
        String assertionURL = getAssertionUrl();
        String tenantID = getTenantID();
        String pkgLoc = getPackagesLoc();
        String domain = getDomain();
        String homePage = getHomePage();
        String portalEnabled = isPortalEnabled();
        String pkgInstallationEnabled = isPkgInstallEnabled();
        String isTAM = isTAM();
        String transactionLimit = transactionLimit();
        String previousVersion = getPreviousVersion();
        String fixBucket = getFixBucket();
        String sourceBucket = getSourceBucket();
        String clientID = getClientID();
        String clientSecret = getClientSecret();
        String idmAuthURL = getIDMAuthURL();
        String typeOfDeployment = getTypeofDeployment();
        String onecloudurl = getOneCloudURL();
        String customSMTP = getCustomSMTP();
        String gainsightEnabled = getGainsightEnabled();
        String gainsightKey = getGainsightKey();
        String sagProductName = getSagProductName();
        String customerCompanyName = getCustomerCompanyName();
        String customerEnvironmentName = getCustomerEnvironmentName();
        String cloudProvider  = getCloudProvider();
        String customerCountry = getCustomerCountry();
        String customerTimezone = getCustomerTimezone();
        String customerAccountId = getCustomerAccountId();
        String customerRegionName = getCustomerRegionName();
        String customerPlan = getCustomerPlan();
        String docBaseURL = getDocBaseURL();

        // The value is reformatted only when it has at least 11 characters; shorter values are
        // stored unchanged. Characters at positions 1 to 3 and 7 to 10 are picked: for example
        // A1234567890 gives 12.3.0.0.7890, and the characters at positions 0 and 4 to 6 are
        // dropped.
        if(previousVersion!=null) {
            char[] ver = previousVersion.toCharArray();
            if(ver!=null && ver.length>=11) {
                StringBuilder verBuilder = new StringBuilder();
                verBuilder.append(ver[1]).append(ver[2])
                        .append(".")
                        .append(ver[3])
                        .append(".0.0.")
                        .append(ver[7]).append(ver[8]).append(ver[9]).append(ver[10]);
                previousVersion = verBuilder.toString();
            }
        }
        // The entry must hold payload.properties as a JSON object; otherwise this throws and ends
        // the data_list loop.
        JsonObject properties = ccdo.get(KEY_payload).getAsJsonObject().get("properties").getAsJsonObject();
        // Some output keys differ from the property keys they come from, such as
        // apig_redirecturl_val becoming auth_cloud_redirect and transaction_license_enabled
        // becoming is_transaction_license_enabled.
        properties.addProperty("auth_cloud_redirect", tenantRedirectUrl);
        properties.addProperty("cloud_assertion_endpoint", assertionURL);
        properties.addProperty("integration_cloud_tenant_id", tenantID);
        properties.addProperty("apigw_packages_location", pkgLoc);
        properties.addProperty("apigw_domain", domain);
        properties.addProperty("apigw_home_page", homePage);
        properties.addProperty("provisioning_apiportal", portalEnabled);
        properties.addProperty("apigw_packages_upload_contract_approved", pkgInstallationEnabled);
        //Transaction related configurations
        properties.addProperty("is_transaction_license_enabled",isTAM);
        properties.addProperty("transaction_limit",transactionLimit);
        properties.addProperty("previous_version",previousVersion);
        properties.addProperty("fix_management_s3_bucket",fixBucket);
        properties.addProperty("build_source_s3_bucket",sourceBucket);
        properties.addProperty("sagcloud_client_secret",clientSecret);
        properties.addProperty("sagcloud_client_id",clientID);
        properties.addProperty("sagcloud_auth_server_url",idmAuthURL);
        properties.addProperty(STR_TYPE_OF_DEPLOYMENT,typeOfDeployment);
        properties.addProperty("sagcloud_home_page",onecloudurl);
        properties.addProperty("apigw_custom_smtp_enabled", customSMTP);

        //Gainsight configurations
        properties.addProperty("gainsightEnabled",gainsightEnabled);
        properties.addProperty("gainsightKey",gainsightKey);
        properties.addProperty("sagProductName",sagProductName);
        properties.addProperty("customerCompanyName",customerCompanyName);
        properties.addProperty("customerEnvironmentName",customerEnvironmentName);
        properties.addProperty("cloudProvider",cloudProvider);
        properties.addProperty("customerCountry",customerCountry);
        properties.addProperty("customerTimezone",customerTimezone);
        properties.addProperty("customerAccountId",customerAccountId);
        properties.addProperty("customerRegionName",customerRegionName);
        properties.addProperty("customerPlan",customerPlan);
        properties.addProperty("customerPlan",customerPlan);
        properties.addProperty("doc_base_url",docBaseURL);
    }

    /**
     * Fills the email configuration entry in place with SMTP values from cloudProps;
     * processDataItem calls it only when no SMTP server is stored yet. The password goes into the
     * JSON as read from the properties file.
     */
    private void populateEmailConfigs(JsonObject ecdo) {
        String smtpServer = getSMTPServer();
        String port = getSMTPPort();
        String fromEmail = getFromEmail();
        String password = getSMTPPass();
        String userName = getSMTPUser();
        JsonObject properties = ecdo.get(KEY_payload).getAsJsonObject().get("properties").getAsJsonObject();
        properties.addProperty("smtpServer", smtpServer);
        properties.addProperty("port", port);
        properties.addProperty("fromEmail", fromEmail);
        properties.addProperty("userName", userName);
        properties.addProperty("password", password);
    }

    private String getClientSecret() {
        return cloudProps.getProperty("sagcloud_client_secret");
    }

    private String getClientID() {
        return cloudProps.getProperty("sagcloud_client_id");
    }

    private String getIDMAuthURL() {
        return cloudProps.getProperty("sagcloud_auth_server_url");
    }

    /**
     * Also read directly in initialize to decide whether the user id migration runs.
     */
    private String getTypeofDeployment() {
        return cloudProps.getProperty(STR_TYPE_OF_DEPLOYMENT);
    }


    private String getOneCloudURL() {
        return cloudProps.getProperty("sagcloud_home_page");
    }

    /**
     * Read both to skip the email defaults and to record the setting in the cloud configuration;
     * only "true", in any letter case, counts as enabled.
     */
    private String getCustomSMTP() {
        return cloudProps.getProperty("apigw_custom_smtp_enabled");
    }

    private String transactionLimit() {
        return cloudProps.getProperty("transaction_limit");
    }

    /**
     * Reads transaction_license_enabled, which the cloud configuration stores as
     * is_transaction_license_enabled.
     */
    private String isTAM() {
        return cloudProps.getProperty("transaction_license_enabled");
    }

    /**
     * Raw value; populateCloudConfigs may reformat it before storing it as previous_version.
     */
    private String getPreviousVersion() {
        return cloudProps.getProperty("previous_version_number");
    }


    private String getFixBucket() {
        return cloudProps.getProperty("fix_management_s3_bucket");
    }

    private String getSourceBucket() {
        return cloudProps.getProperty("build_source_s3_bucket");
    }

    private String isPkgInstallEnabled() {
        return cloudProps.getProperty("apigw_packages_upload_contract_approved");
    }

    /**
     * Compared with "true" ignoring case to decide portal gateway handling; any other value, or
     * none, turns that handling off.
     */
    private String isPortalEnabled() {
        return cloudProps.getProperty("provisioning_apiportal");
    }

    private String getDomain() {
        return cloudProps.getProperty("apigw_domain");
    }

    private String getHomePage() {
        return cloudProps.getProperty("apigw_home_page");
    }

    private String getTenantID() {
        return cloudProps.getProperty("integration_cloud_tenant_id");
    }

    /**
     * Same key as LOGIN_URL_PROP_KEY, so this value is also what initialize publishes as the third
     * party login system property.
     */
    private String getAssertionUrl() {
        return cloudProps.getProperty("apigw_cloud_assertion_endpoint");
    }

    private String getPackagesLoc() {
        return cloudProps.getProperty("apigw_packages_location");
    }

    private String getSMTPPass() {
        return cloudProps.getProperty("apigw_email_smtp_password");
    }

    private String getSMTPUser() {
        return cloudProps.getProperty("apigw_email_smtp_user");
    }

    private String getSMTPServer() {
        return cloudProps.getProperty("apigw_email_smtp_server");
    }

    private String getSMTPPort() {
        return cloudProps.getProperty("apigw_email_smtp_server_port");
    }

    private String getFromEmail() {
        return cloudProps.getProperty("apigw_email_from");
    }

    /**
     * Stored as auth_cloud_redirect in the cloud configuration.
     */
    private String getTenantRedirectUrl() {
        return cloudProps.getProperty("apig_redirecturl_val");
    }

    private String getGainsightEnabled(){
        return cloudProps.getProperty("gainsight_enabled");
    }

    private String getGainsightKey(){
        return cloudProps.getProperty("gainsight_key");
    }

    private String getSagProductName(){
        return cloudProps.getProperty("sag_product_name");
    }

    private String getCustomerCompanyName(){
        return cloudProps.getProperty("customer_company_name");
    }

    private String getCustomerEnvironmentName(){
        return cloudProps.getProperty("customer_environment_name");
    }

    private String getCloudProvider(){
        return cloudProps.getProperty("cloud_provider");
    }

    private String getCustomerCountry(){
        return cloudProps.getProperty("customer_country");
    }

    private String getCustomerTimezone(){
        return cloudProps.getProperty("customer_timezone");
    }

    private String getCustomerAccountId(){
        return cloudProps.getProperty("customer_account_id");
    }

    private String getCustomerRegionName(){
        return cloudProps.getProperty("customer_region_name");
    }

    private String getCustomerPlan(){
        return cloudProps.getProperty("customer_plan");
    }
    private String getDocBaseURL(){
        return cloudProps.getProperty("doc_base_url");
    }

    /**
     * Appends load balancer URLs from cloudProps to the httpsUrls, httpUrls and websocketUrls
     * arrays already in the entry's payload.properties, keeping the entries from the file. Each
     * property is a comma-separated list split without trimming: "u1,u2" adds two entries, while
     * "u1, u2" adds "u1" and " u2".
     */
    private void populateLBUrlsForCloud(JsonObject lbdo) {
        String tenantHttpsUrlString = getTenantHttpsUrl();
        String tenantHttpUrlString = getTenantHttpUrl();
        String tenantWsUrlString = getTenantWsUrl();
        String[] tenantHttpsUrls = null;
        String[] tenantHttpUrls = null;
        String[] tenantWsUrls = null;
        // A null or empty property leaves its array unchanged; an array is looked up only when
        // there are URLs to add, so it must exist in the file in that case.
        if (!StringUtils.isEmpty(tenantHttpsUrlString)) {
            tenantHttpsUrls = tenantHttpsUrlString.split(",");
        }
        if (!StringUtils.isEmpty(tenantHttpUrlString)) {
            tenantHttpUrls = tenantHttpUrlString.split(",");
        }
        if (!StringUtils.isEmpty(tenantWsUrlString)) {
            tenantWsUrls = tenantWsUrlString.split(",");
        }
        JsonObject jso = lbdo.get(KEY_payload).getAsJsonObject().get("properties").getAsJsonObject();
        if (tenantHttpsUrls != null && tenantHttpsUrls.length > 0) {
            JsonArray jsonArray = jso.get("httpsUrls").getAsJsonArray();
            Arrays.stream(tenantHttpsUrls).forEach((url)->{
                jsonArray.add(new JsonPrimitive(url));
            });
        }
        if (tenantHttpUrls != null && tenantHttpUrls.length > 0) {
            JsonArray jsonArray = jso.get("httpUrls").getAsJsonArray();
            Arrays.stream(tenantHttpUrls).forEach((url)->{
                jsonArray.add(new JsonPrimitive(url));
            });
        }
        if (tenantWsUrls != null && tenantWsUrls.length > 0) {
            JsonArray jsonArray = jso.get("websocketUrls").getAsJsonArray();
            Arrays.stream(tenantWsUrls).forEach((url)->{
                jsonArray.add(new JsonPrimitive(url));
            });
        }
    }

    private String getTenantWsUrl() {
        return cloudProps.getProperty("load_balancer_ws_url_val");
    }

    private String getTenantHttpUrl() {
        return cloudProps.getProperty("load_balancer_http_url_val");
    }

    private String getTenantHttpsUrl() {
        return cloudProps.getProperty("load_balancer_https_url_val");
    }

    /**
     * Formats the index pattern with the tenant id; for example, pattern idx_{0} with tenant t1
     * gives idx_t1. MessageFormat reads single quotes and braces in the pattern as syntax.
     */
    private String getTenantIndexName(String indexPattern) {
        return MessageFormat.format(indexPattern, tip.getTenantId());
    }

    /**
     * Fills a portal gateway entry in place: sets the given id as both the payload id and the
     * document_id, then copies endpoint and gateway values from cloudProps, skipping any that are
     * null or empty so the file's values stay. The entry must hold payload.externalPortal as an
     * object.
     */
    private void populatePortalGatewayConfigs(JsonObject pgcDO, String id) {

        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        String endPointUrl = getEndPointUrl();
        String endPointTenant = getEndPointTenant();
        String gatewayURL = getGatewayURL();
        String endPointUser = getEndPointUser();
        String endPointPwd = getEndPointPwd();
        String gatewayName = getGatewayName();
        String gatewayVersion = getGatewayVersion();
        JsonObject jsoPayload = pgcDO.get("payload").getAsJsonObject();
        JsonObject jso = jsoPayload.get("externalPortal").getAsJsonObject();
        jsoPayload.addProperty("id", id);
        pgcDO.addProperty(KEY_document_id, id);
        if (!StringUtils.isEmpty(endPointUrl)) {
            jso.addProperty("endpointURL", endPointUrl);
        }
        if (!StringUtils.isEmpty(endPointTenant)) {
            jso.addProperty("endpointTenant", endPointTenant);
        }
        if (!StringUtils.isEmpty(endPointUser)) {
            jso.addProperty("endpointUsername", endPointUser);
        }
        // The password is stored in the password manager under the alias id + APIPORTAL, and only
        // the alias goes into the JSON; if storing fails the error is logged and endpointPassword
        // keeps the file's value.
        if (!StringUtils.isEmpty(endPointPwd)) {
            try {
                passman.storePassword(id + "APIPORTAL", endPointPwd);
                jso.addProperty("endpointPassword", id + "APIPORTAL");
            } catch (Exception e) {
                LOG_RES.logger().error("0003.0066", e);
            }
        }
        if (!StringUtils.isEmpty(gatewayURL)) {
            jsoPayload.addProperty("gatewayURL", gatewayURL);
        }
        if (!StringUtils.isEmpty(gatewayName)) {
            jsoPayload.addProperty("gatewayName", gatewayName);
        }
        if (!StringUtils.isEmpty(gatewayVersion)) {
            jsoPayload.addProperty("version", gatewayVersion);
        }

    }

    private String getGatewayName(){
        return cloudProps.getProperty("apiportal_name");
    }

    private String getGatewayVersion(){
        return cloudProps.getProperty("apiportal_version");
    }

    private String getEndPointUser(){
        return cloudProps.getProperty("apiportal_username");
    }

    private String getEndPointPwd(){
        return cloudProps.getProperty("apiportal_password");
    }

    private String getGatewayURL(){
        return cloudProps.getProperty("portal_gateway_base_url_val");
    }

    private String getEndPointTenant(){
        return cloudProps.getProperty("apiportal_endpoint_tenant_val");
    }

    /**
     * Also compared with each stored external portal's endpoint URL to choose which gateway
     * processDataItem updates.
     */
    private String getEndPointUrl() {
        return cloudProps.getProperty("apiportal_endpoint_url_val");
    }
}
