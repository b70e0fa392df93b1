/*
 * Deploys and undeploys gateway APIs from batches of virtual service requests by turning each
 * request's VSD XML into an importer context and passing it to the API manager or to the
 * operations manager for the API's type. handleDeployRequests and handleUndeployRequests loop over
 * the requests and collect one response per request. An exception raised while a non-null request
 * is processed becomes a FAILED response and does not stop the batch. A deploy parses the VSD,
 * rejects a name clash outside the version history, fills the context for OData, Swagger REST or
 * WSDL SOAP, creates or updates the API, applies type-specific patches, relinks the version chain
 * and may activate the API. An undeploy finds the API by key or name, unlinks it from its version
 * chain, then deactivates and deletes it.
 */
package com.zallador.apigateway.is.deployment.deployer;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.deployment.ConsolidatedResponses;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceDeployInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceDeployResponse;
import com.zallador.apigateway.api.model.deployment.VirtualServiceUndeployInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceUndeployResponse;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.core.acdl.APIVersionChain;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.SagSwaggerParser;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.migration.IPolicyMigrationUtility;
import com.zallador.apigateway.core.migration.PolicyMigrationUtility;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.deployment.DeploymentHelper;
import com.zallador.apigateway.is.deployment.JarFilesExtractor;
import com.zallador.apigateway.is.deployment.SchemaDefinitions;
import com.zallador.apigateway.is.deployment.VSTransformer;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.MessageUtils;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;

import io.swagger.models.Swagger;
import io.swagger.util.Json;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.om.util.StAXUtils;

/**
 * Responses are finished by createResponseStatus, which is inherited from BasicDeployer. The
 * engine and the manager beans are looked up inside each method rather than kept in fields.
 */
public class APIDeployer extends BasicDeployer {

    /**
     * Shared logger and localized message source; errors and warnings are logged through it under
     * the deployment logging facility, and trace text is built with MessageUtils before being
     * logged here.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIDeployer.class,
            ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    public static final String BEAN_NAME = "apiDeployer";

    /**
     * Deploys the requests in iteration order and appends each response to the shared
     * ConsolidatedResponses. A null element makes deployAPIRequest throw IllegalArgumentException,
     * which leaves this loop early.
     */
    public void handleDeployRequests(ConsolidatedResponses vsDeployResponses, Collection<VirtualServiceDeployInput> deployRequests) {

        for (VirtualServiceDeployInput nextRequest : deployRequests) {
            VirtualServiceDeployResponse response = deployAPIRequest(nextRequest);

            vsDeployResponses.addDeployResponse(response);
        }
    }

    /**
     * Undeploys the requests in order and appends each response; undeployApiRequest turns
     * exceptions inside its try block into FAILED responses, so one bad request does not stop the
     * remaining ones.
     */
    public void handleUndeployRequests(
            ConsolidatedResponses vsUndeployResponses, Collection<VirtualServiceUndeployInput> undeployRequests) {

        for (VirtualServiceUndeployInput nextRequest : undeployRequests) {
            VirtualServiceUndeployResponse response = undeployApiRequest(nextRequest);

            vsUndeployResponses.addUndeployResponses(response);
        }
    }

