/*
 * Maps search asset types to the repository or lookup function that serves them, so a caller
 * holding a type can reach its backend. Spring injects one repository per gateway asset kind into
 * the fields. init() then copies those references into an EnumMap keyed by the nested TYPES enum,
 * and binds the user and group listing methods of the IS search manager into a second EnumMap.
 * Callers check a name with isValidType or resolve an asset-type string with TYPES.getType, then
 * ask getGatewayRepository or getISAssetImpl for the handler. Both maps start empty, so init() has
 * to run after injection and before any lookup.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.core.datastore.IGatewayElasticSearchRepository;
import com.zallador.apigateway.core.datastore.repo.APIDocumentsRepository;
import com.zallador.apigateway.core.datastore.repo.AccessControlListRepository;
import com.zallador.apigateway.core.datastore.repo.AccessProfileRepository;
import com.zallador.apigateway.core.datastore.repo.AliasRepository;
import com.zallador.apigateway.core.datastore.repo.ApplicationLogRepository;
import com.zallador.apigateway.core.datastore.repo.ApplicationRepository;
import com.zallador.apigateway.core.datastore.repo.ApprovalConfigRepository;
import com.zallador.apigateway.core.datastore.repo.AssertionRepository;
import com.zallador.apigateway.core.datastore.repo.ConfigurationRepository;
import com.zallador.apigateway.core.datastore.repo.EGViolationEventRepository;
import com.zallador.apigateway.core.datastore.repo.ErrorEventRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayAuditlogRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayScopeRepository;
import com.zallador.apigateway.core.datastore.repo.GroupRepository;
import com.zallador.apigateway.core.datastore.repo.JMSSettingsRepository;
import com.zallador.apigateway.core.datastore.repo.JMSTriggerRepository;
import com.zallador.apigateway.core.datastore.repo.JNDISettingsRepository;
import com.zallador.apigateway.core.datastore.repo.KerberossettingsRepository;
import com.zallador.apigateway.core.datastore.repo.KeyStoreRepository;
import com.zallador.apigateway.core.datastore.repo.LifecycleEventRepository;
import com.zallador.apigateway.core.datastore.repo.MediatorTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.MicroGatewayRegistrationInfoRepository;
import com.zallador.apigateway.core.datastore.repo.MonitorEventRepository;
import com.zallador.apigateway.core.datastore.repo.OAuth2Repository;
import com.zallador.apigateway.core.datastore.repo.OutboundProxySettingsRepository;
import com.zallador.apigateway.core.datastore.repo.PackageRepository;
import com.zallador.apigateway.core.datastore.repo.PerformanceMetricsRepository;
import com.zallador.apigateway.core.datastore.repo.PlanRepository;
import com.zallador.apigateway.core.datastore.repo.PolicyActionRepository;
import com.zallador.apigateway.core.datastore.repo.PolicyRepository;
import com.zallador.apigateway.core.datastore.repo.PolicyViolationEventRepository;
import com.zallador.apigateway.core.datastore.repo.PortalGatewayRepository;
import com.zallador.apigateway.core.datastore.repo.ProxyBypassRepository;
import com.zallador.apigateway.core.datastore.repo.QuotaAccumulatorRepository;
import com.zallador.apigateway.core.datastore.repo.RequestResponseTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.RuleRepository;
import com.zallador.apigateway.core.datastore.repo.ServerLogTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.SubscriptionRepository;
import com.zallador.apigateway.core.datastore.repo.TransactionEventRepository;
import com.zallador.apigateway.core.datastore.repo.TrustStoreRepository;
import com.zallador.apigateway.core.datastore.repo.URLAlaisesRepository;
import com.zallador.apigateway.core.datastore.repo.UserRepository;
import com.zallador.apigateway.core.datastore.repo.WebserviceEndpointAliasRepository;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.common.ISearchManager;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The maps are plain EnumMaps with no locking: init() and the setters write them, and the lookup
 * methods read them. EnumMap is not synchronized, so init() must finish before other threads read
 * the maps.
 */
public class SearchFactory {

	/**
	 * Public string constant holding searchFactory; no code in this class reads it.
	 */
	public static final String BEAN_NAME = "searchFactory";

	/**
	 * Each repository below is filled by Spring field injection, then copied into
	 * gatewayRepositoryMap by initSearchAPIGatewayAssetsMap. Because that map holds
	 * IGatewayElasticSearchRepository values, every repository placed there must be assignable to
	 * that interface for the put to compile.
	 */
	@Autowired
	private AliasRepository aliasRepository;

	@Autowired
	private GatewayAPIRepository apiRepository;

	@Autowired
	private ApplicationRepository applicationRepository;

