/*
 * Publishes one gateway API to an API portal and removes it again through the portal's REST asset
 * repository. publishToAPIPortal packs the API into an ACDL zip with generateACDLData and POSTs it
 * with a builder from generateRestRequestBuilderForApiPublishToPortal. It then stores the portal's
 * reference id in the portalDeploymentMapManager bean and publishes the API's registration tokens.
 * unpublishFromApiPortal reads that stored reference id to DELETE the asset and drops the
 * deployment entry. Collaborating managers are looked up from BeanConfigUtil on each use rather
 * than kept in fields.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.acdl.AcdlConverter;
import com.zallador.apigateway.acdl.utils.ACDLUtils;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.archiveimport.acdl.ExtACDLManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.managers.ApplicationPublisher;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.MediaType;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.portalgateway.model.PortalAPI;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.sc.LocalizedMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApiPublishManager {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApiPublishManager.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
    private static final PGLogger logger = LOG_RES.logger();
    public static final String BEAN_NAME = "apiPublishManager"; //$NON-NLS-1$

    /**
     * Returns a request builder aimed at the given portal path, or throws
     * ApiGatewayPublishException when no portal is given. The request details, payload included,
     * are logged at warn level.
     */
    private ApiGatewayRestRequestBuilder generateRestRequestBuilderForApiPublishToPortal(
            PortalGateway gateway, String pathparam, ApiGatewayRestMethod method, String payload) throws ApiGatewayPublishException {
        if (gateway != null) {
            LOG_RES.logger().warnString(LOG_RES.newMessage("0007.0021",
                    String.format("Generating the builder for gateway : %s, with path : %s , payload: %s and method : %s", gateway.getGatewayName(), pathparam, payload, method)).getMessage());   //$NON-NLS-1$
            // An unpublished portal configuration is first published through the
            // portalGatewayManager bean, so the builder is only created after that call returns.
            if (!gateway.isPublished()) {
                LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021", "Portal Configuration not published. Publishing it").getMessage());
                PortalGatewayManager portalGatewayManager = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
                portalGatewayManager.publishGatewayToPortal(gateway);
            }
            PortalPublishManagerIF portalPublishManager = (PortalPublishManagerIF) BeanConfigUtil.getInstance().getBean("portalPublishManager");
            // The builder is keyed by the gateway id; the actual REST request is not sent until
            // the caller builds and executes it.
            return portalPublishManager.generateRestRequestBuilderForApiPortal(gateway.getId(), method, payload, pathparam);
        }
        throw new ApiGatewayPublishException("API Portal not configured. Cannot continue");
    }

    /**
     * Builds an ACDL zip for this one API and POSTs it as multipart data. On a 2xx response it
     * records the returned reference id, publishes the API's registration tokens and returns the
     * reference id. Every other outcome throws ApiGatewayPublishException.
     */
    public String publishToAPIPortal(GatewayAPI api, PortalGateway portal, Map<String, List<String>> communitiesMap,
                                   List<String> endpointList, String pubSOAPMethods)
            throws ApiGatewayPublishException, JsonParseException, JsonMappingException, IOException {
        // Assigned inside the try block; any failure there rethrows, so acdlData is set by the
        // time it is added to the request.
        byte[] acdlData = null;
        List<String> communities = null;
        PortalAPI portalAPI = new PortalAPI();
        try {
           // Communities are taken for this portal's id only; if the map is empty or has no such
           // key, null is passed on to PortalAPI and to the stored metadata.
           if (ACDLUtils.isNotEmpty(communitiesMap)) {
               communities = communitiesMap.get(portal.getId());
           }
           LocalizedMessage msg = LOG_RES.newMessage("0007.0021", "Generating the ACDL data for publish"); //$NON-NLS-1$
            LOG_RES.logger().debugString(msg.getMessage());
            portalAPI.setGatewayEndPoints(endpointList);
            portalAPI.setGatewayAPI(api);
            portalAPI.setCommunities(communities);
            portalAPI.setPubSOAPMethods(pubSOAPMethods);
            // The API is wrapped in a one-element list, so each call produces an ACDL package
            // holding just this API.
            acdlData = generateACDLData(Collections.singletonList(portalAPI), portal.getId());
            msg = LOG_RES.newMessage("0007.0021", "ACDL data ready for publish"); //$NON-NLS-1$
            LOG_RES.logger().debugString(msg.getMessage());
        } catch (Exception e) {
            LocalizedMessage msg = LOG_RES.newMessage("0007.0021", "Exception occurrred while generating ACDL for API: " + api.getApiName() + " Exception: " + e.getMessage());
            LOG_RES.logger().errorString(msg);
            throw new ApiGatewayPublishException(msg.getMessage(), e);
        }
        String uri = "/abs/apirepository/v1/apis";
        ApiGatewayRestRequestBuilder builder = generateRestRequestBuilderForApiPublishToPortal(portal, uri,
                ApiGatewayRestMethod.POST, null);
        builder.addFileData(acdlData);
        builder.addAcceptType(MediaType.TEXT_PLAIN_TYPE);
        builder.addContentType(MediaType.MULTIPART_FORM_DATA);
        builder.addQueryParam("async", "false");
        // type - This is the asset type
        builder.addQueryParam("type", "acdl");  //$NON-NLS-1$
        // providerid - This is the ID of the registered provider in API Portal to which assets have to be published.
        builder.addQueryParam("providerid", portal.getId());   //$NON-NLS-1$
        LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021", "Build the Gateway builder and execute").getMessage()); //$NON-NLS-1$
        ApiGatewayRestResponse apiRestResponse = builder.build().execute();
        // Only 2xx counts as success; a null response and every other status go to the error
        // branch.
        if (apiRestResponse != null && apiRestResponse.getCode() >= 200 && apiRestResponse.getCode() < 300) {
            LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0021", String.format("Successfully published API to portal. PortalResponse Status : %s", apiRestResponse.getCode())).getMessage()); //$NON-NLS-1$
            byte[] responseData = apiRestResponse.getData();
            ObjectMapper objectMapper = new ObjectMapper();
            // The body is read as a JSON array of objects, and only the first object's link is
            // used; an empty array would throw IndexOutOfBoundsException.
            List<Map<String, String>> listOfMap  = objectMapper.readValue(responseData, List.class);
            String link =  listOfMap.get(0).get("link"); //$NON-NLS-1$
            // The reference id is the text after the last slash, e.g. link "…/apis/abc123" gives
            // "abc123"; a link without a slash gives the whole link, since lastIndexOf returns -1
            // and the substring starts at 0.
            String refId = link.substring(link.lastIndexOf('/') + 1);
            // Records the mapping from API id and portal id to the portal reference id, with
            // communities, endpoints and SOAP-method metadata; unpublishFromApiPortal later looks
            // the reference id up by API id and portal id.
            PortalDeploymentEntry deploymentMap = new PortalDeploymentEntry(api.getId(), refId, portal.getId());
            ApiPublishMetaData entry = new ApiPublishMetaData(communities, endpointList);
            entry.setPubSOAPMethods(pubSOAPMethods);
            deploymentMap.setMetaData(entry);
            getPortalDeploymentMapManager().store(deploymentMap);
            //Publish Tokens associated with the API as well.
            publishAssociatedTokens(api.getId(), refId, portal);
            return refId;
        } else {
            // The configured charset decodes the response body for logging; an unknown charset
            // name raises UnsupportedEncodingException, which leaves this method as the declared
            // IOException.
            String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
            // A 404 ends with message 0007.0014. Any other non-2xx status, or a null response,
            // ends with 0007.0015 below.
            if (apiRestResponse != null && apiRestResponse.getCode() == 404) {
                LocalizedMessage msg = LOG_RES.newMessage("0007.0021", String.format("Unable to publish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s", api.getApiName(), apiRestResponse.getCode(), apiRestResponse.getData() != null ? new String(apiRestResponse.getData(), apiGatewayCharsetEncoding) : ""));
                LOG_RES.logger().errorString(msg);
                msg = LOG_RES.newMessage("0007.0014", api.getApiName());
                LOG_RES.logger().errorString(msg);
                throw new ApiGatewayPublishException(msg.getMessage());
            } else if (apiRestResponse != null) {
                LocalizedMessage msg = LOG_RES.newMessage("0007.0021", String.format("Unable to publish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s", api.getApiName(), apiRestResponse.getCode(), apiRestResponse.getData() != null ? new String(apiRestResponse.getData(), apiGatewayCharsetEncoding) : ""));
                LOG_RES.logger().errorString(msg);
            }
            LocalizedMessage msg = LOG_RES.newMessage("0007.0015", api.getApiName());
            LOG_RES.logger().errorString(msg);
            throw new ApiGatewayPublishException(msg.getMessage());
        }
    }

    /**
     * Builds the ACDL zip bytes from the APIs that are not flagged as errors. The composite asset
     * is filled by createACDLPackage, marshalled to XML and written into the zip under
     * ACDL_FILE_NAME as UTF-8 before all entries are serialised.
     */
    protected byte[] generateACDLData(List<PortalAPI> apis, String portalId) throws Exception {
        AcdlConverter converter = new AcdlConverter();
        AcdlCompositeAsset asset = converter.initializeCompositeAsset();
        // Only APIs without errors are packaged.
        List<PortalAPI> publishableAPIs = apis.stream().filter(api -> !api.isError()).collect(Collectors.toList());
        ACDLZipFile zipFile = converter.createACDLPackage(publishableAPIs, asset);
        ExtACDLManager manager = new ExtACDLManager();
        StringWriter writerForPortal = new StringWriter(2048);
        manager.marshal(asset, writerForPortal);
        // The existing entry of that name is removed first, so the zip ends up holding a single
        // ACDL entry containing the freshly marshalled asset.
        zipFile.removeFromZip(ApiPublishManager.ACDL_FILE_NAME);
        zipFile.addToZip(ApiPublishManager.ACDL_FILE_NAME, "text/xml",
                new ByteArrayInputStream(writerForPortal.toString().getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2048);
        zipFile.writeAllEntries(outputStream);
        byte[] acdlData = outputStream.toByteArray();
        // Save the ACDL Data only for debugging.
        if (ApiPublishManager.LOG_RES.logger().isDebugEnabled()) {
            // The file is named after the portal id passed through ACDLUtils.removeUUIDColon, so
            // each publish to the same portal overwrites the previous copy.
            saveAcdlZip(acdlData, ACDLUtils.removeUUIDColon(portalId));
        }
        return acdlData;
    }

    /**
     * Entry name of the ACDL descriptor inside the zip, used by both the remove and the add step.
     */
    private static final String ACDL_FILE_NAME = "APIPortalAssets.acdl";


    /**
     * Writes the zip to the java.io.tmpdir directory as <portalId>.zip, replacing any existing
     * file. Write failures are only logged at debug level and never reach the caller, so
     * publishing continues.
     */
    private void saveAcdlZip(byte[] acdlData, String apiPortalId) {
        String outdir = System.getProperty("java.io.tmpdir");
        String zipfile = apiPortalId + ".zip"; //$NON-NLS-1$
        ApiPublishManager.LOG_RES.logger()
                .debugString(ApiPublishManager.LOG_RES
                        .newMessage("0007.0021",
                                "Saving the ACDL ZIP to the directory : " + outdir + " , with the file name : " + zipfile)
                        .getMessage());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(outdir, zipfile));
            fos.write(acdlData);
            ApiPublishManager.LOG_RES.logger()
                    .debugString(ApiPublishManager.LOG_RES.newMessage("0007.0021", "ACDL ZIP saved successfully").getMessage());
        } catch (FileNotFoundException e) {
            logger.debug(e.getMessage(), e);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
        } finally {
            // The stream is closed in finally so the file handle is released even when the write
            // fails; a close failure is logged as an error.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ApiPublishManager.LOG_RES.logger().errorString(
                            ApiPublishManager.LOG_RES.newMessage("0007.0021", "Error in closing the File stream"));
                }
            }
        }

    }

    /**
     * Deletes the API's asset from the portal using the reference id stored at publish time.
     * Without a stored id it throws BadRequestException. With forceUnpublish, request-building
     * failures and non-400 error responses are tolerated, and the local deployment entry is
     * dropped at the end.
     */
    public void unpublishFromApiPortal(GatewayAPI api, PortalGateway portal, boolean forceUnpublish) throws ApiGatewayPublishException, BadRequestException {
        String apiExternalRef = getPortalDeploymentMapManager().getExternalRefId(api.getId(), portal.getId());
        if (apiExternalRef != null) {
            // When forcing, a failure to build the request does not stop the unpublish.
            ApiGatewayRestRequestBuilder builder = null;
            try {
                builder = generateRestRequestBuilderForApiPublishToPortal(portal,
                        "/abs/apirepository/apis/" + apiExternalRef,
                        ApiGatewayRestMethod.DELETE, null);
            } catch(ApiGatewayPublishException exc) {
                if (!forceUnpublish) {
                    throw exc;
                }
            }
            // The builder is null only when building failed and forceUnpublish is set; then no
            // DELETE is sent.
            if (builder != null) {
                ApiGatewayRestResponse apiRestResponse = builder.build().execute();
                // On 2xx the local deployment entry for this API and portal is removed, so a later
                // publish starts without a stored reference.
                if (apiRestResponse != null && apiRestResponse.getCode() >= 200 && apiRestResponse.getCode() < 300) {
                    LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0022", String.format("Successfully unpublished API from portal. PortalResponse Status : %s", apiRestResponse.getCode())).getMessage()); //$NON-NLS-1$
                    getPortalDeploymentMapManager().remove(api.getId(), portal.getId());
                } else if (apiRestResponse != null && apiRestResponse.getCode() == 404) {
                    // Handle scenario where API has previously been unpublished from portal
                    LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0022", String.format("Successfully unpublished API from portal. PortalResponse Status : %s", apiRestResponse.getCode())).getMessage()); //$NON-NLS-1$
                } else {
                    String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
                    // A 400 throws BadRequestException whether or not forceUnpublish is set.
                    if (apiRestResponse != null && apiRestResponse.getCode() == 400) {
                        LocalizedMessage msg1 = null;
                        try {
                            msg1 = LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s", api.getApiName(), apiRestResponse.getCode(),
                                    apiRestResponse.getData() != null ? new String(apiRestResponse.getData(),apiGatewayCharsetEncoding) : ""));
                        } catch (UnsupportedEncodingException e) {
                            msg1 = LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s", api.getApiName(), apiRestResponse.getCode(),
                                    apiRestResponse.getData() != null ? new String(apiRestResponse.getData(),StandardCharsets.UTF_8) : ""));
                        }
                        LOG_RES.logger().errorString(msg1);
                        LocalizedMessage msg = LOG_RES.newMessage("0001.0068", api.getApiName());
                        // Logs by message key; the exception text comes from the localized message
                        // created just above.
                        LOG_RES.logger().error("0001.0068", api.getApiName());

                        throw new BadRequestException(msg.getMessage());
                    } else if (apiRestResponse != null) {
                        LocalizedMessage msg1 = null;
                        try {
                            msg1 = LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s", api.getApiName(), apiRestResponse.getCode(),
                                    apiRestResponse.getData() != null ? new String(apiRestResponse.getData(),apiGatewayCharsetEncoding) : ""));
                        } catch (UnsupportedEncodingException e) {
                            msg1 = LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API: '%s' to portal. PortalResponse status : %s, PortalResponse Message : %s", api.getApiName(), apiRestResponse.getCode(),
                                    apiRestResponse.getData() != null ? new String(apiRestResponse.getData(),StandardCharsets.UTF_8) : ""));
                        }
                        LOG_RES.logger().errorString(msg1);

                        LOG_RES.logger().errorString(LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API: %s from portal", apiRestResponse.getCode())));
                        // Any other non-2xx status is fatal only when not forcing; when forcing,
                        // execution goes on to the entry cleanup below.
                        if (!forceUnpublish) {
                            throw new ApiGatewayPublishException("Unable to unpublish API " + api.getApiName());
                        }
                    } else {
                        LocalizedMessage msg1 = LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API: '%s' to portal. PortalResponse is null", api.getApiName()));
                        LOG_RES.logger().errorString(msg1);

                        LOG_RES.logger().errorString(LOG_RES.newMessage("0007.0022", String.format("Unable to unpublish API from portal")));
                        if (!forceUnpublish) {
                            throw new ApiGatewayPublishException("Unable to unpublish API " + api.getApiName());
                        }
                    }
                }
            }
            // The gateway-id lookup runs even when not forcing, so it must not return null. For
            // example, a forced unpublish whose builder failed sends no DELETE but still removes
            // the local entry for this portal.
            if (!getPortalDeploymentMapManager().getDeploymentEntryForGatewayId(api.getId()).isEmpty() && forceUnpublish) {
                // When forcing, drop the deployment entry of this API for the current portal.
                getPortalDeploymentMapManager().remove(api.getId(), portal.getId());
            }
        } else {
            // No stored reference id means the API is not recorded as published to this portal,
            // which is reported as a bad request.
            LocalizedMessage msg = LOG_RES.newMessage("0001.0068", api.getApiName());
            LOG_RES.logger().error("0001.0068", api.getApiName());
            throw new BadRequestException(msg.getMessage());
        }
    }

    /**
     * Method to publish the tokens associated with an API.
     * @param apiId the id of the API whose tokens are published
     * @param portalApiId the id of the API in the portal
     * @param portal the portal to publish to
     * @throws ApiGatewayPublishException
     * @throws JsonProcessingException
     */
    private void publishAssociatedTokens(String apiId, String portalApiId, PortalGateway portal) throws ApiGatewayPublishException, JsonProcessingException {
        // Subscriptions are filtered out, so only registrations (getSubscription false) have their
        // tokens published.
        List<Application> applications = getApplicationManager().getRegisteredApplications(apiId); // Applications for an API. We are only concerned about registrations.
        applications = applications.stream().filter(application -> !application.getSubscription()).collect(Collectors.toList());
        if (applications != null && !applications.isEmpty()) {
            ApplicationPublisher applicationPublisher = new ApplicationPublisher();
            // Tokens are sent to the portal by portal id and attached to the portal-side API
            // reference id returned by the publish call.
            applicationPublisher.publishAccessTokens(applications, portal.getId(), portalApiId);
        } else {
            LOG_RES.logger().debugString("No Associated Tokens to publish");
        }
    }

    /**
     * Resolved from the bean container on each call, so every use sees whatever bean is currently
     * registered under that name.
     */
    private static PortalDeploymentManager getPortalDeploymentMapManager() {
        return (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
    }

    private static ApplicationManager getApplicationManager() {
        return (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
    }

}
