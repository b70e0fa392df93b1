/*
 * Serves REST requests for micro gateway registrations. It reads routing inputs ($resourceID,
 * $path, and ids for deletes) from an IData pipeline and writes its results back into that same
 * pipeline. Each handler reads its inputs first and then clears the pipeline through the pub.flow
 * clearPipeline service. It then branches on the id and path combination and calls the
 * registration manager, which it looks up by bean name. Status codes go to the shared
 * APIGatewayServiceResponseUtils instance. Bodies travel as JSON through the MICRO_GATEWAY_REG
 * converter and Jackson, in both directions.
 */
package com.zallador.apigateway.is.rest.resource.handler.microgateway;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayAssets;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.microgateway.managers.MicroGatewayRegistrationManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Every outcome is reported through pipeline keys ("status", "response", or a result key) plus the
 * status code on the response utility. A caller must read both to tell success from failure.
 */
public class MicroGatewayResourceHandler implements IResourceHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MicroGatewayResourceHandler.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * Substituted when a registration arrives with a null, empty or whitespace-only pool name.
     */
    private static final String DEFAULT_MICRO_GW_POOL_NAME = "Default";
    /**
     * Reserved $resourceID values for GET: these two names are checked before the id is treated as
     * a micro gateway id, so a gateway registered under either name could not be fetched by id.
     */
    private static final String MICROGATEWAY_POOL_NAMES_RESOURCE_NAME = "microGatewayPoolNames";
    private static final String SERVICE_REGISTRY_RESOURCE_NAME = "serviceRegistry";
    /**
     * Splits the delete "ids" list on commas followed by optional whitespace, so "a, b,c" yields
     * ["a", "b", "c"].
     */
    private static final String COMMA_SPACES_REGEX = ",\\s*";

    @Override
    public void handlePostRequest(final IData pipeline) throws Exception {

        final IDataCursor pipelineCursor = pipeline.getCursor();

        // Serialize the incoming pipeline to a JSON payload
        final Converter converter = getMicroGatewayConverter();
        // Serialization must happen before the clearPipeline call below, because the request body
        // is taken from the pipeline that is about to be emptied.
        final String inString = converter.documentToJsonString(pipeline);

        final String id = IDataUtil.getString(pipelineCursor, "$resourceID");

        final String path = IDataUtil.getString(pipelineCursor, "$path");
        
        LOG_RES.logger().traceString("handlePostRequest() microGWId: " + id + ", path: " + path);
        final MicroGatewayRegistrationManager microGatewayRegistrationManager = (MicroGatewayRegistrationManager) BeanConfigUtil
                .getInstance().getBean("microGatewayRegistrationManager");

        final ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

        // Runs only after id, path and the JSON body have been captured. From here on, the
        // pipeline holds only what this handler puts into it.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        final ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);

        try {

            // Routing: an id with path "assets" stores assets, an id with path "heartbeat" updates
            // a registration, and no id with no path registers a new gateway. Any other
            // combination, such as an id with path "foo", falls to the final 400 branch.
            if (id != null && "assets".equals(path)) {

                final MicroGatewayAssets microGatewayAssets = mapper.readValue(inString, MicroGatewayAssets.class);

                final MicroGatewayRegistrationInfo microGatewayRegistrationInfo = microGatewayRegistrationManager
                        .getMicroGatewayRegistrationInfo(id);

                // Both the target registration and the parsed body must exist; otherwise the
                // client gets 400 with "Not a valid request" and nothing is stored.
                if (microGatewayRegistrationInfo != null && microGatewayAssets != null) {
                    // The assets are stored first. Their id then becomes the registration's assets
                    // hash value, which is the key a later registration uses to find them again
                    // through getMicroGatewayAssets.
                    microGatewayRegistrationManager.createMicroGatewayAssets(microGatewayAssets);
                    microGatewayRegistrationInfo.
                                setMicroGatewayAssetsHashVal(String.valueOf(microGatewayAssets.getId()));
                    microGatewayRegistrationInfo.setAssets(microGatewayAssets);
                    // The API count is the length of the assets' API array, or 0 when that array
                    // is null. For example, three APIs give a count of 3.
                    microGatewayRegistrationInfo.setNoOfAPIs(
                        microGatewayAssets != null && microGatewayAssets.getApis() != null
                                ? microGatewayAssets.getApis().length : 0);
                    // The existing registration is written back with create rather than update,
                    // now carrying the asset link, the assets and the API count.
                    microGatewayRegistrationManager
                            .createMicroGatewayRegistrationInfo(microGatewayRegistrationInfo);

                    IDataUtil.put(pipelineCursor, "status",
                            "Assets has been added to the Micro Gateway with Id: " + id + " successfully."
                                    + " ID for the assets is: " + microGatewayAssets.getId()
                            );
                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);

                } else {
                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
                    IDataUtil.put(pipelineCursor, "response", "Not a valid request");
                }

            } else if (id != null && "heartbeat".equals(path)) {

                final MicroGatewayRegistrationInfo microGatewayRegistrationInfo = microGatewayRegistrationManager
                        .getMicroGatewayRegistrationInfo(id);

                if (microGatewayRegistrationInfo != null) {
                    // A heartbeat changes only the timestamp and persists it through update. An
                    // unknown id yields 400 instead of creating a registration.
                    microGatewayRegistrationInfo.setTimeStamp();

                    microGatewayRegistrationManager.updateMicroGatewayRegistrationInfo(microGatewayRegistrationInfo);

                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);
                } else {
                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
                    IDataUtil.put(pipelineCursor, "response", "Not a valid request");
                }

            } else if (StringUtils.isEmpty(id) && StringUtils.isEmpty(path)) {

                final MicroGatewayRegistrationInfo microGatewayRegistrationInfo = mapper.readValue(inString,
                        MicroGatewayRegistrationInfo.class);

                // Throws BadRequestException for a null body, a missing host or non-numeric ports.
                // The outer catch turns that into 400 before any id is assigned or anything is
                // stored.
                validateMicroGWRegDetails(microGatewayRegistrationInfo);

                // The id combines the host with a random UUID, e.g. host "gw1" gives "gw1_"
                // followed by the UUID. Registering the same host twice therefore produces two
                // distinct registrations.
                microGatewayRegistrationInfo.
                            setId(microGatewayRegistrationInfo.getHost() + "_" + UUID.randomUUID().toString());

                // isBlank already covers the empty case, so a pool name of null, "" or "   " all
                // become "Default".
                if ((StringUtils.isEmpty(microGatewayRegistrationInfo.getMicroGatewayPoolName())
                        || StringUtils.isBlank(microGatewayRegistrationInfo.getMicroGatewayPoolName()))) {
                    microGatewayRegistrationInfo.setMicroGatewayPoolName(DEFAULT_MICRO_GW_POOL_NAME);
                }

                final Optional<String> hashVal = Optional.ofNullable(microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal());

                // A supplied hash value that matches no stored assets is cleared to null, so the
                // registration never points at missing assets. A match attaches those assets and
                // sets the API count from them.
                if (hashVal.isPresent()) {

                    final MicroGatewayAssets microGatewayAssets = microGatewayRegistrationManager.getMicroGatewayAssets(
                            microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal());

                    if (microGatewayAssets == null) {
                        microGatewayRegistrationInfo.setMicroGatewayAssetsHashVal(null);

                    } else {
                        microGatewayRegistrationInfo.setAssets(microGatewayAssets);
                        microGatewayRegistrationInfo
                            .setNoOfAPIs(microGatewayAssets != null && microGatewayAssets.getApis() != null
                                ? microGatewayAssets.getApis().length : 0);
                    }
                }
                // The reachability check runs before the registration is created, so the stored
                // registration already carries any access error message it produced.
                checkMicrogatewayAccessible(microGatewayRegistrationInfo);
                microGatewayRegistrationManager.createMicroGatewayRegistrationInfo(microGatewayRegistrationInfo);

                // True only when a non-empty hash value was supplied and matched stored assets; an
                // unmatched value was nulled above and reports false.
                if (StringUtils.isNotEmpty(microGatewayRegistrationInfo.getMicroGatewayAssetsHashVal())) {

                    IDataUtil.put(pipelineCursor, "microGatewayAssetsAlreadyExists", true);

                } else {
                    IDataUtil.put(pipelineCursor, "microGatewayAssetsAlreadyExists", false);

                }

                IDataUtil.put(pipelineCursor, "status", "Micro Gateway has been successfully regitered to API Gateway"
                                + " with Id: " + microGatewayRegistrationInfo.getId());
                IDataUtil.put(pipelineCursor, "id", microGatewayRegistrationInfo.getId());
                APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);

            } else {
                APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
                IDataUtil.put(pipelineCursor, "response", "Not a valid request");
            }

        } catch (final BadRequestException e) {
            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
            IDataUtil.put(pipelineCursor, "response", "Not a valid request");
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        } catch (final Exception e) {
        	IDataUtil.put(pipelineCursor, "status", "Operation has been Failed");
            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500);
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        } finally {
            // The cursor is released on every path, including after errors, since each handler
            // obtains its own cursor from the pipeline.
            pipelineCursor.destroy();
        }
    }

    /**
     * Parsing the ports enforces that they are numeric. Blank or missing ports are skipped and
     * count as 0, while a value such as "80a" raises NumberFormatException, which is rethrown as
     * BadRequestException.
     */
    private void validateMicroGWRegDetails(final MicroGatewayRegistrationInfo microGatewayRegistrationInfo) 
                                           throws Exception {
        try {
            if (microGatewayRegistrationInfo == null || microGatewayRegistrationInfo.getHost() == null) {
                throw new BadRequestException("Unable to register Micro GW details."
                    + " Invalid parameters provided");
            }
            final int httpPort = StringUtils.isNotBlank(microGatewayRegistrationInfo.getHttpPort())
                ? Integer.parseInt(microGatewayRegistrationInfo.getHttpPort()) : 0;
            final int httpsPort = StringUtils.isNotBlank(microGatewayRegistrationInfo.getHttpsPort())
                ? Integer.parseInt(microGatewayRegistrationInfo.getHttpsPort()) : 0;
        } catch (final NumberFormatException e) {
            throw new BadRequestException("Unable to register Micro GW details. Port parameters should be numeric");
        }
    }

    @Override
    public void handlePutRequest(final IData pipeline) throws Exception {
    }

    @Override
    public void handleGetRequest(final IData pipeline) throws Exception {
        final IDataCursor pipelineCursor = pipeline.getCursor();

        final String id = IDataUtil.getString(pipelineCursor, "$resourceID");

        final String path = IDataUtil.getString(pipelineCursor, "$path");
        LOG_RES.logger().traceString("handleGetRequest() id: " + id + ", path: " + path);
        final MicroGatewayRegistrationManager microGatewayRegistrationManager = (MicroGatewayRegistrationManager) BeanConfigUtil
                .getInstance().getBean("microGatewayRegistrationManager");

        final ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

        // As in POST, id and path are read before the pipeline is cleared. Results are then
        // serialized with Jackson and converted back into IData documents.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        final ObjectMapper mapper = new ObjectMapper();

        try {
	        // Non-empty ids are checked against the two reserved names first. Only after that are
	        // they looked up as a micro gateway id.
	        if (StringUtils.isNotEmpty(id)) {
	
	            if (MICROGATEWAY_POOL_NAMES_RESOURCE_NAME.equals(id)) {
	
	                // Without a path, this returns every pool name. With a path, the path is read
	                // as a pool name and the gateways registered in that pool are returned under
	                // "microgateways".
	                if (StringUtils.isEmpty(path)) {
	                    final IData response = getMicroGatewayConverter()
	                            .jsonStringToDocument(mapper
	                                .writeValueAsString(microGatewayRegistrationManager.
	                                        getAllMicroGatewaysPoolNames()));
	
	                    IDataUtil.put(pipelineCursor, MICROGATEWAY_POOL_NAMES_RESOURCE_NAME, response);
	                } else {
	
	                    final List<MicroGatewayRegistrationInfo> microGatewayRegistrationInfoList =
	                            microGatewayRegistrationManager
	                                .getMicroGatewaysRegistrationInfoObjectsBasedOnPoolName(path);
	
	                    if (microGatewayRegistrationInfoList != null) {
	
	                        final IData response = getMicroGatewayConverter()
	                                .jsonStringToDocument(mapper
	                                        .writeValueAsString(microGatewayRegistrationInfoList));
	
	                        IDataUtil.put(pipelineCursor, "microgateways", response);
	
	                    } else {
	                        // A null list is reported only in "status", and no error code is set
	                        // here, so the response keeps whatever status code the utility already
	                        // holds.
	                        IDataUtil.put(pipelineCursor, "status",
	                                "No Micro GW pool name found with the given Id: " + path);
	                    }
	
	                }
	
	            } else if (SERVICE_REGISTRY_RESOURCE_NAME.equals(id)) {
	                // isNotBlank already rules out empty strings. The path is read as an API id
	                // and must resolve through the API manager before endpoints are fetched.
	                if (StringUtils.isNotBlank(path) && StringUtils.isNotEmpty(path)) {
	
	                    final APIManager apiManager = (APIManager) BeanConfigUtil.getInstance()
	                            .getBean("apiManager");
	
	                    final GatewayAPI api = apiManager.getApi(path);
	
	                    if (api != null) {
	
	                        final List<String> apiEndpoints = microGatewayRegistrationManager
	                                .getMicroGWEndpointsFromServiceRegistry(path);
	
	                        // Collecting into a Set drops duplicate endpoints, so ["a", "a", "b"]
	                        // is returned as two entries. The serialized order of the set is not
	                        // guaranteed to match the original list.
	                        final IData response = getMicroGatewayConverter().jsonStringToDocument(mapper
	                                .writeValueAsString(apiEndpoints.stream().collect(Collectors.toSet())));
	
	                        IDataUtil.put(pipelineCursor, "microGWEndpoints", response);
	
	                    } else {
	
	                        APIGatewayServiceResponseUtils.getInstance()
	                                .setResponseStatusCode(400);
	                        IDataUtil.put(pipelineCursor, "response", "No API is available with the given id: " + path);
	                    }
	
	                } else {
	                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
	                    IDataUtil.put(pipelineCursor, "response", "Not a valid request");
	                }
	
	            } else {
	
	                // A plain gateway id with no path returns that single registration under
	                // "microgateway". An unknown id gets 400 with a message naming the id.
	                if (StringUtils.isEmpty(path)) {
	
	                    final MicroGatewayRegistrationInfo microGatewayRegistrationInfo = microGatewayRegistrationManager
	                            .getMicroGatewayRegistrationInfo(id);
	
	                    if (microGatewayRegistrationInfo != null) {
	
	                        final IData response = getMicroGatewayConverter()
	                                .jsonStringToDocument(mapper.writeValueAsString(microGatewayRegistrationInfo));
	
	                        IDataUtil.put(pipelineCursor, "microgateway", response);
	
	                    } else {
	
	                        APIGatewayServiceResponseUtils.getInstance()
	                                .setResponseStatusCode(400);
	                        IDataUtil.put(pipelineCursor, "response", "No Micro GW is available with the given id: " + id);
	
	                    }
	
	                } else {
	                    // A gateway id combined with any path gets 400, with no message placed in
	                    // the pipeline.
	                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
	                }
	            }
	
	        } else if (StringUtils.isEmpty(id) && StringUtils.isEmpty(path)) {
	
	            final List<MicroGatewayRegistrationInfo> microGatewayRegistrationInfoList = microGatewayRegistrationManager
	                    .getAllMicroGatewayRegistrationInfoObjects();
	
	            final IData response = getMicroGatewayConverter()
	                    .jsonStringToDocument(mapper.writeValueAsString(microGatewayRegistrationInfoList));
	
	            IDataUtil.put(pipelineCursor, "microgateways", response);
	
	        } else {
	            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
	            IDataUtil.put(pipelineCursor, "response", "Not a valid request ");
	        }
        } catch (final Exception e) {
        	IDataUtil.put(pipelineCursor, "status", "Operation has been Failed");
            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500);
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        } finally {
            pipelineCursor.destroy();
        }
    }

    @Override
    public int handleDeleteRequest(final IData pipeline) throws Exception {
        final IDataCursor pipelineCursor = pipeline.getCursor();

        final String id = IDataUtil.getString(pipelineCursor, "$resourceID");

        final String path = IDataUtil.getString(pipelineCursor, "$path");

        // "ids" is a comma-separated list used for bulk deletion. It is read before the clear so
        // it survives into the branch below.
        final String ids = IDataUtil.getString(pipelineCursor, "ids");
        LOG_RES.logger().traceString("handleDeleteRequest() id: " + id + ", ids: " + ids + ", path: " + path);
        final MicroGatewayRegistrationManager microGatewayRegistrationManager = (MicroGatewayRegistrationManager) BeanConfigUtil
                .getInstance().getBean("microGatewayRegistrationManager");

        final ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        try {
 
                // A single id with no path is deleted directly and answers 204 regardless of the
                // status the manager returns. Any other combination uses the bulk "ids" list, or
                // gets 400 when that list is absent.
                if (StringUtils.isNotEmpty(id) && StringUtils.isEmpty(path)) {
    
                    microGatewayRegistrationManager.deleteMicroGatewayRegistrationInfo(id);

                    APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(204);
    
                } else {
                    if (ids != null) {
                        // An ids value of "" still splits into one empty element, so one delete is
                        // attempted and one response document is produced.
                        final String[] idsList = ids.split(COMMA_SPACES_REGEX);
                        final int numberOfIds = idsList.length;
                        final IData[] responses = new IData[numberOfIds];
                        for (int i = 0; i < numberOfIds; i++) {
                            final IData response = IDataFactory.create();
                            final IDataCursor responseCursor = response.getCursor();
                            IDataUtil.put(responseCursor, "id", idsList[i]);
                            // Each id has its own try, so a RuntimeException for one id records
                            // ERROR for that id and the loop continues with the rest. The bulk
                            // call therefore answers 200 even when some deletes failed.
                            try {
                                final APIResponse.ResponseStatus status = microGatewayRegistrationManager
                                                .deleteMicroGatewayRegistrationInfo(idsList[i]);
                                IDataUtil.put(responseCursor, "status", status);
                            } catch (final RuntimeException e) {
                                IDataUtil.put(responseCursor, "status", APIResponse.ResponseStatus.ERROR);
                            }
                            responseCursor.destroy();
                            responses[i] = response;
                        }
                        IDataUtil.put(pipelineCursor, "responses", responses);
                        APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
                    } else {
                        APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(400);
                        IDataUtil.put(pipelineCursor, "response", "Not a valid request ");
                    }
                }
        } catch (final RuntimeException e) {
        	IDataUtil.put(pipelineCursor, "status", "Operation has been Failed");
            APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(500);
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        } finally {
            pipelineCursor.destroy();
        }
        return 0;
    }

    /**
     * The converter factory is looked up on every call and asked for the MICRO_GATEWAY_REG
     * converter. The same converter handles both pipeline-to-JSON and JSON-to-pipeline conversion.
     */
    private Converter getMicroGatewayConverter() {
        final ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance()
                .getBean("converterFactory");
        return convFactory.getConverter(ResourceType.MICRO_GATEWAY_REG);
    }

    // check access for micro gateways
    private void checkMicrogatewayAccessible(final MicroGatewayRegistrationInfo microGatewayRegistrationInfo) {
        MicroGatewayAccessCheck chk = new MicroGatewayAccessCheck();
        String accessUrl = microGatewayRegistrationInfo.getAccessUrl();
        // An explicit, non-empty access URL is checked in preference to the active base URL.
        // Either way, the checker's returned message replaces any access error message already on
        // the registration.
        if (null != accessUrl && !accessUrl.isEmpty()) {
            String accessErrorMessage = chk.checkAccessible(accessUrl);
            microGatewayRegistrationInfo.setAccessErrorMessage(accessErrorMessage);
        } else {
            String accessErrorMessage = chk.checkAccessible(microGatewayRegistrationInfo.
            				getActiveMicrogatewayBaseURL());
            microGatewayRegistrationInfo.setAccessErrorMessage(accessErrorMessage);
        }
    }
}
