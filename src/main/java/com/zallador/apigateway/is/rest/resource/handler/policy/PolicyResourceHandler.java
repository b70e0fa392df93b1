/*
 * Serves REST requests for policy resources over the pipeline (IData) model. Each handler reads
 * request values such as $resourceID, $path, query parameters and body fields from a pipeline
 * cursor, and checks UMCUtil permissions for threat protection and global policies. It then calls
 * the PolicyManager bean, clears the pipeline and writes the resulting policy or list back through
 * a converter taken from the ConverterFactory bean. POST creates or clones, PUT updates a policy
 * or applies a path operation such as enable or activate, GET lists policies or reads one with
 * optional sub-paths for applicable APIs, conflicts or aliases, DELETE removes and PATCH sets the
 * active flag. Beans are looked up on every call rather than held in fields, so the handler itself
 * keeps no per-request state.
 */
package com.zallador.apigateway.is.rest.resource.handler.policy;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponseGetAPIs;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class handles REST based operation of policy resource.
 */
public class PolicyResourceHandler implements IResourceHandler {

    /**
     * Pipeline key of the POST query parameter that selects cloning; its value is compared with
     * CLONE ignoring case, so action=Clone also clones.
     */
    public static final String ACTION = "action";
    /**
     * Message source for the 404 and 405 errors below; each handler builds the localized text from
     * a message key and also logs that key at info level with the policy id.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyResourceHandler.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final String POLICY_ID = "policyId";
    /**
     * Path templates referenced by the Swagger annotations; the {policyId} segment reaches the
     * handlers as $resourceID and the trailing segment, such as activate, as $path.
     */
    public static final String POLICY_ID_URL = "/policies/{policyId}";
    public static final String DEACTIVATE_GLOBAL_POLICY_URL = "/policies/{policyId}/deactivate";
    public static final String ACTIVATE_GLOBAL_POLICY_URL = "/policies/{policyId}/activate";
    public static final String ENABLE_EG_RULE_URL = "/policies/{policyId}/enable";
    public static final String MOVE_DOWN_EG_RULE_URL = "/policies/{policyId}/movedown";
    public static final String DISABLE_EG_RULE_URL = "/policies/{policyId}/disable";
    public static final String MOVE_UP_EG_RULE_URL = "/policies/{policyId}/moveup";
    private static final String POLICY_IDS = "policyIds";
    /**
     * Example value shown in the generated API documentation for the comma-separated policyIds
     * filter of GET.
     */
    public static final String GET_POLICIES_BY_POLICY_ID_LIST_EXAMPLE = "policyIds=1807d561-e0a1-4d06-bfbf-49bff4c5dfae,d7672248-7d25-444e-a9b6-853e1d95d1c6";
    private static final String STAGE = "stage";
    /**
     * Value of the stage query parameter that makes GET return the threat protection policies from
     * getAllEGPolicies; matched ignoring case.
     */
    private static final String THREATPROTECTION = "threatprotection";
    public static final String GET_POLICIES_BY_STAGE_EXAMPLE = "stage=threatprotection";
    private static final String POLICY_TYPE = "policyType";
    public static final String GET_POLICIES_BY_POLICY_TYPE_EXAMPLE = "policyType=global";
    /**
     * Only action value that switches POST from create to clone.
     */
    private static final String CLONE = "clone";
    private static final String POLICY_SCOPE = "policyScope";
    /**
     * $path values that handleGetPolicyById compares with equals, so they are case-sensitive
     * there, unlike the PUT operations, which are lowercased first.
     */
    private static final String LIST_APPLICABLE_APIS = "apis";
    private static final String LIST_ALIASES = "aliases";
    public static final String GLOBAL_POLICY_APPLICABLE_APIS_URL = "/policies/{policyId}/apis";
    /**
     * Query parameter read as a boolean and passed on to GlobalPolicyUtils when listing applicable
     * APIs or checking conflicts.
     */
    private static final String LIST_APPLICABLE_ACTIVE_APIS = "active";
    private static final String CHECK_CONFLICT_BETWEEN_APIS = "conflicts";
    public static final String CHECK_CONFLICTS_FOR_GLOBAL_POLICY_URL = "/policies/{policyId}/conflicts";
    /**
     * Maps a query parameter name to the stored property it filters on; handleGetAllPolicies uses
     * it to turn policyType into the policyScope key of its regex filter.
     */
    private static final Map<String, String> QUERY_TO_PROPERTY_MAP = new HashMap<>();
    /**
     * Same text as the literal keys handleGetAllPolicies reads for paging; from defaults to 0 and
     * size to -1 there.
     */
    public static final String FROM = "from";
    public static final String SIZE = "size";
    public static final String POLICIES_URL = "/policies";
    /**
     * Operation ids that match the nickname values given in the Swagger annotations of this class.
     */
    public static final String DELETE_POLICY_BY_ID = "deletePolicyByID";
    public static final String GET_POLICIES_OPERATION_ID = "getPolicies";
    public static final String GET_POLICY_BY_ID_OPERATION_ID = "getPolicyById";
    public static final String POLICY_ID_EXAMPLE = "732c4526-db9a-4ef9-9782-edda1a6aa9bc";
    public static final String EG_POLICY_ID_EXAMPLE = "7b2cd4a6-49f3-480d-8965-a77971605fb7";
    public static final String GET_APPLICABLE_APISFOR_POLICY_BY_ID_OPERATION_ID = "getApplicableAPIsForGlobalPolicyByID";
    public static final String UPDATE_POLICY_BY_ID_OPERATION_ID = "updatePolicyByID";
    public static final String ENABLE_EGRULE_BY_POLICY_ID_OPERATION_ID = "enableThreatProtectionRuleByPolicyID";
    public static final String DISABLE_EGPOLICY_BY_ID_OPERATION_ID = "disableThreatProtectionRuleByPolicyID";
    public static final String MOVE_UP_EGRULE_BY_POLICY_ID_OPERATION_ID = "moveUpThreatProtectionRuleByPolicyID";
    public static final String MOVE_DOWN_EGRULE_BY_POLICY_ID_OPERATION_ID = "moveDownThreatProtectionRuleByPolicyID";
    public static final String DEACTIVATE_GLOBAL_POLICY_BY_POLICY_ID_OPERATION_ID = "deactivateGlobalPolicyByPolicyID";
    public static final String ACTIVATE_GLOBAL_POLICY_BY_POLICY_ID_OPERATION_ID = "activateGlobalPolicyByPolicyID";
    public static final String CHECK_CONFLICT_FOR_GLOBAL_POLICY_OPERATION_ID = "checkConflictForGlobalPolicy";

