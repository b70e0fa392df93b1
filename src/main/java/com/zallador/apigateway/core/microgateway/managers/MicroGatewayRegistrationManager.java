/*
 * Keeps a store of microgateway registration records, each tied by an assets hash value to a
 * stored assets record that lists its APIs, and exposes lookups over that store by pool name, host
 * and port, or hash value. Registering replaces any equal existing record, stamps it, stores it
 * and then hands it to a proxy redeploy helper. Deleting removes the record, may redeploy, and
 * drops the assets record once no remaining registration references its hash. API endpoints are
 * found by asking each configured service registry for instances and keeping only host:port pairs
 * that match a stored registration. The persistent handler must be set before any call, since
 * every method reaches the repositories through it.
 */
package com.zallador.apigateway.core.microgateway.managers;

import com.zallador.apigateway.api.model.APIResponse.ResponseStatus;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.alias.ServiceRegistryType;
import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayAssets;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.persistence.handlers.microgateway.MicroGatewayPersistentHandler;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.EndpointUtils;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.IServiceRegistryManager;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * MicroGatewayRegistrationManager - An implementation for a centralized registry management
 * NOTE: This gives the details of which APIs are deployed in which microgateways
 * 
 */	
public class MicroGatewayRegistrationManager implements IMicroGatewayRegistrationManager {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(MicroGatewayRegistrationManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final ILogger logger = LOG_RES.logger();	
	/**
	 * Set through the setter before use; every repository access dereferences it, so an unset
	 * handler fails with a NullPointerException on the first call.
	 */
	private MicroGatewayPersistentHandler microGatewayPersistentHandler;
	/**
	 * Field name used as the filter key for pool-name queries against the registration repository.
	 */
	public static final String MICRO_GW_POOL_NAME = "microGatewayPoolName";
	/**
	 * Field name used as the filter key for hash-value queries; it also names where a registration
	 * points at its assets record.
	 */
	public static final String MICRO_GW_ASSETS_HASH_VAL = "microGatewayAssetsHashVal";

	public MicroGatewayPersistentHandler getMicroGatewayPersistentHandler() {
		return microGatewayPersistentHandler;
	}

	public void setMicroGatewayPersistentHandler(MicroGatewayPersistentHandler microGatewayPersistentHandler) {
		this.microGatewayPersistentHandler = microGatewayPersistentHandler;
	}

	public MicroGatewayRegistrationInfo createMicroGatewayRegistrationInfo(MicroGatewayRegistrationInfo microGatewayRegistrationInfo) throws Exception {
		trace("createMicroGatewayRegistrationInfo: " + microGatewayRegistrationInfo);

		// Matching uses the record's own equals, so a re-registration replaces the old record
		// instead of adding a duplicate; the old one is removed before the new one is indexed.
		MicroGatewayRegistrationInfo alreadyExisting = getAlreadyExisting(microGatewayRegistrationInfo);
		if (alreadyExisting != null)
			getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().delete(alreadyExisting.getId());

		// Registration date and timestamp are set here, overwriting whatever the caller supplied.
		microGatewayRegistrationInfo.setRegistrationDate(CommonUtils.getFormattedDate());
		microGatewayRegistrationInfo.setTimeStamp();
		
		getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().index(microGatewayRegistrationInfo, true);
		// Runs only after the record has been indexed, and passes the newly stored record to a
		// fresh redeploy helper.
		checkProxyRedeployment(microGatewayRegistrationInfo);
		return microGatewayRegistrationInfo;
	}

	public void updateMicroGatewayRegistrationInfo(MicroGatewayRegistrationInfo microGatewayRegistrationInfo) throws Exception {
		trace("updateMicroGatewayRegistrationInfo: " + microGatewayRegistrationInfo);
		// Writes the record as given; unlike refresh, it does not touch the timestamp.
		getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().update(microGatewayRegistrationInfo);
	}	
	
	/**
	 * Re-stamps and writes back each record one at a time, so an exception partway through leaves
	 * the earlier records already updated.
	 */
	public void refreshMicroGatewayRegistrationInfos() throws Exception {
		List<MicroGatewayRegistrationInfo> infos = getAllMicroGatewayRegistrationInfoObjects();
		for (MicroGatewayRegistrationInfo info : infos) {
			info.setTimeStamp();
			updateMicroGatewayRegistrationInfo(info);
		}			
	}
	
	public void checkAndCleanupInactiveMicroGateways() throws Exception {
		//Collect the inactive microgateways for each assets hash value...
		Map<String, List<MicroGatewayRegistrationInfo>> inactiveMicrogatewaysMap = new HashMap<String, List<MicroGatewayRegistrationInfo>>();
		List<MicroGatewayRegistrationInfo> infos = getAllMicroGatewayRegistrationInfoObjects();
		for (MicroGatewayRegistrationInfo info : infos) {
			if (info.isInactive()) {
				// Records with no hash value are grouped under the empty-string key, so all of
				// them form one group and are deleted together.
				String assetHashVal = info.getMicroGatewayAssetsHashVal() != null ? info.getMicroGatewayAssetsHashVal(): "";
				List<MicroGatewayRegistrationInfo> list = inactiveMicrogatewaysMap.get(assetHashVal);
				if (list == null)
					list = new ArrayList<MicroGatewayRegistrationInfo>();
				list.add(info);
				inactiveMicrogatewaysMap.put(assetHashVal, list);
			}
		}

		trace("checkAndCleanupInactiveMicroGateways: " + inactiveMicrogatewaysMap);
		//For those assets, clean them out, and on the last one redeploy the now 'latest' set of configurations
		Set<Entry<String, List<MicroGatewayRegistrationInfo>>> entries = inactiveMicrogatewaysMap.entrySet();
		// Each hash group is deleted on its own, so every group triggers exactly one redeploy, on
		// its last member.
		for (Entry<String, List<MicroGatewayRegistrationInfo>> entry : entries)
			deleteRegistrations(entry.getValue());
	}

	/**
	 * Passes the redeploy flag only for the final element. For three records, i=0 and i=1 give
	 * false and i=2 gives true (3 == 2 + 1). An empty list makes no calls, and the returned
	 * statuses are ignored.
	 */
	private void deleteRegistrations(List<MicroGatewayRegistrationInfo> infos) {
		int total = infos.size();
		for (int i = 0; i < total; i++) {
			MicroGatewayRegistrationInfo inactiveMicrogateway = infos.get(i);
			deleteMicroGatewayRegistrationInfo(inactiveMicrogateway.getId(), total == (i + 1));
		}
	}

	/**
	 * Loads every registration and scans them in order, returning the first one equal to the given
	 * record, or null when none matches.
	 */
	private MicroGatewayRegistrationInfo getAlreadyExisting(MicroGatewayRegistrationInfo currentInfo) throws Exception {
		List<MicroGatewayRegistrationInfo> infos = getAllMicroGatewayRegistrationInfoObjects();
		for (MicroGatewayRegistrationInfo info : infos) {
			if (info.equals(currentInfo))
				return info;
		}
		return null;
	}
	
	private void checkProxyRedeployment(MicroGatewayRegistrationInfo microGatewayRegistrationInfo) {
		// Passes this manager to the helper, which is constructed anew on each call.
		MicroGatewayProxyDeploy md = new MicroGatewayProxyDeploy(this);
		md.redeploy(microGatewayRegistrationInfo);
	}

	public void createMicroGatewayAssets(MicroGatewayAssets microGatewayAssets) throws Exception {
		// The id is the object's hashCode as a decimal string, so a hashCode of -42 gives the id
		// "-42". Registrations refer to assets by this value through their assets hash value.
		microGatewayAssets.setId(String.valueOf(microGatewayAssets.hashCode()));
		getMicroGatewayPersistentHandler().getMicroGatewayAssetsRepository().index(microGatewayAssets, true);
	}

	@Override
	public MicroGatewayAssets getMicroGatewayAssets(String id) throws Exception {
		return getMicroGatewayPersistentHandler().getMicroGatewayAssetsRepository().findOne(id);
	}

	/**
	 * Returns null when no record has that id. A record without a hash value comes back with no
	 * assets attached.
	 */
	public MicroGatewayRegistrationInfo getMicroGatewayRegistrationInfo(String id) throws Exception {
		MicroGatewayRegistrationInfo microGatewayRegistrationInfo = getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().findOne(id);
		if(microGatewayRegistrationInfo!=null && microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal()!=null) {
			microGatewayRegistrationInfo.setAssets(getMicroGatewayAssets(microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal()));
		}
		return microGatewayRegistrationInfo;
	}

	public List<MicroGatewayRegistrationInfo> getAllMicroGatewayRegistrationInfoObjects() throws DataStoreException {
		return getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().findAll();
	}

	/**
	 * Any runtime exception, including one raised by a null argument, is swallowed, and the
	 * returned status is discarded.
	 */
	public void deleteMicroGatewayRegistration(MicroGatewayRegistrationInfo microGatewayRegistrationInfo) {
		try {
			deleteMicroGatewayRegistrationInfo(microGatewayRegistrationInfo.getId());
		} catch (RuntimeException ex) {
			// ignored
		}
	}

	/**
	 * Always redeploys after the delete.
	 */
	public ResponseStatus deleteMicroGatewayRegistrationInfo(String id) throws DataStoreException  {
		return deleteMicroGatewayRegistrationInfo(id, true);
	}

	/**
	 * Returns NOT_FOUND for an unknown id, ERROR if the repository delete throws, PARTIAL_SUCCESS
	 * if the registration is gone but its assets record could not be deleted, and SUCCESS
	 * otherwise.
	 */
	public ResponseStatus deleteMicroGatewayRegistrationInfo(String id, boolean doReploy) throws DataStoreException {
		trace("deleteMicroGatewayRegistrationInfo: " + id);
		MicroGatewayRegistrationInfo microGatewayRegistrationInfo = getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().findOne(id);
		if (microGatewayRegistrationInfo == null)
			return ResponseStatus.NOT_FOUND;
		
		try {
			getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().delete(id);
		} catch (RuntimeException ex) {
			// An ERROR return happens before any redeploy or assets cleanup, so neither runs when
			// the record itself could not be removed.
			logger.warnString("deleteMicroGatewayRegistrationInfo, unexpected exception; " + ex);
			return ResponseStatus.ERROR;	
		}
		
		// The redeploy receives the record as it was read before the delete.
		if (doReploy) //Set to false if caller already deals with the redeployment
			checkProxyRedeployment(microGatewayRegistrationInfo);

		// Validating if the same assets are deployed in other microgateway(s)
		// If not available, deleting that particular
		// microgateway assetshashvalue from MicroGatewayAssetsRepository
		if (StringUtils.isNotEmpty(microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal())) {
			// Queried after the delete, so the removed record is no longer counted; an empty
			// result means no other registration still uses these assets.
			List<MicroGatewayRegistrationInfo> microGatewayRegistrationInfoList = getMicroGatewaysRegistrationInfoObjectsBasedOnAssetsHashVal(microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal());
			// A null result leaves the assets record in place; only an empty list triggers its
			// removal.
			if (microGatewayRegistrationInfoList != null && microGatewayRegistrationInfoList.isEmpty()) {
				trace("deleteMicroGatewayRegistrationInfo: Deleting Micro Gateway Assets with ID: " + microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal());
				try {
					deleteMicroGatewayAssets(microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal());
				} catch (DataStoreException e) {
					return ResponseStatus.PARTIAL_SUCCESS;
				}
			}
		}

	    return ResponseStatus.SUCCESS;
	}
	
	/**
	 * @param id - MicroGatewayAssets Id
	 * @throws DataStoreException 
	 */
	public void deleteMicroGatewayAssets(String id) throws DataStoreException {
		getMicroGatewayPersistentHandler().getMicroGatewayAssetsRepository().delete(id);
	}
	
	/**
	 * @return microGWPoolNames - Map having the microgateway poolnames, no of microgateways, no of apis per microgateway pool
	 */
	public Map<String,Map<String,String>> getAllMicroGatewaysPoolNames() {
		// Groups registrations by pool name. The TreeMap keeps the pools sorted by name, and each
		// value holds the string entries "microGWs", "apis" and "description".
		List<MicroGatewayRegistrationInfo> microGatewayRegistrationInfoList = getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().findAll();
		Map<String,Map<String,String>> microGWPoolNames = new TreeMap<String,Map<String,String>>(); 
		microGatewayRegistrationInfoList.stream().forEach(m -> {
			MicroGatewayRegistrationInfo  microGatewayRegistrationInfo = null;
			try {
				// Each record is reloaded by id so its assets are attached. A lookup that throws
				// leaves the variable null and the record is skipped.
				microGatewayRegistrationInfo = getMicroGatewayRegistrationInfo(m.getId());
			} catch (Exception e) {
				// ignored; the entry is skipped
			}
			if(microGatewayRegistrationInfo != null) {
				if (microGWPoolNames.get(microGatewayRegistrationInfo.getMicroGatewayPoolName()) != null){
				// The count is 0 when the record has no assets or its assets have no API array;
				// otherwise it is the array length.
				int apisCount = microGatewayRegistrationInfo.getAssets()!=null?microGatewayRegistrationInfo.getAssets().getApis()!=null?microGatewayRegistrationInfo.getAssets().getApis().length:0:0;
				// Adds this record's API count to the pool's running total, stored as a string.
				// For example, "3" plus 2 becomes "5".
				microGWPoolNames.compute(microGatewayRegistrationInfo.getMicroGatewayPoolName(),(k,v) -> {
					if(v.get("apis")!=null) {
						int c=Integer.parseInt(v.get("apis"))+apisCount;
						v.put("apis", String.valueOf(c));
					}
					return v;
				});
				}else {
					Map<String, String> groupObj = new HashMap<>();
					// The gateway count comes from a repository count for the pool on first sight
					// of that pool. The description is taken from whichever record of the pool is
					// seen first.
					groupObj.put("microGWs", String.valueOf(getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().getCountOfMicroGWs(microGatewayRegistrationInfo.getMicroGatewayPoolName())));
					groupObj.put("apis", String.valueOf(microGatewayRegistrationInfo.getAssets()!=null?microGatewayRegistrationInfo.getAssets().getApis()!=null?microGatewayRegistrationInfo.getAssets().getApis().length:0:0));
					groupObj.put("description", microGatewayRegistrationInfo.getMicroGatewayPoolDescription());
					microGWPoolNames.put(microGatewayRegistrationInfo.getMicroGatewayPoolName(),groupObj);
				}
			}
		});
		return microGWPoolNames;
	}
	
	/**
	 * @param microGatewayPoolName
	 * @return List of MicroGatewayRegistrationInfo details based on microGatewayPoolName
	 */
	public List<MicroGatewayRegistrationInfo> getMicroGatewaysRegistrationInfoObjectsBasedOnPoolName(String microGatewayPoolName) {
		HashMap<String, String> fields = new HashMap<>();
		fields.put(MicroGatewayRegistrationManager.MICRO_GW_POOL_NAME,microGatewayPoolName);
		// Filters on the pool-name field.
		return getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().getMicroGWsBasedOnPoolname(fields);
	}
	
	/**
	 * @param host - microgateway host
	 * @param portdetails - httpPort or httpsPort
	 * @param port - port number
	 * @return MicroGatewayRegistrationInfo containing microgatewayassetshashval , microgateway host and its httpport and httpsport
	 */
	public MicroGatewayRegistrationInfo getMicroGatewaysRegistrationInfoObjectsBasedOnHostAndPort(String host, String portdetails , String port) {
		// The port field name comes from the caller, for example "httpPort" or "httpsPort",
		// together with the host.
		HashMap<String, String> fields = new HashMap<>();
		fields.put("host", host);
		fields.put(portdetails, port);
		List<MicroGatewayRegistrationInfo> microGatewayRegistrationInfo = getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().byFilter(fields);
		// Only the first match is returned; the result is null when there is none.
		if(!microGatewayRegistrationInfo.isEmpty())
			return microGatewayRegistrationInfo.get(0);
		return null;
	}
	
	/**
	 * @param assetsHashVal - microgateway assetshashVal
	 * @return List of MicroGatewayRegistrationInfo details based on assetshashval
	 */
	public List<MicroGatewayRegistrationInfo> getMicroGatewaysRegistrationInfoObjectsBasedOnAssetsHashVal(String assetsHashVal) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put(MICRO_GW_ASSETS_HASH_VAL, assetsHashVal);
		// May contain the record just deleted only if the repository still holds it; callers rely
		// on an empty list meaning the hash is unused.
		List<MicroGatewayRegistrationInfo> microGatewayRegistrationInfo = getMicroGatewayPersistentHandler().getMicroGatewayRegistrationInfoRepository().byFilter(fields);
		return microGatewayRegistrationInfo;
	}
	