    /**
     * Helper method to deploy an VD input.
     * 
     * @param inRequest An VirtualServiceDeployInput
     * 
     * @return the deploy responses
     */
    private VirtualServiceDeployResponse deployAPIRequest(
            VirtualServiceDeployInput inRequest) {

        // A null request is rejected before the try block, so it escapes as an
        // IllegalArgumentException instead of becoming a FAILED response like the other errors.
        if (inRequest == null) {

            Object[] params = new Object[] { "deploy", "VirtualServiceDeployInput" };
            LOG_RES.logger().error("0030.0303", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0303", params);
            throw new IllegalArgumentException(msg.getMessage());
        }

        if (LOG_RES.logger().isTraceEnabled()) {

            LOG_RES.logger().traceString(MessageUtils.getMessage("0030.0307", new Object[] { inRequest.getServiceDisplayName() }));
        }

        // The finally block reads this for its trace message and reports 'unknown' while it is
        // still null.
        VirtualServiceDeployResponse response = null;

        try {

            String vsd = inRequest.getVsdString();

            // Create the extract jar files if available.
            JarFilesExtractor jarFiles = null;
            // When WSDL bytes are present they are unpacked into a file map. jarFiles stays null
            // otherwise, and the SOAP path then inlines a single WSDL instead of writing a folder
            // of files.
            byte[] wsdlBytes = inRequest.getWsdlBytes();

            if (wsdlBytes != null) {

                jarFiles = new JarFilesExtractor();
                jarFiles.extractFilesMap(wsdlBytes);
            }

            // Without a VSD nothing can be imported, so the request fails with a localized message
            // rather than an exception.
            if (vsd != null) {
                OMElement omVsd = transform(vsd);
                VsdReader vsdReader = new VsdReader(omVsd);

                // Check that another service with same name does not exist outside the version history of service being imported.
                if (apiWithNameAlreadyExistsNotInVersionHistory(inRequest.getName(), vsdReader.getVersionHistory())) {
                    // The clash is reported as a FAILED response rather than thrown, so the rest
                    // of the batch still runs.
                    LocalizedMessage msg = LOG_RES.newMessage("0030.0203", new Object[] { inRequest.getName() });
                    response = createResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
                } else {
                    response = deployAPI(inRequest, vsdReader, jarFiles);
                }
            } else {
                LocalizedMessage msg = LOG_RES.newMessage("0030.0201", new Object[] { inRequest.getName() });
                response = createResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
            }
        } catch (Exception ex) {

            // Exceptions from unpacking, transforming, parsing or importing are logged with their
            // stack trace and turned into a FAILED response that carries the exception text.
            LOG_RES.logger().errorStackTrace("deployAPIRequest", ex);

            response = createResponse(inRequest, ex);
            return response;
        } finally {

            // Runs on every exit, including the return in the catch block, so with tracing on each
            // processed request gets an end message with its status code.
            if (LOG_RES.logger().isTraceEnabled()) {

                String s = response != null ? response.getStatusCode() : "unknown";
                LOG_RES.logger().traceString(
                        MessageUtils.getMessage("0030.0308", new Object[] { inRequest.getServiceDisplayName(), s }));
            }
        }

        return response;
    }

    /**
     * Remove the API from its version chain and delete it.
     * 
     * @param inRequest the undeploy request
     * 
     * @return the undeploy responses
     */
    private VirtualServiceUndeployResponse undeployApiRequest(VirtualServiceUndeployInput inRequest) {

        VirtualServiceUndeployResponse response = null;

        // The engine is fetched outside the try block; every later lookup and deletion goes
        // through this instance.
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        try {

            if (LOG_RES.logger().isTraceEnabled()) {

                LOG_RES.logger().traceString(MessageUtils.getMessage("0030.0311", new Object[] { inRequest.getName() }));
            }

            String key = inRequest.getKey();
            if (key == null) {
                // This is to support importer that do not have a key, look for a service with same name.
                key = inRequest.getName();
            }

            // A null result is treated as not found and ends in a FAILED response with a localized
            // message, not an exception.
            BaseGatewayAPI api = engine.getAPI(key);
            if (api != null) {
                // The gateway endpoints are gathered next, while the API still exists, so the
                // response can list the bindings that are being removed.
                LOG_RES.logger().infoString("Undeploy API name: " + inRequest.getName() + ". ID: " + key);

                // Get the list of gateway end points
                String[] endPoints = getGatewayEndPoints(api);

                // Neighbors are relinked before deletion so that no previous or next pointer is
                // left naming the removed API's ID.
                removeApiFromVersionChain(api);

                deleteAPI(api);

                response = createResponse(inRequest, DeployStatusCode.OK, null);

                // getGatewayEndPoints returns null when the manager call fails, and the response
                // then carries no binding list.
                if (endPoints != null) {
                    response.setBindingEndPoints(Arrays.asList(endPoints));
                }
            } else {

                LocalizedMessage msg = LOG_RES.newMessage("0030.0305", new Object[] { inRequest.getName() });
                response = createResponse(inRequest, DeployStatusCode.FAILED, msg.getMessage());
            }
        } catch (Exception ex) {

            LOG_RES.logger().errorStackTrace("undeployAPIRequest", ex);

            // Unlike deploy failures, the undeploy status message is only the exception's
            // localized message.
            response = createResponse(inRequest, DeployStatusCode.FAILED, ex.getLocalizedMessage());
            return response;
        } finally {

            if (LOG_RES.logger().isTraceEnabled()) {

                String s = response != null ? response.getStatusCode() : "unknown";
                String apiName = inRequest != null ? inRequest.getName() : "unknown API Name";

                LOG_RES.logger().traceString(
                        MessageUtils.getMessage("0030.0312", new Object[] { apiName, s }));
            }
        }

        return response;
    }

    /**
     * Asks the apiManager bean for the API's gateway endpoints. A failure is logged with the API
     * name, the exception class and its message, and null is returned, so an endpoint lookup error
     * never changes a deploy or undeploy status.
     */
    private String[] getGatewayEndPoints(GatewayAPI api) {

        APIManager apiMgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        String[] endPoints = null;
        try {
            endPoints = apiMgr.getGatewayEndPoints(api);
        } catch (Exception e) {
            Object[] params = new Object[] { api.getApiName(), e.getClass().getName(), e.getLocalizedMessage() };
            LOG_RES.logger().error("0030.0356", params);
        }
        return endPoints;
    }

    /**
     * Detaches the API ID from consumer applications through the applicationManager bean; any
     * exception propagates to deployAPI and from there to the FAILED handling in deployAPIRequest.
     */
    private void unregisterAPIFromApplications(String apiId) throws Exception {
        ApplicationManager applicationMgr = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        applicationMgr.unregisterAPI(apiId, true);
    }

    /**
     * An active API is deactivated before the engine deletes it. Afterwards the access control
     * list kept under the API ID is deleted as well.
     */
    private void deleteAPI(BaseGatewayAPI api) throws Exception {

        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        if (api.getIsActive()) {
            engine.deactivateAPI(api, false, null);
        }

        engine.deleteAPI(api);
        
        // Delete the access control list
        TeamUtils.deleteAccessControlListForAssetId(api.getId());
    }

    /**
     * Create a deploy response.
     * 
     * @param inInfo - the response info
     * @param statusCode - the status of the operation
     * @param inMsg - any msg
     * @return the deploy response
     */
    private VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo, DeployStatusCode statusCode, String inMsg) {
        // Copies the key, name and target name when a request is given, then lets
        // createResponseStatus set the status code and message. A null request skips the copy but
        // still gets a status.
        VirtualServiceDeployResponse returnResp = new VirtualServiceDeployResponse();
        if (inInfo != null) {
            returnResp.setKey(inInfo.getKey());
            returnResp.setName(inInfo.getName());
            returnResp.setTargetName(inInfo.getTargetName());
        }
        createResponseStatus(inInfo, statusCode, inMsg, returnResp);
        return returnResp;
    }