	@Autowired
	private AssertionRepository assertionRepository;
	
	@Autowired
	private PolicyRepository policyRepository;
	
	@Autowired
	private PlanRepository planRepository;
	
	@Autowired
	private PackageRepository packageRepository;
	
	@Autowired
	private ApprovalConfigRepository approvalConfigRepository;
	
	@Autowired
	private PortalGatewayRepository portalGatewayRepository;
	
	@Autowired
	private PolicyActionRepository policyActionRepository;

	@Autowired
	private ConfigurationRepository configurationRepository;
	
	@Autowired
	private SubscriptionRepository subscriptionRepository;
	
	@Autowired
	private OutboundProxySettingsRepository outboundProxySettingsRepository;
	
	@Autowired
	private URLAlaisesRepository urlAliasesRepository;

	@Autowired
	private KeyStoreRepository keyStoreRepository;
	@Autowired
	private TrustStoreRepository trustStoreRepository;
	@Autowired
	private KerberossettingsRepository kerberossettingsRepository;

	@Autowired
	private JNDISettingsRepository jndiSettingsRepository;
	
	@Autowired
	private JMSSettingsRepository jmsSettingsRepository;
	
	@Autowired
	private JMSTriggerRepository jmsTriggerRepository;

	/**
	 * Despite its field name, this holds the WebserviceEndpointAliasRepository, and init()
	 * registers it under WEB_SERVICE_ENDPOINT_ALIAS.
	 */
	@Autowired
	private WebserviceEndpointAliasRepository jmsWebserviceEndpointRepository;
	
	@Autowired
	private MicroGatewayRegistrationInfoRepository microGatewayRegistrationInfoRepository;
	
	@Autowired
	private APIDocumentsRepository apiDocumentsRepository;
	
	@Autowired
	private RequestResponseTraceSpanRepository requestResponseTraceSpanRepository;
    
	/**
	 * Two fields share the OAuth2Repository type, so the qualifier picks the bean for each. The
	 * scopeRepository bean ends up under OAUTH2_SCOPE_DATA and the materializedTokenRepository
	 * bean under OAUTH2MATERIALIZEDTOKEN.
	 */
	@Autowired
    @Qualifier("scopeRepository")
    OAuth2Repository oAuth2Repository;
    
    @Autowired
    @Qualifier("materializedTokenRepository")
    OAuth2Repository materializedTokenRepository;

	/**
	 * Not a repository: init() reads its IS search manager to build the user and group lookups, so
	 * it must be injected before init() runs.
	 */
	@Autowired
	private SearchManager searchManager;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private AccessProfileRepository accessProfileRepository;

	@Autowired
	private AccessControlListRepository accessControlListRepository;
	
	@Autowired
	private RuleRepository ruleRepository;
	
	@Autowired
	private ProxyBypassRepository proxyBypassRepository;
	@Autowired
	private GatewayScopeRepository gatewayScopeRepository;

	/**
	 * These event and metric stores back the TYPES constants that isEventType reports as events;
	 * THREATPROTECTION_EVENTS is served by egViolationEventRepository.
	 */
	@Autowired
	private TransactionEventRepository transactionEventRepository;
	@Autowired
	private LifecycleEventRepository lifecycleEventRepository;
	@Autowired
	private PolicyViolationEventRepository policyViolationEventRepository;
	@Autowired
	private MonitorEventRepository monitorEventRepository;
	@Autowired
	private ErrorEventRepository errorEventRepository;
	@Autowired
	private EGViolationEventRepository egViolationEventRepository;
	@Autowired
	private PerformanceMetricsRepository performanceMetricsRepository;

	@Autowired
	private GatewayAuditlogRepository gatewayAuditlogRepository;
	
	@Autowired
	private ApplicationLogRepository applicationlogRepository;

	@Autowired
	private ServerLogTraceSpanRepository serverLogTraceSpanRepository;

	@Autowired
	private MediatorTraceSpanRepository mediatorTraceSpanRepository;
	
	/**
	 * Serves QUOTA_USAGE, whose id field is policyActionKey; isEventType returns false for that
	 * type.
	 */
	@Autowired
	private QuotaAccumulatorRepository quotaAccumulatorRepository;

	/**
	 * Returns the live map, not a copy, so a caller that changes it changes what every other
	 * caller sees. Nothing in this class adds entries; its contents come from setMandatoryFields
	 * or from callers writing into the returned map.
	 */
	public Map<TYPES, List<String>> getMandatoryFields() {
		return mandatoryFields;
	}

	/**
	 * Replaces the whole map reference; passing null makes getMandatoryFields return null.
	 */
	public void setMandatoryFields(Map<TYPES, List<String>> mandatoryFields) {
		this.mandatoryFields = mandatoryFields;
	}