	/**
	 * @param apiId
	 * @return microGWAPIEndpoints - List of MicroGateway API endpoints
	 * @throws Exception if no API exists for the given API ID
	 */
	public List<String> getMicroGWEndpointsFromServiceRegistry(String apiId) throws Exception {
		// The registry manager, API manager and, later, the policy manager are looked up by bean
		// name on each call.
		IServiceRegistryManager serviceRegistryManager = (IServiceRegistryManager)BeanConfigUtil.getInstance().getBean("serviceRegistryManager");
		APIManager apiManager = (APIManager)BeanConfigUtil.getInstance().getBean("apiManager");
		List<String> microGWEndpoints = new ArrayList<String>();
		List<String> microGWAPIEndpoints = new ArrayList<String>();
		GatewayAPI api = apiManager.getApi(apiId);
		if(api != null) {
			// The API's display name is substituted into each registry's discovery path template.
			String serviceRegistryDisplayName = getServiceRegistryDisplayName(api);
			for(IServiceRegistry serviceRegistry : serviceRegistryManager.getAllServiceRegistries()) {
				ServiceRegistryModel model = serviceRegistry.getServiceRegistryModel();
				// The path is registry endpoint URI plus discovery path, built before the
				// empty-URI check that follows.
				String path = model.getEndpointURI() + model.getDiscoveryInfo().getPath();
				if(CollectionUtils.isEmpty(model.getEndpointURI()))
				{
				LOG_RES.logger().traceString("Endpoint URI is empty, hence skipping contacting the service registry");
				continue;
				}
				
				// Eureka paths fill "{app}" and Consul paths fill "{serviceName}"; other registry
				// types use the path unchanged.
				if (model.getServiceRegistryType().equals(ServiceRegistryType.EUREKA)) {
					path = path.replace("{app}", serviceRegistryDisplayName);
				} else if (model.getServiceRegistryType().equals(ServiceRegistryType.SERVICE_CONSUL)) {
					path = path.replace("{serviceName}", serviceRegistryDisplayName);
				}
				
				BaseEndpoint baseEndpoint = new DelegatorEndpoint();
				// The path serves as both key and value of the alias map, and the discovery HTTP
				// method is copied from the registry model.
				baseEndpoint.getAliasValuesMap().put(path, path);
				baseEndpoint.setHttpMethod(model.getDiscoveryInfo().getHttpMethod());
				
				List<String> endpoints = null;
				try {
					// A registry that fails discovery is logged at trace level and contributes no
					// endpoints; the loop moves on to the next one.
					endpoints = serviceRegistry.discoverEndpoint(baseEndpoint);
				} catch(Exception e) {
					LOG_RES.logger().traceString("Service registry is not up and running on: "+ model.getEndpointURI());
				}
				
				if(endpoints != null && !endpoints.isEmpty()) {
					microGWEndpoints.addAll(endpoints);
				}
			}
			
			if(!microGWEndpoints.isEmpty()) {
				for(String microGWDetails:microGWEndpoints) {
					// Protocols are read from the API's transport policy for each discovered
					// endpoint; a null result adds nothing for that endpoint.
					List<String> protocols = getAPIEnabledProtocols(api);
					if(protocols!=null) {
						// Each endpoint is split on ":" into host and port, so "mghost:9090" gives
						// host "mghost" and port "9090".
						String[] hostDetails = microGWDetails.split(":");
						if(protocols.contains("http")) {
							MicroGatewayRegistrationInfo microGatewayHttp = getMicroGatewaysRegistrationInfoObjectsBasedOnHostAndPort(hostDetails[0],"httpPort",hostDetails[1]);
							if(microGatewayHttp!=null) {
								String microGatewayBasepath = getBasepath(microGatewayHttp);
								microGWAPIEndpoints.add("http://" + microGWDetails + microGatewayBasepath + EndpointUtils.getApiEndpoint(api.getApiName(), api.getApiVersion(), null));
							}
						}
						if(protocols.contains("https")) {
							// The same check is made for https against httpsPort, so one endpoint
							// can yield both an http and an https URL.
							MicroGatewayRegistrationInfo microGatewayHttps = getMicroGatewaysRegistrationInfoObjectsBasedOnHostAndPort(hostDetails[0],"httpsPort",hostDetails[1]);
							if(microGatewayHttps!=null) {
								String microGatewayBasepath = getBasepath(microGatewayHttps);
								microGWAPIEndpoints.add("https://" + microGWDetails + microGatewayBasepath + EndpointUtils.getApiEndpoint(api.getApiName(), api.getApiVersion(), null));
							}
						}
					}
				}
			}
		} else {
			// An unknown API id raises an exception instead of returning an empty list.
			throw new Exception("API not found for the given API ID: " + apiId);
		}
		return microGWAPIEndpoints;
	}