    private VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo, Exception ex) {

        // Builds a FAILED response with no message, then appends the exception's toString in
        // parentheses to whatever status message was produced. For example, a base message M and
        // an IOException with text x give 'M (java.io.IOException: x)'.
        VirtualServiceDeployResponse response = createResponse(inInfo, DeployStatusCode.FAILED, (String) null);

        // Enhance to status message.
        String enhancedMsg = response.getStatusMessage() + " (" + ex + ")";
        response.setStatusMessage(enhancedMsg);

        return response;
    }

    /**
     * Creates the API when the engine has none under the request key and updates it otherwise. The
     * order matters: the importer context must be complete before createApi or updateAPI reads it,
     * type patches act on the API the engine now holds, and the version chain is relinked after
     * the new version exists so getAPI can find its ID.
     */
    private VirtualServiceDeployResponse deployAPI(VirtualServiceDeployInput vsDeployInput, VsdReader vsdReader, JarFilesExtractor jarBytes) throws Exception {

        ImporterContext importerContext = new ImporterContext();
        SchemaDefinitions schemaDefinitions = new SchemaDefinitions();

        String apiType = addImporterContextDef(vsDeployInput, vsdReader, jarBytes, importerContext, schemaDefinitions);
        // The system version is parsed to a Float and truncated toward zero, so a VSD value of 3.7
        // becomes 3.
        importerContext.setSystemVersion(new Float(vsdReader.getSystemVersion()).intValue());
        importerContext.setEndpointPrefix(vsdReader.obtainEndpointPrefix());

        APIManager apiMgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();

        // Lookup if service with same key already exists.
        BaseGatewayAPI api = engine.getAPI(vsDeployInput.getKey());
        // The request key becomes the API ID, so a later deploy with the same key finds this API
        // and takes the update path.
        importerContext.setApiId(vsDeployInput.getKey());
        // Same names are permitted at import because deployAPIRequest has already compared
        // same-named APIs against the version history.
        importerContext.setPermitSameName(true);
        // The owner is the name of the user running the current server invocation.
        importerContext.setOwner(InvokeState.getCurrentUser().getName());
        importerContext.setType(apiType);
        importerContext.setMaturityState(vsdReader.obtainMaturityState());
        // A comma-separated group string becomes a list, or null when the VSD gives no groups.
        importerContext.setApiGroups(convertToList(vsdReader.obtainApiGrouping()));
        importerContext.setApiSubscription(vsdReader.obtainApiSubscription());
        importerContext.setWsPolicyImportData(vsdReader.obtainWSPolicyElements());

        // Indicate that this is a CentraSite deployment.
        importerContext.setCentraSiteDeployment(true);
        // Only the update branch can set this, so an initial deploy is never a hot deploy.
        boolean isHotDeploy = false;

        APIResponse apiResponse = null;
        if (api == null) {
            // init import
            LOG_RES.logger().infoString(
                    "Initial deploy API name: " + vsDeployInput.getServiceDisplayName() + ". Id: " + importerContext.getApiId()
                            + ". Type: " + apiType);

            // Create a policy from VSD and set it as enforced by
            Policy policy = createPolicyFromVsd(vsdReader.getVsdAsString());
            // The VSD's policy content is converted into one Policy, and its ID becomes the only
            // enforcing entry for the new API.
            importerContext.setEnforcedBy(Arrays.asList(new String[] { policy.getId() }));

            importerContext.setOperation("create");
            apiResponse = apiMgr.createApi(CommonUtils.getAPIType(apiType), importerContext);
            // The API is read back from the engine by key so that the response and the steps below
            // work with the object the engine holds.
            api = engine.getAPI(vsDeployInput.getKey()); //should be non-null
            apiResponse.setApi(api);
        } else {

            // This is an update to an existing API.  Should we perform hot-deploy?
            boolean isActiveAPI = api.getIsActive();
            // A hot deploy needs both the global setting and an already active API. In every other
            // case the API is deactivated before the update.
            isHotDeploy = DeploymentHelper.isEnabledHotDeploy() && isActiveAPI;
            importerContext.setHotDeployActive(isHotDeploy);

            if (!isHotDeploy) {
                engine.deactivateAPI(api, false, null);
            }

            LOG_RES.logger().infoString(
                    "Update deploy API name: " + vsDeployInput.getServiceDisplayName() + ". Id: "
                            + importerContext.getApiId() + ". Type: " + apiType + ". Hot deploy: " + isHotDeploy
                            + ". Overwrite runtime configuration: " + vsdReader.obtainOverwriteRuntimeConfiguration());

            // The policy is rebuilt from the VSD only when the VSD asks to overwrite the runtime
            // configuration; otherwise the context carries no new policy or scope change.
            if (vsdReader.obtainOverwriteRuntimeConfiguration()) {

                importerContext.setOverwriteRuntimeConfiguration(true);

                // Create a policy from VSD and set it as enforced by
                Policy policy = createPolicyFromVsd(vsdReader.getVsdAsString());
                importerContext.setEnforcedBy(Arrays.asList(new String[] { policy.getId() }));

                // Remove scopes to ensure scope policies will be removed
                importerContext.setScopes(null);
            }

            importerContext.setOperation("update");

            // The update goes to the operations manager of the existing API's type, not the type
            // parsed from the new VSD. Its outcome is read from importerContext.getResponse(), not
            // from the returned object.
            IAPIOperationsManager operationsManager = getIapiOperationsManager(CommonUtils.getAPIType(api.getType()));
            BaseGatewayAPI<?> updatedAPI = operationsManager.updateAPI(api, importerContext);
            apiResponse = importerContext.getResponse();

            // On success the engine's cache entry is swapped from the old object to the updated
            // one, and api is reassigned so the type patches below act on the new definition. On
            // failure api remains the old object, and updateDeployResponse turns the failed status
            // into WARN.
            if (APIResponse.ResponseStatus.SUCCESS == apiResponse.getResponseStatus()) {
                // "Refresh" it in the cache
                engine.updateAPI(updatedAPI, api);
                api = updatedAPI;
                apiResponse.setApi(updatedAPI);

                // Call unregisterAPI on the application manager to unregister APIs from existing consumer applications Id's
                unregisterAPIFromApplications(api.getId());
            }
        }

        // Apply the type specific settings
        if (api.getType().equals(ServiceType.REST.toString())) {
            // REST APIs get the schema models collected from the Swagger and body parameters that
            // reference them. SOAP APIs get REST invocation when the VSD asks for it. Other types,
            // such as OData, get no patch.
            updateRESTSchemaDefinitionEntries(schemaDefinitions, (RestAPI) api.getApiDefinition());
        } else if (api.getType().equals(ServiceType.SOAP.toString())) {
            enableRestInvokeSupport(vsdReader, (SOAPAPI) api.getApiDefinition());
        }

        // Update the version history
        updateVersionHistory(vsdReader.getVersionHistory());

        // The version history is relinked even when an update failed. The response is built last,
        // after any activation, so it reflects both the import status and any activation warning.
        return updateDeployResponse(vsDeployInput, vsdReader, apiResponse, isHotDeploy);
    }

    // Split a comma separated string into a list
    private List<String> convertToList(final String commaSeparatedString) {
        // Null or empty input returns null, not an empty list. Pieces are neither trimmed nor
        // filtered, and String.split drops only trailing empties, so 'a, b,,c' gives ['a', ' b',
        // '', 'c'].
        if (commaSeparatedString != null && !commaSeparatedString.isEmpty()) {
            final String[] arr = commaSeparatedString.split(",");
            final List<String> lst = new ArrayList<>();
            for (String s : arr) {
                lst.add(s);
            }
            return lst;
        } else {
            return null;
        }

    }

    /**
     * A successful import is activated if the VSD requests it, and an activation PGException
     * downgrades the result to WARN with its message. A failed import is also WARN, carrying the
     * import's error reason. Endpoints from the API in the response are added in all cases.
     */
    private VirtualServiceDeployResponse updateDeployResponse(VirtualServiceDeployInput vsDeployInput, VsdReader vsdReader, APIResponse apiResponse, boolean isHotDeploy) {

        VirtualServiceDeployResponse response = null;
        if (APIResponse.ResponseStatus.SUCCESS == apiResponse.getResponseStatus()) {

            // check to activateOnPublish
            try {
                activateOnPublish(apiResponse, vsdReader, isHotDeploy);

                response = createResponse(vsDeployInput, DeployStatusCode.OK, null);
            } catch (PGException ex) {
                response = createResponse(vsDeployInput, DeployStatusCode.WARN, ex.getLocalizedMessage());
            }
        } else {

            response = createResponse(vsDeployInput, DeployStatusCode.WARN, apiResponse.getErrorReason());
        }

        String[] endpoints = getGatewayEndPoints(apiResponse.getApi());
        if (endpoints != null) {
            response.setBindingEndPoints(Arrays.asList(endpoints));
        }

        return response;
    }

    /**
     * Returns true when APIs with this name exist and at least one of their IDs is missing from
     * the history after removeUddiPrefix. For example, history entries that strip to a and b, with
     * existing IDs a and c, give true because c is outside the history. An empty history or no
     * same-named API gives false.
     */
    private boolean apiWithNameAlreadyExistsNotInVersionHistory(String apiName, List<String> versionHistory) {
        Collection<BaseGatewayAPI> existingApiList = APIVersionChain.getAPIsWithVersionInfoByName(apiName);

        if (!existingApiList.isEmpty() && !versionHistory.isEmpty()) {

            List<String> apiVersionList = new ArrayList<>();
            for (String apiVersion : versionHistory) {
                apiVersionList.add(CollectionUtils.removeUddiPrefix(apiVersion));
            }

            for (BaseGatewayAPI existingApi : existingApiList) {
                if (!apiVersionList.contains(existingApi.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
     *  With the newly imported version if versionHistory list has at least 2 entries then update the version history
     */
    private void updateVersionHistory(List<String> versionHistory) throws Exception {

        // This API was deployed with version history information.  Update the version links for all versions.
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        // With fewer than two entries there are no links to set, so the chain is left unchanged; a
        // null list is handled the same way.
        if (versionHistory == null || versionHistory.size() < 2) {
            return;
        }

        List<BaseGatewayAPI> apiHistoryList = new ArrayList<>();
        // IDs that the engine does not know are skipped, so the links join only existing versions.
        // For history a, b, c with b missing, a is linked directly to c.
        for (String apiVersion : versionHistory) {
            apiVersion = CollectionUtils.removeUddiPrefix(apiVersion);
            BaseGatewayAPI apiHist = engine.getAPI(apiVersion);
            if (apiHist != null) {
                apiHistoryList.add(apiHist);
            }
        }

        // Sort the version history by system version
        Collections.sort(apiHistoryList, new Comparator<BaseGatewayAPI>() {

            @Override
            public int compare(BaseGatewayAPI api1, BaseGatewayAPI api2) {
                // Sorts by ascending system version, so the links do not depend on the order of
                // the history list.
                return api1.getSystemVersion() - api2.getSystemVersion();
            }
        });

        // Update the next and previous version pointers.
        for (int index = 0; index < apiHistoryList.size(); index++) {

            // The first entry loses its previous link and the last its next link. Sorted [a, b, c]
            // gives a: prev null, next b; b: prev a, next c; c: prev b, next null.
            BaseGatewayAPI baseApi = apiHistoryList.get(index);
            if (index == 0) {
                baseApi.setPrevVersion(null);
            } else {
                BaseGatewayAPI prev = apiHistoryList.get(index - 1);
                baseApi.setPrevVersion(prev.getId());
            }

            if (index < (apiHistoryList.size() - 1)) {
                BaseGatewayAPI next = apiHistoryList.get(index + 1);
                baseApi.setNextVersion(next.getId());
            } else {
                baseApi.setNextVersion(null);
            }
        }
    }

    /**
     * Splices the API out of its doubly linked version chain. In the middle, its neighbors are
     * pointed at each other. As the first version, its next loses the previous link; as the last,
     * its previous loses the next link. An API with no links changes nothing. Neighbors are looked
     * up in the engine by ID.
     */
    private void removeApiFromVersionChain(BaseGatewayAPI api) {
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        String nextVersion = api.getNextVersion();
        String prevVersion = api.getPrevVersion();

        if ((nextVersion != null) && (prevVersion != null)) {
            BaseGatewayAPI apiNext = engine.getAPI(nextVersion);
            BaseGatewayAPI apiPrev = engine.getAPI(prevVersion);
            apiNext.setPrevVersion(prevVersion);
            apiPrev.setNextVersion(nextVersion);
        } else if (nextVersion != null) { // first in API version history.         
            BaseGatewayAPI apiNext = engine.getAPI(nextVersion);
            apiNext.setPrevVersion(null);
        } else if (prevVersion != null) { // last in API version history.          
            BaseGatewayAPI apiPrev = engine.getAPI(prevVersion);
            apiPrev.setNextVersion(null);
        }
    }

    private void enableRestInvokeSupport(VsdReader vsdReader, SOAPAPI soapApi) {

        // Only the presence of the expose-as-REST element is tested; without it the SOAP
        // definition is left unchanged.
        OMElement exposeAsRest = vsdReader.extractExposeAsRest();
        if (exposeAsRest == null) {
            return;
        }

        // Set REST invoke at API level
        soapApi.setIsRESTInvokeEnabled(true);

        //Set the REST invoke at operation level
        if (soapApi.getOperationsInfo() != null) {
            // Each listed operation is enabled as well, so REST invocation is not limited to the
            // API level.
            soapApi.getOperationsInfo().stream()
                    .forEach(operation -> operation.setIsRESTInvokeEnabled(true));
        }
    }

    private void updateRESTSchemaDefinitionEntries(SchemaDefinitions schemaDefinitions, RestAPI restAPI) {

        for (Map.Entry<String, Model> definition : schemaDefinitions.getDefinitionsMap().entrySet()) {

            restAPI.addDefinition(definition.getKey(), definition.getValue());
        }

        for (Map.Entry<String, Path> myPathEntry : restAPI.getPaths().entrySet()) {
            if (schemaDefinitions.getPathSchemaMap().containsKey(myPathEntry.getKey())) {
                for (Map.Entry<String, Operation> operationEntry : myPathEntry.getValue().fetchOperationMap().entrySet()) {
                    BodyParameter bodyParam = new BodyParameter();
                    RefModel refModel = new RefModel();
                    // A new BodyParameter and RefModel are built for each operation, so no two
                    // operations share one parameter object.
                    String schemaString = (String) schemaDefinitions.getPathSchemaMap().get(myPathEntry.getKey());
                    refModel.set$ref("#/definitions/" + schemaString); //$NON-NLS-1$
                    // Register the schema reference for any media type
                    Map<String, Model> schema = new HashMap<String, Model>();
                    ((Map) schema).put("*/*", refModel); //$NON-NLS-1$
                    bodyParam.setSchema(schema);
                    operationEntry.getValue().addParameter(bodyParam);
                }
            }
        }
    }

    /**
     * Create an undeploy response.
     *
     * @param inRequest the undeploy request
     * @param statusCode the status of the operation
     * @param inMsg any msg
     * @return the undeploy response
     */
    private VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inRequest, DeployStatusCode statusCode, String inMsg) {

        // Same pattern as the deploy variant: identity fields are copied when a request is given,
        // then createResponseStatus sets the status code and message.
        VirtualServiceUndeployResponse returnResp = new VirtualServiceUndeployResponse();

        if (inRequest != null) {
            returnResp.setKey(inRequest.getKey());
            returnResp.setName(inRequest.getName());
            returnResp.setTargetName(inRequest.getTargetName());
        }

        createResponseStatus(inRequest, statusCode, inMsg, returnResp);

        return returnResp;
    }

    /**
     * Configure the importer context def.
     * 
     * @param vsDeployInput The deploy input
     * 
     * @param vsdReader the VSD wrapper
     * 
     * @param jarBytes the jar files, if exist
     * 
     * @param importerContext the importer context
     * 
     * @param schemaDefinitions the schema definitions
     * 
     * @return the API type  (wsdl, etc)
     */
    private String addImporterContextDef(IBasicDeploymentInput vsDeployInput,
            VsdReader vsdReader, JarFilesExtractor jarBytes,
            ImporterContext importerContext, SchemaDefinitions schemaDefinitions)
            throws IOException {

        // Returns the type string that deployAPI passes to CommonUtils.getAPIType and stores on
        // the context: 'odata', 'swagger' or 'wsdl', or null when a SOAP VSD holds no WSDL
        // definition at all.
        String apiType = null;

        // This is the value of the native service URI, valid for REST, SOAP, and OData formats.  This is used to compute the endpoint URL to where the API must be internally reached.
        String nativeServiceUrl = vsdReader.obtainNativeEndpoint();

        // URL for translating the native service url.
        URL natServiceUrl = null;
        StringBuilder sbNativeService = new StringBuilder();
        if (nativeServiceUrl != null) {

            try {
                natServiceUrl = new URL(nativeServiceUrl);

                int port = natServiceUrl.getPort();

                sbNativeService.append(natServiceUrl.getHost());

                if (port != -1) {
                    sbNativeService.append(':').append(port);
                }
            } catch (MalformedURLException ex) {

                // A malformed native URL only causes a warning. natServiceUrl stays null, so the
                // branches below behave as if no native endpoint had been given.
                LOG_RES.logger().warn("0030.0277", new Object[] { nativeServiceUrl });
            }
        }

        if (vsdReader.isODataService()) {

            // OData takes the service and EDMX documents from the VSD as strings and uses the full
            // native URL unchanged.
            apiType = "odata";
            importerContext.setApiName(vsDeployInput.getName());
            importerContext.setServiceDocument(vsdReader.obtainServiceDocument().toString());
            importerContext.setApiDefinition(vsdReader.obtainEdmxDocument().toString());
            importerContext.setApiDescription(vsdReader.obtainOdataServiceDescription());
            importerContext.setApiVersion(vsdReader.getVersionFromVsd());

            if (natServiceUrl != null) {
                importerContext.setUrl(natServiceUrl.toString());
            }

        } else if (vsdReader.isRestService()) {
            // This is a REST service, extract the swagger definition.
            OMElement swaggerOm = vsdReader.obtainSwaggerDocument();

            apiType = "swagger";

            SagSwaggerParser swaggerParser = new SagSwaggerParser();
            // A parse failure comes back as a SagSwaggerParser.SwaggerError object rather than a
            // thrown exception, so this check turns it into a logged PGException.
            Swagger swagger = swaggerParser.parse(swaggerOm.getText());
            if ((Object) swagger instanceof SagSwaggerParser.SwaggerError) {

                throw createAndLogException("0013.9999",
                        ((SagSwaggerParser.SwaggerError) (Object) swagger).getException().toString());
            }

            // With a native endpoint, the host and base path point the definition at it, for
            // example host 'h:8080' and basePath '/svc', while schemes stay as parsed. Without
            // one, host, basePath and schemes are all cleared.
            if (natServiceUrl != null) {

                //Set the hostname of the service
                swagger.setHost(sbNativeService.toString());

                // Set the base path
                swagger.setBasePath(natServiceUrl.getPath());
            } else {

                // Clear the host, basePath and schemes
                swagger.setHost(null);
                swagger.setBasePath(null);
                swagger.setSchemes(null);
            }

            // The collected models and path mappings are applied to the stored API after import by
            // updateRESTSchemaDefinitionEntries; jarBytes may be null here.
            schemaDefinitions.getSchemaDefinitionsFromSwagger(swagger, jarBytes);

            // The definition is passed on as pretty-printed JSON, with the request name plus
            // '.json' as its file name.
            importerContext.setApiDefinition(Json.pretty(swagger));

            importerContext.setFileName(vsDeployInput.getName() + ".json");

        } else {

            // This is a soap service.  Check if it is a VD or CS activated service
            OMElement wsdlDefinitionElement = vsdReader.extractNativeWsdlDefinition();
            // A native WSDL definition takes precedence, and only in that case is the API name
            // taken from the request. Otherwise the plain WSDL definition is tried; if neither
            // exists, apiType stays null and nothing more is set.
            if (wsdlDefinitionElement != null) {
                importerContext.setApiName(vsDeployInput.getName());
            } else {

                wsdlDefinitionElement = vsdReader.extractWsdlDefinition();
            }

            if (wsdlDefinitionElement != null) {

                apiType = "wsdl";
                importerContext.setApiDescription(VsdReader.getDocumentationStringFromWsdl(wsdlDefinitionElement));
                importerContext.setApiVersion(vsdReader.getVersionFromVsd());

                // Set the URL reference here.
                if (natServiceUrl != null) {

                    sbNativeService.insert(0, "://");
                    sbNativeService.insert(0, natServiceUrl.getProtocol());
                    sbNativeService.append(natServiceUrl.getPath());

                    VsdReader.setSOAPAddressLocation(wsdlDefinitionElement, sbNativeService.toString());
                }

                // Without extracted files the WSDL element is inlined as the definition. With
                // them, the files go to disk and the context points at their folder.
                if (jarBytes == null) {

                    // Create an ApiDefinition entry
                    importerContext.setApiDefinition(DeployUtils.getString(wsdlDefinitionElement));
                    importerContext.setFileName(vsDeployInput.getName() + ".wsdl");
                } else {

                    extractWsdlJarFiles(vsDeployInput, jarBytes, importerContext, wsdlDefinitionElement);
                }
            }
        }

        return apiType;
    }

    /**
     * Writes the extracted files into a new temporary folder and records that folder on the
     * context. The root WSDL is the manifest's WSDL-Location when there is one, else
     * '<key>/<name>.wsdl' under a newly created key folder. The VSD's WSDL element is then written
     * as UTF-8 to that root file, replacing any existing file. Each of these paths goes through
     * resolveInsideFolder, which throws IOException for a path outside the temp folder.
     */
    private void extractWsdlJarFiles(IBasicDeploymentInput vsDeployInput, JarFilesExtractor jarBytes,
            ImporterContext importerContext, OMElement wsdlDefinitionElement) throws IOException {

        // Since there are jar file entries, write them into a temp folder
        String destLocation = FileUtil.createTempFolder(); // Somewhere on disk
        jarBytes.writeFilesMapToFolder(destLocation);

        importerContext.setExtractedFileLocation(destLocation);

        String wsdlLocation = getWsdlLocationFromManifest(destLocation, vsDeployInput.getName());
        java.nio.file.Path rootFile;
        if (wsdlLocation != null) {
            // Extract the wsdl root directory
            rootFile = resolveInsideFolder(destLocation, wsdlLocation);
            importerContext.setRootFileName(wsdlLocation);
            if (rootFile != null) {
                // The parent folders of the manifest-named root file are created so that the write
                // below has a directory to write into.
                java.nio.file.Path rootPath = rootFile.getParent();
                if (rootPath != null) {
                    Files.createDirectories(rootPath);
                }
            }
        } else {

            // Create a root folder file and set into the root file name
            Files.createDirectories(resolveInsideFolder(destLocation, vsDeployInput.getKey()));
            // Create a root wsdl file placeholder and set the root file name setting.
            String rootFileName = vsDeployInput.getKey() + File.separator + vsDeployInput.getName() + ".wsdl";
            importerContext.setRootFileName(rootFileName);
            rootFile = resolveInsideFolder(destLocation, rootFileName);
        }

        // Write the contents of the root wsdl to the file.
        if (rootFile != null) {
            Files.write(rootFile, wsdlDefinitionElement.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Normalizes both paths to absolute form and requires the result to start with the base. With
     * base /tmp/x, 'a/../b.wsdl' gives /tmp/x/b.wsdl, while '../y' throws IOException.
     * Path.startsWith compares whole name elements, so /tmp/xy does not count as inside /tmp/x.
     */
    private static java.nio.file.Path resolveInsideFolder(String baseFolder, String relativePath) throws IOException {

        java.nio.file.Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
        java.nio.file.Path resolved = Paths.get(baseFolder + File.separator + relativePath).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException("The path " + relativePath + " is not located inside " + baseFolder);
        }
        return resolved;
    }

    /**
     * Returns the main attribute WSDL-Location from META-INF/MANIFEST.MF in the folder. It returns
     * null when the file or the attribute is absent, and also when reading fails, in which case
     * the error is logged with the service name.
     */
    private String getWsdlLocationFromManifest(String serviceFilesLocation, String serviceName) {

        String wsdlLocation = null;

        // Get WSDL location from Manifest file.
        File manifest = new File(serviceFilesLocation, "META-INF/MANIFEST.MF"); //$NON-NLS-1$

        // If manifest exists, then try to get WSDL location from it
        if (manifest.exists()) {

            try (FileInputStream is = new FileInputStream(manifest);) {

                Manifest mf = new Manifest(is);
                Attributes ma = mf.getMainAttributes();

                wsdlLocation = ma.getValue("WSDL-Location"); //$NON-NLS-1$
            } catch (IOException e) {
                LOG_RES.logger().error("0030.0214", new Object[] { serviceName, e.getMessage() }, e);
            }
        }

        if (wsdlLocation != null) {

            // Make sure that WSDL location is using correct file separator.
            if (File.separatorChar == '\\') {
                // Separators are converted to the platform's own, so 'wsdl/a.wsdl' becomes
                // 'wsdl\a.wsdl' where the separator is a backslash.
                wsdlLocation = wsdlLocation.replace('/', File.separatorChar);
            } else {
                wsdlLocation = wsdlLocation.replace('\\', File.separatorChar);
            }
        }

        return wsdlLocation;
    }

    /**
     * 
     * @param inXml  vsd
     * @return OMElement
     * @throws PGException
     */
    private OMElement transform(String inXml) {

        // Rejects null, runs the optional vsdTransformer bean over the text, then parses the
        // result. Parse errors and a missing root element become logged PGExceptions, so callers
        // receive either an element or an exception.
        if (inXml == null) {

            throw createAndLogException("0030.0031", "vsd XML");
        }

        LOG_RES.logger().traceString(MessageUtils.getMessage("0030.0276", new Object[] { inXml }));

        // Transform the XML if desired.  This has to do with the need to temporarily transform the old Rest enablement that has metadata
        // under the techSpec element.  This prevent this metadata from interfering with this import utility to process the vsd.

        VSTransformer transformer = (VSTransformer) BeanConfigUtil.getInstance().getBean("vsdTransformer");
        if (transformer != null) {

            inXml = transformer.transform(inXml);

            // Log the result of the transform
            LOG_RES.logger().traceString(MessageUtils.getMessage("0030.0651", new Object[] { inXml }));
        }

        OMElement vsdElement = null;
        try {
            // Create an OM Element object with the xml
            vsdElement = createOMElement(inXml);
        } catch (OMException | XMLStreamException xmle) {
            throw createAndLogException("0030.0035", xmle.getMessage());
        }

        if (vsdElement == null) {
            throw createAndLogException("0030.0036", null);
        }

        return vsdElement;
    }

    /**
     * Parse the XML string into an OM element.
     * 
     * @throws XMLStreamException 
     * @throws OMException 
     */
    private OMElement createOMElement(String xml) throws OMException, XMLStreamException {

        // Encodes the text as UTF-8 and parses it with Axiom's SECURE StAX configuration;
        // getDocumentElement yields the VSD's root element.
        final ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        final XMLStreamReader reader = StAXUtils.createXMLStreamReader(StAXParserConfiguration.SECURE, bais);
        final StAXOMBuilder builder = new StAXOMBuilder(reader);

        return builder.getDocumentElement();
    }

    /**
     * Activate the API on publish if the VSD requests it.
     * @param apiResponse 
     * @param vsdReader 
     * @param isHotDeploy True if this is a hot deploy
     */
    private void activateOnPublish(APIResponse apiResponse, VsdReader vsdReader, boolean isHotDeploy) {
        // Activation exceptions are logged and rethrown as a PGException, so the deploy response
        // reports WARN.
        if (vsdReader.obtainActivateOnPublish()) {

            // Nothing is done unless the VSD asks for activation. The API comes from the import
            // response, which deployAPI fills with the engine's object after a create or a
            // successful update.
            APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
            BaseGatewayAPI api = (BaseGatewayAPI) apiResponse.getApi();

            try {
                // Create reference folder for Soap flows.
                if (api.isSoapAPI()) {
                    // SOAP APIs need their reference folder before activation; other API types
                    // skip this step.
                    SOAPGatewayAPI.createReferenceFolder(api, LOG_RES.logger());
                }

                // Activate the API. This is a publish activation.
                engine.activateAPI(api, false, true, isHotDeploy, apiResponse);
            } catch (Exception ex) {

                throw createAndLogException("0013.9999", ex.toString());
            }
        }
    }

    /**
     * Create a policy from VSD.
     * 
     * @param vsd the vsd string
     * 
     * @return the created policy
     */
    private Policy createPolicyFromVsd(String vsd) throws Exception {

        // Used on create and on an update with overwrite; each call converts the full VSD text
        // into a new Policy whose ID deployAPI then lists as enforcing.
        IPolicyMigrationUtility policyMigrationUtility = new PolicyMigrationUtility();
        return policyMigrationUtility.convertToPolicy(null, null, vsd);
    }

    private PGException createAndLogException(String key, String msg) {

        // Wraps the single message argument in an array and attaches no cause.
        return createAndLogException(key, new Object[] { msg }, null);
    }

    private PGException createAndLogException(String key, Object[] msg, Throwable t) {

        // Logs the key with its arguments and any cause, then returns rather than throws a
        // PGException built from DeploymentHelper.class, the key and the arguments. Callers throw
        // it themselves, and the cause is not passed into the exception.
        LOG_RES.logger().error(key, msg, t);
        return new PGException(DeploymentHelper.class, key, msg);
    }

    private IAPIOperationsManager getIapiOperationsManager(final ServiceType type) {

        // Finds the engine's manager for the service type and returns its operations manager; only
        // the update path in deployAPI calls this.
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        IBaseAPIManager mgr = engine.getAPIManager(type, IBaseAPIManager.class);
        return mgr.getAPIOperationsManager();
    }
}
