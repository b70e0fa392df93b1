/*
 * Serves the REST endpoints for plans, turning pipeline data into Plan objects through the PLAN
 * converter and writing results back into the same pipeline. POST checks the name and teams, then
 * creates two policies (a general one and a quota one) before storing the plan, so the stored plan
 * already holds their ids. PUT and DELETE check the caller's permission on the plan id and fail
 * with not-found when the plan is missing. DELETE also refuses a plan that packages still use. GET
 * either returns one plan as JSON with its packages and teams, runs a field search, or lists every
 * plan with its package ids. Managers are fetched from the bean registry on each call, and the
 * static Function fields keep no state.
 */
package com.zallador.apigateway.is.rest.resource.handler.packages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.Response;
import com.zallador.apigateway.api.model.ResponseStatus;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.swaggerDoc.PlanGetAllResponse;
import com.zallador.apigateway.api.model.swaggerDoc.PlanGetResponse;
import com.zallador.apigateway.api.model.swaggerDoc.PlanResponseContainer;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.ResponseManager;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.Quota;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthorizationException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Handles plan requests for the gateway REST layer, with response helpers inherited from
 * ResponseManager.
 */
public class PlanResourceHandler extends ResponseManager implements IResourceHandler {
    /**
     * Resolves the message codes used below ("0005.0105", "0008.0001", "0008.0002") into logged
     * and localized text under the plan-management facility.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PlanResourceHandler.class, ILoggerProvider.LoggingFacility.PLAN_MANAGEMENT);
    public static final String PLANS = "/plans";
    public static final String PLANS_PLAN_ID = "/plans/{planId}";

    /**
     * Creates a plan from the JSON body. The steps run in a fixed order: convert, validate name
     * and teams, create the policies, persist, then respond.
     */
    @Override
    @Path(value = PLANS, operations = @ApiOperation(httpMethod = "POST",
            authorizations = @Authorization("Basic"),
            nickname = "createPlan",
            value = "Create the plan",
            consumes = "application/json",
            produces = "application/json",
            params = @Parameter(addExamples = true, paramType = "body",
                    dataType = "com.zallador.apigateway.packages.Plan"),
            responses = {@ApiResponse(code = 201, message = "Created", response = PlanResponseContainer.class, addExamples = true),
                    @ApiResponse(code = 401, message = "Access Denied"),
                    @ApiResponse(code = 400, message = "Bad request")}))
    public void handlePostRequest(IData pipeline) throws Exception {
        PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
        Converter planConverter = getPlanConverter();
        // Reads the request body from the pipeline cursor and lets the converter validate it
        // before any field is used.
        Plan plan = (Plan) planConverter.convertAndValidate(pipeline.getCursor());
        CommonUtils.validateInputString(plan.getName(), "Plan name should not be empty or null");
        // Only the team ids are needed for the existence check, while the permission check below
        // needs the full Team objects.
        List<String> teams = plan.getTeams().stream().map(team -> team.getId()).collect(Collectors.toList());
        // Unknown team ids are logged at info level and turned into a 400 before any policy is
        // created, so a rejected request leaves no policies behind.
        if (!TeamUtils.isTeamValid(teams)) {
            LocalizedMessage msg = LOG_RES.newMessage("0005.0105");
            LOG_RES.logger().infoString(msg);
            throw new BadRequestException(msg.getMessage());
        }
        if (!TeamUtils.canCurrentUserAddThisTeam(plan.getTeams())) {
            throw new BadRequestException("User cannot assign the specified team to Plan");
        }
        //create empty policy for the plan creation
        createEmptyPolicy(plan);
        //create a quota policy for the plan
        createQuotaPolicy(plan);
        // Both policies are already persisted by the time the plan is stored, so a failure here
        // leaves those policies in place.
        planManager.create(plan);
        // The response is built from the plan after the policy ids and quota have been set on it,
        // so they appear in the created result.
        sendCreatedResponse(plan, planConverter, pipeline);

    }

