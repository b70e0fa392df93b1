/*
 * Publishes a package to a portal gateway over REST and withdraws it again. publish posts the
 * package and uses the returned reference id to store the deployment mapping. It then publishes
 * the package's plans, links its APIs, plans and the gateway's provider, and pushes the
 * applications subscribed to the package, grouped by plan. unpublish deletes the portal package
 * through the reference id kept in the deployment map and drops the mapping only after the delete
 * counts as done. Requests go through fireReq and the mapping store inherited from Publisher, and
 * the shared managers come from BeanConfigUtil.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.zallador.apigateway.acdl.base.mapper.PortalObjectMappers;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.accesstoken.PortalApplication;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PackagePublisher extends Publisher {

    /**
     * Builds the create body from the package's name, description, icon and deprecated flag, and
     * sends the package's own id as centraSiteKey. A new ObjectMapper is made on each call.
     */
    private Function<com.zallador.apigateway.packages.Package, String> packagePayloadGenerator = new Function<com.zallador.apigateway.packages.Package, String>() {
        @Override
        public String apply(com.zallador.apigateway.packages.Package aPackage) {
            ObjectMapper objectMapper = new ObjectMapper();

            ObjectNode packageCreatePayload = objectMapper.createObjectNode();

            packageCreatePayload.put("name", aPackage.getName());
            packageCreatePayload.put("description", aPackage.getDescription());
            packageCreatePayload.put("icon", aPackage.getIcon());
            packageCreatePayload.put("deprecated", aPackage.getDeprecated());
            packageCreatePayload.put("centraSiteKey", aPackage.getId());

            return packageCreatePayload.toString();
        }
    };

    /**
     * Base path for package calls; the link, access-token and delete endpoints append a reference
     * id or package id plus a sub-path to it.
     */
    private static final String PACKAGE_URI = "/abs/apirepository/v1/packages";
    /**
     * Shared mapper used only to serialise the reference-id lists for the API and plan link calls.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortalGatewayManager.class,ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);



    /**
     * Order matters: dependent plans are published before linkAssociatedPlans, because that step
     * reads each plan's portal reference id from the deployment map, which PlanPublisher fills as
     * it publishes. Any failing step throws and leaves the earlier steps in place, since nothing
     * is rolled back. If the create call yields no reference id, none of the follow-up steps run.
     */
    public void publish(com.zallador.apigateway.packages.Package pack, List<String> communities, PortalGateway gateway) throws Exception {

        final String packRefId = publishPackage(pack, communities, gateway);
        // Now associate dependents
        if (packRefId != null) {

            // metadata update
            updateDeploymentEntry(pack, packRefId, gateway, communities);

            // plan dependant
            publishDepdendentPlans(pack, gateway);

            // Api dependants
            linkAssociatedApis(pack.getApiIds(), packRefId, gateway);

            // Plan dependants
            linkAssociatedPlans(pack.getPlanIds(), packRefId, gateway);

            // Provider CSK
            linkProvider(packRefId, gateway);

            // Subscriptions
            syncSubscription(pack, gateway);
        }
    }

    public void unpublish(com.zallador.apigateway.packages.Package pack,PortalGateway gateway) throws Exception {
        // unPublishPackage either returns true or throws, so the mapping is removed only after a
        // delete that counts as done and survives every failure.
        if (unPublishPackage(pack, gateway)) {
            getPortalDeploymentMapManager().remove(pack.getId(), gateway.getId());
        }
    }

    private String publishPackage(com.zallador.apigateway.packages.Package pack,
            List<String> communities, PortalGateway gateway) throws IOException, BadRequestException, ApiGatewayPublishException {

        String payload = packagePayloadGenerator.apply(pack);

        Map<String, String> queryParamMap = new HashMap<>();

        // Communities go out as one comma-joined query parameter, e.g. ["a","b"] becomes
        // communities=a,b; an empty list gives an empty string.
        queryParamMap.put("communities", String.join(",", communities));

        ApiGatewayRestResponse restResponse = fireReq(payload, gateway.getId(), PACKAGE_URI, ApiGatewayRestMethod.POST, queryParamMap);

        if (restResponse == null) {
            throw new ApiGatewayPublishException("Null reponse for Package publish call");
        }

        // Any 2xx is success, and the body is read for the portal reference id. 400 and 404 become
        // a BadRequestException naming the package, and every other code becomes an
        // ApiGatewayPublishException carrying the response body.
        if (restResponse.getCode() >= 200 && restResponse.getCode() < 300) {
            return readResponse(restResponse);
        } else if (restResponse.getCode() == 400 || restResponse.getCode() == 404) {
            LocalizedMessage msg = LOG_RES.newMessage("0006.0001", new Object[] {pack.getName()});
            LOG_RES.logger().error("0006.0001", new Object[] {pack.getName()});
            throw new BadRequestException(msg.getMessage());
        } else {
            byte[] data = restResponse.getData();
            LocalizedMessage msg = LOG_RES.newMessage("0006.0002", new Object[] { new String(data, "UTF-8")});
            LOG_RES.logger().error("0006.0002", new Object[] {new String(data, Utils.getAPIGatewayCharsetEncoding())});
            throw new ApiGatewayPublishException(msg.getMessage());
        }
    }

    /**
     * Finds the applications bound to the package through search, groups them by plan id and posts
     * the groups to the package's access-token endpoint, whose URI uses the package's own id
     * rather than the portal reference id. If no application matches, nothing is sent. Status
     * handling follows publishPackage: 400 and 404 give BadRequestException, and other non-2xx
     * codes give ApiGatewayPublishException.
     */
    private void syncSubscription(com.zallador.apigateway.packages.Package pkg, PortalGateway gateway) throws Exception {
        final String packId = pkg.getId();
        SearchContext context = generateSearchAppContext(packId);

        // get all applications subscribed for this package

        ListMultimap<String, com.zallador.apigateway.api.model.application.Application> planAppBindingMap = getAssociatedPlanApplicationsMap(
                context);

        if (planAppBindingMap == null) {
            return;
        }

        List<PlanApplicationSubscription> payload = generateSubscriptionPayload(planAppBindingMap);

        ApiGatewayRestResponse resposne = publishSubscription(gateway.getId(), packId, payload);

        // publishSubscription returns null when the payload cannot be serialised, so that case
        // surfaces here as this exception.
        if (resposne == null) {
            throw new ApiGatewayPublishException("Null reponse for Syncing subscription call");
        }

        if (resposne.getCode() >= 200 && resposne.getCode() < 300) {
            // do nothing, success
        } else if (resposne.getCode() == 400 || resposne.getCode() == 404) {
            LocalizedMessage msg = LOG_RES.newMessage("0006.0010", new Object[] {pkg.getName()});
            LOG_RES.logger().error("0006.0010", new Object[] {pkg.getName()});
            throw new BadRequestException(msg.getMessage());
        } else {
            byte[] data = resposne.getData();
            String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
            LocalizedMessage msg = LOG_RES.newMessage("0006.0011", new Object[] { new String(data, apiGatewayCharsetEncoding)});
            LOG_RES.logger().error("0006.0011", new Object[] {new String(data, apiGatewayCharsetEncoding)});
            throw new ApiGatewayPublishException(msg.getMessage());
        }
    }

    /**
     * Emits one entry per distinct plan id with all its applications, in the multimap's key order.
     * For example, apps A1 and A2 on plan P1 and A3 on P2 give [{P1,[A1,A2]},{P2,[A3]}].
     */
    private List<PlanApplicationSubscription> generateSubscriptionPayload(
            ListMultimap<String, com.zallador.apigateway.api.model.application.Application> planAppBindingMap) {

        Set<String> keys = planAppBindingMap.keySet();

        return keys.stream()
                .map(key -> new PlanApplicationSubscription(key, convertApp(planAppBindingMap.get(key))))
                .collect(Collectors.toList());
    }

    /**
     * Maps each gateway application to its portal access-token form with the shared
     * accessTokenMapper.
     */
    private List<PortalApplication> convertApp(
            List<com.zallador.apigateway.api.model.application.Application> applications) {
        return applications.stream()
                .map(PortalObjectMappers.accessTokenMapper).collect(Collectors.toList());
    }

    /**
     * Payload element for the access-token call; Jackson serialises it through its public getters
     * as planId and applications.
     */
    private static class PlanApplicationSubscription {

        private String planId;
        private List<PortalApplication> applications;

        public PlanApplicationSubscription(String key, List<PortalApplication> applications) {
            this.planId = key;
            this.applications = applications;
        }

        public String getPlanId() {
            return planId;
        }

        public void setPlanId(String planId) {
            this.planId = planId;
        }

        public List<PortalApplication> getApplications() {
            return applications;
        }

        public void setApplications(List<PortalApplication> applications) {
            this.applications = applications;
        }

    }

    /**
     * Serialises the plan-to-application list as a JSON array and posts it. A
     * JsonProcessingException is logged and turns into a null return instead of being thrown.
     */
    private ApiGatewayRestResponse publishSubscription(String gatewayId, String pkgId,
            List<PlanApplicationSubscription> portalApplications) throws Exception {

        ObjectMapper mapper = new ObjectMapper();

        LOG_RES.logger().info("0003.0035", new Object[] {pkgId, " access token post request for Portal API"});

        try {
            String subscriptionPayload = mapper.writeValueAsString(portalApplications);

            return fireReq(subscriptionPayload,
                    gatewayId,
                    PACKAGE_URI + "/" + pkgId + "/accesstokens", ApiGatewayRestMethod.POST);

        } catch (JsonProcessingException e) {
            LOG_RES.logger().error("0003.0029", new Object[] {e.getCause(), e.getMessage()});
        }

        return null;
    }

    /**
     * Returns null, not an empty map, when the search gives no result or no "application" entry;
     * syncSubscription treats that as nothing to sync. The search asks only for applicationID, so
     * each application is loaded in full from the application manager to read its plan id.
     * Applications under the same plan id keep their search order.
     */
    private ListMultimap<String, com.zallador.apigateway.api.model.application.Application> getAssociatedPlanApplicationsMap(
            SearchContext context) {
        final ListMultimap<String, com.zallador.apigateway.api.model.application.Application> planAppBindingMap = ArrayListMultimap
                .create();

        SearchManager searchManager = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");

        IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");

        Map<String, Object> searchResult = searchManager.search(context);

        if (searchResult == null || searchResult.isEmpty()) {
            return null;
        }

        @SuppressWarnings("unchecked")
        List<com.zallador.apigateway.api.model.application.Application> matchingApps = (List<com.zallador.apigateway.api.model.application.Application>) searchResult
                .get("application");

        if (matchingApps == null || matchingApps.isEmpty()) {
            return null;
        }

        log("Matching application found, fetching application");

        matchingApps.stream()
                .map(app -> applicationManager.getApplication(app.getApplicationID()))
                .forEach(app -> planAppBindingMap.put(app.getPlanId(), app));

        return planAppBindingMap;
    }

    /**
     * Searches applications only, filters on packageId equal to the given id and requests just the
     * applicationID field.
     */
    private SearchContext generateSearchAppContext(String pkgId) {
        SearchContext context = new SearchContext();
        SearchFactory.TYPES[] types = {
                SearchFactory.TYPES.APPLICATION
        };
        final String[] fields = {
                "applicationID"
        };
        SearchField filterField = new SearchField();
        filterField.setFieldKey("packageId");
        filterField.setFieldValue(pkgId);

        SearchField[] inputs = {
                filterField
        };

        context.setTypes(types);
        context.setFields(fields);
        context.setInput(inputs);
        context.setSize(0);

        return context;
    }

    /**
     * Looks up the portal reference id first. When the package has no deployment mapping for this
     * gateway, a BadRequestException is thrown before any request is sent. A 2xx answer, or a 404
     * whose JSON message is "Domain Not Found", counts as removed. Other 400 or 404 answers, and
     * any other status including a null response, throw BadRequestException.
     */
    private boolean unPublishPackage(
            com.zallador.apigateway.packages.Package pack,PortalGateway gateway)
            throws IOException, ApiGatewayPublishException, BadRequestException {
        String externalRefId = getPortalDeploymentMapManager().getExternalRefId(pack.getId(),gateway.getId());
        if (externalRefId == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0006.0001", new Object[] {pack.getName()});
            LOG_RES.logger().error("0006.0001", new Object[] {pack.getName()});
            throw new BadRequestException(msg.getMessage());
        }
        String uri = PACKAGE_URI + "/" + externalRefId;

        ApiGatewayRestMethod httpMethod = ApiGatewayRestMethod.DELETE;

        ApiGatewayRestResponse restResponse = fireReq(null,gateway.getId(), uri, httpMethod);

        boolean isUnPublished = false;
        if (restResponse != null && restResponse.getCode() >= 200 && restResponse.getCode() < 300) {
            isUnPublished = true;
        } else if (restResponse != null && (restResponse.getCode() == 400 || restResponse.getCode() == 404)) {
            String responseData = new String(restResponse.getResponse().getResponseData(),
                    Utils.getAPIGatewayCharsetEncoding());

            // Reads the "message" field of the error body. A body that is not JSON or lacks the
            // field falls back to an empty string, which never matches the domain check below.
            String message = Optional.fromNullable(responseData)
                    .transform(responseBody -> {
                        try {
                            JsonNode rootNode = new ObjectMapper().readTree(responseBody);
                            return rootNode.get("message").asText();
                        } catch (Exception ex) {
                            return "";
                        }
                    })
                    .get();

            // A package whose domain is already gone on the portal counts as unpublished
            if (restResponse.getCode() == 404 && "Domain Not Found".equals(message)) {
                isUnPublished = true;
            } else {
                LocalizedMessage msg = LOG_RES.newMessage("0006.0001", new Object[] {pack.getName()});
                LOG_RES.logger().error("0006.0001", new Object[] {pack.getName()});
                throw new BadRequestException(msg.getMessage());
            }
        } else {
            LocalizedMessage msg = LOG_RES.newMessage("0006.0003", new Object[] {pack.getName()});
            LOG_RES.logger().error("0006.0003", new Object[] {pack.getName()});
            throw new BadRequestException(msg.getMessage());
        }

        return isUnPublished;

    }

    /**
     * Turns each gateway API id into its portal reference id through this gateway's deployment map
     * and PUTs the list as a JSON array to the package's apis sub-path. The lookups depend on
     * those APIs having mappings for the same gateway.
     */
    private void linkAssociatedApis(Set<String> apiIds, String packRefId, PortalGateway gateway) throws ApiGatewayPublishException, IOException {

        List<String> refIds = Lists.newArrayList();

        for (String apiID : apiIds) {
            refIds.add(getPortalDeploymentMapManager().getExternalRefId(apiID, gateway.getId()));
        }

        String payload = objectMapper.writeValueAsString(refIds);

        final String PACKAGE_LINK_URI = new StringBuilder(PACKAGE_URI).append("/")
                .append(packRefId).append("/").append("apis").toString();

        fireReq(payload, gateway.getId(), PACKAGE_LINK_URI, ApiGatewayRestMethod.PUT);

    }

    /**
     * Works like linkAssociatedApis for plans and relies on publishDepdendentPlans having just
     * stored the plans' mappings.
     */
    private void linkAssociatedPlans(Set<String> planIds, String packRefId, PortalGateway gateway) throws ApiGatewayPublishException, IOException {

        List<String> refIds = Lists.newArrayList();

        for (String planID : planIds) {
            refIds.add(getPortalDeploymentMapManager().getExternalRefId(planID, gateway.getId()));
        }

        String payload = objectMapper.writeValueAsString(refIds);

        final String PACKAGE_LINK_URI = new StringBuilder(PACKAGE_URI).append("/")
                .append(packRefId).append("/").append("plans").toString();

        fireReq(payload, gateway.getId(), PACKAGE_LINK_URI, ApiGatewayRestMethod.PUT);

    }

    /**
     * PUTs with no body and passes the gateway's own reference id as the providerId query
     * parameter.
     */
    private void linkProvider(String packRefId, PortalGateway gateway) throws ApiGatewayPublishException, IOException {
        final String PROVIDER_LINK_URI = new StringBuilder(PACKAGE_URI).append("/")
                .append(packRefId).append("/").append("providers").toString();

        fireReq(null, gateway.getId(), PROVIDER_LINK_URI, ApiGatewayRestMethod.PUT, ImmutableMap.of("providerId", gateway.getRefId()));
    }

    /**
     * Records the package-to-portal mapping for this gateway together with the communities used;
     * unpublish later reads this entry to find the reference id to delete.
     */
    private void updateDeploymentEntry(com.zallador.apigateway.packages.Package pack, String packRefId, PortalGateway gateway, List<String> communities) {
        PortalDeploymentEntry portalDeploymentEntry = new PortalDeploymentEntry(pack.getId(), packRefId, gateway.getId());

        ApiPublishMetaData publishMetaData = new ApiPublishMetaData();

        publishMetaData.setCommunities(communities);
        portalDeploymentEntry.setMetaData(publishMetaData);

        getPortalDeploymentMapManager().store(portalDeploymentEntry);
    }

    /**
     * Publishes each plan of the package in turn with one reused PlanPublisher; a failure on any
     * plan stops the loop and the whole publish.
     */
    private void publishDepdendentPlans(com.zallador.apigateway.packages.Package pack, PortalGateway gateway)
            throws Exception {
        Set<String> plansToBePublished = pack.getPlanIds();

        PlanPublisher planPublisher = new PlanPublisher();

        for (String planId : plansToBePublished) {
            final Plan plan = getPlanManager().get(planId);
            planPublisher.publish(plan, gateway);
        }
    }

    private static PlanManager getPlanManager() {
        return ((PlanManager) BeanConfigUtil.getInstance().getBean("planManager"));
    }

    private void log(String txt) {
        // Trace lines are prefixed with the runtime class name and a dot, e.g.
        // "…PackagePublisher.Matching application found, fetching application".
        LOG_RES.logger().traceString(getClass().getName() + "." + txt);
    }
}
