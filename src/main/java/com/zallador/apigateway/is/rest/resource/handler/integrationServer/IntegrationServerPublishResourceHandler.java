/*
 * Serves a REST resource that publishes gateway APIs (REST, SOAP and GraphQL) to integration
 * servers and reports where an API can be published. A PUT request is converted into publish
 * payloads, and each target server is handled in turn: the handler checks whether the package and
 * folder already hold the API, creates and activates the package and folder over HTTP when needed,
 * then calls the server's generate or refresh service for the API's Swagger, WSDL or GraphQL
 * schema. Successful targets are written into the stored publish info. Only after that does the
 * handler rewrite the API's routing policy and native endpoints to point at the published
 * descriptors, because descriptor names are read back from the stored info. Remote calls go
 * through pub.client:http with basic auth, and https targets get the alias's client key placed on
 * the invoke state for the call; GET merges stored publish info with the configured integration
 * server aliases, while POST and DELETE are rejected.
 */
package com.zallador.apigateway.is.rest.resource.handler.integrationServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ISConfigurationAlias;
import com.zallador.apigateway.api.model.graphql.GqlModelEjector;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.api.model.graphql.NativeEndpoint;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.PublishPayload;
import com.zallador.apigateway.api.model.publishApi.PublishResponse;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishInfo;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishResponse;
import com.zallador.apigateway.api.model.publishApi.integrationServer.PackageFolderPair;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.swaggerDoc.ServiceRegistryPublishGetResponse;
import com.zallador.apigateway.api.model.swaggerDoc.ServiceRegistryPublishPutResponse;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.exporter.ExporterFactory;
import com.zallador.apigateway.core.exporter.ISwaggerConverter;
import com.zallador.apigateway.core.exporter.ITypeDefinitionRegistryConverter;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.PolicyAPIAssociationHandler;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.runtime.provider.service.graphql.GraphQLUtils;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.publish.IPublishInfoManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;

import graphql.language.ScalarTypeDefinition;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.ScalarInfo;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaPrinter;
import graphql.schema.idl.TypeDefinitionRegistry;

import io.swagger.annotations.Authorization;
import io.swagger.models.Swagger;
import io.swagger.parser.Swagger20Parser;
import io.swagger.parser.util.SwaggerDeserializationResult;
import io.swagger.util.Json;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-request state in fields. Managers are looked up from BeanConfigUtil inside each
 * method, and results reach the caller only through the IData pipeline.
 */
public class IntegrationServerPublishResourceHandler implements IResourceHandler {
    /**
     * Shared source of the localized messages and of the logger used for not-found, bad-request
     * and integration-server error reporting below.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(IntegrationServerPublishResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    /**
     * Name of the integration-server namespace service that both branches of createFolder call to
     * create a folder node; the input document gives it node_pkg, node_nsName and node_type
     * "interface".
     */
    private String IS_SERVICE_NS_NAME_MAKE_NODE = "wm.server.ns:makeNode";

