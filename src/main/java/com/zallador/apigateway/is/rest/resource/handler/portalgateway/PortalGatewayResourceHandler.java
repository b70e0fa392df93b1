/*
 * Serves the REST resource for API Portal configurations on an Integration Server pipeline. POST
 * creates a configuration, PUT updates one and DELETE removes one. GET lists all configurations,
 * fetches one by id, or reports the communities or published packages of an API on one portal.
 * Each handler fetches the manager and converter beans by name, reads its inputs from the
 * pipeline, clears the pipeline with pub.flow:clearPipeline, and writes its result back through
 * the converter. Inputs are always read before the clear, since the clear removes them. Unknown
 * resources become NotFoundException, and a PUT or DELETE with no resolved id becomes
 * MethodNotAllowedException.
 */
package com.zallador.apigateway.is.rest.resource.handler.portalgateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.zallador.apigateway.api.model.Response;
import com.zallador.apigateway.api.model.ResponseStatus;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.PortalCommunities;
import com.zallador.apigateway.model.PortalCommunities.CommunityStatus;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.PortalGatewayData;
import com.zallador.apigateway.model.swaggerDoc.PortalGatewayCommunitiesResponse;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds no instance fields besides the static logger and looks up every dependency afresh on each
 * call, so the handlers share no state between requests.
 */