	/**
	 * Each constant carries an IS flag, the name of the field holding a record's id, and the
	 * impl-type string of its deployer asset kind. isValidType matches the constant name, while
	 * getType matches the asset-type string, so the two accept different inputs.
	 */
	public enum TYPES {
		// IS Types
		USER(true, "", null),
		GROUP(true, "", null),
		USERS(false, "id", SAGAssetType.APIGateway_GatewayUser),
		GROUPS(false, "id", SAGAssetType.APIGateway_GatewayGroup),
		ACCESSPROFILES(false, "id", SAGAssetType.APIGateway_AccessProfiles),
		LDAPGROUPS(true, "id" ,null),
		CDSGROUPS(true, "id", null),
		// APIGateway Types
		ASSERTION(false, "configurationId", SAGAssetType.APIGateway_Assertion),
		APPLICATION(false, "applicationID", SAGAssetType.APIGateway_Application),
		API(false, "id", SAGAssetType.APIGateway_API),
		ALIAS(false,"id", SAGAssetType.APIGateway_Alias),
		POLICY(false, "id", SAGAssetType.APIGateway_Policy),
		POLICY_ACTION(false, "id", SAGAssetType.APIGateway_PolicyAction),
		PLAN(false, "id", SAGAssetType.APIGateway_Plan),
		PACKAGE(false, "id", SAGAssetType.APIGateway_Package),
		ADMINISTRATOR_SETTING(false, "configId", SAGAssetType.APIGateway_AdministratorSetting),
		PORTAL_GATEWAY(false, "id", SAGAssetType.APIGateway_PortalGateway),
		OAUTH2_SCOPE_DATA(false,"name", SAGAssetType.APIGateway_ScopeData),
		SUBSCRIPTION(false,"id", SAGAssetType.APIGateway_Subscription),
		API_DOCUMENT(false, "id", SAGAssetType.APIPORTAL_FILE),
		APPROVAL_CONFIGURATION(false, "eventType", SAGAssetType.APIGateway_ApprovalConfiguration),
		OUTBOUND_PROXY(false,"proxyAlias",SAGAssetType.APIGateway_OutboundProxy),
		PROXY_BYPASS(false,"entityId",SAGAssetType.APIGateway_ProxyBypass),
		URL_ALIAS(false,"id",SAGAssetType.APIGateway_UrlAlias),
		KEYSTORE(false, "keyStoreName", SAGAssetType.APIGateway_Keystore),
		TRUSTSTORE(false,"keyStoreName",SAGAssetType.APIGateway_Truststore),
		KERBEROS_SETTING(false,"entityId",SAGAssetType.APIGateway_Kerberos_Settings),
		JNDI_PROVIDER_ALIAS(false,"id",SAGAssetType.APIGateway_JNDI_Provider_Alias),
		JMS_CONNECTION_ALIAS(false,"id",SAGAssetType.APIGateway_JMS_Connection_Alias),
		JMS_TRIGGER(false, "id", SAGAssetType.APIGateway_JMS_Trigger),
		WEB_SERVICE_ENDPOINT_ALIAS(false,"id",SAGAssetType.APIGateway_Web_Service_Endpoint_Alias),
		ACCESS_CONTROL_LIST(false,"id", SAGAssetType.APIGateway_AccessControlList),
		RULE(false,"id", SAGAssetType.APIGateway_Rule),
		/**
		 * Has an id field and a repository but no asset type, so getType can never return it.
		 */
		MICROGATEWAY_GROUPS(false,"id",null),
		GATEWAY_SCOPE(false,"id",SAGAssetType.APIGateway_GatewayScope),
		
		/**
		 * From here on every constant passes a null asset type, so getType never resolves one.
		 * Most also pass a null id field name; the exceptions are OAUTH2MATERIALIZEDTOKEN,
		 * QUOTA_USAGE and AUDIT_LOG.
		 */
		OAUTH2MATERIALIZEDTOKEN(false,"id",null),
		TRANSACTION_EVENTS(false,null,null),
		LIFECYCLE_EVENTS(false,null,null),
		POLICYVIOLATION_EVENTS(false,null,null),
		MONITOR_EVENTS(false,null,null),
		ERROR_EVENTS(false,null,null),
		THREATPROTECTION_EVENTS(false,null,null),
		PERFORMANCE_METRICS(false,null,null),
		QUOTA_USAGE(false,"policyActionKey",null),
		/**
		 * The only constant that, after init(), has neither a repository entry nor an IS lookup,
		 * so getGatewayRepository and getISAssetImpl both return null for it.
		 */
		DASHBOARD(false,null,null),
		AUDIT_LOG(false,"id",null), 
		REQUEST_RESPONSE_TRACE_SPANS(false,null,null),
		APPLICATION_LOG(false,null,null),
		MEDIATOR_TRACE_SPANS(false,null,null),
		SERVER_LOG_TRACE_SPANS(false,null,null);
		/**
		 * Set once by the constructor and never changed, since no setter exists, so each value is
		 * fixed per constant.
		 */
		private boolean ISType;
		private String idFieldName;
		/**
		 * Holds the string from getImplType() of the passed SAGAssetType, not the enum value
		 * itself. It stays null when the argument is null.
		 */
		private String sagAssetType;

