/*
 * Runs bulk publish and unpublish of gateway APIs to a portal gateway and lets callers poll the
 * outcome. Each request turns API IDs into PortalAPI entries carrying the gateway API, its
 * endpoint URIs and the chosen communities. It then checks that the portal exists and marks
 * entries that cannot be processed with an error flag and reason instead of dropping them. The
 * list goes to a new APIPortalRequester, which is kept in a concurrent map keyed by the link in
 * its acknowledgement. getStatus looks a requester up by that link, and notifyComplete removes the
 * entry for a given id.
 */
package com.zallador.apigateway.facade.managers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.portal.IAPIsBulkOperationManager;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.portalgateway.model.APIPackageResponse;
import com.zallador.apigateway.portalgateway.model.APIPortalPublishACK;
import com.zallador.apigateway.portalgateway.model.PortalAPI;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalgateway.model.PublishAPIsRequest;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.apigateway.portalinteractions.publish.APIPackageRequesterListener;
import com.zallador.apigateway.portalinteractions.publish.APIPortalRequester;
import com.zallador.apigateway.portalinteractions.publish.ApiPublishManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class APIsBulkOperationManager extends ApiPublishManager implements IAPIsBulkOperationManager,
        APIPackageRequesterListener {
    /**
     * Collaborators are looked up once from the bean registry when the class loads, and all
     * instances share them.
     */
    private static PortalGatewayManager portalGatewayManager = (PortalGatewayManager) BeanConfigUtil.getInstance()
            .getBean("portalGatewayManager");
    private static APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    private static PortalDeploymentManager portalDeploymentManager = (PortalDeploymentManager) BeanConfigUtil
            .getInstance().getBean("portalDeploymentMapManager");
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIsBulkOperationManager.class,
            ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Maps an acknowledgement link to the requester that produced it. The map belongs to each
     * instance, so status lookups must reach the same manager that started the operation. As a
     * ConcurrentHashMap it tolerates notifyComplete removing entries while other threads add or
     * read them.
     */
    private ConcurrentHashMap<String, APIPortalRequester> portalRequesterMap = new ConcurrentHashMap<>();

    @Override
    public APIPortalPublishACK publishAPIs(PublishAPIsRequest request) throws Exception {
        // Every listed API ID is looked up and turned into a PortalAPI before the portal ID is
        // checked, so an unknown portal is reported only after that work.
        List<PortalAPI> apis = getPortalAPIs(request.getApis(), request.getCommunities());
        return publishApisToPortal(apis, request.getPortalId());
    }

    @Override
    public APIPortalPublishACK unpublishAPIs(PublishAPIsRequest request) throws Exception {
        List<PortalAPI> apis = getPortalAPIs(request.getApis(), request.getCommunities());
        return unpublishApisToPortal(apis, request.getPortalId());
    }

    @Override
    public APIPackageResponse getStatus(String link) throws Exception {
        // Returns null when no requester is registered for the link, for example an unknown link
        // or one already removed by notifyComplete.
        return getPublishUnpublishStatus(link);
    }

    /**
     * This manager is passed to each requester as its listener; removing the entry makes later
     * getStatus calls for that id return null.
     */
    public void notifyComplete(String id) {
        portalRequesterMap.remove(id);
    }

    private List<PortalAPI> getPortalAPIs(String[] apis, String[] communities) {

        // Example: apis {a, b} with communities {c} gives two PortalAPI entries in input order,
        // each listing community c.
        return Arrays.stream(apis).map(id -> generatePortalAPI(id, communities)).collect(Collectors.toList());
    }

    private PortalAPI generatePortalAPI(String id, String[] communities) {
        PortalAPI api = new PortalAPI();
        GatewayAPI gwAPI = apiManager.getApi(id);

        List<String> communityList = Arrays.asList(communities);
        // SOAP APIs get the pubSOAPMethods value REST; other types leave it unset.
        if ("SOAP".equals(gwAPI.getType())) {
            api.setPubSOAPMethods("REST");
        }
        try {
            // A failure while resolving endpoints does not stop the batch. The API is flagged with
            // error reason 0007.0033 and still returned with its gateway API and communities set.
            api.setGatewayEndPoints((List) apiManager.getGatewayEndPointUris(gwAPI).stream().map(uri -> uri.toString())
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("Error in setting gateway endpoints to api: " + gwAPI.getId()
                    + " Exception: " + e.getMessage());
            api.setError(true);
            LocalizedMessage localizedMessage = LOG_RES.newMessage("0007.0033");
            api.setErrorReason(localizedMessage.getMessage());
        }
        api.setGatewayAPI(gwAPI);
        api.setCommunities(communityList);
        return api;
    }

    private APIPortalPublishACK publishApisToPortal(List<PortalAPI> apis, String portalId) throws Exception {

        PortalGateway portal = validatePortalGateway(portalId);
        // Validation marks ineligible entries in place rather than throwing, so the whole list,
        // flagged entries included, goes on to the bulk publish.
        validatePortalAPIsTobePublished(apis);

        APIPortalPublishACK response = bulkPublishToAPIPortal(apis, portal);
        return response;

    }

    private APIPortalPublishACK unpublishApisToPortal(List<PortalAPI> apis, String portalId) throws Exception {
        // first validate portal ID is there (else throw)
        PortalGateway portal = validatePortalGateway(portalId);
        // WebSocket APIs and APIs with no deployment entry are flagged here rather than removed.
        validatePortalAPIsTobeUnpublished(apis);

        APIPortalPublishACK response = bulkUnpublishToAPIPortal(apis, portal);
        return response;

    }

    private APIPortalPublishACK bulkPublishToAPIPortal(List<PortalAPI> portalAPIs, PortalGateway portal)
            throws ApiGatewayPublishException, IOException {
        byte[] acdlData = null;
        try {

            // The ACDL payload is built from every entry, flagged ones included, for the portal's
            // ID before the requester sends it.
            acdlData = generateACDLData(portalAPIs, portal.getId());
            APIPortalRequester requester = new APIPortalRequester(getUser(), portal, portalAPIs, this);
            APIPortalPublishACK response = requester.publish(acdlData);
            if (response != null) {
                // Storing the requester under its acknowledgement link is what lets getStatus find
                // it later; a null acknowledgement registers nothing, so no status can be polled
                // for it.
                portalRequesterMap.put(response.getLink(), requester);
            }

            return response;

        } catch (Exception e) {
            LocalizedMessage msg = LOG_RES.newMessage(
                    "0007.0021",
                    "Exception occurrred while bulk publishing APIs Exception: " + e.getMessage());
            LOG_RES.logger().errorString(msg);
            throw new ApiGatewayPublishException(msg.getMessage(), e);
        }
    }

    private APIPortalPublishACK bulkUnpublishToAPIPortal(List<PortalAPI> portalAPIs, PortalGateway portal)
            throws ApiGatewayPublishException, IOException {
        try {
            APIPortalRequester requester = new APIPortalRequester(getUser(), portal, portalAPIs, this);
            // Unlike publish, no ACDL payload is generated; unpublish is called without arguments
            // on a requester built from the same user, portal and API list.
            APIPortalPublishACK response = requester.unpublish();
            if (response != null) {
                portalRequesterMap.put(response.getLink(), requester);
            }
            return response;
        } catch (Exception e) {
            LocalizedMessage msg = LOG_RES.newMessage(
                    "0007.0021",
                    "Exception occurrred while bulk unpublishing for APIs Exception: " + e.getMessage());
            LOG_RES.logger().errorString(msg);
            throw new ApiGatewayPublishException(msg.getMessage(), e);
        }
    }

    /**
     * The uri must match the acknowledgement link exactly, since it is used directly as the map
     * key.
     */
    private APIPackageResponse getPublishUnpublishStatus(String uri) throws ApiGatewayPublishException, IOException {
        APIPackageResponse response = null;
        APIPortalRequester requester = portalRequesterMap.get(uri);
        if (requester != null) {
            response = requester.getResponse();
        }

        return response;
    }

    private String getUser() {
        // Needs an active invocation state with a user; the user name is passed to each requester
        // as the acting user.
        InvokeState is = InvokeState.getCurrentState();
        return is.getUser().getName();
    }

    private void validatePortalAPIsTobePublished(List<PortalAPI> apis) {

        if (apis != null) {
            apis.stream().forEach(api -> {
                // Checks run in order, so a WebSocket API gets only reason 0007.0030 even if it is
                // also inactive; the type comparison ignores case.
                if ("WEBSOCKET".equalsIgnoreCase(api.getGatewayAPI().getType())) {
                    api.setError(true);
                    LocalizedMessage localizedMessage = LOG_RES.newMessage("0007.0030");
                    api.setErrorReason(localizedMessage.getMessage());
                } else if (!api.getGatewayAPI().getIsActive()) {
                    api.setError(true);
                    LocalizedMessage localizedMessage = LOG_RES.newMessage("0007.0032");
                    api.setErrorReason(localizedMessage.getMessage());
                }
            });
        }
    }

    private void validatePortalAPIsTobeUnpublished(List<PortalAPI> apis) {

        if (apis != null) {
            apis.stream().forEach(api -> {
                if ("WEBSOCKET".equalsIgnoreCase(api.getGatewayAPI().getType())) {
                    api.setError(true);
                    LocalizedMessage localizedMessage = LOG_RES.newMessage("0007.0030");
                    api.setErrorReason(localizedMessage.getMessage());
                } else if (!isPublishedAPI(api.getGatewayAPI().getId())) {
                    api.setError(true);
                    LocalizedMessage localizedMessage = LOG_RES.newMessage("0007.0031");
                    api.setErrorReason(localizedMessage.getMessage());
                }
            });
        }
    }

    private PortalGateway validatePortalGateway(String portalId) throws Exception {
        PortalGateway portal = portalGatewayManager.getPortalGateway(portalId);
        // An unknown portal ID stops the operation with a BadRequestException before any API is
        // validated or sent.
        if (portal == null) {
            LOG_RES.logger().error("0007.0016");
            LocalizedMessage msg = LOG_RES.newMessage("0007.0016");
            throw new BadRequestException(msg.getMessage());
        }
        return portal;
    }

    private Boolean isPublishedAPI(String apiId) {
        List<PortalDeploymentEntry> deploymentEntryList = portalDeploymentManager
                .getDeploymentEntryForGatewayId(apiId);
        // A null list and an empty list both mean the API has no deployment, so it is treated as
        // unpublished.
        if (deploymentEntryList == null || deploymentEntryList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