public class PortalGatewayResourceHandler implements IResourceHandler
{
    /**
     * Static logging resources under the service-management facility. Every log call goes through
     * it, as do most error messages built by key.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortalGatewayResourceHandler.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Fetches the converter factory bean by name on each call and asks it for the PORTALGATEWAY
     * converter. That converter maps pipeline fields to objects and back, and every handler uses
     * it for both directions.
     */
    private Converter getPortalGatewayConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PORTALGATEWAY);
    }

    /**
     * Creates a configuration. The body is converted into a PortalGateway before the pipeline is
     * cleared, then passed to the manager, and the object the manager returns is written back as
     * the response. The bean lookups and the conversion sit outside the try, so failures there
     * propagate without the 0007.0002 log entry.
     */
    @Override
    @Path(value = "/portalGateways",
            operations = @ApiOperation(
                    httpMethod = "POST",
                    authorizations = {
                            @Authorization(
                                    "Basic")
                    },
                    nickname = "createAPIPortalConfiguration",
                    consumes = "application/json",
                    produces = "application/json",
                    params = {
                            @Parameter(
                                    name = "body",
                                    required = true,
                                    value = "API Portal configuration payload",
                                    paramType = "body", dataType = "com.zallador.apigateway.portalgateway.model.PortalGateway",
                                    addExamples = true)
                    },
                    responses = {
                            @ApiResponse(code = 201,
                                    message = "This status code indicates that the API Portal configuration is created successfully",
                                    response = com.zallador.apigateway.portalgateway.model.PortalGateway.class),
                            @ApiResponse(code = 400, message = "This status code indicates that the user has missed some mandatory field that is required to create the API Portal configuration"),
                            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 500, message = "This status code indicates that an error occurred while processing the information in API Gateway or while communicating with API Portal")
                    }
            )
    )
    public void handlePostRequest(IData pipeline) throws Exception
    {
        IDataCursor pipelineCursor = pipeline.getCursor();
        Converter converter = this.getPortalGatewayConverter();
        final PortalGateway portalGateway = (PortalGateway) converter.convertToObject(pipelineCursor);
        PortalGatewayManager mgr = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");

        // The request body now lives only in the local portalGateway, so clearing leaves the
        // pipeline holding nothing but the response written below.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        try
        {
            LOG_RES.logger().debugString("POST: " + portalGateway);
            final PortalGateway portalGatewayResponse = mgr.createPortalGateway(portalGateway);
            LOG_RES.logger().debugString("createPortalGateway: " + portalGatewayResponse);
            converter.convertToIData(portalGatewayResponse, pipelineCursor);
        }
        catch (ApiGatewayPublishException e)
        {
            // Both catch branches log key 0007.0002 with the exception's localized message and
            // rethrow the same exception, so the caller still sees its original type.
            LOG_RES.logger().error("0007.0002", new Object[] { e.getLocalizedMessage() }, e);
            throw e;
        }
        catch (Exception e)
        {
            LOG_RES.logger().error("0007.0002", new Object[] { e.getLocalizedMessage() }, e);

            throw e;
        }
    }

    /**
     * Updates a configuration. The resolved id only decides whether the update runs, because the
     * manager receives the PortalGateway converted from the body, and the not-found message uses
     * that object's own id.
     */
    @Override
    @Path(value = "/portalGateways/{portalGatewayId}",
            operations = @ApiOperation(
                    httpMethod = "PUT",
                    authorizations = {
                            @Authorization(value = "Basic")
                    },
                    nickname = "updateAPIPortalConfiguration",
                    produces = "application/json",
                    consumes = "application/json",
                    params = {
                            @Parameter(
                                    name = "portalGatewayId",
                                    required = true,
                                    value = "Id of the API Portal configuration for update",
                                    paramType = "path", dataType = "string",
                                    example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                            ),
                            @Parameter(
                                    name = "body",
                                    required = true,
                                    value = "API Portal configuration payload",
                                    paramType = "body", dataType = "com.zallador.apigateway.portalgateway.model.PortalGateway",
                                    addExamples = true
                            )
                    },
                    responses = {
                            @ApiResponse(code = 200, response = PortalGateway.class),
                            @ApiResponse(code = 400),
                            @ApiResponse(code = 404),
                            @ApiResponse(code = 401),
                            @ApiResponse(code = 500)
                    }
            )
    )
    public void handlePutRequest(IData pipeline) throws Exception
    {
        PortalGatewayManager mgr = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
        Converter converter = this.getPortalGatewayConverter();

        IDataCursor pipelineCursor = pipeline.getCursor();

        // Prefers $resourceID and falls back to a portalGatewayId field only when $resourceID is
        // null or empty; an empty fallback value still counts as present.
        String portalGatewayId = IDataUtil.getString(pipelineCursor, "$resourceID");
        if (portalGatewayId == null || portalGatewayId.isEmpty()) {
            portalGatewayId = IDataUtil.getString(pipelineCursor, "portalGatewayId");
        }

        if (portalGatewayId != null) {
            // The body is converted while it is still in the pipeline, and the pipeline is cleared
            // only after the update returns a non-null result.
            PortalGateway portalGateway = (PortalGateway) converter.convertToObject(pipelineCursor);
            Object response = mgr.updatePortalGateway(portalGateway);
            // A null result means the manager found nothing to update. It is logged under
            // 0007.0017 with the body's id and thrown as NotFoundException, and on this path the
            // pipeline is not cleared.
            if (response == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0007.0017", portalGateway.getId());
                LOG_RES.logger().error("0007.0017", portalGateway.getId());
                throw new NotFoundException(msg.getMessage());
            }
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            converter.convertToIData(response, pipelineCursor);
        } else {
            // With no id at all, the pipeline is cleared and the request is rejected as a PUT
            // without a target, using key 0007.0001.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            LocalizedMessage msg = LOG_RES.newMessage("0007.0001", MethodType.PUT);
            LOG_RES.logger().errorString(msg);
            throw new MethodNotAllowedException(msg.getMessage());
        }
    }

    /**
     * Dispatches on $resourceID. An empty value lists every configuration, and the literal words
     * packages and communities select two lookups that take apiId and portalGatewayId as query
     * values. Any other value is treated as a configuration id, and the literal words are matched
     * before that id lookup is tried.
     */
    @Override
    @Paths({@Path(value = "/portalGateways",
            operations = @ApiOperation(
                    httpMethod = "GET",
                    nickname = "getAllAPIPortalConfiguration",
                    value = "This API allows you to retrieve API Portal configurations available in API Gateway.",
                    authorizations = {
                            @Authorization(value = "Basic")
                    },
                    produces = "application/json",
                    responses = {
                            @ApiResponse(code = 200, response = PortalGateway.class),
                            @ApiResponse(code = 401)
                    }
            )
    ),
            @Path(value = "/portalGateways/{portalGatewayId}",
            operations = @ApiOperation(
                    httpMethod = "GET",
                    nickname = "getAPIPortalConfiguration",
                    value = "This API allows you to retrieve an API Portal configuration in API Gateway.",
                    authorizations = {
                            @Authorization(value = "Basic")
                    },
                    produces = "application/json",
                    params = {
                            @Parameter(
                                    name = "portalGatewayId",
                                    required = true,
                                    value = "Id of the API Portal configuration for retrieval",
                                    paramType = "path", dataType = "string",
                                    example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                            )
                    },
                    responses = {
                            @ApiResponse(code = 200, response = PortalGateway.class),
                            @ApiResponse(code = 404),
                            @ApiResponse(code = 401)
                    }
            )
    ),
            @Path(value = "/portalGateways/communities",
            operations = @ApiOperation(
                    httpMethod = "GET",
                    nickname = "getAPIPortalMetadata",
                    value = "This API allows you to retrieve the details about communities in API Portal. An API can be published from API Gateway to any of the communities available in API Portal",
                    authorizations = {
                            @Authorization(value = "Basic")
                    },
                    produces = "application/json",
                    params = {
                            @Parameter(
                                    name = "portalGatewayId",
                                    required = true,
                                    value = "Id of the API Portal configuration for retrieval of the community information",
                                    paramType = "query", dataType = "string",
                                    example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                            ),
                            @Parameter(
                                    name = "apiId",
                                    required = true,
                                    value = "Id of the API published from API Gateway to API Portal",
                                    paramType = "query", dataType = "string",
                                    example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                            )
                    },
                    responses = {
                            @ApiResponse(code = 200, response = PortalGatewayCommunitiesResponse.class),
                            @ApiResponse(code = 401)
                    }
            )
    ),
            @Path(value = "/portalGateways/packages",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            nickname = "getPublishedPackages",
                            value = "This API allows you to retrieve the details of the published packages that the API is part of",
                            authorizations = {
                                    @Authorization(value = "Basic")
                            },
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            name = "portalGatewayId",
                                            required = true,
                                            value = "Id of the API Portal configuration for retrieval of published packages information",
                                            paramType = "query", dataType = "string",
                                            example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                                    ),
                                    @Parameter(
                                            name = "apiId",
                                            required = true,
                                            value = "Id of the API published from API Gateway to API Portal",
                                            paramType = "query", dataType = "string",
                                            example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                                    )
                            },
                            responses = {
                                    @ApiResponse(code = 200, response = Set.class),
                                    @ApiResponse(code = 401)
                            }
                    )
            )
    })
    public void handleGetRequest(IData pipeline) throws Exception
    {
        PortalGatewayManager mgr = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
        Converter converter = this.getPortalGatewayConverter();

        IDataCursor cursor = pipeline.getCursor();
        // All three inputs are copied into locals before the clear below, which removes them from
        // the pipeline.
        String resourceID = IDataUtil.getString(cursor, "$resourceID");
        final String apiId = IDataUtil.getString(cursor, "apiId");
        final String portalGatewayId = IDataUtil.getString(cursor, "portalGatewayId");
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        if (Strings.isNullOrEmpty(resourceID)) {
            Collection<PortalGateway> responses = mgr.getAllPortalGateways();
            // A null collection is answered with a NOT_FOUND Response carrying an empty id and key
            // 0007.0009, written as data rather than thrown. A non-null collection, even an empty
            // one, goes out through the array conversion.
            if (null == responses) {
                LocalizedMessage msg = new LocalizedMessage();
                msg.setMessageKey("0007.0009");
                Response NO_PORTAL = new Response("", ResponseStatus.NOT_FOUND, msg.getMessage());
                converter.convertToIData(NO_PORTAL, cursor);
            } else {
                converter.convertToIDataArray(responses.toArray(), cursor);
            }
        } else if ("packages".equals(resourceID)) {ObjectNode node = new ObjectMapper().createObjectNode();
            node.putPOJO("packages", getPublishedPackages(apiId, portalGatewayId));
            converter.convertToIData(node, cursor);
         } else if ("communities".equals(resourceID)) {
            // communityList stays null unless an id is given and names a known configuration. A
            // missing id, an unknown id and a portal with no communities therefore all end in the
            // same NotFoundException with key 0007.0029.
            List<PortalCommunities> communityList = null;
            com.zallador.apigateway.portalgateway.model.PortalGateway portalGateway = null;
            if (portalGatewayId != null) {
                portalGateway = mgr.getPortalGateway(portalGatewayId);
                if(portalGateway != null) {
                    communityList = mgr.readCommunities(portalGateway);
                }
            }

            if (communityList == null || communityList.isEmpty()) {
                String msg = LOG_RES.newMessage("0007.0029").getMessage();
                LOG_RES.logger().debugString(msg);
                throw new NotFoundException(msg);
            } else {
                // Reaching this branch means communityList was set, which happens only when
                // portalGateway is non-null, so the gateway name lookup has an object to read.
                ObjectNode node = new ObjectMapper().createObjectNode();
                node.put("provider", portalGateway.getGatewayName());
                // Copying the list into a HashSet keeps only one of any communities equal under
                // equals and hashCode before the status marking.
                PortalGatewayData data = fetchCommunitiesMetaData(apiId, portalGatewayId, new HashSet<>(communityList));
                node.putPOJO("communities", data);
                converter.convertToIData(node, cursor);
            }
        } else {
            // Any other value is looked up as a configuration id; a null result is logged and
            // thrown as NotFoundException with key 0007.0010 and the id substituted.
            com.zallador.apigateway.portalgateway.model.PortalGateway response = mgr.getPortalGateway(resourceID);
            if (response == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0007.0010", resourceID);
                LOG_RES.logger().debugString(msg.getMessage());
                throw new NotFoundException(msg.getMessage());
            }

            converter.convertToIData(response, cursor);
        }
    }

    /**
     * Deletes a configuration by id and returns 204 after writing a NO_CONTENT Response carrying
     * the id and message 0007.0012. The fallback field read when $resourceID is null or empty is
     * named PortalGatewayId.
     */
    @Override
    @Path(value = "/portalGateways/{portalGatewayId}",
            operations = @ApiOperation(
                    httpMethod = "DELETE",
                    nickname = "deleteAPIPortalConfiguration",
                    value = "This API allows you to delete an API Portal configuration in API Gateway.",
                    authorizations = {
                            @Authorization(value = "Basic")
                    },
                    params = {
                            @Parameter(
                                    name = "portalGatewayId",
                                    required = true,
                                    value = "Id of the API Portal configuration for delete.",
                                    paramType = "path", dataType = "string",
                                    example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
                            )
                    },
                    responses = {
                            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 204, message = "This status code indicates that the API Portal configuration is deleted successfully.")
                    }
            )
    )
    public int handleDeleteRequest(IData pipeline) throws Exception
    {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String portalGatewayId = IDataUtil.getString(pipelineCursor, "$resourceID");
        if (portalGatewayId == null || portalGatewayId.isEmpty()) {
            portalGatewayId = IDataUtil.getString(pipelineCursor, "PortalGatewayId");
        }
        Response response = null;
        PortalGatewayManager portalGatewayManager = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
        Converter converter = this.getPortalGatewayConverter();

        // The id is already held in a local, so the pipeline can be cleared before the delete; the
        // response is then written through a fresh cursor on the cleared pipeline.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        if (portalGatewayId != null) {
            LocalizedMessage msg = new LocalizedMessage();
            msg.setMessageKey("0007.0012");
            msg.setMessageSubstitutions(new Object[] { portalGatewayId });
            // The manager's delete result is not inspected, so the 204 response is built whenever
            // this call returns without throwing.
            portalGatewayManager.deletePortalGateway(portalGatewayId);
            response = new Response(portalGatewayId, ResponseStatus.NO_CONTENT, msg.getMessage());
            converter.convertToIData(response, pipeline.getCursor());
            return 204;
        }
        // Reached only when the resolved id is null; logs key 0007.0008 and rejects the DELETE.
        LocalizedMessage msg = LOG_RES.newMessage("0007.0008", MethodType.DELETE);
        LOG_RES.logger().errorString(msg);
        throw new MethodNotAllowedException(msg.getMessage());
    }

    /**
     * Builds the communities payload. Every community of the portal is first added to the data
     * object's set. When portalId is non-null and apiId non-empty, the API's deployment entry on
     * that portal names the communities the API was published to. Each named id picks out the
     * matching community objects, which filter marks PUBLISHED, or PUBLISHED_PACKAGE when a
     * package holding the API was also deployed to that community. filter changes status on the
     * same objects passed in communitySet; communities that are not named keep the status they
     * arrived with.
     */
    private PortalGatewayData fetchCommunitiesMetaData(String apiId, String portalId, Set<PortalCommunities> communitySet) {
        PortalGatewayData data = new PortalGatewayData();
        Set<PortalCommunities> portalCommunities =  data.getPortalCommunities();
        portalCommunities.addAll(communitySet);

        if (portalId != null && apiId != null && !apiId.isEmpty()) {
            PortalDeploymentManager portalMgr = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
            final PortalDeploymentEntry portalDeploymentEntry = portalMgr.getDeploymentEntry(apiId, portalId);
            if (null != portalDeploymentEntry) {
                ApiPublishMetaData metaData = portalDeploymentEntry.getMetaData();
                Set<String> communitiesFromDeploymentSet = new HashSet<>(metaData.getCommunities());
                // getPackageCommunities runs once per deployed community id, and each run scans
                // all packages and their deployment entries. Example: portal communities {A, B,
                // C}, API deployed to {A, B}, and one package holding the API deployed to {B}. A
                // is marked PUBLISHED, B PUBLISHED_PACKAGE, and C is left as it came.
                communitiesFromDeploymentSet.forEach(id ->
                    portalCommunities.addAll(filter(communitySet, isEqualTo(id), contains(getPackageCommunities(apiId, portalId))))
                );
            }
        }
        return data;
    }

    /**
     * Collects the id of each package whose API id list contains apiId, then unions the
     * communities recorded in each such package's deployment entry on portalId. A package with no
     * entry there adds nothing, and an API that is in no package yields an empty set.
     */
    private Set<String> getPackageCommunities(String apiId, String portalId) {
        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        final List<Package> allPackages = packageManager.getAll();
        final List<String> apiPackages = new ArrayList<>();
        allPackages.forEach( pack -> {
            if (pack.getApiIds().contains(apiId))
                apiPackages.add(pack.getId());
        });
        final Set<String> communities = new HashSet<>();
        apiPackages.forEach( packageId ->
            communities.addAll(getCommunitiesFromDeployment(portalId, packageId))
        );
        return communities;
    }

    /**
     * Looks up the deployment entry for the given id and portal and returns a new set of its
     * community ids. A null portal, a null or empty id, or a missing entry yields a new empty set,
     * so callers can always addAll the result.
     */
    private Set<String> getCommunitiesFromDeployment(String portalId, String apiId) {
        if (portalId != null && apiId != null && !apiId.isEmpty()) {
            PortalDeploymentManager portalMgr = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
            final PortalDeploymentEntry portalDeploymentEntry = portalMgr.getDeploymentEntry(apiId, portalId);
            if (null != portalDeploymentEntry) {
                ApiPublishMetaData metaData = portalDeploymentEntry.getMetaData();
                return new HashSet<>(metaData.getCommunities());
            }
        }
        return new HashSet<>();
    }

    /**
     * Matches communities whose id equals the given deployed community id exactly.
     */
    private static Predicate<PortalCommunities> isEqualTo(String id) {
        return p -> p.getId().equals(id);
    }

    /**
     * Matches communities whose id appears in the given set of package-deployed community ids.
     */
    private static Predicate<PortalCommunities> contains(Set<String> packageCommunities) {
        return p -> packageCommunities.contains(p.getId());
    }

    /**
     * Keeps only the entries that pass p1 and, as a side effect, sets the status of each kept
     * entry: PUBLISHED_PACKAGE when p2 also holds, otherwise PUBLISHED. Entries failing p1 are
     * neither returned nor changed. Example: with p1 matching id B and p2 matching {B}, B is
     * returned with status PUBLISHED_PACKAGE.
     */
    private static List<PortalCommunities> filter(Set<PortalCommunities> intialSet, Predicate<PortalCommunities> p1, Predicate<PortalCommunities> p2) {
        List<PortalCommunities> result = new ArrayList<>();
        for (PortalCommunities portalCommunities: intialSet) {
            if (p1.test(portalCommunities)) {
                if(p2.test(portalCommunities)) {
                    portalCommunities.setStatus(CommunityStatus.PUBLISHED_PACKAGE);
                } else {
                    portalCommunities.setStatus(CommunityStatus.PUBLISHED);
                }
                result.add(portalCommunities);
            }
        }
        return result;
    }

    /**
     * Returns the ids of packages that contain apiId and have a deployment entry keyed by the
     * package id on portalId. Example: P1 holds api1 and is deployed, P2 holds api1 but is not
     * deployed, and P3 holds api2 and is deployed; for api1 the result is {P1}.
     */
    private Set<String> getPublishedPackages(String apiId, String portalId) {
        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        final List<Package> allPackages = packageManager.getAll();
        final Set<String> apiPackages = new HashSet<>();
        PortalDeploymentManager portalMgr = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
        allPackages.forEach( pack -> {
            if (pack.getApiIds().contains(apiId) && portalMgr.getDeploymentEntry(pack.getId(), portalId) != null)
                apiPackages.add(pack.getId());
        });
        return apiPackages;
    }
}