	/**
	 * A null or empty base path falls back to "/gateway".
	 */
	private String getBasepath(MicroGatewayRegistrationInfo microGateway) {
		String microGatewayBasepath = microGateway.getMicroGatewayBasepath();
		if (StringUtils.isEmpty(microGatewayBasepath)) {
			return "/gateway";
		} else {
			return microGatewayBasepath;
		}
	}

	/**
	 * A non-empty display name from the API definition wins; otherwise the name is derived from
	 * the API's name and version.
	 */
	private String getServiceRegistryDisplayName(GatewayAPI api) {
		String apiName = api.getApiName();
		String apiVersion = api.getApiVersion();
		String serviceRegistryDisplayName =  api.getApiDefinition().getServiceRegistryDisplayName();
		return (serviceRegistryDisplayName != null && !serviceRegistryDisplayName.isEmpty())? serviceRegistryDisplayName : getServiceRegistryDisplayName(apiName,apiVersion);
	}

	/**
	 * Spaces become underscores and the version is appended, so "Order Service" with "1.0" gives
	 * "Order_Service_1.0".
	 */
	private String getServiceRegistryDisplayName(String apiName, String apiVersion) {
		String modifiedName= apiName.replaceAll(" ","_");
		return modifiedName+"_"+apiVersion;
	}
	
	/**
	 * Only the API's first policy is examined. The first enforcement stage whose key equals
	 * "transport", ignoring case, supplies the values of the first parameter of its first
	 * enforcement's policy action. The method returns null when no transport stage exists.
	 */
	private List<String> getAPIEnabledProtocols(GatewayAPI api){
		PolicyManager policyManager = (PolicyManager)BeanConfigUtil.getInstance().getBean("policyManager");
		Policy policy = policyManager.getPolicy(api.getPolicies().get(0));
		for(PolicyEnforcements policyEnforcement:policy.getPolicyEnforcements()) {
			if(policyEnforcement.getStageKey().equalsIgnoreCase("transport")) {
				return policyManager.getPolicyAction(policyEnforcement.getEnforcements().get(0).getEnforcementObjectId()).getParameters().get(0).getValues();
			}
		}
		return null;
	}

	/**
	 * Prefixes every trace message with the class name.
	 */
	private void trace(String s) { logger.traceString("MicroGatewayRegistrationManager." + s); }
}
