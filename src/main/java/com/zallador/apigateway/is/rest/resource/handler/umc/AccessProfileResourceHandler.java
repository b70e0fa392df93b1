/*
 * Handles REST create, read, update and delete requests for access profiles, which the error
 * messages call teams, reading input from and writing results back into one IData pipeline. Each
 * handler reads the target ID from the "$resourceID" pipeline key and gets its manager and service
 * beans from BeanConfigUtil. It converts between pipeline data and AccessProfile objects through
 * the converter returned by getAccessProfileConverter. Successful create, read and update calls
 * run the pub.flow clearPipeline service before writing the converted result, so the response
 * holds no request entries. Names starting with "teamAdminAccessProfile" are refused on create and
 * update, and the profiles named Administrators, API-Gateway-Providers and Default are refused on
 * delete.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.api.model.rule.TeamAssignmentRule;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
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
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccessProfileResourceHandler implements IResourceHandler {

	private static PGLoggingResources LOG_RES = new PGLoggingResources(AccessProfileResourceHandler.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	/**
	 * Used both as the ID of the Administrators access profile and as the group ID that profile
	 * must keep, in the update and delete checks.
	 */
	private static final String STR_ADMINISTRATORS = "Administrators";
	/**
	 * Profile ID checked with Administrators and Default when refusing deletes of system-defined
	 * profiles.
	 */
	private String STR_API_GATEWAY_PROVIDERS = "API-Gateway-Providers";

	@Path(value = "/accessProfiles", operations = @ApiOperation(httpMethod = "POST", authorizations = {
			@Authorization("Basic") }, nickname = "createAccessProfile", value = "This HTTP request creates a AccessProfile in API Gateway.", consumes = "application/json", produces = "application/json", params = @Parameter(value = "This parameter describes the request payload of a accessProfile that is to be created in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.AccessProfile", addExamples = true), responses = {
					@ApiResponse(code = 201, message = "This status code indicates that the accessProfile has been successfully created in API Gateway.", response = AccessProfile.class),
					@ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or AccessProfile is already exists"),
							@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.") }))
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

		// Create works only on the collection path, so the cursor's "$resourceID" should be null
		// here.
		IDataCursor pipelineCursor = pipeline.getCursor();
		// get the ID from the pipeline
		String accessProfileID = IDataUtil.getString(pipelineCursor, "$resourceID");

		// Any ID means the request was sent to /accessProfiles/{id}, where POST is refused before
		// the body is read.
		if (accessProfileID != null) {
			throw new MethodNotAllowedException("");
		}

		Converter accessProfileConverter = getAccessProfileConverter();
		// convertAndValidate reads and checks the request body from the same cursor that the
		// response is later written to.
		AccessProfile accessProfile = (AccessProfile) accessProfileConverter.convertAndValidate(pipelineCursor);

		// The reserved prefix is checked after conversion and before any manager call, so
		// "teamAdminAccessProfileOps" fails with 400 and stores nothing.
		if (accessProfile.getName().startsWith("teamAdminAccessProfile")) {
			throw new BadRequestException(
					"Teams cannot start with 'teamAdminAccessProfile' because the name is restricted!");
		}

		// Beans are looked up on every request rather than held in fields.
		AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance()
				.getBean("accessProfileManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		try {

			// An IllegalArgumentException from create becomes a 400 below, and other failures are
			// wrapped and rethrown.
			accessProfileManager.create(accessProfile);
			// Clearing comes after a successful create, so the pipeline ends up holding only the
			// converted new profile.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			// Convert the accessProfile object to IData
			accessProfileConverter.convertToIData(accessProfile, pipelineCursor);
		} catch (IllegalArgumentException exception) {
			// The failure paths also clear the pipeline before logging and rethrowing, so no
			// request entries remain when the exception leaves this method.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().error("0005.0036", new Object[] { exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} catch (BadRequestException e) {
			// A BadRequestException is rethrown as it is, without clearing the pipeline or
			// logging.
			throw e;
		} catch (Exception exception) {
			// Any other exception is logged with its message and cause, then wrapped in a plain
			// Exception.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().error("0005.0036", new Object[] { exception.getMessage() }, exception.getCause());
			throw new Exception(exception);
		}
		// Reached only when no exception was thrown, because every catch branch rethrows.
		pipelineCursor.destroy();
	}

	@Path(value = "/accessProfiles/{accessProfileId}", operations = @ApiOperation(httpMethod = "PUT", authorizations = {
			@Authorization("Basic") }, nickname = "updateAccessProfile", value = "This HTTP request updates the property details of the specified accessProfile in API Gateway.", consumes = "application/json", produces = "application/json", params = {
					@Parameter(value = "This parameter describes the request payload of a accessProfile that is to be updated in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.AccessProfile", addExamples = true),
					@Parameter(value = "This parameter specifies the ID of a team that is to be updated in API Gateway.", name = "accessProfileId", required = true, paramType = "path", dataType = "string") }, responses = {
					@ApiResponse(code = 200, message = "This status code indicates that the accessProfile has been successfully created in API Gateway.", response = AccessProfile.class),
					@ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or AccessProfile is already exists"),
							@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.") }))
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

		// The same cursor supplies the ID and the body, and later receives the response after the
		// pipeline is cleared.
		IDataCursor accessProfileCursor = pipeline.getCursor();
		// get the ID from the pipeline
		String accessProfileId = IDataUtil.getString(accessProfileCursor, "$resourceID");
		AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance()
				.getBean("accessProfileManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		AccessProfile accessProfile = null;
		boolean systemDefined = false;
		// A missing ID and an unknown ID both end in NotFound: with no ID, accessProfile stays
		// null and the message reads "Team with ID null not exists".
		if (accessProfileId != null) {
			accessProfile = accessProfileManager.get(accessProfileId);
		}
		if (accessProfile == null) {
			String message = "Team with ID " + accessProfileId + " not exists";
			LOG_RES.logger().error("0005.0037", new Object[] { accessProfileId });
			throw new NotFoundException(message);
		}

		// Both name checks here use the stored profile's name; the request body's name is checked after conversion.
		if (accessProfile.getName().equals("Default")) {
			// Only the stored profile named Default is refused here, before the body is even
			// converted.
			throw new BadRequestException("Default cannot be updated.");
		}

		if (accessProfile.getName().startsWith("teamAdminAccessProfile")) {
			throw new BadRequestException(
					"Teams cannot start with 'teamAdminAccessProfile' because the name is restricted!");
		}

		// The flag is read from the stored profile and set on the updated one further down, so the
		// request body cannot change whether a profile is system defined.
		systemDefined = accessProfile.isSystemDefined();

		Converter accessProfileConverter = getAccessProfileConverter();

		// Unlike create, convertToObject is used here, so the body goes through no converter
		// validation before the checks below.
		AccessProfile updatedAccessProfile = (AccessProfile) accessProfileConverter
				.convertToObject(accessProfileCursor);

		// The name is null-checked because an update body may leave it out.
		if (updatedAccessProfile.getName() != null
				&& updatedAccessProfile.getName().startsWith("teamAdminAccessProfile")) {
			throw new BadRequestException(
					"Teams cannot start with 'teamAdminAccessProfile' because the name is restricted!");
		}

		// Need not to update functional privilege for system defined teams
		if (accessProfile.isSystemDefined()) {
			// For system-defined profiles the stored privilege replaces the one in the body, so
			// the privilege comparison below always matches for them.
			updatedAccessProfile.setPrivilege(accessProfile.getPrivilege());
		}

		// True when the caller is allowed PUT on the "umc" resource; callers without it may still
		// update other fields as long as privilege and team administrators stay unchanged.
		boolean hasUserMgmtPrvg = AuthFilter.isAuthorizedUser("umc", MethodType.PUT);

		// Only user with Users and Team privilege should be allowed
		// to change the functional privileges
		if (!hasUserMgmtPrvg && !accessProfile.getPrivilege().equals(updatedAccessProfile.getPrivilege())) {
			throw new BadRequestException("The user doesn't have permission to edit the functional privilege.");
		}

		// Only users with Users and Teams privilege should be allowed to
		// update team administrators
		if (!hasUserMgmtPrvg && !accessProfile.getTeamAdmin().equals(updatedAccessProfile.getTeamAdmin())) {
			throw new BadRequestException("The user doesn't have permission to edit the team administrators.");
		}

		// Reapplies the flag captured from the stored profile.
		updatedAccessProfile.setSystemDefined(systemDefined);

		// The Administrators profile must keep the Administrators group, for example groupIds
		// ["Administrators", "Ops"] passes while ["Ops"] or an empty or null list is refused.
		if (STR_ADMINISTRATORS.equals(accessProfileId)) {
			List<String> groupIds = updatedAccessProfile.getGroupIds();
			if (CollectionUtils.isEmpty(groupIds)) {
				throw new BadRequestException("Removing group Administrators is not allowed");
			} else if (!groupIds.contains(STR_ADMINISTRATORS)) {
				throw new BadRequestException("Removing group Administrator is not allowed");
			}
		}

		// Every check above runs before this call, so a refused request changes nothing in
		// storage.
		accessProfileManager.update(updatedAccessProfile);

		// The pipeline is cleared only after the update succeeds, and the converted updated
		// profile is then written as the response.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		// Convert the accessProfile object to IData
		accessProfileConverter.convertToIData(updatedAccessProfile, accessProfileCursor);
		accessProfileCursor.destroy();

	}

	@Paths({ @Path(value = "/accessProfiles", operations = @ApiOperation(httpMethod = "GET", authorizations = {
			@Authorization("Basic") }, nickname = "getAccessProfiles", value = "This HTTP request retrieves a list of available accessProfiles in API Gateway.", produces = "application/json", responses = {
					@ApiResponse(code = 200, message = "Retrieves a list of available accessProfiles in API Gateway.", response = AccessProfile.class),
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password) or does not have the required  API Gateway Administrator or API Gateway Provider role to retrieve accessProfiles in API Gateway.") })),
			@Path(value = "/accessProfiles/{accessProfileId}", operations = @ApiOperation(httpMethod = "GET", authorizations = {
					@Authorization("Basic") }, nickname = "getAccessProfile", value = "This HTTP request retrieves the details of a specified accessProfile in API Gateway", produces = "application/json", params = @Parameter(value = "This parameter specifies the ID of a team whose details are to be retrieved in API Gateway.", name = "accessProfileId", required = true, paramType = "path", dataType = "string"), responses = {
							@ApiResponse(code = 200, message = "Retrieves the details of the specified application in API Gateway.", response = AccessProfile.class),
							@ApiResponse(code = 404, message = "This status code indicates that a accessProfile with the given ID could not be found in API Gateway."),
							@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to retrieve the details of the specified application in API Gateway.") })) })
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {

		// With an ID one profile is returned, and without one all profiles are returned.
		IDataCursor pipelineCursor = pipeline.getCursor();
		// get the ID from the pipeline
		String accessProfileId = IDataUtil.getString(pipelineCursor, "$resourceID");
		AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance()
				.getBean("accessProfileManager");

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		Collection<AccessProfile> accessProfiles = new ArrayList<AccessProfile>();
		// An unknown ID throws NotFound before the pipeline is cleared, so the request entries
		// stay in place on that path.
		if (accessProfileId != null) {
			AccessProfile accessProfile = accessProfileManager.get(accessProfileId);
			if (accessProfile == null) {
				String message = "Team with ID " + accessProfileId + " not exists";
				LOG_RES.logger().error("0005.0037", new Object[] { accessProfileId });
				throw new NotFoundException(message);
			}

			// Even a single profile goes into the collection, so the response shape stays the same
			// for both paths.
			accessProfiles.add(accessProfile);
		} else {
			accessProfiles.addAll(accessProfileManager.getAll());
		}
		// The response is always an array under "accessProfiles": one element for an ID request,
		// and zero elements when getAll returns nothing.
		IData[] accessProfileDataArr = new IData[accessProfiles.size()];

		int i = 0;
		// Clearing happens after lookup and before writing, so only the array is left in the
		// pipeline.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		for (AccessProfile accessProfile : accessProfiles) {
			if (LOG_RES.logger().isTraceEnabled()) {
				// The trace line records the requested ID, which is null for list requests, and
				// not the ID of each profile.
				LOG_RES.logger().traceString("AccessProfileResourceHandler.handleGetRequest: id: " + accessProfileId);
			}
			// Create a IData object
			accessProfileDataArr[i] = IDataFactory.create();
			// The post-increment fills slots in iteration order, for example three profiles fill
			// indexes 0, 1 and 2, matching the size the array was given.
			IDataCursor accessProfileDataCur = accessProfileDataArr[i++].getCursor();
			// Convert the accessProfile object to IData
			Converter accessProfileConverter = getAccessProfileConverter();
			accessProfileConverter.convertToIData(accessProfile, accessProfileDataCur);
		}

		// Set the access profile details in the response
		IDataUtil.put(pipelineCursor, "accessProfiles", accessProfileDataArr);

		pipelineCursor.destroy();

	}

	@Path(value = "/accessProfiles/{accessProfileId}", operations = @ApiOperation(httpMethod = "DELETE", authorizations = {
			@Authorization("Basic") }, nickname = "deleteAccessProfile", value = "This HTTP request deletes the specified application in API Gateway.", produces = "application/json", params = @Parameter(value = "This parameter specifies the ID of a team that is to be deleted in API Gateway.", name = "accessProfileId", required = true, paramType = "path", dataType = "string"), responses = {
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to delete the specified accessProfile in API Gateway."),
							@ApiResponse(code = 204, response = Void.class, message = "This status code indicates that the specified accessProfile has been successfully deleted in API Gateway."),
							@ApiResponse(code = 404, message = "This status code indicates that a accessProfile with the given ID could not be found in API Gateway.") }))
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// Delete returns a status code instead of writing a body into the pipeline.
		IDataCursor pipelineCursor = pipeline.getCursor();
		// get the ID from the pipeline

		String accessProfileId = IDataUtil.getString(pipelineCursor, "$resourceID");

		if (accessProfileId != null) {
			// The reserved names are compared after trimming, so " Default " is refused too, while
			// the lookup and delete below use the untrimmed ID.
			if (STR_ADMINISTRATORS.equals(accessProfileId.trim()) || STR_API_GATEWAY_PROVIDERS.equals(accessProfileId.trim()) || "Default".equals(accessProfileId.trim())) {
				throw new BadRequestException("Deletion of system defined AccessProfile not allowed");
			}
			AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance()
					.getBean("accessProfileManager");

			// Existence is checked before the team assignment rules, so an unknown ID gives 404
			// even if a rule names it.
			if (accessProfileManager.get(accessProfileId) == null) {
				String message = "Team with ID " + accessProfileId + " not exists";
				LOG_RES.logger().error("0005.0037", new Object[] { accessProfileId });
				throw new NotFoundException(message);
			}

			// Rule checks run only when teamwork is enabled; otherwise a profile named in team
			// assignment rules can still be deleted.
			if (TeamUtils.isTeamWorkEnabled()) {
				RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
				List<Rule> rules = ruleManager.getRulesByRuleType(RuleType.teamAssignmentRule);
				for (Rule rule : rules) {
					// Each rule of type teamAssignmentRule is cast to TeamAssignmentRule, and a
					// null team list is skipped instead of blocking the delete.
					List<String> teamsAssigned = ((TeamAssignmentRule) rule).getTeamsAssigned();
					// Matching is by exact profile ID, for example a rule that assigns ["Ops"]
					// blocks deleting "Ops" but not "ops".
					if (teamsAssigned != null && teamsAssigned.contains(accessProfileId)) {
						throw new BadRequestException(
								"You cannot delete the team because the team is configured in one or more global team assignments");
					}
				}
			}

			// delete the access profile
			accessProfileManager.delete(accessProfileId);
		} else {
			// A missing ID on delete gives 400, not 404, and logs the fixed value "emptyValue" in
			// place of an ID.
			String message = "team " + " with id" + " not found";
			LOG_RES.logger().error("0005.0037", new Object[] { "emptyValue" });
			throw new BadRequestException(message);
		}
		pipelineCursor.destroy();
		// Returned as the HTTP status of a successful delete, which has no response body.
		return 204;

	}

	/**
	 * Static so other code can reach the access profile converter; the converter factory bean is
	 * looked up on every call.
	 */
	public static Converter getAccessProfileConverter() {

		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.ACCESS_PROFILE);
	}
}