    /**
     * Rejects POST outright; publishing is offered only through PUT, so the REST layer gets an
     * UnsupportedOperationException instead of any pipeline output.
     */
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException(
                "POST method is not supported for the resource 'integrationServer\\publish'");
    }

    /**
     * Processes payloads in order. For each one it looks up the API, filters by type and activity,
     * publishes to each requested server, stores the successful targets in the publish info, then
     * repoints native endpoints. Results go into one PublishResponse per processed payload and are
     * written back to the pipeline at the end, so any exception thrown on the way ends the request
     * before that write.
     */
    @Override
    @Path(value = "/integrationServer/publish", operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"), nickname = "publishToIntegrationServer", value = "Publish one or more APIs to one or more integration servers. Only REST and SOAP APIs are supported.", produces = "application/json", params = {
            @Parameter(value = "Integration server publish payload", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputIntegrationServerPublish", addExamples = true) }, responses = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Returns the status of the publish operations given in the request.", response = ServiceRegistryPublishPutResponse.class, addExamples = true),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "This status code indicates an invalid request body"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "This status code indicates that API with given apiId is not found in API Gateway"),
            @ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED)
    }))
    public void handlePutRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();

        Converter publishInfoConverter = getPublishInfoConverter();
        // The converter reads the whole request body from the pipeline as a list of payloads, one
        // per API; this must run before clearPipeline wipes the input.
        List<PublishPayload> publishPayloads = (List<PublishPayload>) publishInfoConverter.convertToObject(pipelineCursor);

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        APIManager coreApiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
        // Clearing the pipeline here leaves it empty for the response array that
        // convertToIDataArray writes at the end.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        // Sized for every payload, but index only advances for payloads that reach the end of the
        // loop, so slots for payloads skipped by API type stay null at the tail of the array.
        PublishResponse[] responses = new PublishResponse[publishPayloads.size()];
        int index = 0;
        for (PublishPayload publishPayload : publishPayloads) {
            PublishResponse response = new PublishResponse();
            response.setApiId(publishPayload.getApiId());

            String apiId = publishPayload.getApiId();
            BaseGatewayAPI api = (BaseGatewayAPI)apiManager.getApi(apiId);
            // An unknown apiId aborts the whole request with NotFoundException, even when earlier
            // payloads were already published and stored.
            if (api == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0001.0159");
                LOG_RES.logger().infoString(msg);
                throw new NotFoundException(msg.getMessage());
            }
            if (!api.isSoapAPI() && !api.isRestAPI() && !api.isGraphQLAPI()) {
                // Only REST, SOAP and GraphQL APIs can be published.
                continue;
            }
            response.setApiName(api.getApiName());
            response.setApiVersion(api.getApiVersion());

            List<IntegrationServerPublishInfo> integrationServerPublishInfos = publishPayload.getIntegrationServerPublishInfo();
            List<IntegrationServerPublishResponse> isResponses = response.getIntegrationServerPublishResponses();

            // Collects targets that must not enter the stored publish info: an inactive API, a
            // failed package check or a failed publish. Their failure responses are still
            // reported.
            List<IntegrationServerPublishInfo> integrationServerPublishInfosToBeSkipped = new ArrayList<IntegrationServerPublishInfo>();

            for (IntegrationServerPublishInfo integrationServerPublishInfo : integrationServerPublishInfos) {
                // Checked per target rather than once per API, so each requested server gets its
                // own failure entry with the same localized reason.
                if (!api.getIsActive()) {
                    String reason = LOG_RES.newMessage("0007.0032").getMessage();
                    IntegrationServerPublishResponse isResponse = new IntegrationServerPublishResponse();
                    isResponse.setIntegrationServerName(integrationServerPublishInfo.getIntegrationServerName());
                    isResponse.setSuccess(false);
                    isResponse.setFailureReason(reason);
                    isResponse.setDescription(reason);
                    isResponses.add(isResponse);
                    integrationServerPublishInfosToBeSkipped.add(integrationServerPublishInfo);
                    continue;
                }
                // isAPIAlreadyPublished reports two things. Its return value is the republish
                // flag, and this response object carries whether the package check succeeded; a
                // failed check is reported as it stands and the target is skipped.
                IntegrationServerPublishResponse responseIsAlreadyPublished = new IntegrationServerPublishResponse();
                boolean isRepublish = isAPIAlreadyPublished(api, integrationServerPublishInfo, publishInfoManager, responseIsAlreadyPublished);
                if (!responseIsAlreadyPublished.isSuccess()) {
                    isResponses.add(responseIsAlreadyPublished);
                    integrationServerPublishInfosToBeSkipped.add(integrationServerPublishInfo);
                    continue;
                }
                // Publishes or republishes the API. A null result means the API type matched none
                // of the three branches; such a target is neither reported nor skipped.
                IntegrationServerPublishResponse isResponse = publishAPIToIntegrationServer(api, integrationServerPublishInfo, coreApiManager, isRepublish);
                if (isResponse != null) {
                    isResponses.add(isResponse);
                    // Copying PUBLISHED onto the request entry matters later, because
                    // updateAPINativeEndpoint only uses entries with that status.
                    if (ServiceRegistryPublishInfo.PublishStatus.PUBLISHED == isResponse.getStatus()) {
                        integrationServerPublishInfo.setStatus(isResponse.getStatus());
                    } else {
                        // publish failed, so skip adding to publish info.
                        integrationServerPublishInfosToBeSkipped.add(integrationServerPublishInfo);
                    }
                }
            }

            // Removing the skipped targets before storing keeps the stored publish info limited to
            // servers the API actually reached.
            if (!integrationServerPublishInfosToBeSkipped.isEmpty()) {
                integrationServerPublishInfos.removeAll(integrationServerPublishInfosToBeSkipped);
            }

            // Looked up by the payload's entity id. Whether a record exists decides between
            // creating a new publish info and merging into the stored one.
            PublishInfo oldPublishInfo = publishInfoManager.getPublishInfo(publishPayload.getEntityId());

            // Host name of this gateway node, recorded in a newly created publish info.
            String node =InetAddress.getLocalHost().getHostName();
            // Copy taken before mergePublishInfoOfSameISAccount removes the entries for servers
            // that are already stored, so native endpoint updates still see every target published
            // in this request.
            List<IntegrationServerPublishInfo> integrationServerPublishInfosClone = new ArrayList<IntegrationServerPublishInfo>(integrationServerPublishInfos);
            // First publish for this entity: each surviving target gets one package/folder pair
            // whose map links the API id to its descriptor name "folder:node". For folder
            // "orders.api" and API "Orders" version "2.0" the value is "orders.api:Orders_2_0".
            // With no stored info and an empty request list, nothing is stored.
            if (oldPublishInfo == null && !publishPayload.getIntegrationServerPublishInfo().isEmpty()) {
                for (IntegrationServerPublishInfo isPublishInfo : integrationServerPublishInfos) {
                    PackageFolderPair packageFolderPair = new PackageFolderPair(isPublishInfo.getPackageName(), isPublishInfo.getFolderName());
                    Map<String, String> apiDescriptorNSNameMap = packageFolderPair.getApiDescriptorNSNameMap();
                    apiDescriptorNSNameMap.put(apiId, isPublishInfo.getFolderName() + ":" + getAPINameAsNode(api));
                    packageFolderPair.setApiDescriptorNSNameMap(apiDescriptorNSNameMap);
                    List<PackageFolderPair> packageFolderPairList = new ArrayList<PackageFolderPair>();
                    packageFolderPairList.add(packageFolderPair);
                    isPublishInfo.setPackageAndFolders(packageFolderPairList);
                    isPublishInfo.setApiName(api.getApiName());
                }

                // The new record is built from the payload, which now carries the prepared
                // targets, plus this node's host name.
                PublishInfo clonedNewPublishInfo = new PublishInfo(publishPayload, node);
                publishInfoManager.createPublishInfo(clonedNewPublishInfo);
            } else if (oldPublishInfo !=null){
                // existing publish info, so merge changes.
                PublishInfo clonedNewPublishInfo = new PublishInfo(oldPublishInfo);
                List<IntegrationServerPublishInfo> existingIntegrationServerPublishInfo = clonedNewPublishInfo.getIntegrationServerPublishInfos();
                // After the merge, the list holds only targets on servers not yet in the stored
                // info, and those are appended as new entries.
                mergePublishInfoOfSameISAccount(existingIntegrationServerPublishInfo, integrationServerPublishInfos, api);
                if (!integrationServerPublishInfos.isEmpty()) {
                    existingIntegrationServerPublishInfo.addAll(integrationServerPublishInfos);
                }
                publishInfoManager.updatePublishInfo(clonedNewPublishInfo, oldPublishInfo);
            }

            // Must follow the create or update above, because getDescriptorNSName reads descriptor
            // names from the stored publish info. The old info is passed along so that existing
            // native endpoints are kept when merging.
            updateAPINativeEndpoint(api, integrationServerPublishInfosClone, oldPublishInfo);

            responses[index++] = response;
        }
        // Writes one response per processed payload back into the cleared pipeline.
        publishInfoConverter.convertToIDataArray(responses, pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Folds newly published targets into the stored list, and both lists are mutated. Stored
     * entries are indexed by server id, so a later duplicate id replaces an earlier one in the
     * map. A target on a known server either revives a matching package/folder pair or adds a new
     * pair, and is then removed from the new list. A target on an unknown server stays in the list
     * with a freshly prepared pair, for the caller to append.
     */
    private void mergePublishInfoOfSameISAccount(List<IntegrationServerPublishInfo> existingIntegrationServerPublishInfo, List<IntegrationServerPublishInfo> integrationServerPublishInfos, GatewayAPI api) {
        Map<String, IntegrationServerPublishInfo> existingISPublishInfoMap = new HashMap<String, IntegrationServerPublishInfo>();
        for (IntegrationServerPublishInfo isPublishInfo : existingIntegrationServerPublishInfo) {
            existingISPublishInfoMap.put(isPublishInfo.getIntegrationServerId(), isPublishInfo);
        }
        Set<String> existingISIds = existingISPublishInfoMap.keySet();
        Iterator<IntegrationServerPublishInfo> newISPublishInfoIterator = integrationServerPublishInfos.iterator();
        while (newISPublishInfoIterator.hasNext()) {
            IntegrationServerPublishInfo newISPublishInfo = newISPublishInfoIterator.next();
            String isId = newISPublishInfo.getIntegrationServerId();
            if (existingISIds.contains(isId)) {
                // IS is already part of existing publishInfo. Now check and add package / folder .
                IntegrationServerPublishInfo existingISPublishInfo = existingISPublishInfoMap.get(isId);
                List<PackageFolderPair> packageAndFolders = existingISPublishInfo.getPackageAndFolders();
                // If no pair with the same package and folder exists, a new pair maps this API's
                // id to "folder:node", the same way as on a first publish.
                if (!checkAndUpdateExistingPackageAndFolderPair(newISPublishInfo, packageAndFolders)) {
                    PackageFolderPair packageFolderPair = new PackageFolderPair(newISPublishInfo.getPackageName(), newISPublishInfo.getFolderName());
                    Map<String, String> apiDescriptorNSNameMap = packageFolderPair.getApiDescriptorNSNameMap();
                    apiDescriptorNSNameMap.put(api.getId(), newISPublishInfo.getFolderName() + ":" + getAPINameAsNode(api));
                    packageFolderPair.setApiDescriptorNSNameMap(apiDescriptorNSNameMap);
                    packageAndFolders.add(packageFolderPair);
                    existingISPublishInfo.setPackageAndFolders(packageAndFolders);
                }
                // Removed through the iterator so the caller does not append a second entry for a
                // server that is already stored.
                newISPublishInfoIterator.remove();
            }
            else {
                // create new PackageFolderPair for new IS account.
                PackageFolderPair packageFolderPair = new PackageFolderPair(newISPublishInfo.getPackageName(), newISPublishInfo.getFolderName());
                Map<String, String> apiDescriptorNSNameMap = packageFolderPair.getApiDescriptorNSNameMap();
                apiDescriptorNSNameMap.put(api.getId(), newISPublishInfo.getFolderName() + ":" + getAPINameAsNode(api));
                packageFolderPair.setApiDescriptorNSNameMap(apiDescriptorNSNameMap);
                List<PackageFolderPair> packageFolderPairList = new ArrayList<PackageFolderPair>();
                packageFolderPairList.add(packageFolderPair);
                newISPublishInfo.setPackageAndFolders(packageFolderPairList);
                newISPublishInfo.setApiName(api.getApiName());
            }
        }
    }

    /**
     * Scans the pairs for one whose package and folder names are equal (case-sensitive
     * String.equals). The first match has its deletion mark cleared and yields true; false, also
     * returned for an empty list, means the caller must add a new pair.
     */
    private boolean checkAndUpdateExistingPackageAndFolderPair(IntegrationServerPublishInfo newISPublishInfo, List<PackageFolderPair> packageAndFolders) {
        for (PackageFolderPair packageFolderPair : packageAndFolders) {
            if (packageFolderPair.getPackageName().equals(newISPublishInfo.getPackageName()) &&
                    packageFolderPair.getFolderName().equals(newISPublishInfo.getFolderName())) {
                if (packageFolderPair.isMarkedAsDeleted()) {
                    // undo the marked delete
                    packageFolderPair.setMarkedAsDeleted(false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the server alias by id to get the URL, user, key aliases and name, and reads the
     * password from the password store through the alias's handle. It then dispatches on API type,
     * returning null for any type other than REST, SOAP or GraphQL.
     */
    private IntegrationServerPublishResponse publishAPIToIntegrationServer(GatewayAPI api, IntegrationServerPublishInfo integrationServerPublishInfo, APIManager apiManager, boolean isRepublish) throws Exception{
        String integrationServerId = integrationServerPublishInfo.getIntegrationServerId();
        String packageName = integrationServerPublishInfo.getPackageName();
        String folderName = integrationServerPublishInfo.getFolderName();

        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        ISConfigurationAlias integrationServerAlias = (ISConfigurationAlias) aliasManager.getAliasById(integrationServerId);
        String url = integrationServerAlias.getUrl();
        String username = integrationServerAlias.getUsername();
        PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
        String password = passmanStoreReader.readSecret(integrationServerAlias.getPasswordHandle());
        String keystoreAlias = integrationServerAlias.getKeystoreAlias();
        String keyAlias = integrationServerAlias.getKeyAlias();
        String integrationServerName = integrationServerAlias.getName();
        // if republish is true, the folder not needed to be created again.
        if (!isRepublish) {
            // FLOW to create package + folder , if neither of them available.
            IntegrationServerPublishResponse publishResponse = checkAndCreatePackageAndFolder(packageName, folderName, url, username, password, keystoreAlias, keyAlias, integrationServerName);
            // A failed package or folder step is returned directly, so the API publish call is
            // never made against a folder that could not be created.
            if (!publishResponse.isSuccess()) {
                return publishResponse;
            }
        }
        // Each publisher gets the same connection values plus its type-specific options from the
        // request entry: tag grouping for REST, the WSDL compliance, MTOM, WS-I and Xerces flags
        // for SOAP, and custom-scalar skipping for GraphQL.
        if (api.isRestAPI()) {
            return publishRESTAPIToIntegrationServer(api, packageName, folderName, integrationServerPublishInfo.isImportSwaggerBasedOnTags(), url, username, password, keystoreAlias, keyAlias, apiManager, integrationServerName, isRepublish);
        } else if (api.isSoapAPI()) {
            String cmCompliance = integrationServerPublishInfo.getContentModelComplianceForWSDL();
            boolean enableMTOM = integrationServerPublishInfo.isEnableMTOM();
            boolean enforceWSICompliance = integrationServerPublishInfo.isEnforceWSICompliance();
            boolean validateSchemaWithXerces = integrationServerPublishInfo.isValidateSchemaWithXerces();
            return publishSOAPAPIToIntegrationServer(api, packageName, folderName, cmCompliance, enableMTOM, enforceWSICompliance,validateSchemaWithXerces, url, username, password, keystoreAlias, keyAlias, apiManager, integrationServerName, isRepublish);
        }
        else if(api.isGraphQLAPI()){
            return publishGraphQLAPIToIntegrationServer(api, packageName, folderName, integrationServerPublishInfo.isSkipCustomScalarTypes(), url, username, password, keystoreAlias, keyAlias, apiManager, integrationServerName, isRepublish);
        }
        return null;
    }

    // This method will check whether API already published on IS or not.
    // This need to be checked, for the case existing publishinfo available and user trying to republish to NEW IS / new package / new folder.
    private boolean isAPIAlreadyPublished(GatewayAPI api, IntegrationServerPublishInfo integrationServerPublishInfo, IPublishInfoManager publishInfoManager,  IntegrationServerPublishResponse responseIsAlreadyPublished) throws Exception {
        // No stored info for the API means a first publish. Success is set so the caller
        // continues, and false selects package/folder creation and the create-type services.
        PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
        if(publishInfo == null){
            responseIsAlreadyPublished.setSuccess(true);
            return false;
        }
        //else Published to aleast one Integration Server. But need to check if requested Integration Server also already published or not.
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        List<IntegrationServerPublishInfo> existingISPublishInfos = publishInfo.getIntegrationServerPublishInfos();
        String integrationServerIdInPublishRequest = integrationServerPublishInfo.getIntegrationServerId();
        ISConfigurationAlias integrationServerAlias = (ISConfigurationAlias) aliasManager.getAliasById(integrationServerIdInPublishRequest);
        String packageNameInPublishRequest = integrationServerPublishInfo.getPackageName();
        String folderNameInPublishRequest = integrationServerPublishInfo.getFolderName();
        PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
        String password = passmanStoreReader.readSecret(integrationServerAlias.getPasswordHandle());
        // check package existence first
        if(!isPackageExists(packageNameInPublishRequest, integrationServerAlias.getUrl(),    integrationServerAlias.getUsername(), password, integrationServerAlias.getKeystoreAlias(), integrationServerAlias.getKeyAlias(), responseIsAlreadyPublished, integrationServerAlias.getName()))
            return false;

        // Republish needs both the same server id and a stored pair equal to the requested package
        // and folder, as decided by PackageFolderPair's equals. A new folder on a known server
        // therefore counts as a first publish.
        if (existingISPublishInfos != null && !existingISPublishInfos.isEmpty()) {
            // IS publish info available , check whether request IS is already there or not.
            for (IntegrationServerPublishInfo existingISPublishInfo : existingISPublishInfos) {
                if (integrationServerIdInPublishRequest.equals(existingISPublishInfo.getIntegrationServerId())) {

                    PackageFolderPair packageFolderPairInRequest = new PackageFolderPair(packageNameInPublishRequest, folderNameInPublishRequest);
                    if(existingISPublishInfo. getPackageAndFolders().contains(packageFolderPairInRequest)){
                        // There is a package and folder found.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calls wm.server.packages:packageInfo and returns true only for HTTP 200 with a JSON body
     * whose code is "1" and whose message is empty, for example {"code":"1","message":""}. A 200
     * with other non-empty content sets success but returns false. A 401 copies the header's
     * statusMessage as the failure reason. Other statuses set failure only when the JSON body has
     * an "$error" entry. Any exception, including a body that is not JSON, becomes a failure.
     */
    public static boolean isPackageExists(String packageName, String url, String username, String password, String keystoreAlias, String keyAlias, IntegrationServerPublishResponse responseIsAlreadyPublished, String integrationServerName) {
        String methodPkgInfo = "wm.server.packages:packageInfo";
        IData pkgInfoData = IDataFactory.create();
        IDataCursor pkgInfoDataCursor = pkgInfoData.getCursor();
        pkgInfoDataCursor.insertAfter("package", packageName);
        pkgInfoDataCursor.destroy();
        try {
            IData invokeResponseData = invokeISService(methodPkgInfo, pkgInfoData, url, username, password, keystoreAlias, keyAlias);
            IDataCursor resultCursor = invokeResponseData.getCursor();

            // The pub.client:http result holds a header document with the numeric status and a
            // body document whose bytes are the raw response, decoded here as UTF-8.
            IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
            int status = Integer.parseInt(IDataUtil.getString(header, "status"));

            byte[]  bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(),"bytes");
            String responseBody = new String(bytes, "UTF-8");

            IData responseData = null;
            // An empty body leaves responseData null, which sends even a 200 into the generic
            // error branch below.
            if (!responseBody.isEmpty()) {
                responseData = CommonUtils.jsonStringToDocument(responseBody);
            }

            if (HttpURLConnection.HTTP_OK == status && responseData != null) {
                IDataCursor pipelineCursor = responseData.getCursor();
                String message = IDataUtil.getString(pipelineCursor, "message");
                String code = IDataUtil.getString(pipelineCursor, "code");
                responseIsAlreadyPublished.setSuccess(true);
                // A missing message field makes message.isEmpty() throw, and the catch below then
                // reports a failed check.
                return ("1".equals(code) && message.isEmpty()) ?  true : false;
            }
            else if (HttpURLConnection.HTTP_UNAUTHORIZED == status) {
                responseIsAlreadyPublished.setSuccess(false);
                responseIsAlreadyPublished.setFailureReason(IDataUtil.getString(header, "statusMessage"));
                responseIsAlreadyPublished.setDescription("Error on checking existence of package '" + packageName + "' in IS server '" + integrationServerName + "'");
                responseIsAlreadyPublished.setIntegrationServerName(integrationServerName);
                return false;
            }
            else {
                // Error bodies are read as JSON objects and only the "$error" entry is used;
                // without it, the response object is left untouched apart from the false return.
                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);
                String error = errorResponses.get("$error");
                if(error != null) {
                    responseIsAlreadyPublished.setSuccess(false);
                    responseIsAlreadyPublished.setFailureReason(error);
                    responseIsAlreadyPublished.setDescription("Error on checking existence of package '" + packageName + "' in IS server '" + integrationServerName + "'");
                    responseIsAlreadyPublished.setIntegrationServerName(integrationServerName);
                }
                return false;
            }
        }
        catch (Exception ex) {
            responseIsAlreadyPublished.setSuccess(false);
            responseIsAlreadyPublished.setFailureReason(ex.getMessage());
            responseIsAlreadyPublished.setDescription("Error on checking existence of package '" + packageName + "' in IS server '" + integrationServerName + "'");
            responseIsAlreadyPublished.setIntegrationServerName(integrationServerName);
            return false;
        }
    }

    /**
     * Creates and activates the package first, and tries the folder only if that succeeded. The
     * folder response is returned then, otherwise the package response. Any exception is returned
     * as a failure with a fixed description.
     */
    private IntegrationServerPublishResponse checkAndCreatePackageAndFolder(String packageName, String folderName, String url, String username, String password, String keystoreAlias, String keyAlias, String integrationServerName) {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        try {
            // create first package
            response = createAndActivatePackage(packageName, url, username, password, keystoreAlias, keyAlias, integrationServerName);
            if(response.isSuccess()) {
                // create folder
                response = createFolder(packageName, folderName, url, username, password, keystoreAlias, keyAlias);
            }
            return response;
        }
        catch (Exception ex) {
            // If createFolder throws, response already holds the package result, and that object
            // is the one marked as failed here.
            response.setSuccess(false);
            response.setFailureReason(ex.getMessage());
            response.setDescription("Unable to create package / folder");
            return response;
        }
    }

    /**
     * Creates the folder through makeNode and treats an "already exists" error as success, so a
     * first publish into an existing folder does not fail.
     */
    private IntegrationServerPublishResponse createFolder(String packageName, String folderName, String url, String username, String password, String keystoreAlias, String keyAlias) throws Exception {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        // check the folder has "." - then check for each and create.
        if (folderName.contains(".")) {
            // A dotted name is created level by level: "a.b.c" sends makeNode for "a", then "a.b",
            // then "a.b.c", since each level needs its parent. A leading dot yields an empty first
            // segment, which the isEmpty check below skips.
            String[] folderTree = folderName.split("\\.");
            String fullyQualifiedFolderName = "";
            for (int i = 0; i < folderTree.length; i++) {
                if (fullyQualifiedFolderName.isEmpty())
                    fullyQualifiedFolderName = folderTree[i];
                else
                    fullyQualifiedFolderName = fullyQualifiedFolderName + "." + folderTree[i];


                if(!fullyQualifiedFolderName.isEmpty()) {
                    IData folderInfoData = IDataFactory.create();
                    IDataCursor folderInfoDataCursor = folderInfoData.getCursor();
                    folderInfoDataCursor.insertAfter("node_pkg", packageName);
                    folderInfoDataCursor.insertAfter("node_nsName", fullyQualifiedFolderName);
                    folderInfoDataCursor.insertAfter("node_type", "interface");
                    folderInfoDataCursor.destroy();

                    IData invokeResponseData = invokeISService(IS_SERVICE_NS_NAME_MAKE_NODE, folderInfoData, url, username, password, keystoreAlias, keyAlias);
                    IDataCursor resultCursor = invokeResponseData.getCursor();

                    IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
                    int status = Integer.parseInt(IDataUtil.getString(header, "status"));

                    byte[] bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes");
                    String responseBody = new String(bytes, "UTF-8");
                    // Parsed before the status is checked, although only the fallback branch reads
                    // it.
                    IData responseData = CommonUtils.jsonStringToDocument(responseBody);
                    if (HttpURLConnection.HTTP_OK == status) {
                        response.setSuccess(true);
                    }
                    // the response will be 500, if folder node exists.
                    else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);
                        String error = errorResponses.get("$error");
                        // For dotted names, the existing-folder message is matched against the
                        // segment rather than the full dotted name, e.g. "b" for the level "a.b".
                        if (error != null && error.contains("folder node \"" + folderTree[i] + "\" exists in package")) {
                            response.setSuccess(true);
                        } else {
                            response.setSuccess(false);
                            response.setDescription("Unable to create the folder " + folderTree[i]);
                            response.setFailureReason(error);
                        }
                    } else {
                            // Statuses other than 200 and 500 fall back to a "status" field in the
                            // JSON body, and only the string "true" counts as success.
                            IDataCursor pipelineCursor = responseData.getCursor();
                            String statusInResponse = IDataUtil.getString(pipelineCursor, "status");
                            response.setSuccess("true".equals(statusInResponse) ? true : false);
                    }
                }
            }
            // Each level overwrites the success flag, so the returned response reflects the last
            // level processed.
            return response;
        }
        else {
            // if folder not having . in name , invoke makeNode and create the folder.
            IData folderInfoData = IDataFactory.create();
            IDataCursor folderInfoDataCursor = folderInfoData.getCursor();
            folderInfoDataCursor.insertAfter("node_pkg", packageName);
            folderInfoDataCursor.insertAfter("node_nsName", folderName);
            folderInfoDataCursor.insertAfter("node_type", "interface");
            folderInfoDataCursor.destroy();
            IData invokeResponseData = invokeISService(IS_SERVICE_NS_NAME_MAKE_NODE, folderInfoData, url, username, password, keystoreAlias,
                    keyAlias);
            IDataCursor resultCursor = invokeResponseData.getCursor();
            IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
            int status = Integer.parseInt(IDataUtil.getString(header, "status"));

            byte[] bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes");
            String responseBody = new String(bytes, "UTF-8");

            if (HttpURLConnection.HTTP_OK == status) {
                response.setSuccess(true);
            } else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
                // if folder already created , 500 server error was sent with failure message. so append the succes msg.
                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);

                String error = errorResponses.get("$error");
                // Here the whole folder name is matched in the existing-folder message, since
                // there is only one level.
                if (error != null && error.contains("folder node \"" + folderName + "\" exists in package")) {
                    response.setSuccess(true);
                } else {
                    response.setSuccess(false);
                    response.setFailureReason(error);
                    response.setDescription("Unable to create the folder " + folderName);
                }
            } else {
                IData responseData = CommonUtils.jsonStringToDocument(responseBody);
                IDataCursor pipelineCursor = responseData.getCursor();
                String statusInResponse = IDataUtil.getString(pipelineCursor, "status");
                response.setSuccess("true".equals(statusInResponse)? true : false);
            }
        }
        return response;
    }

    /**
     * Activation runs only after creation returned success. Whichever step ran last supplies the
     * returned response, so a failed creation skips activation.
     */
    private IntegrationServerPublishResponse createAndActivatePackage(String packageName, String url, String username, String password, String keystoreAlias, String keyAlias, String integrationServerName) throws Exception {
        IntegrationServerPublishResponse publishResponse = createPackage(packageName, url, username, password, keystoreAlias, keyAlias, integrationServerName);
        if (publishResponse.isSuccess()) {
            publishResponse = activatePackage(packageName, url, username, password, keystoreAlias, keyAlias);
        }
        return publishResponse;
    }

    /**
     * Calls wm.server.packages:packageActivate and succeeds only when the status is 200 and the
     * JSON body's code is "1". The body is parsed as a document before the status is looked at.
     */
    private IntegrationServerPublishResponse activatePackage(String packageName, String url, String username, String password, String keystoreAlias, String keyAlias) throws Exception {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        String methodPackageActivate = "wm.server.packages:packageActivate";
        IData pkgInfoData = IDataFactory.create();
        IDataCursor pkgInfoDataCursor = pkgInfoData.getCursor();
        pkgInfoDataCursor.insertAfter("package", packageName);
        pkgInfoDataCursor.destroy();
        IData invokeResponseData = invokeISService(methodPackageActivate, pkgInfoData, url, username, password, keystoreAlias,
                keyAlias);
        IDataCursor resultCursor = invokeResponseData.getCursor();
        byte[]  bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(),"bytes");
        String responseBody = new String(bytes, "UTF-8");
        IData responseData = CommonUtils.jsonStringToDocument(responseBody);
        IDataCursor pipelineCursor = responseData.getCursor();
        String code = IDataUtil.getString(pipelineCursor, "code");

        IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
        int status = Integer.parseInt(IDataUtil.getString(header, "status"));
        if (HttpURLConnection.HTTP_OK == status && "1".equals(code)) {
            response.setSuccess(true);
        }
        else {
            response.setSuccess(false);
            response.setDescription("Unable to activate the package '" + packageName + "'");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);
            // The failure reason is the body's "$error" entry when present, otherwise the fixed
            // text "Internal Server Error". The raw body is logged as an error in either case.
            String error = errorResponses.get("$error");
            if (error != null) {
                response.setFailureReason(error);
            } else {
                response.setFailureReason("Internal Server Error");
            }
            LOG_RES.logger().errorString(responseBody);
        }
        return response;
    }

    /**
     * Calls wm.server.packages:packageCreate. Only the HTTP status decides success, and the body
     * is read only to explain a failure. A 401 takes its reason from the header's statusMessage
     * and names the server; other statuses use the body's "$error" or a fixed text.
     */
    private IntegrationServerPublishResponse createPackage(String packageName, String url, String username, String password, String keystoreAlias, String keyAlias, String integrationServerName) throws Exception {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        String methodPackageCreate = "wm.server.packages:packageCreate";
        IData pkgInfoData = IDataFactory.create();
        IDataCursor pkgInfoDataCursor = pkgInfoData.getCursor();
        pkgInfoDataCursor.insertAfter("package", packageName);
        pkgInfoDataCursor.destroy();
        IData invokeResponseData = invokeISService(methodPackageCreate, pkgInfoData, url, username, password, keystoreAlias,
                keyAlias);
        IDataCursor resultCursor = invokeResponseData.getCursor();

        IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
        int status = Integer.parseInt(IDataUtil.getString(header, "status"));

        byte[]  bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(),"bytes");
        String responseBody = new String(bytes, "UTF-8");
        if (HttpURLConnection.HTTP_OK == status) {
            response.setSuccess(true);
        }
        else if (HttpURLConnection.HTTP_UNAUTHORIZED == status) {
            response.setSuccess(false);
            response.setFailureReason(IDataUtil.getString(header, "statusMessage"));
            response.setDescription("Unable to create the package '" + packageName + "' in IS server '" + integrationServerName + "'");
            response.setIntegrationServerName(integrationServerName);
        }
        else {
            response.setSuccess(false);
            response.setDescription("Unable to create the package '" + packageName + "'");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);
            String error = errorResponses.get("$error");
            if (error != null) {
                response.setFailureReason(error);
            } else {
                response.setFailureReason("Internal Server Error");
            }
            LOG_RES.logger().errorString(responseBody);
        }
        return response;
    }

    /**
     * Wraps a call to a named integration-server service into a pub.client:http request. The base
     * URL loses trailing slashes and gains "/invoke/" plus the service name, so "base/" with
     * wm.server.packages:packageInfo becomes "base/invoke/wm.server.packages:packageInfo". The
     * request is a POST with JSON Accept and Content-Type, basic auth with the alias's user and
     * password, and the input document serialized to JSON as data.string.
     */
    private static IData invokeISService(String serviceName, IData inputData, String url, String username, String password, String keystoreAlias, String keyAlias) throws Exception {
        url = StringUtils.stripEnd(url, "/") + "/invoke/" + serviceName;
        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        idc.insertAfter("url", url);
        idc.insertAfter("method", "POST");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        idc.insertAfter("headers", new IDataMap(headers).getIData());

        IData auth = IDataFactory.create();
        IDataCursor adc = auth.getCursor();
        adc.insertAfter("type", "Basic");
        adc.insertAfter("user", username);
        adc.insertAfter("pass", password);
        adc.destroy();
        idc.insertAfter("auth", auth);

        IData stringContent = IDataFactory.create();
        stringContent.getCursor().insertAfter("string", CommonUtils.documentToJsonString(inputData));
        stringContent.getCursor().destroy();
        idc.insertAfter("data", stringContent);
        idc.destroy();

        // invokeHttpClient reads the current invoke state, so one is created when the calling
        // thread has none.
        if (InvokeState.getCurrentState() == null) {
            InvokeState.setCurrentState(new InvokeState());
        }
        URI uri = new URI(url);
        return invokeHttpClient(uri, keystoreAlias, keyAlias, input);
    }

    /**
     * Publishes a SOAP API by letting the server fetch the gateway's WSDL. wsdl2wsd creates a web
     * service descriptor on first publish, and refreshWSD updates the stored one. Failures inside
     * the try, including an error body that is not JSON, end as a failed response instead of
     * propagating.
     */
    private IntegrationServerPublishResponse publishSOAPAPIToIntegrationServer(GatewayAPI api, String packageName, String folderName, String cmCompliance, boolean enableMTOM, boolean enforceWSICompliance, boolean validateSchemaWithXerces, String url, String username, String password, String keystoreAlias, String keyAlias, APIManager apiManager, String integrationServerName, boolean isRepublish) throws Exception {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        response.setIntegrationServerName(integrationServerName);
        String methodName = "wm.server.ws:wsdl2wsd";
        if (isRepublish) {
            // republish refreshes the existing web service descriptor
            methodName = "wm.server.ws:refreshWSD";
        }
        url = StringUtils.stripEnd(url, "/") + "/invoke/" + methodName;

        com.zallador.pg.service.Service service = apiManager.getService(api.getId(), ServiceType.SOAP);
        String gatewayEndpoints[] = service.getGatewayEndpoints();
        URI gatewayEndpointURL = new URI(gatewayEndpoints[0]);
        // The WSDL URL reuses the scheme, host and port of the first gateway endpoint and points
        // at the API's provider specification in WSDL format; the integration server fetches it
        // from there.
        String rootWsdlUrl = gatewayEndpointURL.getScheme() + "://" + gatewayEndpointURL.getHost() + ":" + gatewayEndpointURL.getPort() + "/rest/pub/apigateway/providerspecification/" + api.getId() + "/providerspecification?format=wsdl";
        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        idc.insertAfter("url", url);
        idc.insertAfter("method", "POST");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        idc.insertAfter("headers", new IDataMap(headers).getIData());

        IData auth = IDataFactory.create();
        IDataCursor adc = auth.getCursor();
        adc.insertAfter("type", "Basic");
        adc.insertAfter("user", username);
        adc.insertAfter("pass", password);
        adc.destroy();
        idc.insertAfter("auth", auth);

        IData wsdlData = IDataFactory.create();
        IDataCursor wsdlDataCursor = wsdlData.getCursor();
        wsdlDataCursor.insertAfter("node_pkg", packageName);
        wsdlDataCursor.insertAfter("wsdlURL", rootWsdlUrl);
        // A refresh identifies the descriptor by the namespace name read from the stored publish
        // info. A first publish names the node "folder:node" and passes the inbound direction and
        // the request's WSDL options.
        if (isRepublish) {
            wsdlDataCursor.insertAfter("node_nsName", getDescriptorNSName(api, packageName, folderName));
        } else {
            wsdlDataCursor.insertAfter("node_nsName", folderName + ":" + getAPINameAsNode(api));
            wsdlDataCursor.insertAfter("direction", "inbound");
            wsdlDataCursor.insertAfter("WSICompliant", enforceWSICompliance);
            wsdlDataCursor.insertAfter("cm_docGenCompliance", cmCompliance);
            wsdlDataCursor.insertAfter("generateXOPObjectForBase64Binary", enableMTOM);
            wsdlDataCursor.insertAfter("validateSchemaUsingXerces", validateSchemaWithXerces);
        }
        wsdlDataCursor.destroy();

        IData stringContent = IDataFactory.create();
        stringContent.getCursor().insertAfter("string", CommonUtils.documentToJsonString(wsdlData));
        stringContent.getCursor().destroy();
        idc.insertAfter("data", stringContent);
        idc.destroy();
        try {
            if (InvokeState.getCurrentState() == null) {
                InvokeState.setCurrentState(new InvokeState());
            }
            URI uri = new URI(url);
            IData invokeResponseData = invokeHttpClient(uri, keystoreAlias, keyAlias, input);
            IDataCursor resultCursor = invokeResponseData.getCursor();

            IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
            int status = Integer.parseInt(IDataUtil.getString(header, "status"));

            // Only a 200 marks the target PUBLISHED, and handlePutRequest relies on that status to
            // keep the target in the stored info.
            if (HttpURLConnection.HTTP_OK == status) {
                response.setStatus(ServiceRegistryPublishInfo.PublishStatus.PUBLISHED);
                response.setSuccess(true);
            } else {
                response.setSuccess(false);
                response.setDescription("Unable to publish API to Integration Server '" + integrationServerName + "'");
                byte[] bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes");
                String responseBody = new String(bytes, "UTF-8");
                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);
                String error = errorResponses.get("$error");
                if (error != null) {
                    response.setFailureReason(error);
                } else {
                    response.setFailureReason("Internal Server Error");
                }
                LOG_RES.logger().errorString(responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setSuccess(false);
            response.setDescription("Unable to publish API to Integration Server '" + integrationServerName + "'");
            response.setFailureReason(e.getMessage() + " Details can be find in server log");
        }
        return response;
    }

    /**
     * Builds the node part of descriptor names: spaces and dots in the name and dots in the
     * version become underscores, and the two are joined by "_". "Pet Store.v" with version "1.0"
     * gives "Pet_Store_v_1_0"; other characters pass through unchanged.
     */
    private String getAPINameAsNode(GatewayAPI api) {
        String apiName = api.getApiName();
        apiName = apiName.replace(" ", "_");
        apiName = apiName.replace(".", "_");
        String apiVersion = api.getApiVersion();
        apiVersion = apiVersion.replace(".", "_");
        return (apiName + "_" + apiVersion);
    }

    /**
     * Reads this API's stored descriptor name from the first package/folder pair, searched across
     * all servers in the stored publish info, whose names equal the given ones. Returns null when
     * there is no stored info, no matching pair, or no entry for the API id in that pair's map.
     */
    private String getDescriptorNSName(GatewayAPI api, String packageName, String folderName) {
        IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
        PublishInfo publishInfo = publishInfoManager.getPublishInfo(api.getId());
        if (publishInfo != null) {
            List<IntegrationServerPublishInfo> integrationServerPublishInfos = publishInfo.getIntegrationServerPublishInfos();
            for (IntegrationServerPublishInfo integrationServerPublishInfo : integrationServerPublishInfos) {
                List<PackageFolderPair> packageAndFolders = integrationServerPublishInfo.getPackageAndFolders();
                for (PackageFolderPair packageFolderPair : packageAndFolders) {
                    if (packageFolderPair.getPackageName().equals(packageName) && packageFolderPair.getFolderName().equals(folderName)) {
                        Map<String, String> apiDescriptorNSNameMap = packageFolderPair.getApiDescriptorNSNameMap();
                        return (apiDescriptorNSNameMap.get(api.getId()));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Publishes a REST API from its generated Swagger. generateUsingSwagger creates a REST
     * descriptor on first publish, and refreshSwaggerDocument updates the stored one.
     */
    private IntegrationServerPublishResponse publishRESTAPIToIntegrationServer(GatewayAPI api, String packageName, String folderName, boolean isImportSwaggerBasedOnTags, String url, String username, String password, String keystoreAlias, String keyAlias, APIManager apiManager, String integrationServerName, boolean isRepublish) throws Exception {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        response.setIntegrationServerName(integrationServerName);

        com.zallador.pg.service.Service service = apiManager.getService(api.getId(), ServiceType.REST);
        String gatewayEndpoints[] = service.getGatewayEndpoints();
        URI gatewayEndpointURL = new URI(gatewayEndpoints[0]);
        // Same gateway-based URL pattern as for SOAP, here for the Swagger provider specification;
        // it is sent as both sourceUri and swaggerUrl.
        String sourceURI = gatewayEndpointURL.getScheme() + "://" + gatewayEndpointURL.getHost() + ":" + gatewayEndpointURL.getPort() + "/rest/apigateway/apis/" + api.getId() + "/providerspecification?format=swagger";

        if (isRepublish) {
            // Need to use refreshSwaggerDocument service
            url = StringUtils.stripEnd(url, "/") + "/invoke/wm.server.swagger:refreshSwaggerDocument";
        } else {
            // for first time publish use generateUsingSwagger service
            url = StringUtils.stripEnd(url, "/") + "/invoke/wm.server.swagger:generateUsingSwagger";
        }
        // getSwagger throws BadRequestException when no Swagger exporter or document exists, and
        // that exception leaves this method and the whole PUT request.
        String swaggerContent = getSwagger(apiManager, api);

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode actualObj = mapper.readTree(swaggerContent);
            Swagger20Parser swagger20Parser = new Swagger20Parser();
            SwaggerDeserializationResult swaggerDeserializationResult = swagger20Parser.readWithInfo(actualObj);
            List<String> messages = swaggerDeserializationResult.getMessages();
            // Any parser message means the definition is incomplete, so the target fails before
            // the server is contacted. A parse exception, by contrast, is only logged at debug
            // level and publishing continues.
            if (CollectionUtils.neitherNullNorEmpty(messages)) {
                response.setSuccess(false);
                response.setDescription("API definition is not complete. Hence unable to publish API to Integration Server ");
                response.setFailureReason(messages.toString());
                return response;
            }
        } catch (Exception e) {
            LOG_RES.logger().debugStackTrace(() -> "Internal Server Error ", e);
        }

        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        setCommonValues(idc, url, username, password);

        IData swaggerData = IDataFactory.create();
        IDataCursor swaggerDataCursor = swaggerData.getCursor();
        // A republish names the existing descriptor through radNSName. A first publish passes the
        // package, the folder and the node name from getAPINameAsNode.
        if (isRepublish) {
            swaggerDataCursor.insertAfter("radNSName", getDescriptorNSName(api, packageName, folderName));
        } else {
            swaggerDataCursor.insertAfter("packageName", packageName);
            swaggerDataCursor.insertAfter("folderName", folderName);
            swaggerDataCursor.insertAfter("radName", getAPINameAsNode(api));
        }
        swaggerDataCursor.insertAfter("swaggerContent", swaggerContent);
        swaggerDataCursor.insertAfter("sourceUri", sourceURI);
        swaggerDataCursor.insertAfter("swaggerUrl", sourceURI);
        swaggerDataCursor.insertAfter("isGroupByTag", isImportSwaggerBasedOnTags);
        swaggerDataCursor.destroy();

        IData stringContent = IDataFactory.create();
        stringContent.getCursor().insertAfter("string", CommonUtils.documentToJsonString(swaggerData));
        stringContent.getCursor().destroy();

        idc.insertAfter("data", stringContent);
        idc.destroy();

        return invokeService(url, keystoreAlias, keyAlias, input, integrationServerName);
    }

    /**
     * Loads the private key entry and its certificate chain for the given keystore and key
     * aliases, and places them, with matching client credentials, on the current invoke state. A
     * null config does nothing.
     */
    private static void  enableSSL(SSLConfig sslCfg) throws Exception {
        if(sslCfg != null) {
            String keyStoreAlias = sslCfg.getKeyStoreAlias();
            String keyAlias = sslCfg.getKeyAlias();
            ClientSecurityCredentials clientCreds = new ClientSecurityCredentials(keyStoreAlias, keyAlias);
            KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
            ISKeyAndCert kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
            setKACtoInvokeState(clientCreds, kac);
        }
    }

    /**
     * Runs pub.client:http. For an https target the alias's client key is set on the invoke state
     * first and taken off again after the call, as CommonUtils does.
     */
    private static IData invokeHttpClient(URI uri, String keystoreAlias, String keyAlias, IData input) throws Exception {
        // Requires a current invoke state, which every caller sets before calling. The key and
        // chain read here are restored in the finally block.
        InvokeState is = InvokeState.getCurrentState();
        ISKeyAndCert kacBeforeInvoke = is.getKeyAndChain();
        boolean https = AbstractHttpClient.isHttps(uri);
        if (https) {
            enableSSL(new SSLConfig(keystoreAlias, keyAlias));
        }
        try {
            return Service.doInvoke("pub.client", "http", input);
        } finally {
            if (https) {
                InvokeState.setClientSecurityCredentials((ClientSecurityCredentials) null);
                is.setKeyAndChain(kacBeforeInvoke);
            }
        }
    }

    /**
     * Creates and registers an invoke state if the thread has none. The credentials are set
     * through the static setter, and the key and chain on the state itself.
     */
    private static void setKACtoInvokeState(ClientSecurityCredentials clientCreds, ISKeyAndCert kac) {
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            is = new InvokeState();
            InvokeState.setCurrentState(is);
        }
        InvokeState state = is;
        InvokeState.setClientSecurityCredentials(clientCreds);
        is.setKeyAndChain(kac);
    }

    /**
     * Exports the API's provider Swagger through the exporter factory and pretty-prints it as
     * JSON. A missing exporter or a null document throws BadRequestException from the helpers
     * below; other failures are logged with the exception message and rethrown.
     */
    private String getSwagger(APIManager manager, GatewayAPI api) throws Exception {
        String swaggerString = "";
        ISwaggerConverter swaggerConverter = ExporterFactory.getSwaggerExporter(manager, api);
        if (swaggerConverter == null) {
            formatTypeNotApplicable(api.getType());
        }
        try {
            Swagger swagger = swaggerConverter.toSwagger(null, "provider");
            if (swagger == null) {
                notApplicableForAPIError(api, "swagger");
            }
            swaggerString = Json.pretty(swagger);
            return swaggerString;
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
            throw e;
        }
    }

    /**
     * Logs and throws a localized bad-request message naming the requested format ("swagger") and
     * the API type.
     */
    private void formatTypeNotApplicable(String type) throws BadRequestException {
        Object[] args = new Object[]{"swagger", type};
        LocalizedMessage msg = LOG_RES.newMessage("0001.0090", args);
        LOG_RES.logger().error("0001.0090", args);
        throw new BadRequestException(msg.getMessage());
    }

    /**
     * Logs and throws a localized bad-request message naming the format and the API name.
     */
    private void notApplicableForAPIError(GatewayAPI api, String type) throws BadRequestException {
        Object[] args = new Object[]{type, api.getApiName()};
        LocalizedMessage msg = LOG_RES.newMessage("0001.0091", args);
        LOG_RES.logger().error("0001.0091", args);
        throw new BadRequestException(msg.getMessage());
    }

    /**
     * Publishes a GraphQL API by sending the generated schema text itself rather than a URL to
     * fetch it from, plus the gateway's GraphQL provider-specification URL as sourceUri.
     */
    private IntegrationServerPublishResponse publishGraphQLAPIToIntegrationServer(GatewayAPI api, String packageName, String folderName, boolean isSkipCustomScalarTypes, String url, String username, String password, String keystoreAlias, String keyAlias, APIManager apiManager, String integrationServerName, boolean isRepublish) throws Exception {
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        response.setIntegrationServerName(integrationServerName);

        com.zallador.pg.service.Service service = apiManager.getService(api.getId(), ServiceType.GRAPHQL);
        String gatewayEndpoints[] = service.getGatewayEndpoints();
        URI gatewayEndpointURL = new URI(gatewayEndpoints[0]);
        String sourceURI = gatewayEndpointURL.getScheme() + "://" + gatewayEndpointURL.getHost() + ":" + gatewayEndpointURL.getPort() + "/rest/apigateway/apis/" + api.getId() + "/providerspecification?format=graphql";

        // The service name depends on isRepublish. A refresh sends the stored descriptor name,
        // and a first publish sends a node name built from the folder and the API.
        if (isRepublish) {
            // Need to use refreshGraphQLDescriptor service
            url = StringUtils.stripEnd(url, "/") + "/invoke/wm.server.graphql:refreshGraphQLDescriptor";
        } else {
            // for first time publish use createGraphQLDescriptor service
            url = StringUtils.stripEnd(url, "/") + "/invoke/wm.server.graphql:createGraphQLDescriptor";
        }

        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();
        setCommonValues(idc, url, username, password);

        // A republish sends the stored descriptor name as node_nsName, while the first-publish
        // overload builds "folder:node". Schema generation inside may throw BadRequestException,
        // which propagates out of this method.
        if (isRepublish) {
            setGraphQLData(idc, packageName, sourceURI, api, isSkipCustomScalarTypes, getDescriptorNSName(api, packageName, folderName));
        } else {
            setGraphQLData(idc, folderName, packageName, sourceURI, api, isSkipCustomScalarTypes);
        }
        idc.destroy();

        return invokeService(url, keystoreAlias, keyAlias, input, integrationServerName);
    }

    /**
     * Fills the pub.client:http fields shared by the REST and GraphQL publish calls: a POST to the
     * full service URL, JSON headers and basic auth. The caller adds data and destroys the cursor.
     */
    private void setCommonValues(IDataCursor idc, String url, String username, String password) {
        idc.insertAfter("url", url);
        idc.insertAfter("method", "POST");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        idc.insertAfter("headers", new IDataMap(headers).getIData());

        IData auth = IDataFactory.create();
        IDataCursor adc = auth.getCursor();
        adc.insertAfter("type", "Basic");
        adc.insertAfter("user", username);
        adc.insertAfter("pass", password);
        adc.destroy();
        idc.insertAfter("auth", auth);
    }

    /**
     * First-publish form: derives the node name from the folder and the API, e.g.
     * "orders:Orders_2_0", and delegates.
     */
    private void setGraphQLData(IDataCursor idc, String folderName, String packageName, String sourceURI, GatewayAPI api,boolean isSkipCustomScalarTypes) throws Exception {
        setGraphQLData(idc, packageName, sourceURI, api, isSkipCustomScalarTypes, folderName + ":" + getAPINameAsNode(api));
    }

    /**
     * Puts the package, node name, printed schema and source URI into a document, serializes it to
     * JSON and adds it as data.string, the field pub.client:http sends as the body.
     */
    private void setGraphQLData(IDataCursor idc, String packageName, String sourceURI, GatewayAPI api, boolean isSkipCustomScalarTypes, String nodeNsName) throws Exception {
        IData graphqlData = IDataFactory.create();
        IDataCursor graphqlCursor = graphqlData.getCursor();
        graphqlCursor.insertAfter("node_pkg", packageName);
        graphqlCursor.insertAfter("node_nsName", nodeNsName);
        String schemaContent = getGraphQLSchema(api, isSkipCustomScalarTypes);
        graphqlCursor.insertAfter("graphQLSchema", schemaContent);
        graphqlCursor.insertAfter("sourceUri", sourceURI);
        graphqlCursor.destroy();

        IData stringContent = IDataFactory.create();
        stringContent.getCursor().insertAfter("string", CommonUtils.documentToJsonString(graphqlData));
        stringContent.getCursor().destroy();

        idc.insertAfter("data", stringContent);
    }

    /**
     * Sends the prepared request and turns the outcome into a per-server response. A 200 means
     * PUBLISHED and success. Other statuses take the reason from the JSON body's "$error", or a
     * fixed text, and log the body. Any exception, such as an error body that is not JSON, becomes
     * a failure carrying the exception message.
     */
    private IntegrationServerPublishResponse invokeService(String url, String keystoreAlias, String keyAlias, IData input, String integrationServerName){
        IntegrationServerPublishResponse response = new IntegrationServerPublishResponse();
        IData invokeResponseData;
        try {
            if (InvokeState.getCurrentState() == null) {
                InvokeState.setCurrentState(new InvokeState());
            }
            java.net.URI uri = new java.net.URI(url);
            invokeResponseData = invokeHttpClient(uri, keystoreAlias, keyAlias, input);

            IDataCursor resultCursor = invokeResponseData.getCursor();
            IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();
            int status = Integer.parseInt(IDataUtil.getString(header, "status"));
            if (HttpURLConnection.HTTP_OK == status) {
                response.setStatus(ServiceRegistryPublishInfo.PublishStatus.PUBLISHED);
                response.setSuccess(true);
            } else {
                response.setSuccess(false);
                response.setDescription("Unable to publish API to Integration Server '" + integrationServerName + "'");
                byte[] bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes");
                String responseBody = new String(bytes, StandardCharsets.UTF_8);
                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> errorResponses = mapper.readValue(responseBody, Map.class);
                String error = errorResponses.get("$error");
                if (error != null) {
                    response.setFailureReason(error);
                } else {
                    response.setFailureReason("Internal Server Error");
                }
                LOG_RES.logger().errorString(responseBody);
            }

        }
        catch(Exception e){
            e.printStackTrace();
            response.setSuccess(false);
            response.setDescription("Unable to publish API to Integration Server '" + integrationServerName + "'");
            response.setFailureReason(e.getMessage());
        }
        return response;
    }

    /**
     * Exports the API's type registry, with disabled parts included and custom scalars included
     * unless skipping was requested. It rejects any custom scalars that remain, builds an
     * executable schema with the wiring from GraphQLUtils.buildDummyWiring, and prints it with
     * scalar types kept and introspection types dropped.
     */
    private String getGraphQLSchema(GatewayAPI api,boolean isSkipCustomScalarTypes) {
        String schemaString = "";
        ITypeDefinitionRegistryConverter graphqlConverter = ExporterFactory.getTypeDefinitionRegistryExporter(api);
        if (graphqlConverter == null) {
            formatTypeNotApplicable(api.getType());
        }
        try {
            TypeDefinitionRegistry registry = graphqlConverter.toTypeDefinitionRegistry(GqlModelEjector.Options.defaultOptions().includeDisabled(true).includeCustomScalar(!isSkipCustomScalarTypes));

            // notApplicableForAPIError throws unconditionally, so the return below is not reached.
            if (registry == null) {
                notApplicableForAPIError(api, "graphql");
                return schemaString;
            }

            checkCustomScalaTypes(registry);

            RuntimeWiring runtimeWiring = GraphQLUtils.buildDummyWiring(registry);
            SchemaGenerator schemaGenerator = new SchemaGenerator();
            GraphQLSchema graphQLSchema = schemaGenerator.makeExecutableSchema(registry, runtimeWiring);
            SchemaPrinter.Options options = SchemaPrinter.Options.defaultOptions().includeScalarTypes(true).includeIntrospectionTypes(false);

            schemaString = new SchemaPrinter(options).print(graphQLSchema);
            return schemaString;
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
            throw e;
        }
    }

    /**
     * Collects scalars whose definitions are not among the GraphQL specification's built-in scalar
     * definitions. If any remain, it rejects the schema with a logged and thrown localized
     * bad-request message listing their names comma-separated, e.g. "DateTime,Long".
     */
    private void checkCustomScalaTypes(TypeDefinitionRegistry registry){

        List<ScalarTypeDefinition> customScalarTypes = registry.scalars().values().stream()
                .filter(scalar -> !ScalarInfo.GRAPHQL_SPECIFICATION_SCALARS_DEFINITIONS.containsValue(scalar))
                .collect(Collectors.toList());
        if(!customScalarTypes.isEmpty()){
            String types = customScalarTypes.stream().map(ScalarTypeDefinition::getName).collect(Collectors.joining(","));
            Object[] args = new Object[] { types };
            LOG_RES.logger().error("0001.0208", args);
            LocalizedMessage msg = LOG_RES.newMessage("0001.0208",args);
            throw new BadRequestException(msg.getMessage());
        }

    }
    /**
     * Returns, for one API, the stored integration-server targets followed by a bare entry (id and
     * name only) for each configured integration-server alias not already among them. With no
     * stored info, every alias appears as a bare entry. An unknown API id throws
     * NotFoundException.
     */
    @Override
    @Path(value = "/integrationServer/publish", operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"), nickname = "getIntegrationServerPublishInfo", value = "Retrieve the integration server publish information for the API. Only REST and SOAP APIs are supported.", produces = "application/json", params = {
            @Parameter(value = "API Id of the API for which IntegrationServerPublishInfo is to be fetched", name = "apiId", required = true, paramType = "query", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864") }, responses = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Returns the integration server publish info for the API", response = ServiceRegistryPublishGetResponse.class, addExamples = true),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "This status code indicates that Publish Info for the apiId specified is not found in API Gateway"),
            @ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED)
    }))
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String apiId = IDataUtil.getString(pipelineCursor, "apiId");

        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
        // Cleared after apiId is read, so the converter writes the payload into an empty pipeline.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

        BaseGatewayAPI api = (BaseGatewayAPI)apiManager.getApi(apiId);
        if (api == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0001.0159");
            LOG_RES.logger().infoString(msg);
            throw new NotFoundException(msg.getMessage());
        }

        PublishInfo publishInfo = publishInfoManager.getPublishInfo(apiId);
        PublishPayload publishPayload = null;
        if (publishInfo == null) {
            List<IntegrationServerPublishInfo> integrationServerPublishInfos = new ArrayList<IntegrationServerPublishInfo>();
            List<Alias> aliases = aliasManager.getAliasByType(AliasType.isConfigurationAlias);
            for (Alias alias : aliases) {
                ISConfigurationAlias integrationServerAlias = (ISConfigurationAlias) alias;
                IntegrationServerPublishInfo isPublishInfo = new IntegrationServerPublishInfo();
                isPublishInfo.setIntegrationServerId(integrationServerAlias.getId());
                isPublishInfo.setIntegrationServerName(integrationServerAlias.getName());
                integrationServerPublishInfos.add(isPublishInfo);
            }
            // The first list argument is passed empty; only the integration-server list is filled.
            publishPayload = new PublishPayload(apiId, new ArrayList<>(), integrationServerPublishInfos);
        } else {
            List<IntegrationServerPublishInfo> existingIntegrationServerPublishInfos = publishInfo.getIntegrationServerPublishInfos();
            // Server ids that are already stored; aliases with these ids are skipped so each
            // server appears once.
            Set<String> existingISIds = new HashSet<String>();
            for (IntegrationServerPublishInfo isPublishInfo : existingIntegrationServerPublishInfos) {
                existingISIds.add(isPublishInfo.getIntegrationServerId());
            }
            List<IntegrationServerPublishInfo> integrationServerPublishInfos = new ArrayList<IntegrationServerPublishInfo>();
            integrationServerPublishInfos.addAll(existingIntegrationServerPublishInfos);
            List<Alias> aliases = aliasManager.getAliasByType(AliasType.isConfigurationAlias);
            for (Alias alias : aliases) {
                ISConfigurationAlias integrationServerAlias = (ISConfigurationAlias) alias;
                String integrationServerAliasId = integrationServerAlias.getId();
                if (existingISIds.contains(integrationServerAliasId)) {
                    continue;
                }
                IntegrationServerPublishInfo isPublishInfo = new IntegrationServerPublishInfo();
                isPublishInfo.setIntegrationServerId(integrationServerAliasId);
                isPublishInfo.setIntegrationServerName(integrationServerAlias.getName());
                integrationServerPublishInfos.add(isPublishInfo);
            }
            publishPayload = new PublishPayload(apiId, new ArrayList<>(), integrationServerPublishInfos);
        }

        Converter publishInfoConverter = getPublishInfoConverter();
        publishInfoConverter.convertToIData(publishPayload, pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Derives one native base URL per target that is PUBLISHED and asks for native endpoint
     * updates, using the descriptor name stored for its package and folder. The URL is the server
     * URL without trailing slashes, plus "/rad/", "/ws/" or "/graphql/" by API type, then the
     * name; for base "base/" and REST descriptor "orders:Orders_2_0" that gives
     * "base/rad/orders:Orders_2_0". The set removes duplicates, and an empty set leaves routing
     * untouched.
     */
    public void updateAPINativeEndpoint(BaseGatewayAPI api, List<IntegrationServerPublishInfo> integrationServerPublishInfos, PublishInfo oldPublishInfo) throws Exception{
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        Set<String> nativeBaseURLs = new HashSet<String>();
        for (IntegrationServerPublishInfo integrationServerPublishInfo : integrationServerPublishInfos) {
            if (ServiceRegistryPublishInfo.PublishStatus.PUBLISHED != integrationServerPublishInfo.getStatus() || !integrationServerPublishInfo.isUpdateNativeEndpointsOfAPI()) {
                continue;
            }
            String apiDescriptorNS = getDescriptorNSName(api, integrationServerPublishInfo.getPackageName(), integrationServerPublishInfo.getFolderName());
            // Targets without a stored descriptor name contribute no URL.
            if (apiDescriptorNS != null) {
                ISConfigurationAlias integrationServerAlias = (ISConfigurationAlias) aliasManager.getAliasById(integrationServerPublishInfo.getIntegrationServerId());
                String url = integrationServerAlias.getUrl();
                String nativeBaseURL = "";
                if (api.isRestAPI()) {
                    nativeBaseURL = StringUtils.stripEnd(url, "/") + "/rad" + "/" + apiDescriptorNS;
                }
                else if (api.isSoapAPI()) {
                    nativeBaseURL = StringUtils.stripEnd(url, "/") + "/ws" + "/" + apiDescriptorNS;
                }
                else if(api.isGraphQLAPI()){
                    nativeBaseURL = StringUtils.stripEnd(url, "/") + "/graphql" + "/" + apiDescriptorNS;
                }
                nativeBaseURLs.add(nativeBaseURL);
            }
        }
        // Get the routing policy to change the URL
        PolicyManager policyManager = (PolicyManager)BeanConfigUtil.getInstance().getBean("policyManager");
        if (!nativeBaseURLs.isEmpty()) {
            updateRoutingPolicies(nativeBaseURLs, policyManager, api, engine, oldPublishInfo);
        }
    }

    /**
     * Finds the API's routing-stage enforcement and updates the policy action that its first
     * enforcement refers to. Lookup and update failures are printed and swallowed, so publish
     * results stay as reported; an API with no routing stage is left unchanged.
     */
    private void updateRoutingPolicies(Set<String> nativeBaseURLs, PolicyManager policyManager, BaseGatewayAPI api, APIGatewayEngine engine, PublishInfo oldPublishInfo) {
        PolicyEnforcements routingPolicyEnforcements = null;
        try {
            routingPolicyEnforcements = getRoutingPolicyEnforcements(api.getId());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (routingPolicyEnforcements == null) {
            return;
        }
        Enforcement enforcement = routingPolicyEnforcements.getEnforcements().iterator().next(); //Should be only one
        String policyActionId = enforcement.getEnforcementObjectId();
        PolicyAction policyAction = policyManager.getPolicyAction(policyActionId);
        try {
            updateRoutingEndpoints(policyAction, nativeBaseURLs, policyManager, api, engine, oldPublishInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the routing target of supported routing actions to a native URL, and saves only if
     * something changed. Load-balancer, JMS routing and properties, custom header and
     * outbound-authentication actions are left alone.
     */
    private void updateRoutingEndpoints(PolicyAction policyAction, Set<String> nativeBaseURLs, PolicyManager policyManager, BaseGatewayAPI api, APIGatewayEngine engine, PublishInfo oldPublishInfo) throws Exception {
        boolean isPolicyActionModified = false;
        String policyActionTemplateKey = policyAction.getTemplateKey();
        if (nativeBaseURLs == null || nativeBaseURLs.isEmpty())
            return;
        if ("loadBalancerRouting".equals(policyActionTemplateKey) || "customHttpHeaders".equals(policyActionTemplateKey) || "outboundTransportAuthentication".equals(policyActionTemplateKey) || "jmsRouting".equals(policyActionTemplateKey) || "jmsProperties".equals(policyActionTemplateKey))
            return;
        List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
        for (PolicyActionParameter policyActionParameter : policyActionParameters) {
            String policyActionParameterTemplateKey = policyActionParameter.getTemplateKey();
            // For straight-through routing, the endpointUri parameter becomes the first URL the
            // set's iterator yields, with trailing slashes removed, plus a path variable.
            // "base/rad/x" becomes "base/rad/x/${sys:resource_path}", while GraphQL APIs get
            // "${sys:query_string}" appended with no slash.
            if ("straightThroughRouting".equals(policyActionTemplateKey)) {
                if ("endpointUri".equals(policyActionParameterTemplateKey)) {
                    String stripEndNativeBaseURL = StringUtils.stripEnd(nativeBaseURLs.iterator().next(), "/");
                    String updatedEndpoint;
                    if (api.isGraphQLAPI()) {
                        updatedEndpoint = stripEndNativeBaseURL + "${sys:query_string}";
                    } else {
                        updatedEndpoint = stripEndNativeBaseURL + "/${sys:resource_path}";
                    }
                    policyActionParameter.setValues(new ArrayList<String>(Collections.singleton(updatedEndpoint)));
                    isPolicyActionModified = true;
                }
                continue;
            }
            // For content-, context- and dynamic routing, every routeTo parameter gets the same
            // rewritten URL, built as in the straight-through case.
            if (("contentBasedRouting".equals(policyActionTemplateKey) || "contextBasedRouting".equals(policyActionTemplateKey) || "dynamicRouting"
                    .equals(policyActionTemplateKey)) &&
                    "routeTo".equals(policyActionParameterTemplateKey)){
                String stripEndNativeBaseURL = StringUtils.stripEnd(nativeBaseURLs.iterator().next(), "/");
                String updatedEndpoint;
                if (api instanceof GraphQLGatewayAPI) {
                    updatedEndpoint = stripEndNativeBaseURL + "${sys:query_string}";
                }
                else {
                    updatedEndpoint = stripEndNativeBaseURL + "/${sys:resource_path}";
                }

               policyActionParameter.setValues(new ArrayList<String>(Collections.singleton(updatedEndpoint)));
                isPolicyActionModified = true;
            }
        }
        // Saving and the native endpoint update happen only if at least one parameter changed.
        if (isPolicyActionModified)
            savePolicyActionAndUpdateNativeEndpoints(policyAction, nativeBaseURLs, policyManager, api, engine, oldPublishInfo);
    }

    /**
     * Persists the changed policy action, then replaces the API's native endpoints and the
     * matching part of its definition with the URL set, and stores the API through the engine.
     */
    private void savePolicyActionAndUpdateNativeEndpoints(PolicyAction policyAction, Set<String> nativeBaseURLs, PolicyManager policyManager, BaseGatewayAPI api, APIGatewayEngine engine, PublishInfo oldPublishInfo) throws Exception {
        policyManager.updatePolicyAction(policyAction, true);
        Set<Endpoint> nativeEndpoint = new HashSet<Endpoint>();
        // When merging into stored publish info, the existing native endpoint URIs are added to
        // the set first, so earlier targets keep their endpoints; on a first publish the new URLs
        // replace them. This runs after the routing URL was chosen, so existing URIs never become
        // the routing target.
        if (oldPublishInfo != null) {
            consolidateNativeURLs(api, nativeBaseURLs);
        }
        for (String nativeBaseURL : nativeBaseURLs) {
            Endpoint endpoint = new Endpoint();
            // Each native endpoint is a plain URI rather than an alias, with security headers
            // passed on.
            endpoint.setAlias(false);
            endpoint.setPassSecurityHeaders(true);
            endpoint.setUri(nativeBaseURL);
            nativeEndpoint.add(endpoint);
        }
        api.setNativeEndpoint(nativeEndpoint);
        // The definition is updated per type: REST gets one server entry per URL, SOAP a set of
        // native URIs, and GraphQL a list of native endpoints.
        if (api.isRestAPI()) {
            RestAPI apiDefinition = (RestAPI) api.getApiDefinition();
            List<Server> servers = new ArrayList<Server>();
            for (String nativeBaseURL : nativeBaseURLs) {
                servers.add(new Server().url(nativeBaseURL));
            }
            apiDefinition.setServers(servers);
        } else if (api.isSoapAPI()) {
            SOAPAPI apiDefinition = (SOAPAPI) api.getApiDefinition();
            Set<String> nativeUris = new HashSet<String>();
            for (String nativeBaseURL : nativeBaseURLs) {
                nativeUris.add(nativeBaseURL);
            }
            apiDefinition.setNativeUri(nativeUris);
        } else if (api.isGraphQLAPI()) {
            GraphQLAPI apiDefinition = (GraphQLAPI) api.getApiDefinition();
            List<NativeEndpoint> nativeEndpoints = new ArrayList<NativeEndpoint>();
            for (String nativeBaseURL : nativeBaseURLs) {
                NativeEndpoint endpoint = new NativeEndpoint();
                endpoint.setUrl(nativeBaseURL);
                nativeEndpoints.add(endpoint);
            }
            apiDefinition.setNativeEndpoints(nativeEndpoints);

        }
        // The same object is passed as old and new API, since it was modified in place above.
        engine.updateAPI(api, api);
    }

     /**
      * Adds each current native endpoint URI of the API to the caller's set, where equal URIs
      * collapse into one.
      */
     private void consolidateNativeURLs(BaseGatewayAPI api, Set<String> nativeBaseURLs) throws Exception {
        Set<Endpoint> nativeEndpoint = api.getNativeEndpoint();
        Iterator<Endpoint> endpointIterator = nativeEndpoint.iterator();
        while (endpointIterator.hasNext()) {
            Endpoint endpoint = endpointIterator.next();
            nativeBaseURLs.add(endpoint.getUri());
        }
    }

    /**
     * Returns the first enforcement group whose stage key is "routing", or null when the API has
     * none.
     */
    private PolicyEnforcements getRoutingPolicyEnforcements(String apiId) throws Exception {
        PolicyEnforcementsWrapper policyEnforcementsWrapper = getEnforcements(apiId);
        List<PolicyEnforcements> policyEnforcementsList = policyEnforcementsWrapper.getPolicyEnforcements();
        for (PolicyEnforcements policyEnforcements : policyEnforcementsList) {
            String stageKey = policyEnforcements.getStageKey();
            if ("routing".equals(stageKey)) {
                return policyEnforcements;
            }
        }
        return null;
    }

    private PolicyEnforcementsWrapper getEnforcements(String apiId) throws Exception {
        PolicyEnforcementsWrapper policyEnforcements = PolicyAPIAssociationHandler.getPolicyEnforcementsForAPI(apiId, null, null);
        return policyEnforcements;
    }

    /**
     * Converter registered for the integration-server publish resource. PUT uses it to read
     * payloads and write responses, and GET to write a payload.
     */
    private Converter getPublishInfoConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.INTEGRATION_SERVER_PUBLISH);
    }

    /**
     * Rejects DELETE in the same way as POST; stored publish info is not removed through this
     * resource.
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException(
                "DELETE method is not supported for the resource 'integrationServer\\publish'");
    }

}
