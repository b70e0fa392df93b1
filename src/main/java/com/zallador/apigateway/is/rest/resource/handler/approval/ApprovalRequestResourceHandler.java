/*
 * Serves the REST approval resource by turning pipeline requests into calls on an ApprovalManager
 * and writing the results back into the same pipeline. Each handler reads its inputs through a
 * pipeline cursor first and then clears the pipeline with the pub.flow clearPipeline service, so
 * reads must come before the clear. POST creates a request. PUT approves, rejects or updates one
 * request, or approves or rejects a batch. GET returns one request, the caller's own requests or
 * the requests visible to the caller, and DELETE removes one. Create, update, approve, reject and
 * delete each record a success or failed audit event before returning or rethrowing.
 */
package com.zallador.apigateway.is.rest.resource.handler.approval;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.swaggerDoc.ApprovalPutResponse;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.manager.ApprovalManagerImpl;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.ApprovalResponsePayload;
import com.zallador.apigateway.approval.util.ApprovalUtil;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.api.APIResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ApprovalRequestResourceHandler class handles the Approval
 * Requests.
 */
public class ApprovalRequestResourceHandler implements IResourceHandler {

	/**
	 * Values of the path segment or action field that select approve or reject; the switch
	 * statements in the PUT handler compare them case-sensitively.
	 */
	public static final String APPROVE = "approve";
	public static final String REJECT = "reject";
	/**
	 * Pipeline key for the free-text comment passed to approve or reject; an absent value becomes
	 * an empty string before use.
	 */
	public static final String REQUESTER_COMMENT = "approverComment";
	/**
	 * Pipeline key of the string array of approval ids used for batch approve or reject when no
	 * single resource id is given.
	 */
	public static final String STR_APPROVAL_IDS = "ids";
	public static final String STR_ACTION = "action";
	/**
	 * GET reads requestType; only a value equal to myRequest, ignoring case, returns the caller's
	 * own requests.
	 */
	public static final String REQUEST_TYPE = "requestType";
	public static final String MY_REQUEST = "myRequest";
	/**
	 * Pipeline key under which a single approve or reject writes its result, either approved or
	 * rejected.
	 */
	public static final String STATUS = "status";