		/**
		 * The null check keeps getImplType() from being called on a missing asset type; without
		 * it, every constant passing null would throw during enum initialisation.
		 */
		TYPES(boolean b, String idName, SAGAssetType sagAssetType) {
			ISType = b;
			idFieldName = idName;
			if (null!=sagAssetType) {
				this.sagAssetType = sagAssetType.getImplType();
			}
		}

		/**
		 * Returns an empty string for USER and GROUP and null for most event constants, so callers
		 * must handle both cases before using the result as a field name.
		 */
		public String getIdFieldName() {
			return idFieldName;
		}

		/**
		 * True only for USER, GROUP, LDAPGROUPS and CDSGROUPS, which are exactly the four keys
		 * init() puts into searchISAssetsHashMap.
		 */
		public boolean isISType() {
			return ISType;
		}

		/**
		 * Returns null for each constant built with a null asset type, including every constant
		 * from OAUTH2MATERIALIZEDTOKEN on.
		 */
		public String getSagAssetType() {
			return sagAssetType;
		}

		/**
		 * Scans constants in declaration order and compares the given string with each non-null
		 * asset-type string, ignoring case. Constant names are never compared, so a name
		 * isValidType accepts, such as DASHBOARD, still yields null here.
		 */
		public static TYPES getType(String type) {
			// Input the helper treats as null or empty returns null before any scan.
			if(CollectionUtils.eitherNullOrEmpty(type)) {
				return null;
			}
			// The null test runs before equalsIgnoreCase so constants without an asset type are
			// skipped instead of throwing. If two constants ever share an impl type, findFirst
			// returns the one declared earlier.
			return Arrays.stream(values()).filter(types -> types.sagAssetType != null

					&& types.sagAssetType.equalsIgnoreCase(type)).findFirst().orElse(null);

		}