    static {
        //Attribute which doesn't get persisted must be placed here with the corresponding property name in the backend.
        //No need of adding if query parameter and property name are same.
       QUERY_TO_PROPERTY_MAP.put(POLICY_TYPE, POLICY_SCOPE);
    }


    /**
     * Creates a policy from the request body, or clones existing policies when action=clone. On
     * create, the body is converted and its name checked. A threat protection policy then needs
     * Manage Threat Protection, a global one needs the two global policy actions, and other
     * policies get no UMCUtil check here. On clone, every id in policyIds must exist and the new
     * scope defaults to SERVICE when policyScope is absent. The result is written back to the
     * cleared pipeline.
     */
    @Override
    @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = POLICIES_URL, operations = { @ApiOperation(consumes = "application/json", produces = "application/json", responses = {
            @ApiResponse(code = 201, response = Policy.class), @ApiResponse(code = 401), @ApiResponse(code = 400),
            @ApiResponse(code = 500) }, params = { @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.policy.Policy", required = true),
                    @Parameter(paramType = "query", name="action", dataType = "string", example = "action=clone", allowableValues = CLONE),
                    @Parameter(paramType = "query", name = POLICY_IDS, dataType = "string", example = "policyIds=id1,id2,id3"),
                    @Parameter(paramType = "query", name = POLICY_SCOPE, dataType = "string", example = "policyScope=global", allowableValues = "global,service,template,scope") }, httpMethod = "POST", authorizations= @Authorization("Basic")) }
    )
    public void handlePostRequest(final IData pipeline) throws Exception {


        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        final IDataCursor pipelineCursor = pipeline.getCursor();

        Converter policyConverter = getPolicyConverter();

        String action = IDataUtil.getString(pipelineCursor, ACTION);
        // Any other action value, for example action=copy, or no action at all, takes the create
        // path.
        boolean clone = CollectionUtils.neitherNullNorEmpty(action) && CLONE.equalsIgnoreCase(action);
        Policy policy = null;
        if(!clone) {

            // The converter builds the Policy from the body fields present on the cursor.
            policy = (Policy)policyConverter.convertToObject(pipelineCursor);

            // Rejects a global or template policy without a usable first name before any
            // permission check or write.
            checkPolicyName(policy);

            // The threat protection test comes first, so a policy that is both threat protection
            // and global needs only Manage Threat Protection here, unlike PUT, which checks both.
            if (policyManager.isEGPolicy(policy)) {
                UMCUtil.authorize("Manage Threat Protection", MethodType.POST, "policies");
            } else if (policy.isGlobal()) {
                ArrayList<String> actions = new ArrayList<>(2);
                actions.add("Manage Global Policies");
                actions.add("Activate/Deactivate Global Policies");
                UMCUtil.authorize(actions, MethodType.POST, "policies");
            }
            policyManager.createPolicy(policy, true);
        } else {
            String policyIdQueryString = IDataUtil.getString(pipelineCursor, POLICY_IDS);
            String policyScope = IDataUtil.getString(pipelineCursor, POLICY_SCOPE);

            // Missing or empty policyIds fails with 400 before any lookup.
            if(!CollectionUtils.neitherNullNorEmpty(policyIdQueryString)) {
                throw new BadRequestException("No Policy Id mentioned to clone");
            }
            // Throws one BadRequestException naming every id that was not found; no clone happens
            // unless all ids resolve.
            List<Policy> policies = getPolicyIds(policyManager, policyIdQueryString);
            // An unknown scope name fails with 400; an absent one yields null, which the next line
            // replaces with SERVICE.
            PolicyScope clonePolicyScope = getPolicyScope(policyScope);
            policy = policyManager.clonePolicy(policies, clonePolicyScope == null ? PolicyScope.SERVICE : clonePolicyScope);

            policyConverter.convertToIData(policy, pipelineCursor);
        }

        // Clearing drops the request inputs (action, policyIds, body fields) so that only the
        // converted policy is returned; anything written to the pipeline before this line is
        // removed as well.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        policyConverter.convertToIData(policy, pipelineCursor);
        // The cursor is released after the final write and must not be used afterwards.
        pipelineCursor.destroy();
    }

    /**
     * Updates the policy named by $resourceID, or applies the operation named by $path. A missing
     * policy gives 404 and a request without an id gives 405. An unknown operation name clears the
     * pipeline and gives 405. Threat protection operations always require Manage Threat
     * Protection, while activate and deactivate require the activation permission only for global
     * policies. A full update replaces the stored policy with the body, keeps the stored rule type
     * for threat protection rules and may hot deploy associated APIs.
     */
    @Override
    @com.zallador.apigateway.is.rest.swagger.annotations.Paths({
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = POLICY_ID_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "updatePolicyByID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE), @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.policy.Policy")}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = ENABLE_EG_RULE_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "enableThreatProtectionRuleByPolicyID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = DISABLE_EG_RULE_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "disableThreatProtectionRuleByPolicyID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = MOVE_DOWN_EG_RULE_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "moveDownThreatProtectionRuleByPolicyID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = MOVE_UP_EG_RULE_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "moveUpThreatProtectionRuleByPolicyID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = ACTIVATE_GLOBAL_POLICY_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "activateGlobalPolicyByPolicyID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = DEACTIVATE_GLOBAL_POLICY_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "deactivateGlobalPolicyByPolicyID", responses = {
                    @ApiResponse(code = 200, response = Policy.class),
                    @ApiResponse(code = 500), @ApiResponse(code = 404), @ApiResponse(code = 401),
                    @ApiResponse(code = 400) }, params = { @Parameter(name = POLICY_ID, required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) )

    })
    public void handlePutRequest(final IData pipeline) throws Exception {
        final IDataCursor pipelineCursor = pipeline.getCursor();
        Policy policy;
        // $resourceID carries the {policyId} segment and $path the trailing operation segment,
        // such as enable for ENABLE_EG_RULE_URL.
        final String policyId = IDataUtil.getString(pipelineCursor, "$resourceID");
        final String path = IDataUtil.getString(pipelineCursor, "$path");
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

        if (policyId != null) {
            // Loading happens before any path or permission handling, so an unknown id always
            // yields 404 rather than 405 or an authorization failure.
            policy = policyManager.getPolicy(policyId);
            if (policy == null) {
                final LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyId);
                LOG_RES.logger().info("0300.0010", policyId);
                throw new NotFoundException(msg.getMessage());
            }

            if(path != null) {
                PolicyRESTServiceOperation operation;
                try {
                    // Lowercasing lets "MoveUp" match the moveup constant; valueOf throws
                    // IllegalArgumentException for names outside the enum, which becomes a 405
                    // after the pipeline is cleared.
                    operation = PolicyRESTServiceOperation.valueOf(path.toLowerCase());
                } catch (IllegalArgumentException e) {
                    Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                    final LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyId);
                    LOG_RES.logger().info("0300.0010", policyId);
                    throw new MethodNotAllowedException(msg.getMessage());
                }

                // The four threat protection operations require Manage Threat Protection whatever
                // the policy's type; only the activation pair depends on isGlobal.
                switch (operation) {
                    case enable:
                        UMCUtil.authorize("Manage Threat Protection", MethodType.PUT, "policies");
                        policyManager.enablePolicy(policy);
                        break;
                    case disable:
                        UMCUtil.authorize("Manage Threat Protection", MethodType.PUT, "policies");
                        policyManager.disablePolicy(policy);
                        break;
                    case moveup:
                        UMCUtil.authorize("Manage Threat Protection", MethodType.PUT, "policies");
                        policyManager.moveupPolicy(policy);
                        break;
                    case movedown:
                        UMCUtil.authorize("Manage Threat Protection", MethodType.PUT, "policies");
                        policyManager.moveDownPolicy(policy);
                        break;
                    case activate:
                        if (policy.isGlobal()) {
                            UMCUtil.authorize("Activate/Deactivate Global Policies", MethodType.PUT, "policies");
                        }
                        // activate and deactivate share activatePolicy and differ only in the
                        // boolean, true to activate and false to deactivate.
                        policyManager.activatePolicy(policy.getId(), true);
                        break;
                    case deactivate:
                        if (policy.isGlobal()) {
                            UMCUtil.authorize("Activate/Deactivate Global Policies", MethodType.PUT, "policies");
                        }
                        policyManager.activatePolicy(policy.getId(), false);
                        break;
                    default:
                        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                        final LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyId);
                        LOG_RES.logger().info("0300.0010", policyId);
                        throw new MethodNotAllowedException(msg.getMessage());
                }
            } else {
                // The rule type is taken from the stored policy before the body replaces it,
                // because the converted body is the object that gets saved.
                String ruleType = null;
                boolean isEGPolicy = policyManager.isEGPolicy(policy);
                if (isEGPolicy) {
                    UMCUtil.authorize("Manage Threat Protection", MethodType.PUT, "policies");
                    // Reads the ruleType parameter values of the stored policy, and getValue
                    // reduces that list to the single value kept in ruleType.
                    List<String> values = ConvertorHelper.getPolicyParameterValue("ruleType", policy.getParameters());
                    ruleType = ConvertorHelper.getValue(values);
                }
                // Not an else branch: a policy that is both threat protection and global must pass
                // both the threat protection and the global policy checks.
                if (policy.isGlobal()) {
                    ArrayList<String> actions = new ArrayList<>(2);
                    actions.add("Manage Global Policies");
                    actions.add("Activate/Deactivate Global Policies");
                    UMCUtil.authorize(actions, MethodType.PUT, "policies");
                }

                Converter policyConverter = getPolicyConverter();
                // From here on policy holds the request body; the permission checks above used the
                // stored policy, so they reflect its existing type, not the submitted one.
                policy = (Policy) policyConverter.convertToObject(pipelineCursor);

                checkPolicyName(policy);

                // For threat protection rules, add the storedRuleType parameter taken from the rule type of the existing policy.
                if (isEGPolicy) {
                    List<PolicyActionParameter> parameters = policy.getParameters();
                    PolicyActionParameter param = PolicyUtils.createPolicyActionParameterFromTemplateKey("storedRuleType", Collections.singletonList(ruleType));
                    // The storedRuleType parameter carries the old rule type into the saved rule
                    // alongside the parameters sent in the body.
                    parameters.add(param);

                    policy.setParameters(parameters);
                }
                // The id is set after conversion, so any id sent in the body is overwritten by the
                // one in the URL.
                policy.setId(policyId);

                // if noApiUpdate flag is set, the associated APIs are not hot deployed unless the policy is an active global policy.
                boolean hotDeploymentEnabled = PolicyHotDeploymentHelper.isHotDeploymentEnabled();
                // True unless $noapiupdate is true and the updated policy is not an active global
                // one. For example, $noapiupdate=true with an active global body still redeploys,
                // while the same flag on a service policy does not.
                boolean hotDeployApiUpdate = !IDataUtil.getBoolean(pipelineCursor,
                        "$noapiupdate") || (policy.isGlobal() && policy.isActive());
                List<GatewayAPI> associatedApisList = policyManager.getAssociatedAPIsForPolicy(policy.getId());
                // Hot deployment of the policy needs the feature enabled and at least one
                // associated API; with an empty list updatePolicy receives false.
                boolean hotDeployPolicy = hotDeploymentEnabled && !associatedApisList.isEmpty();
                policyManager.updatePolicy(policy, hotDeployPolicy);
                // Associated APIs are redeployed only when the policy itself was hot deployed and
                // the noapiupdate rule above allows it.
                if (hotDeployPolicy && hotDeployApiUpdate) {
                    PolicyHotDeploymentHelper.hotDeployAssociatedAPIs(associatedApisList);
                }
            }

            // The response is the object in policy: the converted body after a full update, or the
            // object loaded at the start after a path operation.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            getPolicyConverter().convertToIData(policy, pipelineCursor);
            pipelineCursor.destroy();
            return;
        }

        // Reached only without $resourceID, so PUT on the /policies collection is answered with
        // 405.
        com.webmethods.sc.LocalizedMessage msg = LOG_RES.newMessage("0300.0009", com.zallador.apigateway.api.model.rest.MethodType.PUT, "policies");
        throw new MethodNotAllowedException(msg.getMessage());
    }

    /**
     * Routes GET by $resourceID: without an id all matching policies are listed, with one a single
     * policy or one of its sub-resources is returned. The cursor is released after either branch.
     */
    @Override
    @com.zallador.apigateway.is.rest.swagger.annotations.Paths({
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = POLICIES_URL, operations = @ApiOperation(consumes = "application/json", produces = "application/json", authorizations= @Authorization("Basic"),
                    nickname = "getPolicies", params = {
                                            @Parameter(name = POLICY_IDS, paramType = "query", dataType = "string", value = "Get policies by Policy iDs", example = GET_POLICIES_BY_POLICY_ID_LIST_EXAMPLE),
                                            @Parameter(name = STAGE, paramType = "query", dataType = "string", allowableValues = THREATPROTECTION, example = GET_POLICIES_BY_STAGE_EXAMPLE),
                                            @Parameter(name = POLICY_TYPE, paramType = "query", dataType = "string", allowableValues = "template,global", example = GET_POLICIES_BY_POLICY_TYPE_EXAMPLE)},
                    responses = { @ApiResponse(code = 200, response = Policy.class, responseContainer="List"), @ApiResponse(code = 401) } ) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = POLICY_ID_URL, operations = @ApiOperation( consumes = "application/json", produces = "application/json",
                    responses = { @ApiResponse(code = 200, response = Policy.class), @ApiResponse(code = 401), @ApiResponse(code = 404) },
                    authorizations= @Authorization("Basic"),
                    nickname = "getPolicyById",
                    params = { @Parameter(name = "policyId", required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE)}) ),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = GLOBAL_POLICY_APPLICABLE_APIS_URL, operations = @ApiOperation(authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", responses = {
                    @ApiResponse(code = 200, response = APIResponseGetAPIs.class, responseContainer = "List"), @ApiResponse(code = 401), @ApiResponse(code = 404),
                    @ApiResponse(code = 400), @ApiResponse(code = 500) }, params = { @Parameter(name = "policyId", required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE),
                    @Parameter(name = LIST_APPLICABLE_ACTIVE_APIS, paramType = "query", dataType = "string" ,example = "active=false") },
                    nickname = "getApplicableAPIsForGlobalPolicyByID")),
            @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = CHECK_CONFLICTS_FOR_GLOBAL_POLICY_URL,
                    operations = @ApiOperation(authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json",
                            responses = { @ApiResponse(code = 200, response = Policy.class), @ApiResponse(code = 401), @ApiResponse(code = 404),
                                    @ApiResponse(code = 500, response = EnforcementValidationMessage.class), @ApiResponse(code = 400) },
                            params = { @Parameter(name = "policyId", required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE),
                                    @Parameter(name = LIST_APPLICABLE_ACTIVE_APIS, paramType = "query", dataType = "string", example = "active=false") },
                            nickname = "checkConflictForGlobalPolicy"))
    })
    public void handleGetRequest(final IData pipeline) throws Exception {
        final IDataCursor pipelineCursor = pipeline.getCursor();
        String policyId = IDataUtil.getString(pipelineCursor, "$resourceID");
        if (policyId == null) {
            handleGetAllPolicies(pipeline, pipelineCursor);
        } else {
            handleGetPolicyById(pipeline, pipelineCursor, policyId);
        }
        pipelineCursor.destroy();
    }

    /**
     * Picks the source by precedence: policyIds first, then stage=threatprotection, then
     * policyType global or template, otherwise every policy. The pipeline is cleared and the
     * result written as an array, or nothing is written when no policy was found.
     */
    private void handleGetAllPolicies(IData pipeline, IDataCursor pipelineCursor) throws Exception {
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        final Converter policyConverter = getPolicyConverter();
        final Collection<Policy> policies;

        String stage = IDataUtil.getString(pipelineCursor, STAGE);
        String policyType = IDataUtil.getString(pipelineCursor, POLICY_TYPE);

        // Paging values are passed only to the policyType regex query; the other branches return
        // their full collections.
        int from = IDataUtil.getInt(pipelineCursor, "from", 0);
        int size = IDataUtil.getInt(pipelineCursor, "size", -1);

        String ids = IDataUtil.getString(pipelineCursor, POLICY_IDS);
        if (CollectionUtils.neitherNullNorEmpty(ids)) {
            // Ids are split on commas without trimming, so "a, b" looks up "a" and " b". Ids that
            // resolve to no policy are skipped silently, unlike cloning, which rejects them.
            String[] policyIds = ids.split(",");
            policies = new ArrayList<>();
            Arrays.stream(policyIds).forEach(id -> {
                Policy policy = policyManager.getPolicy(id);
                if(policy != null) {
                    policies.add(policy);
                }
            });

        } else if (THREATPROTECTION.equalsIgnoreCase(stage)) {
            policies = policyManager.getAllEGPolicies();
        } else if (policyType != null && (policyType.equalsIgnoreCase(PolicyScope.GLOBAL.getDisplayName()) || policyType.equalsIgnoreCase(PolicyScope.TEMPLATE.getDisplayName()))) {
            Map<String, Object> regexs = new HashMap<>();
            // The filter key becomes policyScope through QUERY_TO_PROPERTY_MAP, and the request
            // value is used as the match pattern, for example {policyScope: "global"}.
            regexs.put(QUERY_TO_PROPERTY_MAP.get(POLICY_TYPE), policyType);
            IDataUtil.remove(pipelineCursor, POLICY_TYPE);
            policies = policyManager.getPoliciesBasedOnRegex(null, regexs, from, size);
        } else {
            policies = policyManager.getAllPolicies();
        }

        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        // A null or empty result leaves the cleared pipeline without output keys rather than
        // raising an error.
        if (policies == null || policies.isEmpty()) {
            return;
        }
        policyConverter.convertToIDataArray(policies.toArray(), pipelineCursor);

    }

    /**
     * Returns one policy, or for $path apis its applicable APIs, for conflicts the result of the
     * conflict check, and for aliases the aliases its actions use. The apis and conflicts paths
     * need a GLOBAL scope policy, otherwise 400, and a missing policy gives 404. A null or
     * unmatched $path returns the policy itself.
     */
    private void handleGetPolicyById(IData pipeline, IDataCursor pipelineCursor, String policyId) throws Exception {
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        final Converter policyConverter = getPolicyConverter();
        final String path = IDataUtil.getString(pipelineCursor, "$path");
        Policy policy = policyManager.getPolicy(policyId);
        boolean applicableAPIs = LIST_APPLICABLE_APIS.equals(path);
        // Read as a boolean from the active query parameter and passed through to
        // GlobalPolicyUtils as its last argument.
        boolean active = IDataUtil.getBoolean(pipelineCursor, LIST_APPLICABLE_ACTIVE_APIS);
        boolean checkConflict = CHECK_CONFLICT_BETWEEN_APIS.equals(path);
        boolean listAliases = LIST_ALIASES.equals(path);
        List<GatewayAPI> apiList = new ArrayList<>();
        List<Alias> aliasesList = new ArrayList<>();

        if (policy != null) {
            // The pipeline is cleared before the scope checks below, so a 400 for a non-global
            // policy is raised with the request inputs already removed.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            if (applicableAPIs) {
                if (policy.getPolicyScope() != PolicyScope.GLOBAL) {
                    throw new BadRequestException(policy.getId() + " is not a global policy.");
                }
                // The apis path collects the APIs GlobalPolicyUtils reports for this global
                // policy, filtered by the active flag.
                apiList.addAll(GlobalPolicyUtils.getAPIForGlobalPolicy(policy.getId(), true, active));
            } else if (checkConflict) {
                if (policy.getPolicyScope() != PolicyScope.GLOBAL) {
                    throw new BadRequestException(policy.getId() + " is not a global policy.");
                }
                // The check's outcome reaches the caller only through what GlobalPolicyUtils
                // itself does; the response for this path is the policy converted below.
                GlobalPolicyUtils.checkConflictForGlobalPolicy(policy.getId(), true, active);
            } else if (listAliases) {
                aliasesList = getAssociatedAliasesAsList(policy);
            }

            // Output selection: aliases use the alias converter, apis use API summaries, and every
            // other path returns the policy itself.
            if (listAliases) {
                ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
                convFactory.getConverter(ResourceType.ALIAS).convertToIDataArray(aliasesList.toArray(), pipelineCursor);
            } else if(!applicableAPIs){
                policyConverter.convertToIData(policy, pipelineCursor);
            } else {
                // Sorted by API name and system version before the summaries are built, so the
                // response order is stable.
                apiList.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);
                Collection<APIResponse> apiResponse = new ArrayList<>();
                getAIPResponse(apiList, apiResponse);

                getAPIConverter().convertToIDataArray(apiResponse.toArray(), pipelineCursor);
            }
        } else {
            final LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyId);
            LOG_RES.logger().info("0300.0010", policyId);
            throw new NotFoundException(msg.getMessage());
        }
    }

    /**
     * Walks every enforcement of every enforcement group, looks each enforcement object id up as a
     * policy action and resolves each alias name that action's wrapper reports through
     * AliasManager. Results keep traversal order with no de-duplication, so an alias used by two
     * actions appears twice. A policy without enforcement groups gives an empty list.
     */
    private List<Alias> getAssociatedAliasesAsList(final Policy policy) {
        final List<PolicyEnforcements> policyEnforcements = policy.getPolicyEnforcements();
        final List<Alias> aliasList = new ArrayList<>();
        final PolicyManager policyManager = (PolicyManager)BeanConfigUtil.getInstance().getBean("policyManager");
        final AliasManager aliasManager = (AliasManager)BeanConfigUtil.getInstance().getBean("aliasManager");

        if(policyEnforcements != null){
            policyEnforcements.stream().forEach(policyEnforcement ->
                    policyEnforcement.getEnforcements().stream().forEach(enforcement ->
            {
                final PolicyAction policyAction = policyManager.getPolicyAction(enforcement.getEnforcementObjectId());
                // Enforcement ids that do not resolve to a policy action contribute no aliases.
                if(policyAction != null) {
                    PolicyActionWrapper wrapper = PolicyActionWrapper.getInstance(policyAction);
                    wrapper.getAliasNames().stream().forEach(aliasName -> {
                        aliasList.add(aliasManager.getAlias(aliasName));
                    });
                }
            }));

        }
        return aliasList;
    }

    /**
     * Wraps each API in a SUCCESS APIResponse holding a new GatewayAPI with only group name,
     * description, name, version, type, active flag and id copied, keeping the list order. APIs
     * the current user cannot act on stay in the list but are marked restrictViewAsset.
     */
    private void getAIPResponse(List<GatewayAPI> apiList, Collection<APIResponse> apiResponse) {
        apiList.forEach(api -> {
            APIResponse response = new APIResponse();
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);

            GatewayAPI tempAPI = new GatewayAPI();
            tempAPI.setApiGroupName(api.getApiGroupName());
            tempAPI.setApiDescription(api.getApiDescription());
            tempAPI.setApiName(api.getApiName());
            tempAPI.setApiVersion(api.getApiVersion());
            tempAPI.setType(api.getType());
            tempAPI.setIsActive(api.getIsActive());
            tempAPI.setId(api.getId());

            response.setApi(tempAPI);
            // Restricted APIs are flagged rather than removed, so the count of returned entries
            // always equals the count of applicable APIs.
            if (!TeamUtils.canCurrentUserPerformActionOnAsset(api.getId())) {
                response.setRestrictViewAsset(true);
            }
            apiResponse.add(response);
        } );

    }

    /**
     * Resolves comma-separated ids to policies in input order and fails if any is unknown. Every
     * missing id is reported in one message: for "a,b,c" with b and c absent the text is "Policy
     * id - b not found, Policy id - c not found".
     */
    private List<Policy> getPolicyIds(PolicyManager policyManager, String policyIdQueryString) throws Exception {
        String[] policyIds = policyIdQueryString.split(",");
        List<Policy> policyTemplates = new ArrayList<>();


        StringBuilder errorMessage = new StringBuilder();
        for(String id : policyIds) {
            Policy pol = policyManager.getPolicy(id);
            if(pol == null) {
               // The separator is added only before the second and later entries, so a single
               // missing id gives no leading comma.
               if (errorMessage.length() > 0) {
                   errorMessage.append(", ");
               }
               errorMessage.append("Policy id - ").append(id).append(" not found");
            } else {
                policyTemplates.add(pol);
            }

        }

        if(errorMessage.length() > 0) {
            throw new BadRequestException(errorMessage.toString());
        }
        return policyTemplates;
    }

    /**
     * Returns null for a missing or empty value, so the caller can apply its SERVICE default.
     * Otherwise it returns the PolicyScope constant whose toString equals the value ignoring case,
     * and any other value fails with 400.
     */
    private PolicyScope getPolicyScope(String policyScope) throws Exception {
        PolicyScope clonePolicyScope = null;
        if(CollectionUtils.neitherNullNorEmpty(policyScope)) {
            Optional<PolicyScope> findFirst = Arrays.stream(PolicyScope.values()).filter(x -> policyScope
                    .equalsIgnoreCase(x.toString())).findFirst();
            if(!findFirst.isPresent()) {
                throw new BadRequestException("Cannot clone policy. Invalid Policy Scope");
            }
            clonePolicyScope = findFirst.get();
        }
        return clonePolicyScope;
    }



    /**
     * Deletes the policy named by $resourceID and returns 204 as the status code. Permission rules
     * match POST: Manage Threat Protection for threat protection policies, both global policy
     * actions for global ones, and no UMCUtil check otherwise. An unknown id gives 404 and a
     * request without an id gives 405. The pipeline is not cleared, since no body is returned.
     */
    @Override
    @com.zallador.apigateway.is.rest.swagger.annotations.Path(value = POLICY_ID_URL, operations = @ApiOperation(httpMethod = "DELETE", authorizations= @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = "deletePolicyByID", responses = {
            @ApiResponse(code = 204), @ApiResponse(code = 401), @ApiResponse(code = 404), @ApiResponse(code = 500) },
            params = { @Parameter(name = "policyId", required = true, paramType = "path", dataType = "string", example = POLICY_ID_EXAMPLE) }) )
    public int handleDeleteRequest(final IData pipeline) throws Exception {

        final IDataCursor pipelineCursor = pipeline.getCursor();
        final String policyId = IDataUtil.getString(pipelineCursor, "$resourceID");
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        if (policyId != null) {
            final Policy policy = policyManager.getPolicy(policyId);
            if (policy == null) {
                final LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyId);
                LOG_RES.logger().info("0300.0010", policyId);
                throw new NotFoundException(msg.getMessage());
            }
            // Trace-level entry written only after the policy was found, so it records deletes
            // that reach the permission check.
            LOG_RES.logger().traceString("Processing the delete request for policy " + policyId);

            if (policyManager.isEGPolicy(policy)) {
                UMCUtil.authorize("Manage Threat Protection", MethodType.DELETE, "policies");
            } else if (policy.isGlobal()) {
                ArrayList<String> actions = new ArrayList<>(2);
                actions.add("Manage Global Policies");
                actions.add("Activate/Deactivate Global Policies");
                UMCUtil.authorize(actions, MethodType.DELETE, "policies");
            }
            policyManager.deletePolicy(policyId);
            pipelineCursor.destroy();
            return HttpURLConnection.HTTP_NO_CONTENT;
        }

        com.webmethods.sc.LocalizedMessage msg = LOG_RES.newMessage("0300.0009", com.zallador.apigateway.api.model.rest.MethodType.DELETE, "policyactions");
        throw new MethodNotAllowedException(msg.getMessage());
    }

    /**
     * Sets only the active flag of the policy named by $resourceID, taking the value from the
     * converted body and ignoring its other fields. Only a stored global policy needs the
     * activation permission. The policy returned by activatePolicy is written onto the existing
     * pipeline, which is not cleared here.
     */
    @Override
    public void handlePatchRequest(final IData pipeline) throws Exception {
        final IDataCursor pipelineCursor = pipeline.getCursor();
        final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        final Converter policyConverter = getPolicyConverter();

        // The body is converted before $resourceID is read and removed, so the conversion sees the
        // full request.
        final Policy requestedPolicy = (Policy) policyConverter.convertToObject(pipelineCursor);

        final String policyId = IDataUtil.getString(pipelineCursor, "$resourceID");
        // Removing the id keeps it out of the output pipeline, because this handler writes its
        // result without clearing the request inputs.
        IDataUtil.remove(pipelineCursor, "$resourceID");
        final Policy existingPolicy = policyId != null ? policyManager.getPolicy(policyId) : null;
        if (existingPolicy != null && existingPolicy.isGlobal()) {
            UMCUtil.authorize("Activate/Deactivate Global Policies", MethodType.PUT, "policies");
        }
        final Policy policy = policyManager.activatePolicy(policyId, requestedPolicy.isActive());
        policyConverter.convertToIData(policy, pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Constant names are lowercase so that valueOf on the lowercased $path matches them; adding an
     * operation needs a constant here and a case in the PUT switch.
     */
    enum PolicyRESTServiceOperation {
        enable,
        disable,
        moveup,
        movedown,
        activate,
        deactivate
    }

    /**
     * The converter is fetched from the factory bean on every call, so converter configuration
     * changes in the bean are picked up without state in this handler.
     */
    private Converter getPolicyConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.POLICY);
    }

    private Converter getAPIConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.API);
    }

	/**
	 * Only policies whose scope display name is global or template, ignoring case, are checked; a
	 * null policy, a null scope or any other scope passes unchecked. The names list must be
	 * non-empty, and only the value of its first entry is validated by CommonUtils with the same
	 * error text.
	 */
	private void checkPolicyName(Policy policy) {
		if(policy != null && policy.getPolicyScope() != null) {
			String policyType = policy.getPolicyScope().getDisplayName();
			if("global".equalsIgnoreCase(policyType) || "template".equalsIgnoreCase(policyType)) {
				if(policy.getNames() == null || policy.getNames().isEmpty()) {
					throw new BadRequestException("Policy name should not be empty or null");
				} else {
					CommonUtils.validateInputString(policy.getNames().get(0).getValue(),"Policy name should not be empty or null");
				}
			}
		}
	}
}
