/*
 * Serves the POST endpoints that change who owns assets or which teams they belong to. The
 * pipeline is turned into JSON and mapped to a ChangeOwnerRequest, then validated against the
 * invoking user and passed to the orchestration manager. The pipeline is then cleared and refilled
 * with the response by the nested converter. Validation takes one of two paths: per-asset team
 * checks when teamwork is enabled and new teams are given, and owner-field checks otherwise. Both
 * paths then reject owner changes that name applications provided by APIPORTAL. PUT, GET and
 * DELETE all throw.
 */
package com.zallador.apigateway.is.rest.resource.handler.assets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ChangeOwnerRequest;
import com.zallador.apigateway.api.model.ChangeOwnerResponse;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationProvider;
import com.zallador.apigateway.api.model.team.AccessControlSource;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.OrchestrationManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This is the assets handler, which handles any assets related requests. 
 */
public class AssetsResourceHandler implements IResourceHandler {

	/**
	 * Shared by every request; the converter uses it to switch the HTTP status to 202 for pending
	 * approvals.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AssetsResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Updates the ownership or the teams of assets from the given change owner request.
	 */
	@Override
	@Paths(value = { 
			@Path(value="/assets/owner", operations={ 
					@ApiOperation(httpMethod="POST", authorizations= { @Authorization(value="Basic") }, nickname="changeOwner", consumes="application/json", produces="application/json", params= {
							@Parameter(paramType="body", required=true, dataType="com.zallador.apigateway.api.model.ChangeOwnerRequest", addExamples=true) }, 
					responses= { @ApiResponse(code=200, message="Returns the response for the given request", response=ChangeOwnerResponse.class), 
									@ApiResponse(code=400, message="Given payload is invalid"),
									@ApiResponse(code=401) })}),
			@Path(value="/assets/team", operations={
					@ApiOperation(httpMethod="POST", authorizations= { @Authorization(value="Basic") }, nickname="changeTeam", consumes="application/json", produces="application/json", params= {
									@Parameter(paramType="body", required=true, dataType="com.zallador.apigateway.api.model.ChangeOwnerRequest", addExamples=true) }, 
								responses= { @ApiResponse(code=200, message="Returns the response for the given request", response=ChangeOwnerResponse.class), 
											@ApiResponse(code=400, message="Given payload is invalid"),
											@ApiResponse(code=401) })})})
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		// Holds the path segment after /assets; any value other than owner or team, compared
		// ignoring case, returns with the pipeline untouched.
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		if (!("owner".equalsIgnoreCase(id) || "team".equalsIgnoreCase(id))) {
			return;
		}
		// Removed before serializing so the routing key does not end up in the JSON payload mapped
		// below.
		IDataUtil.remove(pipelineCursor, "$resourceID");
		String payload = CommonUtils.documentToJsonString(pipeline);
	    ObjectMapper mapper = new ObjectMapper();
	    ChangeOwnerRequest changeOwnerRequest = mapper.readValue(payload, ChangeOwnerRequest.class);
	    OrchestrationManager orchestrationManager = (OrchestrationManager)BeanConfigUtil.getInstance().getBean("orchestrationManager");
		UserManager userManager = (UserManager)BeanConfigUtil.getInstance().getBean("userManager");
		String currentUser = userManager.getIsUserManager().getCurrentInvokingUser();
	    // Validation throws BadRequestException before the orchestration manager is called, so a
	    // rejected request changes nothing.
	    validateChangeOwnershipRequest(currentUser, changeOwnerRequest);
	    ChangeOwnerResponse changeOwnerResponse = orchestrationManager.changeOwnership(changeOwnerRequest);
	    // The request fields are cleared so the output carries only what the converter writes
	    // next.
	    Service.doInvoke("pub.flow", "clearPipeline", pipeline);
	    AssetsConverter assetsConverter = new AssetsConverter();
	    assetsConverter.convertToIData(changeOwnerResponse, pipelineCursor);
		} finally {
			// Runs on every exit, including the early return for other resource ids and any
			// validation failure.
			pipelineCursor.destroy();
		}
	}

	@SuppressWarnings("deprecation")
	private void validateChangeOwnershipRequest(String currentUser, ChangeOwnerRequest changeOwnerRequest) throws Exception {
		// The team path needs both conditions, so a request with an empty or missing newTeams
		// list, or one sent while teamwork is off, is checked as an owner change instead.
		if (TeamUtils.isTeamWorkEnabled() && CollectionUtils.neitherNullNorEmpty(changeOwnerRequest.getNewTeams())) { //change team
			// Only null is rejected; an empty list passes and the loop below then does nothing.
			if (changeOwnerRequest.getAssetIds() == null) {
				throw new BadRequestException("Asset ids are required");
			}
			for (String assetId : changeOwnerRequest.getAssetIds()) {
				if (!TeamUtils.canCurrentUserPerformActionOnAsset(assetId)) {
					throw new BadRequestException("User is not authorized to change team for this asset.");
				}
				List<Team> currentTeamList = TeamUtils.getTeamsForAssetIdWithoutGTA(assetId);
				// Both lists start full, and the loop strips the overlap. For example, current
				// {A,B} and new {B,C} leave removed {A} and added {C}.
				List<Team> removedTeamList = new ArrayList<>(currentTeamList);
				List<String> newlyAddedList = new ArrayList<String>(changeOwnerRequest.getNewTeams());
				/**
				 * if the asset already associated with the newTeam, remove that from removedTeam list and also from newlyAddedList
				 */
				for (String newTeam : changeOwnerRequest.getNewTeams()) {
					if (!TeamUtils.isTeamValid(newTeam)) {
						throw new BadRequestException("Assigned team " + newTeam + " is not valid.");
					}
					for (Team currentTeam : currentTeamList) {
						// Globally assigned teams are never treated as matches, so they stay in
						// the removed list and reach the check below.
						if (currentTeam.getSource() == AccessControlSource.GLOBAL_ASSIGNMENT) {
							continue;
						}
						if (currentTeam.getId().equals(newTeam)) {
							removedTeamList.remove(currentTeam);
							newlyAddedList.remove(newTeam);
						}
					}
				}
				/**
				 * A team assigned through a global assignment cannot be removed,
				 * nor can a system team other than the Default team.
				 */
				for (Team removedTeam : removedTeamList) {
					// Globally assigned teams are always rejected. System teams are rejected
					// unless their name is Default, compared ignoring case. Teams from other
					// sources may be dropped.
					if (removedTeam.getSource() == AccessControlSource.GLOBAL_ASSIGNMENT) {
						throw new BadRequestException("Team " + removedTeam.getName() + " cannot be removed.");
					} else {
						//System team other than the Default team
						if (removedTeam.getSource() == AccessControlSource.SYSTEM) {
							if (!removedTeam.getName().equalsIgnoreCase("Default")) {
								throw new BadRequestException("Team " + removedTeam.getName() + " cannot be removed.");
							}
						}
					}
				}
				// The invoking user's own teams decide which of the newly added teams they may
				// assign.
				List<Team> teamsOfLoggedInUser = TeamUtils.getTeamsForUserId(currentUser);
				/**
				 * Admin can assign any team to the asset
				 */
				for (String newTeam : newlyAddedList) {
					boolean canUserAddThisTeam = false;
					// A team is allowed if the user belongs to it. While scanning the user's
					// teams, it is also allowed if it matches a current team id ignoring case. A
					// user with no teams of their own therefore gets false here.
					for (Team teamOfLoggedInUser : teamsOfLoggedInUser) {
						if (teamOfLoggedInUser.getId().equals(newTeam)) {
							canUserAddThisTeam = true;
							break;
						} else {
							for (Team team : currentTeamList) {
								if (newTeam.equalsIgnoreCase(team.getId())) {
									canUserAddThisTeam = true;
									break;
								} 
							}
						}
					}
					
					// Passing the PUT check on umc is enough on its own; without it, the
					// membership found above is required.
					if (!AuthFilter.isAuthorizedUser("umc", MethodType.PUT) && !canUserAddThisTeam) {
						String teamName = TeamUtils.getTeamName(newTeam);
						throw new BadRequestException("User cannot assign team " + teamName + " to the asset, as the user doesn't belong to " + teamName +" team.");
					}
				}
			}
		} else {
			// Requires a new owner and exactly one of current owner or asset ids.
			validateChangeOwnership(changeOwnerRequest);
		}

		// Continues only when asset ids are given and at least one owner field is set. On the
		// owner path with asset ids, the non-blank new owner guarantees this.
		if (changeOwnerRequest.getAssetIds() == null || 
				(changeOwnerRequest.getCurrentOwner() == null && changeOwnerRequest.getNewOwner() == null)) //other change owner scenarios
			return;
		
		ApplicationManager applicationManager = (ApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");
		for (String appId : changeOwnerRequest.getAssetIds()) {
			// Each asset id is looked up as an application; ids that return null are skipped.
			Application application = applicationManager.getApplication(appId);
			if (application != null && application.getProvider() == ApplicationProvider.APIPORTAL) {
				// The exception carries the localized resource text, while the log records a fixed
				// English line.
				LocalizedMessage msg = LOG_RES.newMessage("0300.0237");
				LOG_RES.logger().infoString("Change owner cannot be initiated for applications created from APIPortal.");
				throw new BadRequestException(msg.getMessage());
			}
		}

	}

	/**
	 * For example, giving both current owner x and asset ids [a] is rejected, as is giving
	 * neither; the asset type must always be non-blank.
	 */
	private void validateChangeOwnership(ChangeOwnerRequest changeOwnerRequest) {
		if (StringUtils.isBlank(changeOwnerRequest.getNewOwner())) {
			throw new BadRequestException("New owner cannot be empty");
		}
		
		if (StringUtils.isBlank(changeOwnerRequest.getCurrentOwner()) && CollectionUtils.eitherNullOrEmpty(changeOwnerRequest.getAssetIds())) {
			throw new BadRequestException("Either current owner/ assetids are required");
		}
		
		if (StringUtils.isNotBlank(changeOwnerRequest.getCurrentOwner()) && CollectionUtils.neitherNullNorEmpty(changeOwnerRequest.getAssetIds())) {
			throw new BadRequestException("Provide either current owner/ assetids");
		}
		
		if (StringUtils.isBlank(changeOwnerRequest.getAssetType())) {
			throw new BadRequestException("Asset type cannot be empty");
		}
		
	}

	//Not supported
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException("PUT method not supported");
		
	}
	
	//Not supported
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException("GET method not supported");
		
	}
	
	//Not supported
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException("DELETE method not supported");

	}
	
	/**
	 * Used for output only: convertToObject returns null and the array conversion does nothing.
	 */
	public static class AssetsConverter extends AbstractConverter {

		@Override
		public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
			return null;
		}

		/**
		 * Converts change owner response to IData
		 */
		@Override
		public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
			if (object instanceof ChangeOwnerResponse) {
				ChangeOwnerResponse response = (ChangeOwnerResponse) object;
				IDataUtil.put(pipelineCursor, "message", response.getMessage());
				// Only PENDING_APPROVAL changes the status; any other status leaves the response
				// code as already set.
				if (response.getStatus() == ChangeOwnerResponse.Status.PENDING_APPROVAL) {
					responseUtils.setResponseStatusCode(HttpURLConnection.HTTP_ACCEPTED);
				}

				if (response.getMatchingAssets() == null)
					return;
				// Each key becomes an output field holding entity ids. For example, {api:[e1,e2],
				// application:[]} yields field api = [id of e1, id of e2] and no application
				// field. Values are cast unchecked, so a non-list value throws ClassCastException.
				for (Map.Entry<String, Object> entry : response.getMatchingAssets().entrySet()) {
					List<GatewayEntity> gatewayEntities = (List<GatewayEntity>) entry.getValue();
					List<String> entityIds = gatewayEntities.stream()
							.map(gatewayEntity -> gatewayEntity.getEntityId())
							.collect(Collectors.toList());
					if (CollectionUtils.neitherNullNorEmpty(entityIds)) {
						IDataUtil.put(pipelineCursor, entry.getKey(), entityIds);
					}
				}
			}
		}

		@Override
		public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		}
		
	}

}
