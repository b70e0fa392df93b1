/*
 * Handles REST requests for policy actions, moving data between the webMethods IData pipeline and
 * PolicyAction objects through the PolicyManager bean and a POLICYACTION converter. GET returns
 * one action by path id, only the actions named in a comma-separated policyActionIds query value,
 * or every action. POST creates an action. PUT either replaces an action from the body or, when a
 * $path segment is present, enables or disables the stored action. DELETE removes an action by id.
 * In POST, PUT and DELETE, whenever PolicyActionUtil reports a custom destination, AuthFilter must
 * also authorize the caller for destinationConfigurations with the matching HTTP method before the
 * manager makes the change.
 */
package com.zallador.apigateway.is.rest.resource.handler.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.swaggerDoc.PolicyActionWrapper;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.util.PolicyActionUtil;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.AuthorizationException;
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
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class PolicyActionResourceHandler implements IResourceHandler {

	/**
	 * URL, parameter-name and operation-id constants that the swagger annotations below refer to.
	 */
	public static final String POLICY_ACTIONS_URL = "/policyActions";
	public static final String POLICY_ACTION_ID = "policyActionId";
	public static final String POLICY_ACTIONS_ID_URL = "/policyActions/{policyActionId}";
	public static final String POLICY_ACTIONS_TAGS= "policy actions";
	public static final String POLICY_ACTION_ID_EXAMPLE = "685e99ee-0e1b-4afa-8ff3-4322cf296566";
	public static final String POLICY_ACTIONS_GET_ALL_POLICY_ACTIONS_OPERATION_ID = "getAllPolicyActions";
	public static final String POLICY_ACTIONS_CREATE_POLICY_ACTION_OPERATION_ID = "createPolicyAction";
	public static final String POLICY_ACTIONS_GET_POLICY_ACTION_OPERATION_ID = "getPolicyAction";
	public static final String POLICY_ACTIONS_UPDATE_POLICY_ACTION_OPERATION_ID = "updatePolicyAction";
	public static final String POLICY_ACTIONS_DELETE_POLICY_ACTION_OPERATION_ID = "deletePolicyAction";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	/**
	 * Query parameter holding comma-separated ids for a selective GET; the annotation example
	 * joins two ids with a comma.
	 */
	private static final String POLICYACTION_IDS = "policyActionIds";
	public static final String ACCESS_DENIED = "Access Denied";

	@Override
	@com.zallador.apigateway.is.rest.swagger.annotations.Paths(
			{
				@Path(value = POLICY_ACTIONS_ID_URL,
			operations = @ApiOperation(
			authorizations = @Authorization(value = "Basic"),
			nickname = POLICY_ACTIONS_GET_POLICY_ACTION_OPERATION_ID,
			consumes = "application/json",
			produces = "application/json",
			responses = { @ApiResponse(code = HttpURLConnection.HTTP_OK, response = PolicyActionWrapper.class),
					@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND),
					@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED) },
			params = @Parameter(name = POLICY_ACTION_ID,
			required = true,
			dataType = "string",
			paramType = "path",
			example = POLICY_ACTION_ID_EXAMPLE))),

			@Path(value = POLICY_ACTIONS_URL,
					operations = @ApiOperation(
							authorizations = @Authorization(value = "Basic"),
							nickname = POLICY_ACTIONS_GET_ALL_POLICY_ACTIONS_OPERATION_ID,
							consumes = "application/json",
							produces = "application/json",
							params = @Parameter(name = POLICYACTION_IDS, dataType = "string", paramType = "query", example = POLICY_ACTION_ID_EXAMPLE+","+"78c0f92e-c85d-44c2-b7d5-e7a11fda8a57"),
							responses = { @ApiResponse(code = HttpURLConnection.HTTP_OK, response = PolicyAction.class, responseContainer = "List"),
									@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED) 
							})
							)
			}
	)
	public void handleGetRequest(IData pipeline) throws Exception {
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		Converter policyActionConveter = getPolicyActionConverter();
		IDataCursor pipelineCursor = pipeline.getCursor();
		String policyActionId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// A null resource id means the request targeted the collection URL rather than a single
		// action.
		if (policyActionId == null) {
			Collection<PolicyAction> policyActions = null;
			String actionIds = IDataUtil.getString(pipelineCursor, POLICYACTION_IDS);
			if (CollectionUtils.neitherNullNorEmpty(actionIds)) {
				// Ids are split on commas with no trimming, so "a, b" looks up "a" and " b". Ids
				// that are not found are skipped silently, so "a,missing" returns only a.
				String[] policyActionIds = actionIds.split(",");
				policyActions = new ArrayList<>();
				for(String actionId : policyActionIds){
					PolicyAction policyAction = policyManager.getPolicyActionResp(actionId);
					if (policyAction != null) {
						policyActions.add(policyAction);
					}
				}
			} else {
				policyActions = policyManager.getAllPolicyActions();
			}

			// The pipeline is cleared only when there is something to return; an empty result
			// leaves the incoming pipeline untouched.
			if((policyActions != null) && !(policyActions.isEmpty())){
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				policyActionConveter.convertToIDataArray(policyActions.toArray(), pipelineCursor);
			} 
		} else {
			PolicyAction policyAction = policyManager.getPolicyActionResp(policyActionId);
			if(policyAction != null) {
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				policyActionConveter.convertToIData(policyAction, pipelineCursor);
			} else if(!"globalipdos".equals(policyActionId) && !"ipdos".equals(policyActionId)){
				LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyActionId);
				LOG_RES.logger().info("0300.0010", policyActionId);
				throw new NotFoundException(msg.getMessage());
			}
		}
		// Skipped when NotFoundException is thrown above, so the cursor is released only on normal
		// completion.
		pipelineCursor.destroy();
	}

	@Override
	@Path(
			value = POLICY_ACTIONS_URL,
			operations = @ApiOperation(        
			httpMethod = "POST",
			authorizations = @Authorization(value = "Basic"),
			nickname = POLICY_ACTIONS_CREATE_POLICY_ACTION_OPERATION_ID,
			consumes = "application/json",
			produces = "application/json",
			responses = { @ApiResponse(code = HttpURLConnection.HTTP_CREATED, message = "Created", response = PolicyAction.class),
					@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad request"),
					@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED, message = ACCESS_DENIED) },
					params = @Parameter(value = "Policy Action  payload",
					dataType = "com.zallador.apigateway.api.model.policy.PolicyAction",
					name = "policyAction",
					required = true,
					paramType = "body"))
			)
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter policyActionConverter = getPolicyActionConverter();
		// Conversion sits outside the try, so its exceptions propagate unchanged. Inside the try,
		// only PolicyValidationException is turned into BadRequestException.
		PolicyAction policyAction = (PolicyAction) policyActionConverter.convertToObject(pipelineCursor);
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");		
		try {
			// A custom destination additionally needs POST rights on destinationConfigurations.
			// Any exception from authorize other than PolicyValidationException passes through
			// unchanged.
			if (PolicyActionUtil.isCustomDestination(policyAction)) {
				AuthFilter.authorize("destinationConfigurations", MethodType.POST);
			}
			policyManager.createPolicyAction(policyAction);
		} catch (PolicyValidationException exception) {
			throw new BadRequestException(exception.getMessage(), exception);
		}
		// Clearing happens only after a successful create, so a failed request keeps its input in
		// the pipeline.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		policyActionConverter.convertToIData(policyAction, pipelineCursor);
		pipelineCursor.destroy();
	}

	@Override
	@Path(
			value = POLICY_ACTIONS_ID_URL, 
			operations = @ApiOperation(  
					httpMethod = "PUT",
					authorizations = @Authorization(value = "Basic"), 
					nickname = POLICY_ACTIONS_UPDATE_POLICY_ACTION_OPERATION_ID, 
					consumes = "application/json", 
					produces = "application/json", 
					responses = { @ApiResponse(code = HttpURLConnection.HTTP_OK, response = PolicyActionWrapper.class), 
							@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR), 
							@ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED), 
							@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST) 
					}, 
					params = {  
							@Parameter(name = POLICY_ACTION_ID, 
									required = true, dataType = "string", 
									paramType = "path", 
									example = POLICY_ACTION_ID_EXAMPLE),
							@Parameter(name = "policyAction", 
									required = true, 
									paramType = "body", 
									dataType = "com.zallador.apigateway.api.model.swaggerDoc.PolicyActionWrapper") 
					}
					)
					)
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String policyActionId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// $path carries a trailing operation segment; when it is present, enable or disable
		// replaces the body update.
		String path = IDataUtil.getString(pipelineCursor, "$path");
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		try {
			// This check sits inside the try, so the MethodNotAllowedException is caught below and
			// rewrapped like every other non-authorization failure.
			if (policyActionId == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0009", MethodType.PUT, "policyactions");
				throw new MethodNotAllowedException(msg.getMessage());
			}
			// The stored action must exist before any change. The same object then drives the
			// authorization check and is what enable or disable acts on.
			PolicyAction policyActionResp = policyManager.getPolicyActionResp(policyActionId);
			if (policyActionResp == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyActionId);
				LOG_RES.logger().info("0300.0010", policyActionId);
				throw new NotFoundException(msg.getMessage());
			}

			// The stored action also decides whether destinationConfigurations rights are needed.
			if (PolicyActionUtil.isCustomDestination(policyActionResp)) {
				AuthFilter.authorize("destinationConfigurations", MethodType.PUT);
			}

			PolicyAction policyAction=null;
			Converter policyActionConveter = getPolicyActionConverter();
			if (null != path) {
				// The segment is lower-cased before matching the enum constants, so ENABLE and
				// Enable both select enable. Any other text makes valueOf throw
				// IllegalArgumentException, which the outer catch rewraps.
				PolicyActionRESTServiceOperation operation = PolicyActionRESTServiceOperation.valueOf(path.toLowerCase());
				switch(operation) {
				case enable:
					policyManager.enablePolicyAction(policyActionResp);
					break;
				case disable:
					policyManager.disablePolicyAction(policyActionResp);
					break;
				default:
					Service.doInvoke("pub.flow", "clearPipeline", pipeline);
					LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyActionId);
					LOG_RES.logger().info("0300.0010", policyActionId);
					throw new MethodNotAllowedException(msg.getMessage());
				}
				// For enable and disable, the stored object itself is what gets converted into the
				// response.
				policyAction = policyActionResp;
			} else {

				policyAction = (PolicyAction) policyActionConveter.convertToObject(pipelineCursor);

				// Together with the earlier check on the stored action, this means changing an
				// action either to or from a custom destination needs destinationConfigurations
				// PUT rights.
				if (PolicyActionUtil.isCustomDestination(policyAction)) {
					AuthFilter.authorize("destinationConfigurations", MethodType.PUT);
				}

				// The path id wins over any id supplied in the body.
				policyAction.setId(policyActionId);
				boolean noApiUpdate = IDataUtil.getBoolean(pipelineCursor, "$noapiupdate");
				// The flag is inverted: $noapiupdate true makes updatePolicyAction receive false.
				policyManager.updatePolicyAction(policyAction, !noApiUpdate);

			}
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			policyActionConveter.convertToIData(policyAction, pipelineCursor);
			String message = policyAction.getValidationMessage();
			if (StringUtils.isNotEmpty(message)) {
				// A non-empty validation message from the action is added under the key message,
				// next to the converted action.
				IDataUtil.put(pipelineCursor, "message", message);
			}

		} catch (AuthorizationException e) {
			// Authorization failures keep their own type so they are not folded into the generic
			// error below.
			throw e;
		} catch (Exception e) {
			// Everything else, including the NotFoundException and MethodNotAllowedException
			// raised above, clears the pipeline. It is then rethrown as a plain Exception built
			// from message 0001.0002, with the original exception as its cause.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			LocalizedMessage msg = LOG_RES.newMessage("0001.0002", MethodType.PUT, e.getMessage());
			throw new Exception(msg.getMessage(), e);
		}

		pipelineCursor.destroy();

	}

	@Override
	@Path(value = POLICY_ACTIONS_ID_URL,
	operations = @ApiOperation(
	httpMethod = "DELETE",
	authorizations = @Authorization(value = "Basic"),
	nickname = POLICY_ACTIONS_DELETE_POLICY_ACTION_OPERATION_ID,
	consumes = "application/json",
	produces = "application/json",
	responses = { @ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED),
			@ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT, response = Void.class),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND) },
			params = @Parameter(name = POLICY_ACTION_ID,
			required = true,
			dataType = "string",
			paramType = "path",
			example = POLICY_ACTION_ID_EXAMPLE))
			)
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String policyActionId = IDataUtil.getString(pipelineCursor, "$resourceID");
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		if (policyActionId != null) {
			PolicyAction policyAction = policyManager.getPolicyActionResp(policyActionId);
			// Existence is checked first, so an unknown id fails with NotFoundException before any
			// authorization check is made.
			if (policyAction == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0010", policyActionId);
				LOG_RES.logger().info("0300.0010", policyActionId);
				throw new NotFoundException(msg.getMessage());
			}
			LOG_RES.logger().traceString(()-> "Processing the delete request for policy action "+ policyActionId);
			// Authorization is decided by the stored action, requiring DELETE rights on
			// destinationConfigurations for a custom destination.
			if (PolicyActionUtil.isCustomDestination(policyAction)) {
				AuthFilter.authorize("destinationConfigurations", MethodType.DELETE);
			}
			policyManager.deletePolicyAction(policyActionId);
			// The pipeline is not cleared on delete; only the cursor is released before 204 is
			// returned.
			pipelineCursor.destroy();
			return HttpURLConnection.HTTP_NO_CONTENT;
		} else {
			// Unlike GET, a missing id here is refused with message 0300.0009 rather than being
			// treated as a collection request.
			LocalizedMessage msg = LOG_RES.newMessage("0300.0009", MethodType.DELETE, "policyactions");
			throw new MethodNotAllowedException(msg.getMessage());
		}
	}

	/**
	 * Looks up the factory bean on each call and returns its converter for
	 * ResourceType.POLICYACTION.
	 */
	private Converter getPolicyActionConverter(){
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.POLICYACTION);
	}

	/**
	 * The constants are lower-case so they match the lower-cased $path segment passed to valueOf
	 * in handlePutRequest.
	 */
	enum PolicyActionRESTServiceOperation{
		enable,
		disable
	}
}