		/**
		 * Lists eleven constants, covering the event and metric kinds, AUDIT_LOG, APPLICATION_LOG
		 * and the server-log and mediator trace spans. Each comparison calls equals on the
		 * constant, so a null argument returns false instead of throwing.
		 * REQUEST_RESPONSE_TRACE_SPANS, QUOTA_USAGE and DASHBOARD all get false.
		 */
		public static boolean isEventType(TYPES type) {
			if(TRANSACTION_EVENTS.equals(type)|| LIFECYCLE_EVENTS.equals(type)|| POLICYVIOLATION_EVENTS.equals(type)
					|| MONITOR_EVENTS.equals(type)|| ERROR_EVENTS.equals(type) || THREATPROTECTION_EVENTS.equals(type)
					|| PERFORMANCE_METRICS.equals(type) || AUDIT_LOG.equals(type) || APPLICATION_LOG.equals(type)
					|| SERVER_LOG_TRACE_SPANS.equals(type) || MEDIATOR_TRACE_SPANS.equals(type)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Filled by initSearchAPIGatewayAssetsMap and read by getGatewayRepository. EnumMap.get
	 * returns null both for a missing key and for a null key.
	 */
	private Map<TYPES, IGatewayElasticSearchRepository> gatewayRepositoryMap = new EnumMap<>(TYPES.class);
	private Map<TYPES,IBaseManager> gatewayManagerMap = new EnumMap<>(TYPES.class);

	/**
	 * Returns the manager stored for the type, or null when there is none or the type is null.
	 */
	public IBaseManager getGatewayManagerMap(TYPES type) {
		return gatewayManagerMap.get(type);
	}

	/**
	 * init() stores method references here, so IISAssetsSearch must be a functional interface
	 * whose single method fits listUsers and listGroups.
	 */
	private Map<TYPES, IISAssetsSearch> searchISAssetsHashMap = new EnumMap<>(TYPES.class);
	/**
	 * Like mandatoryFields, this is only exposed through its getter and setter; nothing in this
	 * class puts entries into it.
	 */
	private Map<TYPES, List<String>> defaultFields = new EnumMap<>(TYPES.class);
	private Map<TYPES, List<String>> mandatoryFields = new EnumMap<>(TYPES.class);

	/**
	 * Run it once injection is complete. Calling it again re-puts the same keys, so a repeat
	 * overwrites entries rather than duplicating them.
	 */
	public void init() {

		// The repository map is filled first, so if reading the IS search manager fails below,
		// gateway lookups still work.
		initSearchAPIGatewayAssetsMap();
		// The method references below capture this instance now. If it is null, the first put
		// throws NullPointerException at once rather than on a later search. The lookups also keep
		// using this instance even if searchManager later returns another.
		ISearchManager isSearchManager = searchManager.getIsSearchManager();
		searchISAssetsHashMap.put(TYPES.USER, isSearchManager::listUsers);
		// GROUP, LDAPGROUPS and CDSGROUPS all map to the same listGroups reference; this factory
		// makes no distinction between them.
		searchISAssetsHashMap.put(TYPES.GROUP, isSearchManager::listGroups);
		searchISAssetsHashMap.put(TYPES.LDAPGROUPS, isSearchManager::listGroups);
		searchISAssetsHashMap.put(TYPES.CDSGROUPS, isSearchManager::listGroups);


	}

	/**
	 * Copies the current field values into the map. A setter called afterwards changes only the
	 * field, so the map keeps the old reference until this runs again. A field that is still null
	 * is stored as a null value, which EnumMap allows, and getGatewayRepository then returns null
	 * for that type.
	 */
	private void initSearchAPIGatewayAssetsMap() {

		gatewayRepositoryMap.put(TYPES.API, apiRepository);
		gatewayRepositoryMap.put(TYPES.ALIAS, aliasRepository);
		gatewayRepositoryMap.put(TYPES.GROUPS, groupRepository);
		gatewayRepositoryMap.put(TYPES.ACCESSPROFILES, accessProfileRepository);
		gatewayRepositoryMap.put(TYPES.USERS, userRepository);
		gatewayRepositoryMap.put(TYPES.POLICY, policyRepository);
		gatewayRepositoryMap.put(TYPES.ASSERTION, assertionRepository);
		gatewayRepositoryMap.put(TYPES.APPLICATION, applicationRepository);
		gatewayRepositoryMap.put(TYPES.POLICY_ACTION, policyActionRepository);
		gatewayRepositoryMap.put(TYPES.PACKAGE, packageRepository);
		gatewayRepositoryMap.put(TYPES.PLAN, planRepository);
		gatewayRepositoryMap.put(TYPES.ADMINISTRATOR_SETTING, configurationRepository);
		gatewayRepositoryMap.put(TYPES.PORTAL_GATEWAY, portalGatewayRepository);
		// Uses the bean qualified as scopeRepository; the other OAuth2Repository bean is
		// registered under OAUTH2MATERIALIZEDTOKEN below.
		gatewayRepositoryMap.put(TYPES.OAUTH2_SCOPE_DATA, oAuth2Repository);
		gatewayRepositoryMap.put(TYPES.SUBSCRIPTION, subscriptionRepository);
		gatewayRepositoryMap.put(TYPES.API_DOCUMENT, apiDocumentsRepository);
		gatewayRepositoryMap.put(TYPES.APPROVAL_CONFIGURATION, approvalConfigRepository);
		gatewayRepositoryMap.put(TYPES.OUTBOUND_PROXY, outboundProxySettingsRepository);
		gatewayRepositoryMap.put(TYPES.URL_ALIAS, urlAliasesRepository);
		gatewayRepositoryMap.put(TYPES.KEYSTORE, keyStoreRepository);
		gatewayRepositoryMap.put(TYPES.TRUSTSTORE, trustStoreRepository);
		gatewayRepositoryMap.put(TYPES.KERBEROS_SETTING, kerberossettingsRepository);
		gatewayRepositoryMap.put(TYPES.JNDI_PROVIDER_ALIAS, jndiSettingsRepository);
		gatewayRepositoryMap.put(TYPES.JMS_CONNECTION_ALIAS, jmsSettingsRepository);
		gatewayRepositoryMap.put(TYPES.JMS_TRIGGER, jmsTriggerRepository);
		gatewayRepositoryMap.put(TYPES.WEB_SERVICE_ENDPOINT_ALIAS, jmsWebserviceEndpointRepository);
	    gatewayRepositoryMap.put(TYPES.MICROGATEWAY_GROUPS, microGatewayRegistrationInfoRepository);
		gatewayRepositoryMap.put(TYPES.ACCESS_CONTROL_LIST, accessControlListRepository);
		gatewayRepositoryMap.put(TYPES.RULE, ruleRepository);
		gatewayRepositoryMap.put(TYPES.PROXY_BYPASS,proxyBypassRepository);
		gatewayRepositoryMap.put(TYPES.GATEWAY_SCOPE, gatewayScopeRepository);
		gatewayRepositoryMap.put(TYPES.OAUTH2MATERIALIZEDTOKEN, materializedTokenRepository);
		gatewayRepositoryMap.put(TYPES.TRANSACTION_EVENTS, transactionEventRepository);
		gatewayRepositoryMap.put(TYPES.LIFECYCLE_EVENTS, lifecycleEventRepository);
		gatewayRepositoryMap.put(TYPES.POLICYVIOLATION_EVENTS, policyViolationEventRepository);
		gatewayRepositoryMap.put(TYPES.MONITOR_EVENTS, monitorEventRepository);
		gatewayRepositoryMap.put(TYPES.ERROR_EVENTS, errorEventRepository);
		// Threat-protection events come from the repository named for EG violation events.
		gatewayRepositoryMap.put(TYPES.THREATPROTECTION_EVENTS, egViolationEventRepository);
		gatewayRepositoryMap.put(TYPES.PERFORMANCE_METRICS, performanceMetricsRepository);
		gatewayRepositoryMap.put(TYPES.QUOTA_USAGE, quotaAccumulatorRepository);
		gatewayRepositoryMap.put(TYPES.AUDIT_LOG, gatewayAuditlogRepository);
		gatewayRepositoryMap.put(TYPES.APPLICATION_LOG, applicationlogRepository);
		gatewayRepositoryMap.put(TYPES.MEDIATOR_TRACE_SPANS, mediatorTraceSpanRepository);
		gatewayRepositoryMap.put(TYPES.SERVER_LOG_TRACE_SPANS, serverLogTraceSpanRepository);
		// Registered like the other trace spans, though isEventType returns false for this type.
		gatewayRepositoryMap.put(TYPES.REQUEST_RESPONSE_TRACE_SPANS, requestResponseTraceSpanRepository);
	}

	/**
	 * Returns null before init(), for the null type, and for every type other than USER, GROUP,
	 * LDAPGROUPS and CDSGROUPS.
	 */
	public IISAssetsSearch getISAssetImpl(TYPES type) {
		return searchISAssetsHashMap.get(type);
	}

	/**
	 * Upper-cases the input and asks valueOf for a constant with that exact name. For example,
	 * policy_action becomes POLICY_ACTION and is valid, while policy-action is not.
	 */
	public boolean isValidType(String type) {
		try {
			TYPES.valueOf(type.toUpperCase());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public AliasRepository getAliasRepository() {
		return aliasRepository;
	}

	/**
	 * Like every repository setter here, this replaces only the field; getGatewayRepository keeps
	 * returning the reference taken at the last init() until init() is called again.
	 */
	public void setAliasRepository(AliasRepository aliasRepository) {
		this.aliasRepository = aliasRepository;
	}

	public GatewayAPIRepository getApiRepository() {
		return apiRepository;
	}

	public void setApiRepository(GatewayAPIRepository apiRepository) {
		this.apiRepository = apiRepository;
	}

	public ApplicationRepository getApplicationRepository() {
		return applicationRepository;
	}

	public void setApplicationRepository(ApplicationRepository applicationRepository) {
		this.applicationRepository = applicationRepository;
	}

	public AssertionRepository getAssertionRepository() {
		return assertionRepository;
	}

	public void setAssertionRepository(AssertionRepository assertionRepository) {
		this.assertionRepository = assertionRepository;
	}

	public PolicyRepository getPolicyRepository() {
		return policyRepository;
	}

	public void setPolicyRepository(PolicyRepository policyRepository) {
		this.policyRepository = policyRepository;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	/**
	 * The user and group lookups bound in init() keep the old manager's IS search manager until
	 * init() runs again.
	 */
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public Map<TYPES, List<String>> getDefaultFields() {
		return defaultFields;
	}

	/**
	 * Replaces the whole map reference; passing null makes getDefaultFields return null.
	 */
	public void setDefaultFields(Map<TYPES, List<String>> defaultFields) {
		this.defaultFields = defaultFields;
	}

	public PlanRepository getPlanRepository() {
		return planRepository;
	}

	public void setPlanRepository(PlanRepository planRepository) {
		this.planRepository = planRepository;
	}

	public PackageRepository getPackageRepository() {
		return packageRepository;
	}

	public void setPackageRepository(PackageRepository packageRepository) {
		this.packageRepository = packageRepository;
	}

	public ApprovalConfigRepository getApprovalConfigRepository() {
		return approvalConfigRepository;
	}

	public void setApprovalConfigRepository(ApprovalConfigRepository approvalConfigRepository) {
		this.approvalConfigRepository = approvalConfigRepository;
	}

	public PortalGatewayRepository getPortalGatewayRepository() {
		return portalGatewayRepository;
	}

	public void setPortalGatewayRepository(PortalGatewayRepository portalGatewayRepository) {
		this.portalGatewayRepository = portalGatewayRepository;
	}

	public PolicyActionRepository getPolicyActionRepository() {
		return policyActionRepository;
	}

	public void setPolicyActionRepository(PolicyActionRepository policyActionRepository) {
		this.policyActionRepository = policyActionRepository;
	}

	public APIDocumentsRepository getApiDocumentsRepository() {
		return apiDocumentsRepository;
	}

	public void setApiDocumentsRepository(APIDocumentsRepository apiDocumentsRepository) {
		this.apiDocumentsRepository = apiDocumentsRepository;
	}

	public ConfigurationRepository getConfigurationRepository() {
		return configurationRepository;
	}

	public void setConfigurationRepository(ConfigurationRepository configurationRepository) {
		this.configurationRepository = configurationRepository;
	}

	/**
	 * Returns the bean qualified as scopeRepository, the one registered under OAUTH2_SCOPE_DATA.
	 */
	public OAuth2Repository getoAuth2Repository() {
		return oAuth2Repository;
	}
	
	/**
	 * Returns the bean qualified as materializedTokenRepository, the one registered under
	 * OAUTH2MATERIALIZEDTOKEN.
	 */
	public OAuth2Repository getMaterializedTokenRepository() {
		return materializedTokenRepository;
	}
	public void setSubscriptionRepository(SubscriptionRepository subscriptionRepository) {
		this.subscriptionRepository = subscriptionRepository;
	}

	public SubscriptionRepository getSubscriptionRepository() {
		return this.subscriptionRepository;
	}

	/**
	 * Changes only the field; OAUTH2_SCOPE_DATA keeps its old entry in the repository map until
	 * init() runs again.
	 */
	public void setoAuth2Repository(OAuth2Repository oAuth2Repository) {
		this.oAuth2Repository = oAuth2Repository;
	}
	
	public void setMaterializedTokenRepository(OAuth2Repository materializedTokenRepository) {
		this.materializedTokenRepository = materializedTokenRepository;
	}

	public Map<TYPES, IISAssetsSearch> getSearchISAssetsHashMap() {
		return searchISAssetsHashMap;
	}

	/**
	 * Replaces the map read by getISAssetImpl. A later init() writes its four entries into the new
	 * map, and a null argument makes both init() and getISAssetImpl throw NullPointerException.
	 */
	public void setSearchISAssetsHashMap(Map<TYPES, IISAssetsSearch> searchISAssetsHashMap) {
		this.searchISAssetsHashMap = searchISAssetsHashMap;
	}

	public UserRepository getUserRepository() {
		return userRepository;
	}

	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
	}

	public GroupRepository getGroupRepository() {
		return groupRepository;
	}

	public void setGroupRepository(GroupRepository groupRepository) {
		this.groupRepository = groupRepository;
	}

	public AccessProfileRepository getAccessProfileRepository() {
		return accessProfileRepository;
	}
	
	public RuleRepository getRuleRepository() {
		return ruleRepository;
	}

	public void setRuleRepository(RuleRepository ruleRepository) {
		this.ruleRepository = ruleRepository;
	}

	public GatewayScopeRepository getGatewayScopeRepository() {
		return gatewayScopeRepository;
	}

	public void setGatewayScopeRepository(GatewayScopeRepository gatewayScopeRepository) {
		this.gatewayScopeRepository = gatewayScopeRepository;
	}

	public void setAccessProfileRepository(AccessProfileRepository accessProfileRepository) {
		this.accessProfileRepository = accessProfileRepository;
	}

	public AccessControlListRepository getAccessControlListRepository() {
		return accessControlListRepository;
	}

	public void setAccessControlListRepository(AccessControlListRepository accessControlListRepository) {
		this.accessControlListRepository = accessControlListRepository;
	}

	/**
	 * Returns the store registered under PROXY_BYPASS, whose record id is entityId.
	 */
	public ProxyBypassRepository getProxyBypassRepository() { return proxyBypassRepository; }

	public void setProxyBypassRepository(ProxyBypassRepository proxyBypassRepository) {
		this.proxyBypassRepository = proxyBypassRepository;
	}

	public OutboundProxySettingsRepository getOutboundProxySettingsRepository() {
		return outboundProxySettingsRepository;
	}

	public void setOutboundProxySettingsRepository(OutboundProxySettingsRepository outboundProxySettingsRepository) {
		this.outboundProxySettingsRepository = outboundProxySettingsRepository;
	}
	
	public URLAlaisesRepository getUrlAliasesRepository() {
		return urlAliasesRepository;
	}

	public void setUrlAliasesRepository(URLAlaisesRepository urlAliasesRepository) {
		this.urlAliasesRepository = urlAliasesRepository;
	}

	public KeyStoreRepository getKeyStoreRepository() {
		return keyStoreRepository;
	}

	public void setKeyStoreRepository(KeyStoreRepository keyStoreRepository) {
		this.keyStoreRepository = keyStoreRepository;
	}
	public TrustStoreRepository getTrustStoreRepository() {
		return trustStoreRepository;
	}

	public void setTrustStoreRepository(TrustStoreRepository trustStoreRepository) {
		this.trustStoreRepository = trustStoreRepository;
	}

	public KerberossettingsRepository getKerberossettingsRepository() {
		return kerberossettingsRepository;
	}

	public void setKerberossettingsRepository(KerberossettingsRepository kerberossettingsRepository) {
		this.kerberossettingsRepository = kerberossettingsRepository;
	}
	public JNDISettingsRepository getJndiSettingsRepository() {
		return jndiSettingsRepository;
	}

	public void setJndiSettingsRepository(JNDISettingsRepository jndiSettingsRepository) {
		this.jndiSettingsRepository = jndiSettingsRepository;
	}

	public JMSSettingsRepository getJmsSettingsRepository() {
		return jmsSettingsRepository;
	}

	public void setJmsSettingsRepository(JMSSettingsRepository jmsSettingsRepository) {
		this.jmsSettingsRepository = jmsSettingsRepository;
	}

	public JMSTriggerRepository getJmsTriggerRepository() {
		return jmsTriggerRepository;
	}

	public void setJmsTriggerRepository(JMSTriggerRepository jmsTriggerRepository) {
		this.jmsTriggerRepository = jmsTriggerRepository;
	}

	/**
	 * Returns the WebserviceEndpointAliasRepository registered under WEB_SERVICE_ENDPOINT_ALIAS.
	 */
	public WebserviceEndpointAliasRepository getJmsWebserviceEndpointRepository() {
		return jmsWebserviceEndpointRepository;
	}

	public void setJmsWebserviceEndpointRepository(WebserviceEndpointAliasRepository jmsWebserviceEndpointRepository) {
		this.jmsWebserviceEndpointRepository = jmsWebserviceEndpointRepository;
	}

	public TransactionEventRepository getTransactionEventRepository() {
		return transactionEventRepository;
	}

	public void setTransactionEventRepository(TransactionEventRepository transactionEventRepository) {
		this.transactionEventRepository = transactionEventRepository;
	}

	public LifecycleEventRepository getLifecycleEventRepository() {
		return lifecycleEventRepository;
	}

	public void setLifecycleEventRepository(LifecycleEventRepository lifecycleEventRepository) {
		this.lifecycleEventRepository = lifecycleEventRepository;
	}

	public PolicyViolationEventRepository getPolicyViolationEventRepository() {
		return policyViolationEventRepository;
	}

	public void setPolicyViolationEventRepository(PolicyViolationEventRepository policyViolationEventRepository) {
		this.policyViolationEventRepository = policyViolationEventRepository;
	}

	public MonitorEventRepository getMonitorEventRepository() {
		return monitorEventRepository;
	}

	public void setMonitorEventRepository(MonitorEventRepository monitorEventRepository) {
		this.monitorEventRepository = monitorEventRepository;
	}

	public ErrorEventRepository getErrorEventRepository() {
		return errorEventRepository;
	}

	public void setErrorEventRepository(ErrorEventRepository errorEventRepository) {
		this.errorEventRepository = errorEventRepository;
	}

	/**
	 * Returns the store registered under THREATPROTECTION_EVENTS.
	 */
	public EGViolationEventRepository getEgViolationEventRepository() {
		return egViolationEventRepository;
	}

	public void setEgViolationEventRepository(EGViolationEventRepository egViolationEventRepository) {
		this.egViolationEventRepository = egViolationEventRepository;
	}

	public PerformanceMetricsRepository getPerformanceMetricsRepository() {
		return performanceMetricsRepository;
	}

	public void setPerformanceMetricsRepository(PerformanceMetricsRepository performanceMetricsRepository) {
		this.performanceMetricsRepository = performanceMetricsRepository;
	}

	/**
	 * Returns the stored reference typed only as IGatewayElasticSearchRepository. It is null for
	 * USER, GROUP, LDAPGROUPS, CDSGROUPS, DASHBOARD and a null type, and for every type before
	 * init().
	 */
	public IGatewayElasticSearchRepository getGatewayRepository(TYPES type) {
		return gatewayRepositoryMap.get(type);
	}
}