    /**
     * Updates a plan. The id in the path and the id in the body are each checked for permission,
     * but only the body id is used for lookup and update.
     */
    @Override
    @Path(value = PLANS_PLAN_ID, operations = @ApiOperation(httpMethod = "PUT",
            authorizations = @Authorization("Basic"),
            nickname = "updatePlanByPlanId",
            value = "Create the plan",
            consumes = "application/json",
            produces = "application/json",
            params = {@Parameter(addExamples = true, paramType = "body",
                    dataType = "com.zallador.apigateway.packages.Plan"),
                    @Parameter(addExamples = true, paramType = "path", required = true, dataType = "string",
                            example = "eb135dfc-6ad4-41a3-9c34-4c005037cb8b",
                            name = "planId",
                            value = "Id of the plan to be updated")},
            responses = {@ApiResponse(code = 200, message = "Created", response = PlanGetResponse.class, addExamples = true),
                    @ApiResponse(code = 401, message = "Access Denied"),
                    @ApiResponse(code = 400, message = "Bad request"),
                    @ApiResponse(code = 404, message = "Not found")}))
    public void handlePutRequest(IData pipeline) throws Exception {
        PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
        // "$resourceID" holds the planId path segment.
        String planId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        validateTeam(planId);
        Converter planConverter = getPlanConverter();
        Plan plan = (Plan) planConverter.convertAndValidate(pipeline.getCursor());
        CommonUtils.validateInputString(plan.getName(), "Plan name should not be empty or null");
        // A body whose id differs from the path id is also checked for permission here, so the
        // path check alone cannot authorize an update of a different plan.
        validateTeam(plan.getId());
        Plan readPlan = planManager.get(plan.getId());
        if (readPlan == null) {
            // The pipeline is cleared before the not-found error so the partly converted request
            // data is not returned to the client.
            CommonUtils.clearPipeline(pipeline);
            LOG_RES.logger().error("0008.0001", new Object[]{plan.getId()});
            LocalizedMessage msg = LOG_RES.newMessage("0008.0001", new Object[]{plan.getId()});
            throw new NotFoundException(msg.getMessage());
        }
        //create a new quota policy if none is set
        if (plan.getQuota() == null || plan.getQuota().getEnforcementPolicy() == null) {
            // Unlike POST, only the quota policy is filled in here; the plan's policy list is
            // taken from the body as sent. A quota without an enforcement policy is replaced with
            // a new quota whose policy is freshly created.
            createQuotaPolicy(plan);
        }
        planManager.update(plan);
        sendUpdatedResponse(plan, planConverter, pipeline);
    }

