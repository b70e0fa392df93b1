/*
 * Manages gateway APIs for its callers. It reads them from the persistence handler or from the
 * "apiRepository" bean, builds their gateway endpoint URLs and their WSDL or OData downloads, and
 * drives create, update, new version, delete, activate and deactivate through a per-type
 * operations manager and the DefaultAPIGatewayEngine. When teamwork is enabled, most list queries
 * are narrowed to the ids of assets the current user may see, by ANDing an ids query with the real
 * filter. Lifecycle methods first check cluster synchronization, then let the operations manager
 * change the stored API, then hand the result to the engine, and record an audit event for success
 * or failure. The runtime service provider is injected through its setter and must be set before
 * any method that calls getService.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.APIResponseGatewayEndpoint;
import com.zallador.apigateway.api.model.APIWsdlParams;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.WsdlMode;
import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.soap.ImportDescriptor;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.api.model.soap.WSDLUpdateActions;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.handlers.scope.ScopeUtils;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.core.soap.SOAPModelImpl;
import com.zallador.apigateway.core.soap.WSDLReferences;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class APIManager implements IAPIManager, IBaseManager, ChangeOwnershipManager<BaseGatewayAPI> {

  /**
   * Engine instance shared by every APIManager; delayedDeploy,
   * undeployAllSoapServicesAndcleanISAssets, createNewVersion and changeOwnership's engine calls
   * go through getInstance, while the lifecycle methods call getInstance again locally.
   */
  protected static final APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();

  public final static String BEAN_NAME = "apiManager";
  public final static String ID = "id";
  public final static String API_DESCRIPTION = "apiDescription";

  /**
   * Source of runtime Service objects for getService, getGatewayEndPointList and
   * getGatewayEndPointUris. While it is unset those calls fail; in getGatewayEndPointList the
   * failure is caught and yields an empty list.
   */
  private IApiRuntimeManager runtimeServiceProvider;
  /**
   * Held only for its getter and setter; no method here reads it.
   */
  private IAssetManager isAssetManager;

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIManager.class,
      ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
  private static final LogUtils log = new LogUtils(APIManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
  private static final PGLogger logger = log.getLogger();
  /**
   * Fields loaded by the active-API scans in getAllActiveApis. Callers that need the full
   * definition, such as delayedDeploy, reload each API by id.
   */
  public static final String[] attrList = {"id", "apiName", "apiDescription", "apiVersion", "isActive", "type", "systemVersion"};

  
  /**
   * Injected by setter and exposed by getter; none of the methods here notify these listeners.
   */
  private List<GatewayEventListener<GatewayAPI>> listeners;

  public List<GatewayEventListener<GatewayAPI>> getListeners() {
    return listeners;
  }

  public Service getService(String serviceKey, ServiceType type) {
    // Delegates to the injected runtime provider. The result may be null when the API has no
    // runtime service, which the callers below check.
    return runtimeServiceProvider.getService(serviceKey, type);
  }

  public Service getService(GatewayAPI api) {
    // The stored type string is upper-cased before conversion, so "soap" and "SOAP" resolve to the
    // same ServiceType.
    return getService(api.getId(), ServiceType.fromString(api.getType().toUpperCase()));
  }

  public PersistenceHandler.GatewayPersistenceHandler<String, BaseGatewayAPI> getPersistenceHandler() {
    return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.APIS);
  }

  @Override
  public GatewayAPI getApi(String apiId) {
    // Returns null for an unknown id; getApis and getScopesForAPI test for that.
    GatewayAPI api = getPersistenceHandler().getEntity(apiId);
    logger.traceString(() -> "getApi(): api " + apiId + ": " + api);
    return api;
  }

  public Collection<APIResponse> getApis(String[] apiIds) {
    Collection<APIResponse> responses = new ArrayList<>();
    // Builds one response per requested id, in input order, so a missing id yields a NOT_FOUND
    // entry instead of shortening the result.
    for (String id : apiIds) {
      APIResponse response = new APIResponse();
      GatewayAPI gatewayApi = getApi(id);
      if (gatewayApi != null) {
        // The response carries only the subset returned by fetchRequiredAPIAttributes, not the
        // full stored definition.
        GatewayAPI destApi = gatewayApi.fetchRequiredAPIAttributes();
        response.setApi(destApi);
        response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
        List<Team> teamList = TeamUtils.getTeamsForAssetId(gatewayApi);
        // The stored team list replaces the response's teams only when both the stored list and
        // the response's current team list are non-empty; otherwise the response keeps what it
        // had.
        if (CollectionUtils.neitherNullNorEmpty(teamList) && CollectionUtils.neitherNullNorEmpty(response.getTeams())) {
          response.getTeams().clear();
          response.getTeams().addAll(teamList);
        }
      } else {
        response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
        response.setErrorReason("Api with ID " + id + "does not exists");
      }
      responses.add(response);
    }
    return responses;
  }

  /**
   * fetches all apis in the datastore based on the ownership of the user
   */
  public Collection<BaseGatewayAPI> getAllApis() {
    Collection<BaseGatewayAPI> baseGatewayAPIS;
    // With teamwork on, only the assets visible to the current user are fetched by id through the
    // repository bean. With it off, every stored API is returned.
    if (TeamUtils.isTeamWorkEnabled()) {
      Set<String> assets = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APIS, null);
      GatewayQuery.RootQuery rootQuery = GatewayQueryHelper.buildGetQueryByIds(new ArrayList<>(assets));
      IGatewayRepository repository = (IGatewayRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
      baseGatewayAPIS = repository.findRecords(rootQuery);
    } else {
      baseGatewayAPIS = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }
    return baseGatewayAPIS;
  }

  @Override
  public List<String> getAllAPIIds() {
    // Only four fields are loaded because only the id is kept; a null or empty result becomes an
    // immutable empty list.
    GatewayQuery.RootQuery<BaseGatewayAPI> query = new GatewayQuery.RootQuery.RootQueryBuilder()
      .withQuery(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build())
      .withIncludedFields(new String[] {"id", "apiName", "type", "apiVersion"})
      .build();
    List<BaseGatewayAPI> allByQuery = getPersistenceHandler().getAllByQuery(query);
    if (CollectionUtils.eitherNullOrEmpty(allByQuery)) {
      return Collections.emptyList();
    }
    return allByQuery.stream().map(BaseGatewayAPI::getId).collect(Collectors.toList());
  }

  /**
   * @return all apis irrespective of ownership.
   */
  public Collection<BaseGatewayAPI> getAllApisFromAllTeams() {
    // Unlike getAllApis(), no team filter is applied, so every stored API is returned.
    return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
  }

  public List<BaseGatewayAPI> getAPIPrecisely(Set<String> apiIds, String... includeFields) {
    // One query loads the listed fields for all APIs (from 0, size -1), and ids are then filtered
    // in memory. The cost therefore follows the total number of APIs rather than the size of
    // apiIds, and ids that are not stored are simply absent from the result.
    List<BaseGatewayAPI> apis = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.getQueryForSpecificFields(includeFields, 0, -1));
    return apis.stream().filter(api -> apiIds.contains(api.getId())).collect(Collectors.toList());
  }

  public Collection<BaseGatewayAPI> getAllApis(String[] filters) {
    Collection<BaseGatewayAPI> baseGatewayAPIS;
    if (TeamUtils.isTeamWorkEnabled()) {
      // The AND pairs the user's visible ids with a match-all child, so the only real restriction
      // is the id list; only the requested fields are included.
      GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<BaseGatewayAPI>, BaseGatewayAPI> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery());
      Set<String> assets = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APIS, null);
      andQueryBuilder.withChild(new GatewayQuery.IdsQuery.IdsQueryBuilder().withIds(assets).build());
      andQueryBuilder.withChild(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build());
      IGatewayRepository repository = (IGatewayRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
      baseGatewayAPIS = repository.findRecords(new GatewayQuery.RootQuery.RootQueryBuilder()
        .withQuery(andQueryBuilder.build()).withIncludedFields(filters).build());
    } else {
      baseGatewayAPIS = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.getQueryForSpecificFields(filters, 0, -1));
    }
    return baseGatewayAPIS;
  }


  public Collection<BaseGatewayAPI> getAllApis(String[] filters, int from, int size) {
    // Paged variant that applies no team restriction, whatever the teamwork setting.
    return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.getQueryForSpecificFields(filters, from, size));
  }


  public Collection<BaseGatewayAPI> getApisBasedOnRegex(String[] fields, Map<String, Object> regexs, int from, int size) {
    // Defaults to team-specific filtering.
    return getApisBasedOnRegex(true, fields, regexs, from, size);
  }

  public Collection<BaseGatewayAPI> getApisBasedOnRegex(boolean fetchTeamSpecific, String[] fields, Map<String, Object> regexs, int from, int size) {
    // The regex map becomes one filter whose entries are combined with "and"; a null filter later
    // falls back to match-all.
    RegexQueryFilter queryFilter = CoreUtils.getRegexQueryFilter(regexs, "and");
    Collection<BaseGatewayAPI> baseGatewayAPIS;
    // Team narrowing needs all three conditions. With no current user, or with fetchTeamSpecific
    // false, the unrestricted branch runs and sees every API.
    if (fetchTeamSpecific && TeamUtils.isTeamWorkEnabled() && StringUtils.isNotEmpty(BaseUtils.getCurrentUser())) {
      GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<BaseGatewayAPI>, BaseGatewayAPI> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery());
      Set<String> assets = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APIS, null);
      andQueryBuilder.withChild(new GatewayQuery.IdsQuery.IdsQueryBuilder().withIds(assets).build());

      GatewayQuery.BaseQuery<BaseGatewayAPI> regexQuery;
      if (queryFilter == null) {
        regexQuery = new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build();
      } else {
        regexQuery = GatewayQueryHelper.<BaseGatewayAPI>getBooleanQueryBuilder(queryFilter).build();
      }
      andQueryBuilder.withChild(regexQuery);

      IGatewayRepository repository = (IGatewayRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
      // Both branches page with from and size and sort by apiName ascending, so callers get the
      // same ordering whether or not team narrowing was applied.
      baseGatewayAPIS = repository.findRecords(new GatewayQuery.RootQuery.RootQueryBuilder()
        .withQuery(andQueryBuilder.build()).withQuery(andQueryBuilder.build()).withIncludedFields(fields).
          withFrom(from).withSize(size).withSortBy(new GatewayQuery.SortBy("apiName", GatewayQuery.GatewaySortOrder.ASC))
        .build());
    } else {
      baseGatewayAPIS = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.getQueryBasedOnRegex(fields, queryFilter, from, size, "apiName", GatewayQuery.GatewaySortOrder.ASC));

    }
    return baseGatewayAPIS;
  }

  /**
   * Returns the APIs matching the given query.
   */
  public Collection<BaseGatewayAPI> getAPIByQuery(GatewayQuery.RootQuery query) {
    // No team filtering; the query runs exactly as given.
    return getPersistenceHandler().getAllByQuery(query);
  }

  public Collection<BaseGatewayAPI> getAPIByEqualQuery(String[] fields, String key, String value) {
    Collection<BaseGatewayAPI> baseGatewayAPIS;
    // Matches key and value exactly; with teamwork on, the match is also restricted to the current
    // user's visible ids.
    if (TeamUtils.isTeamWorkEnabled()) {
      GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<BaseGatewayAPI>, BaseGatewayAPI> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery());
      Set<String> assets = TeamUtils.getAssetsForCurrentUser(GatewayEntityType.APIS, null);
      andQueryBuilder.withChild(new GatewayQuery.IdsQuery.IdsQueryBuilder().withIds(assets).build());
      andQueryBuilder.withChild(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
        .withValue(value).withKey(key).build());

      GatewayQuery.RootQuery rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(andQueryBuilder.build()).withIncludedFields(fields).build();
      IGatewayRepository repository = (IGatewayRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
      baseGatewayAPIS = repository.findRecords(rootQuery);

    } else {
      GatewayQuery.RootQuery rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
        .withValue(value).withKey(key).build()).withIncludedFields(fields).build();
      baseGatewayAPIS = getPersistenceHandler().getAllByQuery(rootQuery);
    }

    return baseGatewayAPIS;
  }


  public byte[] downloadSource(GatewayAPI api) throws Exception {
    if (null == api) {
      return null;
    }

    // The endpoints come from the same alias-based list that getGatewayEndPointList builds,
    // flattened by getGatewayEndPoints.
    String[] endpoints = getGatewayEndPoints(api);
    return downloadSource(api, endpoints == null ? null : Arrays.asList(endpoints));
  }

  public byte[] downloadSource(GatewayAPI api, List<String> endpointsToPublish) throws Exception {
    // Starts empty so the finally block has a value to clean up even when the failure happens
    // before any temp folder exists.
    String destLocation = "";
    if (null == api) {
      return null;
    }
    try {
      if (api.isSoapAPI()) {
        // The WSDL is first rewritten for the given endpoints, then split into a file map keyed by
        // file name. Each entry is written into a fresh temp folder, and the folder is zipped.
        String wsdl = getWsdl(api, endpointsToPublish);
        Map<String, String> fileMap = getFilemap(api, wsdl);
        destLocation = FileUtil.createTempFolder();
        PGLogger logger = log.getLogger();
        CommonUtils.createReferencedFolders(destLocation, fileMap, null, logger);
        return FileUtil.createZipFileAsBytes(destLocation, fileMap.keySet(), logger);

      } else if (api.isODataAPI()) {
        // OData downloads contain exactly two entries: metadata.xml, written with its XML header,
        // and serviceDocument.json. Both are written into a temp folder and zipped.
        ODataAPI odataAPI = (ODataAPI) api.getApiDefinition();
        destLocation = FileUtil.createTempFolder();
        String serviceDocumentFile = "serviceDocument.json";
        FileUtil.writeToFile(destLocation + File.separator + "metadata.xml", odataAPI.getMetaDataDocumentWithXmlHeader(), LOG_RES.logger());
        FileUtil.writeToFile(destLocation + File.separator + serviceDocumentFile, odataAPI.getServiceDocument(), LOG_RES.logger());
        Set<String> fileSet = new HashSet<>(Arrays.asList(new String[]{"metadata.xml", serviceDocumentFile}));
        return FileUtil.createZipFileAsBytes(destLocation, fileSet, LOG_RES.logger());
      } else {
        // Any other API type is rejected with the bad-request error raised through the logging
        // helper.
        log.logAndThrowException("0001.0119", new Object[]{}, "info", "badRequest");
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // Runs on both success and failure, so the temp folder is removed either way; the returned
      // zip is already held in memory as bytes.
      FileUtil.cleanUpTempFolder(destLocation, logger);
    }

    return null;

  }

  /**
   * With a null wsdl, the stored referenced files are returned as is. With more than one file,
   * WSDLReferences fills the map, with the root stored as apiName + ".wsdl". If that fails, a
   * warning is logged and an IllegalStateException is thrown.
   */
  public Map<String, String> getFilemap(GatewayAPI api, String wsdl) {
    if (wsdl == null) {
      return api.getReferencedFiles();
    }

    Map<String, String> fileMap = new HashMap<>();
    if (api.getReferencedFiles() != null && api.getReferencedFiles().size() > 1) {
      //If there are more the one file in referencedFiles, it means that there is more than one WSDL file.
      try {
        WSDLReferences wsdlReferences;
        try {
          // Building the references can fail in two places, both handled by the catches below. The
          // inner catch logs the failure with its own code. The outer catch logs again and
          // rethrows it as an unchecked IllegalStateException with the original exception as
          // cause.
          wsdlReferences = new WSDLReferences(wsdl, getImportDescriptors(api));
          wsdlReferences.setReferencedFiles(api.getApiName() + ".wsdl", fileMap);
        } catch (Exception e) {
          logger.warn("0001.0018", api.getId() + ": " + e.getMessage());
          throw e;
        }
      } catch (Exception e) {
        logger.warn("0001.0043", api.getId() + ": " + e.getMessage());
        throw new IllegalStateException(e.getMessage(), e);
      }
    } else {
      //If there is only one file in referencedfiles , it means that there is only one WSDL file.
      String fileName = api.getReferencedFiles() == null || api.getReferencedFiles().isEmpty()
          ? api.getApiName() + ".wsdl" : api.getReferencedFiles().keySet().iterator().next();
      // With zero or one stored file, the whole WSDL goes under one name: the sole stored key if
      // there is one, otherwise apiName + ".wsdl". For example, referenced files {"orders.wsdl":
      // ...} give {"orders.wsdl": wsdl}.
      fileMap.put(fileName, wsdl);
    }
    return fileMap;
  }

  public List<APIResponseGatewayEndpoint> getGatewayEndPointList(GatewayAPI api) {
    List<APIResponseGatewayEndpoint> gatewayEndpointList;
    try {
      // Collects entries in this order: the default and global aliases, then the API-level
      // aliases. Finally, for an active API with a runtime service, each entry gets its full URLs.
      URLAliasesManager urlAliasesManager = (URLAliasesManager) BeanConfigUtil.getInstance().getBean("urlAliasesManager");
      gatewayEndpointList = new ArrayList<>();

      // Path of the default gateway endpoint, used below to cut each runtime service URL back to
      // its scheme, host and port.
      String defaultUrlPath = urlAliasesManager.getDefaultGatewayEndpoint(api);
      logger.debugString(String.format("Building Gateway endpoint list : defaultUrlPath : %s", defaultUrlPath));

      Collection<String> urlAliasIdsForApi = urlAliasesManager.getUrlAliasIdsForApi(api.getId());
      List<URLAliasSettings> globalUrlAliases = urlAliasesManager.getGlobalUrlAliases();
      for (URLAliasSettings globalUrlAlias : globalUrlAliases) {
        String urlAliasId = URLAliasesManager.getUrlAliasIdFromGatewayEndpoint(api, globalUrlAlias.getUrlPath());
        // The default alias is always listed. Any other global alias is listed only when its
        // derived alias id is among the ids registered for this API.
        if (globalUrlAlias.getAlias().equals("DEFAULT_GATEWAY_ENDPOINT") || urlAliasIdsForApi.contains(urlAliasId)) {
          APIResponseGatewayEndpoint gatewayEndpoint = new APIResponseGatewayEndpoint();
          gatewayEndpoint.setEndpointName(globalUrlAlias.getAlias());
          gatewayEndpoint.setEndpointDisplayName(globalUrlAlias.getAlias().equals("DEFAULT_GATEWAY_ENDPOINT") ? "Default" : "Global");
          // The default entry uses the unencoded default endpoint rather than the alias's stored
          // URL path.
          gatewayEndpoint.setEndpoint(globalUrlAlias.getAlias().equals("DEFAULT_GATEWAY_ENDPOINT") ? urlAliasesManager.getDefaultGatewayEndpointWithoutEncoding(api) : globalUrlAlias.getUrlPath());
          gatewayEndpoint.setEndpointType(globalUrlAlias.getAlias().equals("DEFAULT_GATEWAY_ENDPOINT") ? APIResponseGatewayEndpoint.GatewayEndpointType.DEFAULT : APIResponseGatewayEndpoint.GatewayEndpointType.GLOBAL);
          gatewayEndpointList.add(gatewayEndpoint);

          logger.debugString(String.format("Building Gateway endpoint list : added %s : %s (%s)", gatewayEndpoint.getEndpointName(), gatewayEndpoint.getEndpoint(), gatewayEndpoint.getEndpointType().name()));
        } else {
          logger.debugString(String.format("Building Gateway endpoint list : skipped global gateway endpoint %s because corresponding url alias does not exist", globalUrlAlias.getUrlPath()));
        }
      }

      if (api.getGatewayEndpoints() != null) {
        // API-level endpoints map a name to a path. An entry is shown only when its alias id
        // exists for this API, and the map key serves as both name and display name.
        for (Map.Entry<String, String> gatewayEndpointEntry : api.getGatewayEndpoints().entrySet()) {
          String urlAliasId = URLAliasesManager.getUrlAliasIdFromGatewayEndpoint(api, gatewayEndpointEntry.getValue());
          if (urlAliasIdsForApi.contains(urlAliasId)) {
            APIResponseGatewayEndpoint gatewayEndpoint = new APIResponseGatewayEndpoint();
            gatewayEndpoint.setEndpointName(gatewayEndpointEntry.getKey());
            gatewayEndpoint.setEndpointDisplayName(gatewayEndpointEntry.getKey());
            gatewayEndpoint.setEndpoint(gatewayEndpointEntry.getValue());
            gatewayEndpoint.setEndpointType(APIResponseGatewayEndpoint.GatewayEndpointType.API_LEVEL);
            gatewayEndpointList.add(gatewayEndpoint);

            logger.debugString(String.format("Building Gateway endpoint list : added %s : %s (%s)", gatewayEndpoint.getEndpointName(), gatewayEndpoint.getEndpoint(), gatewayEndpoint.getEndpointType().name()));
          } else {
            logger.debugString(String.format("Building Gateway endpoint list : skipped API level gateway endpoint %s : %s because corresponding url alias does not exist", gatewayEndpointEntry.getKey(), gatewayEndpointEntry.getValue()));
          }
        }
      }

      // Stays null for an inactive API or one without a runtime service. In that case no entry
      // gets endpoint URLs, and getGatewayEndPoints contributes nothing for the API.
      List<String> endpointsTillPort = null;
      logger.traceString(String.format("api %s isActive = %b", api.getId(), api.getIsActive()));
      if (api.getIsActive()) {
        Service service = getService(api);
        if (service == null) {
          logger.warn("0001.0081", api.getId());
        } else {
          logger.traceString("getGatewayEndPoints service: " + service);
          endpointsTillPort = new ArrayList<>();
          for (String defaultFullEndpoint : service.getGatewayEndpoints()) {
            String endpointTillPort = getEndpointTillPort(defaultFullEndpoint, defaultUrlPath);
            endpointsTillPort.add(endpointTillPort);
            logger.debugString(String.format("Building Gateway endpoint list : added endpointTillPort %s", endpointTillPort));
          }
        }
      }

      if (endpointsTillPort != null) {
        for (APIResponseGatewayEndpoint gatewayEndpoint : gatewayEndpointList) {
          List<String> gatewayEndpointUrls = new ArrayList<>();
          String urlAliasId = URLAliasesManager.getUrlAliasIdFromGatewayEndpoint(api, gatewayEndpoint.getEndpoint());
          for (String endpointTillPort : endpointsTillPort) {
            String fullEndpoint = endpointTillPort + "/" + urlAliasId;
            if (endpointTillPort.equals("amqp:///")) fullEndpoint = endpointTillPort;
            gatewayEndpointUrls.add(fullEndpoint);
            logger.debugString(String.format("Building Gateway endpoint list : added full endpoint url %s", fullEndpoint));
          }
          gatewayEndpoint.setEndpointUrls(gatewayEndpointUrls);
        }
      }
    } catch (Exception e) {
      logger.errorStackTrace("Error while building Gateway endpoint list " + e.getMessage(), e);
      // Any failure while building discards partial results and returns an immutable empty list,
      // so callers see no endpoints rather than an exception.
      gatewayEndpointList = Collections.EMPTY_LIST;
    }
    return gatewayEndpointList;
  }

  private String getEndpointTillPort(String defaultFullEndpoint, String defaultUrlPath) {
    try {
      // The AMQP placeholder has no host part to cut and is passed back as is.
      if (defaultFullEndpoint.equals("amqp:///")) return defaultFullEndpoint;
      String endpointTillPort = defaultFullEndpoint.substring(0, defaultFullEndpoint.indexOf(defaultUrlPath));
      while (endpointTillPort.length() >= 1 && endpointTillPort.charAt(endpointTillPort.length() - 1) == '/') {
        endpointTillPort = endpointTillPort.substring(0, endpointTillPort.length() - 1);
      }
      return endpointTillPort;
    } catch (Exception e) {
      logger.errorStackTrace(String.format("Error in getting endpointTillPort; defaultFullEndpoint = %s defaultUrlPath = %s", defaultFullEndpoint, defaultUrlPath), e);
      return "";
    }
  }

  public String[] getGatewayEndPoints(GatewayAPI api) throws Exception {
    // Flattens every entry's URLs into one array in list order. Entries without URLs, as for
    // inactive APIs, add nothing, so the array can be empty.
    List<String> gatewayEndpointUrls = new ArrayList<>();
    for (APIResponseGatewayEndpoint gatewayEndpoint : getGatewayEndPointList(api)) {
      if (gatewayEndpoint.getEndpointUrls() != null) {
        gatewayEndpointUrls.addAll(gatewayEndpoint.getEndpointUrls());
      }
    }

    return gatewayEndpointUrls.toArray(new String[0]);
  }

  public List<String> getCustomGatewayEndPoints(GatewayAPI api) throws Exception {
    // Same flattening as getGatewayEndPoints, keeping only entries that report themselves as
    // custom; updateCustomEndpoints uses this list to mark them.
    List<String> gatewayEndpointUrls = new ArrayList<>();
    for (APIResponseGatewayEndpoint gatewayEndpoint : getGatewayEndPointList(api)) {
      if (gatewayEndpoint.isCustomEndpoint() && gatewayEndpoint.getEndpointUrls() != null) {
        gatewayEndpointUrls.addAll(gatewayEndpoint.getEndpointUrls());
      }
    }

    return gatewayEndpointUrls;
  }


  public String getWsdl(GatewayAPI api, List<String> endpointsToPublish) {
    // Uses consumer params. getProviderWsdl differs only in the params class, which changes what
    // getWsdl removes for disabled operations and inactive APIs.
    return getWsdl(api, endpointsToPublish, new APIWsdlParams.APIWsdlConsumerParams(false));
  }

  public String getProviderWsdl(GatewayAPI api, List<String> endpointsToPublish) {
    return getWsdl(api, endpointsToPublish, new APIWsdlParams.APIWsdlProviderParams(false));
  }


  public String getWsdl(GatewayAPI api, List<String> endpointsToPublish, APIWsdlParams wsdlParams) {

    // Each call builds a fresh model and a fresh action set, so actions from one call cannot carry
    // into another.
    SOAPModelImpl soapModel = new SOAPModelImpl();
    WSDLUpdateActions updateActions = new WSDLUpdateActions();
    String content = null;

    try {
      logger.traceString("getWsdl: " + api.getApiName() + ", active: " + api.getIsActive() + ", wsdlParams: " + wsdlParams
          + ", endpointsToPublish: " + endpointsToPublish);
      content = getWsdlContentFromAPI(api);

      //Remove operations
      Collection<String> removeOperations = new ArrayList<>();
      // Disabled operations are removed for every params type except provider params, which keep
      // the full operation set.
      Set<SOAPOperation> opers = ((SOAPAPI) api.getApiDefinition()).getOperationsInfo();

      for (SOAPOperation oper : opers) {
        if (!(wsdlParams instanceof APIWsdlParams.APIWsdlProviderParams) && !oper.getEnabled()) {
          removeOperations.add(oper.getName());
        }
      }
      if (!removeOperations.isEmpty()) {
        WSDLUpdateActions.supplyRemoveOperationsValue(updateActions, removeOperations);
      }

      //Remove bindings

      ArrayList<String> transports;
      // Global transports, when any exist, take precedence over the API's own transports; the
      // chosen list decides which bindings are removed.
      ArrayList<String> globalTransports = PolicyUtils.getGlobalTransports(api);
      if (!globalTransports.isEmpty()) {
        transports = globalTransports;
      } else {
        transports = PolicyUtils.getTransports(api);
      }

      // SERVICE_ONLY adds a single-port action on top of the binding removal.
      if (wsdlParams.getWsdlMode() == WsdlMode.SERVICE_ONLY) {
        updateActions.setWSDLUpateAction(WSDLUpdateActions.Actions.SINGLE_PORT);
      }
      logger.traceString("getWsdl: transports: " + transports);
      WSDLUpdateActions.supplyRemoveBindings(updateActions, transports);

      // Ports are removed for an inactive API unless provider params were given. Otherwise, when
      // endpoints are supplied, the WSDL is renamed, given the description and pointed at those
      // endpoints. When neither branch runs, the collected operation and binding actions are not
      // applied and the stored content is kept.
      if (!(wsdlParams instanceof APIWsdlParams.APIWsdlProviderParams) && !api.getIsActive()) {
        updateActions.setWSDLUpateAction(WSDLUpdateActions.Actions.REMOVE_PORTS);
        content = soapModel.update(new StringBuilder(content), updateActions, getImportDescriptors(api));
      } else if (endpointsToPublish != null && !endpointsToPublish.isEmpty()) {
        updateActions.setWSDLUpateAction(WSDLUpdateActions.Actions.UPDATE_WSDLNAME, api.getApiName());
        updateActions.setWSDLUpateAction(WSDLUpdateActions.Actions.APPLY_DESCRIPTION, api.getApiDescription());
        // Custom endpoints are prefixed in place in the caller's list before the list is joined
        // with commas. The list must therefore support set, and the caller sees the change.
        updateCustomEndpoints(api, endpointsToPublish);
        updateActions.setWSDLUpateAction(WSDLUpdateActions.Actions.UPDATE_ENDPOINT, StringUtils.join(endpointsToPublish, ","));
        content = soapModel.update(new StringBuilder(content), updateActions, getImportDescriptors(api));
      }

      // Import references are adapted last, on the already updated content, using the API's
      // runtime service, which may be null.
      if (wsdlParams.isToAdaptReferences()) {
        content = soapModel.adaptImportReferences(content, api, getService(api));
      }
    } catch (Exception e) {
      // Any failure, such as a non-SOAP definition failing the cast above, is logged and rethrown
      // unchecked with the original exception as cause.
      logger.warn("0001.0043", api.getId() + ": " + e.getMessage());
      throw new IllegalStateException(e.getMessage(), e);
    }
    logger.traceString("getWsdl: done");
    return content;
  }

  private void updateCustomEndpoints(GatewayAPI api, List<String> endpointsToPublish) throws Exception {
    List<String> customGatewayEndpoints = getCustomGatewayEndPoints(api);
    // No custom endpoints means there is nothing to mark.
    if (CollectionUtils.eitherNullOrEmpty(customGatewayEndpoints)) {
      return;
    }

    for (int i = 0; i < endpointsToPublish.size(); i++) {
      if (customGatewayEndpoints.contains(endpointsToPublish.get(i))) {
        endpointsToPublish.set(i, "customEndpoint:" + endpointsToPublish.get(i));
      }
    }
  }

  private String getWsdlContentFromAPI(GatewayAPI api) {
    String wsdlContent = null;

    Map<String, String> referencedFiles = api.getReferencedFiles() != null ? api.getReferencedFiles() : new HashMap<>();

    String rootFile = api.getRootFileName();
    // Looks for the WSDL in this order: the root file among the referenced files, then the only
    // referenced file if there is exactly one, then the WSDL stored on a SOAP definition. Returns
    // null if all three fail.
    wsdlContent = referencedFiles.get(rootFile);

    if (wsdlContent == null && referencedFiles.size() == 1) {
      wsdlContent = referencedFiles.entrySet().iterator().next().getValue();
    }

    if (wsdlContent == null && api.getApiDefinition() instanceof SOAPAPI) {
      wsdlContent = ((SOAPAPI) api.getApiDefinition()).getWsdl();
    }
    return wsdlContent;
  }

  private Collection<ImportDescriptor> getImportDescriptors(GatewayAPI api) {

    // A missing map counts as empty.
    Set<Map.Entry<String, String>> referencedFileEntries = api.getReferencedFiles() != null ? api.getReferencedFiles().entrySet() : new HashSet<>();

    // With zero or one file there are no imports, and null is returned; callers pass that null on
    // as the import descriptors for the SOAP model.
    if (referencedFileEntries.size() > 1) {
      Collection<ImportDescriptor> importDescriptors = new ArrayList<>();
      for (Map.Entry<String, String> entry : referencedFileEntries) {
        String name = entry.getKey();
        // Every file other than the root becomes a descriptor carrying its name and content, with
        // an empty string as the second argument.
        if (!name.equals(api.getRootFileName())) {
          ImportDescriptor id = new ImportDescriptor(name, "", entry.getValue());
          importDescriptors.add(id);
        }
      }
      return importDescriptors;
    }
    return null;
  }


  public List<URI> getGatewayEndPointUris(GatewayAPI api) throws Exception {
    // Unlike getGatewayEndPointList, these are the runtime service's raw endpoints with no alias
    // paths. An inactive API, a missing service and a null endpoint array all give an empty list.
    if (!api.getIsActive()) {
      return Collections.emptyList();
    }
    Service service = getService(api.getId(), ServiceType.fromString(api.getType().toUpperCase()));
    if (service == null) {
      logger.warn("0001.0081", api.getId());
      return Collections.emptyList();
    }
    String[] endpoints = service.getGatewayEndpoints();
    if (endpoints == null) {
      return Collections.emptyList();
    }
    ArrayList<URI> uris = new ArrayList<>();
    for (String endPointString : endpoints) {
      // URI.create throws IllegalArgumentException on a malformed endpoint, and the exception
      // propagates to the caller.
      uris.add(URI.create(endPointString));
    }
    return uris;

  }

  public IApiRuntimeManager getRuntimeServiceProvider() {
    return runtimeServiceProvider;
  }

  public void setRuntimeServiceProvider(IApiRuntimeManager runtimeServiceProvider) {
    this.runtimeServiceProvider = runtimeServiceProvider;
  }

  public IAssetManager getIsAssetManager() {
    return isAssetManager;
  }

  public void setIsAssetManager(IAssetManager isAssetManager) {
    this.isAssetManager = isAssetManager;
  }

  /**
   * Activates all APIs that are stored as active.
   */

  public void delayedDeploy() {
    // Scans all active APIs without team narrowing, because getAllActiveApis passes
    // fetchTeamSpecific false.
    Iterable<BaseGatewayAPI> allGatewayAPIs = getAllActiveApis(null);
    if (allGatewayAPIs == null) {
      return;
    }
    int activationCount = 0;
    for (BaseGatewayAPI api : allGatewayAPIs) {
      if (api.getIsActive()) {

        try {
          // Each API is reloaded by id because the scan loaded only the attrList fields. SOAP APIs
          // get their reference folder created before activation.
          if (api instanceof BaseGatewayAPI) {

            BaseGatewayAPI<?> baseGatewayAPI = BaseGatewayAPI.class.cast(getApi(api.getId()));
            if (baseGatewayAPI.isSoapAPI()) {
              SOAPGatewayAPI.createReferenceFolder(baseGatewayAPI, logger);
            }

            engine.activateAPI(baseGatewayAPI, true, false, false, null);

            logger.info("0001.0205", api.getApiName(), api.getId());
            activationCount += 1;
          }
        } catch (Exception e) {
          // A failing API is logged and skipped so the rest still activate; the final count covers
          // only successful activations.
          logger.errorStackTrace(e.getMessage(), e);
        }
      }
    }
    logger.info("0001.0209", Integer.valueOf(activationCount));
  }

  public Iterable<BaseGatewayAPI> getAllActiveApis(Map<String, Object> otherFilters) {
    HashMap<String, Object> filter = new HashMap<String, Object>();
    // isActive "true" is matched through the regex filter. Extra filters are merged after it, so a
    // caller's isActive key would replace this value.
    filter.put("isActive", "true");
    if (otherFilters != null) {
      filter.putAll(otherFilters);
    }
    // fetchTeamSpecific is false, so every active API is returned regardless of the current user,
    // sorted by apiName.
    return getApisBasedOnRegex(false, attrList, filter, 0, -1);
  }

  public void undeployAllSoapServicesAndcleanISAssets() {

    try {
      Map<String, Object> otherFilters = new HashMap<String, Object>();
      // The type filter narrows the query, and the loop still checks isActive and isSoapAPI on
      // each result.
      otherFilters.put("type", "soap");
      Iterable<BaseGatewayAPI> allGatewayAPIs = getAllActiveApis(otherFilters);
      if (allGatewayAPIs == null) {
        return;
      }
      for (BaseGatewayAPI api : allGatewayAPIs) {
        if (api.getIsActive() && api.isSoapAPI()) {
          try {
            if (api instanceof BaseGatewayAPI) {
              // Each SOAP API is reloaded by id before deactivation. A failure for one API is
              // logged and the loop continues; any failure outside the loop ends the sweep with a
              // single logged error.
              engine.deactivateAPI(BaseGatewayAPI.class.cast(getApi(api.getId())), true, null);
            }

          } catch (Exception e) {
            logger.error("0001.9999", "Error during undeploy all active soap services " + e.getMessage());
          }
        }
      }
    } catch (Exception e) {
      logger.errorStackTrace("Error during clean up IS assets", e);

    }
  }

  public void resolveAPIManagerCache() {
    // Only writes a trace line; no cache is touched here.
    logger.traceString("resolveAPIManagerCache(): ");
  }

  public List<ScopeResourceIndex> getScopesForAPI(String apiId, String scopeName) {
    GatewayAPI api = getApi(apiId);
    List<ScopeResourceIndex> scopeList = new ArrayList<>();
    if (api != null) {
      IAPIPolicyAssociationStore apiPolicyAssociationStore = PolicyUtils.getAPIPolicyAssociationStore();
      // The association store may return null, which becomes an empty list below.
      scopeList = apiPolicyAssociationStore.getScopesForAPI(apiId);
      if (scopeName != null && scopeList != null) {
        // With a scope name, the result shrinks to the first scope of that name, or to an empty
        // list when none matches.
        Optional<ScopeResourceIndex> findFirst = scopeList.stream().filter(scope -> scope.getScope().getName().equals(scopeName)).findFirst();
        if (findFirst.isPresent()) {
          scopeList = new ArrayList<>();
          scopeList.add(findFirst.get());
        } else {
          scopeList = new ArrayList<>();
        }
      }
    }
    // The returned list is never null: an unknown API, a null store result and no match all give
    // an empty list.
    if (scopeList == null) {
      scopeList = new ArrayList<>();
    }
    return scopeList;
  }

  public List<ScopeResourceIndex> getScopesForAPI(GatewayAPI gatewayAPI, String scopeName) {
    if (gatewayAPI == null) {
      // A null API gives an immutable empty list, unlike the mutable empty list of the id variant.
      return Collections.emptyList();
    }
    return getScopesForAPI(gatewayAPI.getId(), scopeName);
  }

  public void setListeners(List<GatewayEventListener<GatewayAPI>> listeners) {
    this.listeners = listeners;
  }

  public APIResponse updateApi(BaseGatewayAPI api, ImporterContext context) throws Exception {
    APIResponse apiResponse = new APIResponse();

    try {
      DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
      // Cluster synchronization is checked before anything changes. If it throws, the failure
      // audit event is recorded and the exception rethrown.
      engine.getApiNotificationManager().checkAliveClusterSynchronization();
      // The operations manager is chosen by the API's type. It returns the updated API, and the
      // engine receives both that result and the submitted API.
      IAPIOperationsManager operationsManager = getIapiOperationsManager(CommonUtils.getAPIType(api.getType()), engine);
      BaseGatewayAPI updatedApi = operationsManager.updateAPI(api, context);
      engine.updateAPI(updatedApi, api);
      CommonUtils.setAPIResponse(context.getApiId(), apiResponse, updatedApi, false);
    } catch (Exception e) {
      CoreUtils.createAuditlogEvent(context.getApiId(), AuditlogObjectType.API_MANAGEMENT.name(), context,
        AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "API update operation has been failed");
      throw e;
    }

    // The success event is recorded only after the try block completes, so one call never records
    // both a failure and a success event.
    CoreUtils.createAuditlogEvent(context.getApiId(), AuditlogObjectType.API_MANAGEMENT.name(), context,
      AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "API has been updated successfully");
    return apiResponse;

  }

  public APIResponse createApi(ServiceType apiType, ImporterContext context) throws Exception {
    APIResponse apiResponse = new APIResponse();
    BaseGatewayAPI api = null;

    try {
      DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
      engine.getApiNotificationManager().checkAliveClusterSynchronization();
      IAPIOperationsManager operationsManager = getIapiOperationsManager(apiType, engine);
      // api stays null if creation fails, so the failure event is recorded with an empty id.
      api = operationsManager.createAPI(context);
      engine.registerAPI(api);
      CommonUtils.setAPIResponse(context.getApiId(), apiResponse, api);
      // context.getTeams() must not be null; the new API is associated with the ids of the
      // context's teams.
      boolean status = TeamUtils.associateTeamWithAssets(api, context.getTeams().
        stream().map(Team::getId).collect(Collectors.toList()), GatewayEntityType.APIS);
      // A failed team association does not undo the created API; it marks the response
      // PARTIAL_SUCCESS with an error reason.
      buildTeamAssociationResponse(context, apiResponse, api, status);
    } catch (Exception e) {
      CoreUtils.createAuditlogEvent((api == null) ? "" : api.getEntityId(), AuditlogObjectType.API_MANAGEMENT.name(),
        context, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "API create operation has been failed");
      throw e;
    }
    CoreUtils.createAuditlogEvent((api == null) ? "" : api.getEntityId(), AuditlogObjectType.API_MANAGEMENT.name(),
      context, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "API has been created successfully");
    return apiResponse;
  }

  private void buildTeamAssociationResponse(ImporterContext context, APIResponse apiResponse, BaseGatewayAPI api, boolean status) {
    // On success the teams are added to the response; the context argument is not used.
    if (status) {
      TeamUtils.addTeamToApiResponse(apiResponse);
      logger.infoString("Teams are associated to API : " + api.getApiName());
    } else {
      apiResponse.setErrorReason("Error while assigning team to API.");
      apiResponse.setResponseStatus(APIResponse.ResponseStatus.PARTIAL_SUCCESS);
    }
  }


  public APIResponse createNewVersion(BaseGatewayAPI api, ImporterContext importerContext) throws Exception {
    BaseGatewayAPI versionedApi = null;
    String apiId = "";
    try {
      APIResponse response = new APIResponse();
      // apiId stays "" until the new version exists, so a failure inside createNewVersion is
      // audited with an empty id.
      versionedApi = api.createNewVersion(importerContext);
      apiId = versionedApi.getId();
      try {
        // Registration receives both versions and the context's retain-applications flag; after
        // the inner catch rethrows, the outer catch audits the failure.
        engine.registerAPIVersion(importerContext.getRetainApplications(), api, versionedApi);
      } catch (Exception e) {
        // reset nextversion on failure
        api.setNextVersion(null);
        logger.debugString(() -> "Error while registering the API version " + api.getId() + " : " + e.getMessage());
        throw e;
      }

      CommonUtils.setAPIResponse(versionedApi.getId(), response, versionedApi);
      // The new version gets the source API's teams, as returned by getTeamsForAssetIdWithoutGTA
      // and mapped to ids.
      boolean status = TeamUtils.associateTeamWithAssets(versionedApi, TeamUtils.getTeamsForAssetIdWithoutGTA(api.getId())
             .stream().map(Team::getId).collect(Collectors.toList()),
         GatewayEntityType.APIS);
      buildTeamAssociationResponse(importerContext, response, versionedApi, status);
      CoreUtils.createAuditlogEvent(apiId, AuditlogObjectType.API_MANAGEMENT.name(), importerContext,
        AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "New API Version has been created successfully");
      return response;
    } catch (Exception e) {
      CoreUtils.createAuditlogEvent(apiId, AuditlogObjectType.API_MANAGEMENT.name(), importerContext,
        AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "New API Version create operation has been failed");
      throw e;
    }
  }

  public APIResponse deleteApi(BaseGatewayAPI api, ImporterContext context) throws Exception {
    APIResponse response = null;
    try {
      DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
      engine.getApiNotificationManager().checkAliveClusterSynchronization();
      // A null API is routed to the REST operations manager, which receives the null API as is.
      IAPIOperationsManager operationsManager = getIapiOperationsManager((api == null) ? ServiceType.REST : CommonUtils.getAPIType(api.getType()), engine);
      BaseGatewayAPI deletedAPI = operationsManager.deleteAPI(api, context);
      // The outcome is read from the context's response, so the response must be set before the
      // call. Engine deletion and ACL removal happen only on SUCCESS.
      response = context.getResponse();
      if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
        engine.deleteAPI(deletedAPI);
        if (api != null) {
          // A failed ACL removal is only logged; the delete still counts as successful.
          boolean status = TeamUtils.deleteAccessControlListForAssetId(api.getId());
          if (status) {
            logger.infoString("The AccessControlList for asset : " + api.getId() + "is removed");
          } else {
            logger.infoString("Unable to remove the AccessControlList for asset : " + api.getId());
          }

        }
      }
    } catch (Exception e) {
      CoreUtils.createAuditlogEvent(context.getApiId(), AuditlogObjectType.API_MANAGEMENT.name(), context,
        AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED, "API delete operation has been failed");
      throw e;
    }

    CoreUtils.createAuditlogEvent(context.getApiId(), AuditlogObjectType.API_MANAGEMENT.name(), context,
      AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS, "API has been deleted successfully");
    return response;
  }

  private APIResponse deleteApi(String apiId, ImporterContext context) throws Exception {
    DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
    // Bulk-deletion path. It looks the API up through the engine, reports NOT_FOUND on the
    // context's response, and deactivates an active API before deleting it; unlike the public
    // variant it writes no audit events of its own.
    BaseGatewayAPI api = engine.getAPI(apiId);
    APIResponse response = context.getResponse();
    if (api == null) {
      response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
      return response;
    }
    if (api.getIsActive()) {
      deactivateAPI(api, context);
    }
    IAPIOperationsManager operationsManager = getIapiOperationsManager(CommonUtils.getAPIType(api.getType()), engine);
    BaseGatewayAPI deletedAPI = operationsManager.deleteAPI(api, context);
    // A null context response is treated like a failure and skips engine deletion.
    if (context.getResponse() != null && APIResponse.ResponseStatus.SUCCESS == context.getResponse().getResponseStatus()) {
      engine.deleteAPI(deletedAPI);
      boolean status = TeamUtils.deleteAccessControlListForAssetId(api.getId());
      if (status) {
        logger.infoString("The AccessControlList for asset : " + api.getId() + "is removed");
      } else {
        logger.infoString("Unable to remove the AccessControlList for asset : " + api.getId());
      }

    }


    return response;

  }

  public APIResponse deploy(GatewayAPI api, boolean isReload, boolean isHotdeploy) throws Exception {
    APIResponse response = new APIResponse();
    // Inputs that are not BaseGatewayAPI are ignored, and the returned response has no status set
    // by this method.
    if (api instanceof BaseGatewayAPI) {
      DefaultAPIGatewayEngine.getInstance().activateAPI(BaseGatewayAPI.class.cast(api), isReload, true, isHotdeploy, response);
    }

    return response;
  }

  public APIResponse undeploy(GatewayAPI api) throws Exception {
    APIResponse response = new APIResponse();
    if (api instanceof BaseGatewayAPI) {
      // Passes false as the second engine argument, whereas
      // undeployAllSoapServicesAndcleanISAssets passes true.
      DefaultAPIGatewayEngine.getInstance().deactivateAPI(BaseGatewayAPI.class.cast(api), false, response);
    }

    return response;
  }

  public APIResponse activateAPI(BaseGatewayAPI api, ImporterContext context) throws Exception {
    // The type is resolved before the cluster check; a null API again falls back to REST.
    IAPIOperationsManager operationsManager = getIapiOperationsManager((api == null) ? ServiceType.REST : CommonUtils.getAPIType(api.getType()), DefaultAPIGatewayEngine.getInstance());
    DefaultAPIGatewayEngine defaultEngine = DefaultAPIGatewayEngine.getInstance();
    defaultEngine.getApiNotificationManager().checkAliveClusterSynchronization();
    BaseGatewayAPI activatedAPI = operationsManager.activateAPI(api, context);
    APIResponse response = context.getResponse();
    // The deploy response replaces the context response, so the second check tests the engine's
    // result. If the operations manager already failed, the context response is audited as failed
    // and returned.
    if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
      response = deploy(activatedAPI, false, context.isHotDeployActive());
    }
    if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
      CoreUtils.createAuditlogEvent((api == null) ? "" : api.getId(), AuditlogObjectType.API_MANAGEMENT.name(),
        context, AuditlogActionType.ACTIVATE.name(), AuditlogEventStatus.SUCCESS, "API has been activated successfully");
      return response;
    } else {
      CoreUtils.createAuditlogEvent((api == null) ? "" : api.getId(), AuditlogObjectType.API_MANAGEMENT.name(),
        context, AuditlogActionType.ACTIVATE.name(), AuditlogEventStatus.FAILED, "API activate operation has been failed");
    }
    // Reached only after the failure audit; both paths return the current response.
    return response;
  }

  public APIResponse deactivateAPI(BaseGatewayAPI api, ImporterContext context) throws Exception {
    IAPIOperationsManager operationsManager = getIapiOperationsManager((api == null) ? ServiceType.REST : CommonUtils.getAPIType(api.getType()), DefaultAPIGatewayEngine.getInstance());
    DefaultAPIGatewayEngine defaultEngine = DefaultAPIGatewayEngine.getInstance();
    defaultEngine.getApiNotificationManager().checkAliveClusterSynchronization();
    BaseGatewayAPI activatedAPI = operationsManager.deactivateAPI(api, context);
    APIResponse response = context.getResponse();
    // Mirrors activateAPI: undeploy runs only after the operations manager reports success, and
    // its response decides the audit outcome.
    if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
      response = undeploy(activatedAPI);
    }
    if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
      CoreUtils.createAuditlogEvent((api == null) ? "" : api.getId(), AuditlogObjectType.API_MANAGEMENT.name(),
        context, AuditlogActionType.DEACTIVATE.name(), AuditlogEventStatus.SUCCESS, "API has been deactivated successfully");
      return response;
    } else {
      CoreUtils.createAuditlogEvent((api == null) ? "" : api.getId(), AuditlogObjectType.API_MANAGEMENT.name(),
        context, AuditlogActionType.DEACTIVATE.name(), AuditlogEventStatus.FAILED, "API deactivate operation has been failed");
      return response;
    }
  }

  private IAPIOperationsManager getIapiOperationsManager(ServiceType type, DefaultAPIGatewayEngine engine) {
    // Requires the engine to hold a manager for this type; the lookup result is used without a
    // null check.
    IBaseAPIManager mgr = engine.getAPIManager(type, IBaseAPIManager.class);
    return mgr.getAPIOperationsManager();
  }

  /**
   * Adds the global policies for the given resource and method to the passed map.
   */
  @SuppressWarnings("unchecked")
  public void addGlobalPoliciesToAPI(Map<String, List<PolicyAction>> map, String apiId, String globalPolicyApiMethodKey, String resource, String method, APIPolicyIndex index) {
    // Delegates unchanged to ScopeUtils.
    ScopeUtils.addGlobalPolicyToMethod(map, apiId, globalPolicyApiMethodKey, resource, method, index);
  }

  @Override
  public void deleteEntities(List<String> ids) throws Exception {
    // One force-delete context is reused for every id. Its API id is updated on each iteration,
    // and its single response object is shared across all ids.
    ImporterContext context = new ImporterContext();
    context.setForceDelete(true);
    context.setResponse(new APIResponse());
    for (String id : ids) {
      context.setApiId(id);
      // A missing API is only logged at debug level; any other exception propagates and stops the
      // remaining deletions.
      deleteApi(id, context);
      if (APIResponse.ResponseStatus.NOT_FOUND == context.getResponse().getResponseStatus()) {
        logger.debugString(() -> "API " + id + " doesn't exists");
      }
    }
  }

  @Override
  public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {
    List<Map<String, String>> dependentAssets = new ArrayList<>();
    // For each API id, the applications registered to it are added to one shared list, and
    // TeamUtils adds the team dependencies into the same map.
    ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
    for (String value : values) {
      ArrayList<Application> registeredApplications = applicationManager.getRegisteredApplications(value);
      dependentAssets.addAll(applicationManager.getApplications(registeredApplications));
      TeamUtils.getSoftDependencies(dependencies, value);
    }
    // The collected applications are stored under "application", replacing any earlier entry for
    // that key.
    dependencies.put("application", dependentAssets);
  }

  @Override
  public void changeOwnership(List<BaseGatewayAPI> assets, String newOwner, String ownerType, List<String> newTeams) {
    for (BaseGatewayAPI api : assets) {
      try {
        // Ownership changes only for a non-empty new owner. The full API is reloaded and cloned,
        // the clone gets the new owner and a fresh modification date, and the engine receives the
        // clone with the stored version as the previous state.
        if (StringUtils.isNotEmpty(newOwner)) {
          api = BaseGatewayAPI.class.cast(getApi(api.getId()));
          BaseGatewayAPI newAPI = BaseGatewayAPI.class.cast(api.cloneAPI());
          DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
          newAPI.setOwner(newOwner);
          newAPI.setLastModified(CommonUtils.getFormattedDate());
          engine.updateAPI(newAPI, api);
          CoreUtils.createAuditlogEvent(api.getId(), AuditlogObjectType.API_MANAGEMENT.name(), "",
            AuditlogActionType.CHANGE_OWNERSHIP.name(), AuditlogEventStatus.SUCCESS, "API ownership has been changed to " + newOwner);
        }
        // Teams are associated independently of the owner change, using the reloaded API when an
        // owner was given and the passed-in object otherwise.
        if (CollectionUtils.neitherNullNorEmpty(newTeams)) {
          TeamUtils.associateTeamWithAssets(api, new ArrayList<>(newTeams), null);
        }
      } catch (Exception e) {
        // Failures are logged and audited per API, so one bad asset does not stop the rest.
        logger.errorStackTrace("Exception occured while changing the ownership of API: " + api.getId(), e);
        CoreUtils.createAuditlogEvent(api.getId(), AuditlogObjectType.API_MANAGEMENT.name(), "",
          AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "Changing asset ownership has failed.");
      }
    }
  }

  @Override
  public List<BaseGatewayAPI> changeOwnership(List<LinkedHashMap> assets) {
    // Converts the raw maps into BaseGatewayAPI objects with Jackson's convertValue; the anonymous
    // TypeReference preserves the generic element type.
    return mapper.convertValue(assets, new TypeReference<List<BaseGatewayAPI>>() {
    });
  }

  /**
   * Returns id, name, type and version of all active APIs.
   */
  public Collection<GatewayAPI> getActiveAPIS() {
    // Matches isActive "true" exactly, with no team narrowing, and loads only four fields, so the
    // returned objects are partial.
    Collection<BaseGatewayAPI> baseGatewayAPIS = getAPIByQuery(
      new GatewayQuery.RootQuery.RootQueryBuilder()
        .withIncludedFields(new String[] {"id", "apiName", "type", "apiVersion"})
        .withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
        .withValue("true").withKey("isActive").build())
        .build());
    Collection<GatewayAPI> apis = new ArrayList<>();
    // Copies into a new list so the result is typed as GatewayAPI.
    baseGatewayAPIS.forEach(apis::add);
    return apis;
  }
}