	/**
	 * Shared logger and message source; messages are looked up by code, such as 0300.0010, and
	 * logged under the APPROVAL facility.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIResourceHandler.class,
			ILoggerProvider.LoggingFacility.APPROVAL);

	/**
	 * Fetches the converterFactory bean from the bean registry on every call rather than caching
	 * the approval converter.
	 */
	private static Converter getConveter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.APPROVAL);

	}

	/**
	 * Handles the POST request for approvals in the pipeline. Call the REST API
	 * Gateway's Approval Manager to create approval request as per the objects
	 * submitted in the payload.
	 * 
	 * @param pipeline
	 *            input from the pipeline.
	 * 
	 * @throws Exception
	 *             if any error occurs during execution
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The payload is serialized before the pipeline is touched, so the audit events below
		// record the input exactly as received, even after clearPipeline removes it.
		String requestPayload = getConveter().documentToJsonString(pipeline);

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		Converter converter = getConveter();
		try {

			// Builds the ApprovalRequest from the pipeline fields; a conversion failure skips both
			// audit events and goes straight to the outer catch.
			ApprovalRequest approvalRequest = (ApprovalRequest) converter.convertToObject(pipelineCursor);
			ApprovalRequest approvalRequestResponse = null;
			try {
				approvalRequestResponse = approvalManager.createApprovalRequest(approvalRequest);
				// On success the audit entry is keyed by the id of the submitted request, not of
				// the returned one.
				CoreUtils.createAuditlogEvent(approvalRequest.getId(), AuditlogObjectType.APPROVALS_MANAGEMENT.name(),
						requestPayload, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS,
						"Approval configuration has been successfully created");
			} catch (Exception e) {
				// The failure is audited and then rethrown unchanged, so the outer catch can clear
				// the pipeline and report it.
				CoreUtils.createAuditlogEvent(approvalRequest.getId(), AuditlogObjectType.APPROVALS_MANAGEMENT.name(),
						requestPayload, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED,
						"Approval configuration create operation has been failed");
				throw e;
			}
			// Clearing before conversion leaves the created request as the only output in the
			// pipeline.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			converter.convertToIData(approvalRequestResponse, pipelineCursor);
		} catch (Exception exception) {
			// Any failure, including a conversion error, empties the pipeline and surfaces as a
			// BadRequestException that wraps the original exception.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.POST, exception.getMessage() },
					exception.getCause());
			throw new BadRequestException(exception);
		}
		pipelineCursor.destroy();
	}

	/**
	 * 
	 * It handles the actions on approvals request.
	 * 
	 * @param pipeline
	 *            the pipeline data which has the information about the
	 *            approval requests and the action to perform
	 * 
	 * @throws Exception
	 *             if any error occurs during execution
	 * 
	 * 
	 */
	@Override
	@Path(value = "/approvals/{approvalId}/{action}", operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"), nickname = "approveorrejectApprovalRequest", value = "Approve/Reject the Approval Request with given approvalId and action. {action} should be either approve or reject", consumes = "application/json", produces = "application/json", params = {
			@Parameter(value = "ApprovalId for the Approval Request to be approved", name = "approvalId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
			@Parameter(value = "Action for the Approval Request to be approved/rejected", name = "action", required = true, paramType = "path", dataType = "string", example = "approve/reject"),
			@Parameter(value = "Approval Request payload", name = "body", paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.ApprovalPutRequest", addExamples = true) }, responses = {
					@ApiResponse(code = 200, message = "Returns the approved/rejected status after successfully approved/rejected the Approval Request", response = ApprovalPutResponse.class, addExamples = true),
					@ApiResponse(code = 500, message = "This status code indicates that server has encountered an error during the update of approval request."),
					@ApiResponse(code = 400, message = "This status code indicates that the given approval request body is not correct."),
					@ApiResponse(code = 404, message = "This status code indicates that the approvalId specified is not found in the API Gateway"),
					@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") }))
	public void handlePutRequest(IData pipeline) throws Exception {
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Captured before any branch, so every audit event in this call, including one per batch
		// item, logs the same original payload.
		String requestPayload = getConveter().documentToJsonString(pipeline);

		// $path is compared against approve and reject, and $resourceID names a single approval;
		// when the id is absent, the batch fields ids and action are used instead.
		String path = IDataUtil.getString(pipelineCursor, "$path");
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		String[] approvalIds = IDataUtil.getStringArray(pipelineCursor, STR_APPROVAL_IDS);
		String action = IDataUtil.getString(pipelineCursor, STR_ACTION);
		Converter converter = getConveter();
		String requestorComment = IDataUtil.getString(pipelineCursor, REQUESTER_COMMENT);
		requestorComment = requestorComment != null ? requestorComment : "";
		try {
			// Three modes exist. With an id and a path, that request is approved or rejected. With
			// an id but no path, the body updates that request. With no id but both ids and
			// action, each listed request is approved or rejected. Any other input is refused.
			if (id != null && !id.isEmpty()) {
				if (path != null && !path.isEmpty()) {
					String approvalStatus = "";
					// Example: with $resourceID abc and $path approve, approve is called for abc
					// and returns approved, so the response holds status = approved.
					switch (path) {
					case APPROVE:

						approvalStatus = approve(id, requestorComment, approvalManager, requestPayload);
						break;
					case REJECT:
						approvalStatus = reject(id, requestorComment, approvalManager, requestPayload);
						break;

					// Any other path value is refused. The outer catch below catches the
					// MethodNotAllowedException, clears the pipeline a second time and rethrows it
					// wrapped in a plain Exception.
					default:
						Service.doInvoke("pub.flow", "clearPipeline", pipeline);
						LocalizedMessage msg = LOG_RES.newMessage("0300.0010", new Object[] { id });
						LOG_RES.logger().info("0300.0010", new Object[] { id });
						throw new com.zallador.pg.exceptions.MethodNotAllowedException(msg.getMessage());

					}
					// The pipeline is cleared only after the action succeeds, leaving just the
					// status field as the response.
					Service.doInvoke("pub.flow", "clearPipeline", pipeline);
					IDataUtil.put(pipelineCursor, STATUS, approvalStatus);
				} else {
					// With no action segment, the pipeline body is treated as a full approval
					// request; the id from the path overrides any id given in the body.
					ApprovalRequest approvalRequest = (ApprovalRequest) converter.convertToObject(pipelineCursor);
					approvalRequest.setId(id);

					try {
						approvalManager.updateApprovalRequest(approvalRequest);
						CoreUtils.createAuditlogEvent(approvalRequest.getId(), AuditlogObjectType.APPROVALS_MANAGEMENT.name(),
								requestPayload, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
								"Approval request has been updated successfully");
					} catch (Exception e) {
						CoreUtils.createAuditlogEvent(approvalRequest.getId(), AuditlogObjectType.APPROVALS_MANAGEMENT.name(),
								requestPayload, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED,
								"Approval request update operation has been failed");
						throw e;
					}
					Service.doInvoke("pub.flow", "clearPipeline", pipeline);
					// The response echoes the request object as passed to updateApprovalRequest
					// rather than reloading it.
					converter.convertToIData(approvalRequest, pipelineCursor);
				}

			} else if (approvalIds != null && action != null) {

				// Items are processed in order and each is audited separately. If one fails,
				// earlier ids stay approved or rejected and later ids are not attempted. An
				// unknown action fails on the first id, before any change. On success, no statuses
				// are written and the pipeline is not cleared.
				for (String approvalId : approvalIds) {
					switch (action) {
					case APPROVE:

						approve(approvalId, requestorComment, approvalManager, requestPayload);
						break;
					case REJECT:

						reject(approvalId, requestorComment, approvalManager, requestPayload);
						break;
					default:
						Service.doInvoke("pub.flow", "clearPipeline", pipeline);
						// Here the message and the log entry receive the whole id array as their
						// arguments.
						LocalizedMessage msg = LOG_RES.newMessage("0300.0010", approvalIds);
						LOG_RES.logger().info("0300.0010", approvalIds);
						throw new com.zallador.pg.exceptions.MethodNotAllowedException(msg.getMessage());

					}

				}

			} else {
				// Reached when there is no resource id and the batch fields ids and action are not
				// both present.
				LocalizedMessage msg = LOG_RES.newMessage("0300.0009", new Object[] { MethodType.PUT, "approvals" });
				throw new MethodNotAllowedException(msg.getMessage());
			}
		} catch (Exception e) {
			// clear the pipeline and wrap the exception
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// Any failure, whatever its type, is rethrown as a plain Exception. Its message is the
			// localized 0001.0002 text built from the HTTP method and the cause's message, and the
			// original exception is kept as the cause.
			String msg = LOG_RES.newMessage("0001.0002", new Object[] { MethodType.PUT, e.getMessage() }).getMessage();
			LOG_RES.logger().error("0300.9999", msg);
			throw new Exception(msg, e);
		}
		pipelineCursor.destroy();

	}

	/**
	 * Loads the stored request by id and fills in team approvers when the configuration for its
	 * event is enabled and uses team approvers. It then approves the request with the comment and
	 * returns the literal approved. Any failure, including a failed lookup, is recorded as a
	 * failed APPROVE audit event and rethrown unchanged.
	 */
	private String approve(String id, String requestorComment, ApprovalManager approvalManager, String requestPayload)
			throws Exception {
		try {
			ApprovalRequest approvalRequest = ApprovalUtil.getApprovalRequestObject(id);

			ApprovalConfiguration approvalConfiguration = ApprovalUtil
					.getConfigurationByEvent(approvalRequest.getApprovalEvent());
			// Team data is filled in before approving, so the request passed to the manager
			// carries the approver list derived from its teams; a null configuration counts as
			// disabled.
			updateApprovalRequest(approvalRequest, approvalConfiguration != null && approvalConfiguration.getIsEnabled()
					&& approvalConfiguration.isTeamApprovers());
			approvalManager.approve(approvalRequest, requestorComment);
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.APPROVALS_MANAGEMENT.name(), requestPayload,
					AuditlogActionType.APPROVE.name(), AuditlogEventStatus.SUCCESS, "Request has been approved");
			return "approved";

		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.APPROVALS_MANAGEMENT.name(), requestPayload,
					AuditlogActionType.APPROVE.name(), AuditlogEventStatus.FAILED,
					"Approve request operation has been failed");
			throw e;
		}
	}

	/**
	 * Mirrors approve step for step, but calls reject on the manager, audits under REJECT and
	 * returns rejected.
	 */
	private String reject(String id, String requestorComment, ApprovalManager approvalManager, String requestPayload)
			throws Exception {
		try {
			ApprovalRequest approvalRequest = ApprovalUtil.getApprovalRequestObject(id);

			ApprovalConfiguration approvalConfiguration = ApprovalUtil
					.getConfigurationByEvent(approvalRequest.getApprovalEvent());
			updateApprovalRequest(approvalRequest, approvalConfiguration != null && approvalConfiguration.getIsEnabled()
					&& approvalConfiguration.isTeamApprovers());
			approvalManager.reject(approvalRequest, requestorComment);
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.APPROVALS_MANAGEMENT.name(), requestPayload,
					AuditlogActionType.REJECT.name(), AuditlogEventStatus.SUCCESS, "Request has been rejected");
			return "rejected";
		} catch (Exception e) {
			CoreUtils.createAuditlogEvent(id, AuditlogObjectType.APPROVALS_MANAGEMENT.name(), requestPayload,
					AuditlogActionType.REJECT.name(), AuditlogEventStatus.FAILED,
					"Reject request operation has been failed");
			throw e;
		}
	}

	/**
	 * Returns an IData Object in response to the HTTP GET request for
	 * approvals. It returns the approval request with the given id, the
	 * requests of the current user, or the approval requests visible to the
	 * current user.
	 * 
	 * @param pipeline
	 *            input from the pipeline
	 * 
	 * @throws Exception
	 *             if any error occurs during execution
	 */
	@Override
	@Paths(value = { @Path(value = "/approvals", operations = @ApiOperation(authorizations = @Authorization("Basic"), nickname = "getApprovals", value = "Retrieve all the approval requests waiting for the user. If the user is part of one or more approval team, then he/she will get the approval requests assigned for those teams.", produces = "application/json", responses = {
			@ApiResponse(code = 200, message = "Returns the list of all Approval Requests", response = ApprovalResponsePayload.class, responseContainer = "List", addExamples = true),
			@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") })),

			@Path(value = "/approvals/{approvalId}", operations = @ApiOperation(authorizations = @Authorization("Basic"), nickname = "getApproval", value = "Retrieve an Approval Request based on the approvalId.", produces = "application/json", params = @Parameter(value = "approvalId for the Approval Request to be retrieved", name = "approvalId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"), responses = {
					@ApiResponse(code = 200, message = "returns the approval requests object based on the given approvalId", response = ApprovalRequest.class, addExamples = true),
					@ApiResponse(code = 404, message = "This status code indicates that the approvalId specified is not found in the API Gateway"),
					@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") })) })
	public void handleGetRequest(IData pipeline) throws Exception {
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		IDataCursor cursor = pipeline.getCursor();
		// Both inputs are read before the pipeline is cleared below, because clearing removes
		// them.
		String approvalRequestId = IDataUtil.getString(cursor, "$resourceID");
		String requestType = IDataUtil.getString(cursor, REQUEST_TYPE);
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		Converter converter = getConveter();
		// Clearing first means the pipeline ends up holding only the fields the converter writes,
		// or nothing if an exception escapes.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		try {
			if (approvalRequestId != null && !approvalRequestId.isEmpty()) {
				ApprovalRequest approvalRequest = approvalManager.getRequest(approvalRequestId);
				converter.convertToIData(approvalRequest, cursor);

			} else {
				// Example: requestType MYREQUEST matches myRequest because the comparison ignores
				// case; any other value, or none, falls through to the visibility rules below.
				if (null != requestType && MY_REQUEST.equalsIgnoreCase(requestType)) {
					List<ApprovalRequest> approvalRequests = approvalManager.getMyRequests();
					converter.convertToIDataArray(approvalRequests.toArray(), cursor);
				} else {
					List<ApprovalRequest> approvalRequests;
					User currentUser = InvokeState.getCurrentUser();

					// Members of the Administrators ACL see every request unfiltered. Other users,
					// and calls with no current user, get the enriched full list, which the
					// manager narrows to the requests visible to them.
					if (currentUser != null && ACLManager.allow("Administrators", currentUser)) {
						approvalRequests = approvalManager.getAllRequests(null);
					} else {
						approvalRequests = approvalManager.getApprovalRequestsForUser(findAllApprovalRequests());
					}

					converter.convertToIDataArray(approvalRequests.toArray(), cursor);

				}
			}
		} catch (Exception exception) {
			// Any failure, including a lookup error, is reported as a BadRequestException that
			// wraps the cause.
			throw new BadRequestException(exception);
		}
		cursor.destroy();
	}

	/**
	 * Get all the approval requests and update additional information if team
	 * approvers are enabled for the request event.
	 * 
	 * @return List of Approval Requests
	 */
	private List<ApprovalRequest> findAllApprovalRequests() {
		// A null or empty store yields a new empty list rather than null, so callers can always
		// iterate the result.
		List<ApprovalRequest> allApprovalRequests = ApprovalUtil.getPersistanceHandler()
				.getAllApprovalRequests(null);
		if (CollectionUtils.eitherNullOrEmpty(allApprovalRequests)) {
			return new ArrayList<>();
		}
		// The map is built once per call, so the per-request check below is a key lookup rather
		// than a scan of all configurations; with no team-approver configurations, the stored list
		// is returned untouched.
		Map<String, ApprovalConfiguration> approvalConfigurationsMap = approvalConfigurationsMap();
		if (approvalConfigurationsMap.isEmpty()) {
			return allApprovalRequests;
		}
		// A request is enriched only when its event type is a key of the map; for example, with
		// configurations for events A and B, requests of event C are returned unchanged.
		for (ApprovalRequest approvalRequest : allApprovalRequests) {
			updateApprovalRequest(approvalRequest,
					approvalConfigurationsMap.containsKey(approvalRequest.getApprovalEvent()));
		}
		return allApprovalRequests;
	}

	/**
	 * Populate the team approvers data in approval request.
	 * 
	 * @param approvalRequest
	 *            Approval Request object
	 * @param isTeamApproverEnabled
	 *            Team approver enabled or not
	 */
	private void updateApprovalRequest(ApprovalRequest approvalRequest, boolean isTeamApproverEnabled) {
		// The caller decides eligibility; a false flag leaves the request exactly as it was.
		if (!isTeamApproverEnabled) {
			return;
		}
		try {
			// Teams already named on the request are used as is; only an empty team list falls
			// back to the teams linked to the request's asset id.
			List<String> teamIds = approvalRequest.getTeamIds();
			if (teamIds.isEmpty()) {
				String assetId = approvalRequest.getAssetId();
				teamIds = TeamUtils.getTeamsForAssetId(assetId);
			}
			approvalRequest.setAssetSpecificTeams(teamIds);
			// Approvers are derived from whichever team list was chosen and stored on the request
			// together with that list.
			approvalRequest.setApprovers(ApprovalUtil.getApprovers(teamIds));
		} catch (Exception e) {
			// Errors are swallowed and logged only at debug level, so enrichment never fails the
			// caller; the request keeps whatever fields were set before the error.
			LOG_RES.logger().debugString(() -> "Unable to read the pending requests for approval request "
					+ approvalRequest.getId() + ", reason : " + e.getMessage());
		}

	}

	/**
	 * Get the list of approval configurations and create a map containing all
	 * those with team approvers enabled.
	 * 
	 * @return Map of approval event type and configurations that has team
	 *         approvers enabled.
	 */
	private Map<String, ApprovalConfiguration> approvalConfigurationsMap() {
		Map<String, ApprovalConfiguration> approvalConfigurationsMap = new HashMap<>();
		List<ApprovalConfiguration> approvalConfigurations = ApprovalUtil.getPersistanceHandler()
				.getApprovalConfigurations();
		// A null or empty result gives an empty map, which findAllApprovalRequests treats as no
		// team approvers anywhere.
		if (CollectionUtils.eitherNullOrEmpty(approvalConfigurations)) {
			return approvalConfigurationsMap;
		}
		// Null entries and configurations that are disabled or not team-based are skipped. If two
		// qualifying configurations share an event type, the later one in the list replaces the
		// earlier.
		for (ApprovalConfiguration approvalConfiguration : approvalConfigurations) {
			if (approvalConfiguration != null && approvalConfiguration.getIsEnabled()
					&& approvalConfiguration.isTeamApprovers()) {
				approvalConfigurationsMap.put(approvalConfiguration.getEventType(), approvalConfiguration);
			}
		}
		return approvalConfigurationsMap;
	}

	/**
	 * 
	 * It handles the delete operation on approval request.
	 * 
	 * @param pipeline
	 *            the pipeline data which has the id of the approval request
	 *            to delete
	 * @throws Exception
	 *             if any error occurs during execution
	 * 
	 * 
	 */
	@Override
	@Path(value = "/approvals/{approvalId}", operations = @ApiOperation(httpMethod = "DELETE", authorizations = @Authorization("Basic"), nickname = "deleteApprovalRequest", value = "Delete the Approval Request with the given approvalId", params = {
			@Parameter(value = "Approval Request Id for the Approval Request to be deleted", name = "approvalId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864") }, responses = {
					@ApiResponse(code = 404, message = "This status code indicates that the approvalId specified is not found in the API Gateway"),
					@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
					@ApiResponse(code = 204, message = "Success") }))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		ApprovalManager approvalManager = new ApprovalManagerImpl();
		IDataCursor pipelineCursor = pipeline.getCursor();
		String approvalRequestId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// A delete carries no body, so the audit payload is a small JSON object built here; for id
		// abc it serializes as {"approvalRequestId":"abc"}.
		JsonObject payload = new JsonObject();
		payload.addProperty("approvalRequestId", approvalRequestId);
		if (approvalRequestId != null) {
			// Existence is checked first, so an unknown id raises NotFoundException without
			// writing any audit event.
			if (approvalManager.getRequest(approvalRequestId) == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0300.0010", new Object[] { approvalRequestId });
				LOG_RES.logger().info("0300.0010", new Object[] { approvalRequestId });
				throw new NotFoundException(msg.getMessage());
			} else {
				LOG_RES.logger().traceString(
						() -> "Processing the delete request for approval configuration " + approvalRequestId);
				try {
					// The delete is audited as success or failure, and a failure is rethrown
					// unchanged to the caller.
					approvalManager.deleteRequest(approvalRequestId);
					CoreUtils.createAuditlogEvent(approvalRequestId, AuditlogObjectType.APPROVALS_MANAGEMENT.name(),
							payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
							"Approval request has been successfully deleted");
				} catch (Exception e) {
					CoreUtils.createAuditlogEvent(approvalRequestId, AuditlogObjectType.APPROVALS_MANAGEMENT.name(),
							payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
							"Approval request delete operation has been failed");
					throw e;

				}

				pipelineCursor.destroy();
			}
		} else {
			// A missing id is refused with MethodNotAllowedException rather than
			// NotFoundException.
			LocalizedMessage msg = LOG_RES.newMessage("0300.0009", new Object[] { MethodType.DELETE, "approvals" });
			throw new MethodNotAllowedException(msg.getMessage());
		}
		// 204 is returned only after a successful delete; every other path throws.
		return 204;
	}
}