    /**
     * Serves three GET forms: by id, by field search, and list-all. The empty-pipeline case
     * selects list-all.
     */
    @Override
    @Paths({@Path(value = PLANS, operations = @ApiOperation(httpMethod = "GET",
            authorizations = @Authorization("Basic"),
            nickname = "getAllPlans",
            value = "To get plans information",
            consumes = "application/json",
            produces = "application/json",
            responses = {@ApiResponse(code = 200, message = "Ok", response = PlanGetAllResponse.class, addExamples = true),
                    @ApiResponse(code = 401, message = "Access Denied")})),
            @Path(value = PLANS_PLAN_ID, operations = @ApiOperation(httpMethod = "GET",
                    authorizations = @Authorization("Basic"),
                    nickname = "getPlanById",
                    value = "To get Plan information for a given plan Id",
                    consumes = "application/json",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, message = "Ok", response = PlanGetResponse.class, addExamples = true),
                            @ApiResponse(code = 401, message = "Access Denied"),
                            @ApiResponse(code = 404, message = "Not found")}, params = @Parameter(value = "Id of a Plan",
                    name = "planId", required = true, paramType = "path",
                    dataType = "string", example = "eb135dfc-6ad4-41a3-9c34-4c005037cb8b")))})
    public void handleGetRequest(IData pipeline) throws Exception {
        PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
        Converter planConverter = getPlanConverter();
        IDataCursor pipelineCursor = pipeline.getCursor();

        // first() is false only when the pipeline has no entries, which is the plain GET /plans
        // case handled in the else branch.
        if (pipelineCursor.first()) {
            String planId = IDataUtil.getString(pipelineCursor, "$resourceID");
            // A missing id gives null, which validateTeam skips, so the search branch runs without
            // a per-plan permission check.
            validateTeam(planId);
            Object response = null;
            // A non-empty id wins. For example, GET /plans/abc returns the single plan abc,
            // possibly wrapped as a JSON node with packages and teams.
            if (!Strings.isNullOrEmpty(planId)) {
                response = readPlan(planId);
            } else {

                // The key and value at the cursor's current entry act as the search field and
                // pattern, matched against the listed plan fields. The value must be a String, or
                // the cast fails.
                String key = pipelineCursor.getKey();
                String value = (String) pipelineCursor.getValue();
                response = planManager.getPlansBasedOnRegex(new String[]{"id", "name", "description", "icon", "cost"}, key,
                        value);

            }
            // A null result becomes a 404 for both the id lookup and the search. The logged id is
            // null when no id was given.
            if (response == null) {
                LOG_RES.logger().error("0008.0001", new Object[]{planId});
                LocalizedMessage msg = LOG_RES.newMessage("0008.0001", new Object[]{planId});
                throw new NotFoundException(msg.getMessage());
            }
            // The request entries are cleared through the pub.flow service so that only the
            // converted response is written back.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            planConverter.convertToIData(response, pipeline.getCursor());

        } else {
            // Listing converts every plan with planBeanTransformer. A package lookup or
            // serialization failure on any one plan aborts the whole list with a RuntimeException.
            List<Plan> plans = planManager.getAll();
            Object response = FluentIterable.from(plans).transform(planBeanTransformer).toList();
            if (response == null) {
                response = new Response(null, ResponseStatus.NOT_FOUND, "No Plans Available");
            }
            planConverter.convertToIData(response, pipeline.getCursor());
        }
    }

    /**
     * Deletes a plan by path id and returns the HTTP status code for the caller to send, instead
     * of writing a body.
     */
    @Override
    @Path(value = PLANS_PLAN_ID, operations = @ApiOperation(httpMethod = "DELETE",
            authorizations = @Authorization("Basic"),
            nickname = "deletePlanById",
            value = "Delete Plan information for a given plan Id",
            consumes = "application/json",
            produces = "application/json",
            responses = {@ApiResponse(code = 204, message = "No Content", addExamples = true),
                    @ApiResponse(code = 401, message = "Access Denied"),
                    @ApiResponse(code = 404, message = "Not found"),
                    @ApiResponse(code = 500, message = "Internal Server Error")},
            params = @Parameter(value = "Id of a Plan",
                    name = "planId", required = true, paramType = "path",
                    dataType = "string", example = "eb135dfc-6ad4-41a3-9c34-4c005037cb8b")))
    public int handleDeleteRequest(IData pipeline) throws Exception {
        PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
        String planId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        validateTeam(planId);
        // The plan is read first so that a missing id gives a 404 rather than reaching the package
        // check or delete.
        Plan readPlan = planManager.get(planId);
        if (readPlan == null) {
            CommonUtils.clearPipeline(pipeline);
            LOG_RES.logger().error("0008.0001", new Object[]{planId});
            LocalizedMessage msg = LOG_RES.newMessage("0008.0001", new Object[]{planId});
            throw new NotFoundException(msg.getMessage());
        }
        // Any linked package blocks deletion. For example, packages named Gold and Silver produce
        // "Gold,Silver" in error 0008.0002. Null names are skipped by the joiner.
        List<com.zallador.apigateway.packages.Package> linkedPackages = planManager.getAssociatedPackages(readPlan.getId());
        if (linkedPackages != null && !linkedPackages.isEmpty()) {
            String packageNames = Joiner.on(",").skipNulls().join(FluentIterable.from(linkedPackages).transform(packageNameReader).toList());
            LOG_RES.logger().error("0008.0002", new Object[]{readPlan.getName(), packageNames});
            throw new PGException(PlanResourceHandler.class, "0008.0002", new Object[]{readPlan.getName(), packageNames});
        }
        planManager.delete(readPlan.getId());
        // 204 signals success with no body, matching the swagger response declared above.
        return HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * The factory bean picks the converter for the PLAN resource type. The same converter handles
     * both reading requests and writing responses.
     */
    private Converter getPlanConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PLAN);
    }

    /**
     * Returns null for an unknown id. It returns the Plan itself when it has neither related
     * packages nor teams, and otherwise a JSON ObjectNode with "packages" (full package objects)
     * and/or "teams" added.
     */
    private Object readPlan(String planId) throws Exception {
        PlanManager planManager = GatewayBeanHolder.getPlanManager();
        Plan plan = planManager.get(planId);
        Object planResponse = plan;
        if (plan != null) {
            List<com.zallador.apigateway.packages.Package> relatedPackages = planManager.getRelatedPackages(planId);
            if (relatedPackages != null && !relatedPackages.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                // The plan is sent through a JSON string to get a mutable tree. The cast assumes
                // the plan serializes to a JSON object.
                JsonNode planNode = mapper.readTree(mapper.writeValueAsString(plan));
                ObjectNode node = ((ObjectNode) planNode).putPOJO("packages", relatedPackages);
                planResponse = node.deepCopy();
            }
            List<Team> teams = plan.getTeams();
            if (teams != null && !teams.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                // planResponse is serialized again here, not plan, so a "packages" field added in
                // the step above is kept when "teams" is added.
                JsonNode planNode = mapper.readTree(mapper.writeValueAsString(planResponse));
                ObjectNode node = ((ObjectNode) planNode).putPOJO("teams", teams);
                planResponse = node.deepCopy();
            }
        }

        return planResponse;
    }

    /**
     * Serializes a plan to JSON and adds "packageIds" only when it has related packages. Any
     * exception during lookup or serialization is rethrown with its cause.
     */
    private static final Function<Plan, ObjectNode> planBeanTransformer = new Function<Plan, ObjectNode>() {
        @Override
        public ObjectNode apply(Plan plan) {
            try {
                PlanManager planManager = GatewayBeanHolder.getPlanManager();
                // One related-package lookup runs per plan, so listing N plans makes N manager
                // calls.
                List<com.zallador.apigateway.packages.Package> relatedPackages = planManager.getRelatedPackages(plan.getId());
                ObjectMapper mapper = new ObjectMapper();
                JsonNode planNode = mapper.readTree(mapper.writeValueAsString(plan));
                ObjectNode node = (ObjectNode) planNode;
                if (relatedPackages != null && !relatedPackages.isEmpty()) {
                    // Only package ids are added here, whereas readPlan embeds the full package
                    // objects under "packages".
                    node = ((ObjectNode) planNode).putPOJO("packageIds", FluentIterable.from(relatedPackages).transform(packageIdsRetriever).toList());
                }
                return node;

            } catch (Exception e) {
                // Guava's Function cannot throw checked exceptions, so any failure is wrapped and
                // stops the surrounding list transform.
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Replaces any policies sent in the request with a single list holding the new policy's id.
     */
    private void createEmptyPolicy(Plan plan) throws Exception {
        Policy policy = createPolicy("Policy for Plan " + plan.getName());
        plan.setPolicies(Lists.newArrayList(policy.getId()));
    }

    /**
     * Replaces any quota in the plan with a new Quota tied to a freshly created policy's id. The
     * plan's name is used in the policy name, for example "Quota for plan Gold".
     */
    private void createQuotaPolicy(Plan plan) throws Exception {
        Policy policy = createPolicy("Quota for plan " + plan.getName());
        Quota quota = new Quota(policy.getId());
        plan.setQuota(quota);
    }

    /**
     * Builds a policy with an English name, an empty English description, PACKAGE scope and no
     * enforcements, and persists it. Callers then read its getId(), so the id must be set by the
     * time createPolicy returns.
     */
    private Policy createPolicy(String policyName) throws Exception {
        PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        Policy policy = new com.zallador.apigateway.api.model.policy.Policy();
        policy.setNames(Lists.newArrayList(InternationalizedString.createInternationalizedString(policyName, Locale.ENGLISH)));
        policy.setDescriptions(Lists.newArrayList(InternationalizedString.createInternationalizedString("", Locale.ENGLISH)));
        policy.setPolicyScope(PolicyScope.PACKAGE);
        policy.setPolicyEnforcements(new ArrayList<>());
        policyManager.createPolicy(policy, true);
        return policy;
    }

    /**
     * Maps a package to its id for the "packageIds" list built by planBeanTransformer.
     */
    private static final Function<com.zallador.apigateway.packages.Package, String> packageIdsRetriever = new Function<com.zallador.apigateway.packages.Package, String>() {
        @Override
        public String apply(com.zallador.apigateway.packages.Package aPackage) {
            return aPackage.getId();
        }
    };

    /**
     * Maps a package to its name for the delete-conflict message. A null name here is dropped by
     * skipNulls.
     */
    private static final Function<com.zallador.apigateway.packages.Package, String> packageNameReader = new Function<com.zallador.apigateway.packages.Package, String>() {
        @Override
        public String apply(com.zallador.apigateway.packages.Package aPackage) {
            return aPackage.getName();
        }
    };

    /**
     * A null id skips the check, as in POST or a GET without an id. An empty string is still
     * passed to the permission check.
     */
    private void validateTeam(String planId) {
        if (planId != null && !TeamUtils.canCurrentUserPerformActionOnAsset(planId)) {
            throw new AuthorizationException("User doesn't have permission to manage this plan");
        }
    }
}
