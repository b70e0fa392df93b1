/*
 * Serves the user REST routes of the gateway: create and authenticate on POST, update on PUT, read
 * one or all on GET, and delete on DELETE. Every handler reads the path id from "$resourceID" on
 * an IData pipeline and maps between pipeline fields and User objects through the USER converter.
 * It persists through UserManager and writes results back onto the same pipeline, usually after
 * clearing it. Group membership lives on Group objects as lists of user ids, so assigning groups
 * means scanning every group and adding or removing the user id. Managers come from the bean
 * container, and the group and user managers are cached in static fields shared by every instance.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Holds no instance state of its own; each handler works only from the pipeline passed in, the
 * bean container and the two static manager caches.
 */
public abstract class AbstractUserResourceHanlder {

	/**
	 * Logger is registered under the UserResourceHandler class; error entries use message codes
	 * such as "0005.0040" with the exception message or user id as arguments.
	 */
	private static PGLoggingResources LOG_RES = new PGLoggingResources(UserResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	/**
	 * Pipeline key under which each returned user's group list is written as an array of id/name
	 * documents.
	 */
	private static final String STR_GROUPS = "groups";

	/**
	 * Filled on the first call to getGroupManager and reused afterwards by every instance.
	 */
	private static GroupManager grpManager = null;
	/**
	 * Filled on the first call to getUserManager; the validate and delete paths do their own
	 * container lookups and do not use this cache.
	 */
	private static UserManager usrManager = null;

	@Paths({
			@Path(value = "/users", operations = @ApiOperation(httpMethod = "POST", authorizations = @Authorization("Basic"), nickname = "createUser", value = "This HTTP request creates an User in API Gateway.", consumes = "application/json", produces = "application/json", params = @Parameter(value = "This parameter describes the request payload of a user that is to be created in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.User", addExamples = true), responses = {
					@ApiResponse(code = 201, message = "This status code indicates that the user has been successfully created in API Gateway.", response = User.class),
					@ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or User is already exists"),
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.") })),
			@Path(value = "/users/authenticate", operations = @ApiOperation(httpMethod = "POST", authorizations = @Authorization("Basic"), nickname = "authorizeUser", value = "This HTTP request authenticates an User in API Gateway.", consumes = "application/json", produces = "application/json", params = @Parameter(value = "This parameter describes the request payload of a user that is to be created in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.User", addExamples = true), responses = {
					@ApiResponse(code = 200, message = "This status code indicates that the user was successfully authenticated.", response = User.class),
					@ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or User is already exists"),
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.") })) })
	public void handlePostRequest(IData pipeline, boolean processGroups) throws Exception {

		// Cursor is destroyed only on the successful creation path; the authenticate and error
		// paths return or throw before reaching the destroy call.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String userID = IDataUtil.getString(pipelineCursor, "$resourceID");

		// On POST a resource id is only valid as "authenticate"; "/users/x" is rejected with
		// MethodNotAllowed and "/users" with no id falls through to creation.
		if (userID != null) {

			if ("authenticate".equals(userID)) {
				// Authentication is delegated entirely and the method returns at once, so no user
				// is converted or created.
				AuthenticateResourceHandler.authenticateUser(pipeline);
				return;
			} else {
				throw new MethodNotAllowedException("");
			}

		}

		Converter userConverter = getUserConverter();
		User user = (User) userConverter.convertToObject(pipelineCursor);
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		// "Everybody" is put first for every new user and caller ids are appended. A payload
		// listing "Everybody" again yields a duplicate, which addUser treats as a no-op.
		List<String> groupIdList = new ArrayList<String>(0);
		groupIdList.add("Everybody");

		String[] groupIds = IDataUtil.getStringArray(pipelineCursor, "groupIds");
		if (groupIds != null) {
			groupIdList.addAll(Arrays.asList(groupIds));
		}

		try {
			// New users are forced active whatever the payload says, and the flag is set before
			// validation and storage.
			user = new User.Builder(user).withActive(true).build();
			// Validation runs before create, so an empty login id, an empty password or a login id
			// already used by another user stops the request with BadRequest.
			validate(user);

			getUserManager().create(user);
			// With processGroups false the group ids are still read but ignored, so the user joins
			// no group, not even "Everybody".
			if (processGroups) {
				updateGroups(groupIdList, user.getId());
			}

			// Clearing the pipeline before writing the stored user makes the response hold only
			// the converted user and not the request fields.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			userConverter.convertToIData(user, pipelineCursor);

		} catch (IllegalArgumentException exception) {
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} catch (BadRequestException e) {
			throw e;
		} catch (Exception exception) {
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			LOG_RES.logger().error("0005.0040", new Object[] { exception.getMessage() }, exception.getCause());
			throw new Exception(exception);
		}
		pipelineCursor.destroy();
	}

	@Path(value = "/users/{userId}", operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"), nickname = "updateUser", value = "This HTTP request updates the property details of the specified user in API Gateway.", consumes = "application/json", produces = "application/json", params = {
			@Parameter(value = "This parameter describes the request payload of a user that is to be updated in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.User", addExamples = true),
			@Parameter(value = "This parameter specifies the ID of a User that is to be updated in API Gateway.", name = "userId", required = true, paramType = "path", dataType = "string") }, responses = {
					@ApiResponse(code = 200, message = "This status code indicates that the user has been successfully created in API Gateway.", response = User.class),
					@ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or User is already exists"),
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.") }))
	public void handlePutRequest(IData pipeline, boolean processGroups) throws Exception {

		IDataCursor userCursor = pipeline.getCursor();
		String userId = IDataUtil.getString(userCursor, "$resourceID");

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		// Target groups: when groupIds is given without "Everybody", "Everybody" is put first. For
		// example, ["g1"] becomes ["Everybody","g1"]. When groupIds is absent the list stays
		// empty, so updateGroups removes the user from every group it belongs to.
		List<String> groupIdList = new ArrayList<String>(0);

		String[] groupIds = IDataUtil.getStringArray(userCursor, "groupIds");

		List<String> incomingGroupIds = new ArrayList<String>();

		if (groupIds != null) {

			incomingGroupIds = Arrays.asList(groupIds);

			if (!incomingGroupIds.contains("Everybody")) {
				groupIdList.add("Everybody");
			}
		}

		groupIdList.addAll(incomingGroupIds);

		User user = null;
		// A missing path id and an unknown id both end in NotFound; with no id the message reads
		// "User with ID null not exists".
		if (userId != null) {
			user = getUserManager().get(userId);
		}
		if (user == null) {
			String message = "User with ID " + userId + " not exists";
			LOG_RES.logger().error("0005.0041", new Object[] { userId });
			throw new NotFoundException(message);
		}

		// These stored values are saved before the payload replaces the user, because the
		// converted body is not relied on for them; they are put back after validation.
		boolean systemDefined = user.isSystemDefined();
		String passwordHandleId = user.getHashedPassword();
		Converter userConverter = getUserConverter();
		user = (User) userConverter.convertToObject(userCursor);

		// The path id overrides any id in the body; validate needs it to skip the user itself in
		// the duplicate-login check.
		user = new User.Builder(user).withId(userId).build();
		// Validation sees the payload password, so an update body must carry a non-empty password
		// even though the stored hash is what gets saved.
		validate(user);
		// Restores the system-defined flag and stored hashed password so a PUT body cannot change
		// them.
		user = new User.Builder(user).withSystemDefined(systemDefined).withHashedPassword(passwordHandleId).build();
		getUserManager().update(user);
		if (processGroups) {
			updateGroups(groupIdList, user.getId());
		}

		// Clears the request fields so the response carries only the updated user, written through
		// the same cursor.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		userConverter.convertToIData(user, userCursor);

		userCursor.destroy();

	}

	@SuppressWarnings("unchecked")
	@Paths({
			@Path(value = "/users", operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"), nickname = "getUsers", value = "This HTTP request retrieves a list of available users in API Gateway.", produces = "application/json", responses = {
					@ApiResponse(code = 200, message = "Retrieves a list of available users in API Gateway.", response = User.class),
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password) or does not have the required  API Gateway Administrator or API Gateway Provider role to retrieve users in API Gateway.") })),
			@Path(value = "/users/{userId}", operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"), nickname = "getUser", value = "This HTTP request retrieves the details of a specified user in API Gateway", produces = "application/json", params = @Parameter(value = "This parameter specifies the ID of a user whose details are to be retrieved in API Gateway.", name = "userId", required = true, paramType = "path", dataType = "string"), responses = {
					@ApiResponse(code = 200, message = "Retrieves the details of the specified application in API Gateway.", response = User.class),
					@ApiResponse(code = 404, message = "This status code indicates that a user with the given ID could not be found in API Gateway."),
					@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to retrieve the details of the specified application in API Gateway.") })) })
	public void handleGetRequest(IData pipeline, boolean processGroup, boolean processTeam) throws Exception {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String userId = IDataUtil.getString(pipelineCursor, "$resourceID");

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		Collection<User> users = new ArrayList<User>();

		// The pipeline is cleared before any lookup; the resource id was read just before, so
		// later code relies on the local userId.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");

		// With an id only that user is returned, as a one-element "users" array; without an id
		// every user is listed.
		if (userId != null) {
			User user = getUserManager().get(userId);
			// An unknown id with processTeam set does not give 404. It returns one entry with
			// loginId set to the requested id plus team data, so team details can be shown for a
			// login that has no user record.
			if (user == null) {
				IData[] userDataArr = new IData[1];
				userDataArr[0] = IDataFactory.create();
				IDataCursor userDataCur = userDataArr[0].getCursor();
				if (processTeam) {

					List<Team> teams = TeamUtils.getTeamsForUserId(userId);
					List<Team> currentUserTeams = new ArrayList<Team>(teams);
					IDataUtil.put(userDataCur, "teamAdmin", false);
					for (Team team : teams) {
						// Here teamAdmin reflects whether the invoking user, from InvokeState,
						// administers any of the requested id's teams; the listing loop below
						// checks the listed user instead.
						if (accessProfileManager.isTeamAdmin(InvokeState.getCurrentUser().getName(), team.getId())) {
							IDataUtil.put(userDataCur, "teamAdmin", true);
							break;
						}
					}

					// Serialization or conversion failures are logged and swallowed, so the entry
					// is still returned with whatever fields were set before the failure.
					try {
						ObjectMapper objectMapper = new ObjectMapper();
						// Callers allowed PUT on "umc" get every team built from all access
						// profiles in "teams", while "currentUserTeams" keeps the requested id's
						// own teams.
						if (AuthFilter.isAuthorizedUser("umc", MethodType.PUT)) {
							List<AccessProfile> accessProfileList = accessProfileManager.getAll();
							teams = new ArrayList<Team>();
							TeamUtils.convertToTeams(teams, accessProfileList);
						}
						String json = objectMapper.writeValueAsString(teams);
						IDataUtil.put(userDataCur, "loginId", userId);

						IDataUtil.put(userDataCur, "teams", CommonUtils.jsonStringToDocument(json));
						IDataUtil.put(userDataCur, "currentUserTeams", CommonUtils.jsonStringToDocument(objectMapper.writeValueAsString(currentUserTeams)));

					} catch (Exception e) {
						LOG_RES.logger().errorStackTrace(e.getMessage(), e);
					}

					IDataUtil.put(pipelineCursor, "users", userDataArr);
					pipelineCursor.destroy();
					return;
				}

				// Without processTeam an unknown id is logged and answered with NotFound.
				String message = "User with ID " + userId + " not exists";
				LOG_RES.logger().error("0005.0041", new Object[] { userId });
				throw new NotFoundException(message);
			}

			users.add(user);
		} else {
			users.addAll(getUserManager().getAll());
		}

		// The array is sized to the collection and filled in iteration order, with i advancing
		// once per user.
		IData[] userDataArr = new IData[users.size()];
		int i = 0;
		for (User user : users) {
			if (LOG_RES.logger().isTraceEnabled()) {
				// Trace output shows the requested id, which is null when all users are listed.
				LOG_RES.logger().traceString("UserResourceHandler.handleGetRequest: id: " + userId);
			}
			userDataArr[i] = IDataFactory.create();
			IDataCursor userDataCur = userDataArr[i].getCursor();
			i++;
			Converter userConverter = getUserConverter();
			userConverter.convertToIData(user, userDataCur);
			// With neither flag set each entry holds only the converter output, with no team or
			// group fields.
			if (!processGroup && !processTeam) {
				// No team or group details requested
				continue;
			}

			// Process team and role related information of the user
			List<Team> teams = TeamUtils.getTeamsForUserId(user.getLoginId());
			// A copy of the user's own teams is kept before "teams" may be replaced by the full
			// list for PUT-authorized callers.
			List<Team> currentUserTeams = new ArrayList<Team>(teams);
			// Team fields, including teamAdmin, are added only when the user belongs to at least
			// one team; otherwise those keys are absent from the entry.
			if (CollectionUtils.neitherNullNorEmpty(teams)) {
				try {
					IDataUtil.put(userDataCur, "teamAdmin", false);
					for (Team team : teams) {
						// Stops at the first team the listed user administers; for example, admin
						// of the second of three teams gives true after two checks.
						if (accessProfileManager.isTeamAdmin(user.getLoginId(), team.getId())) {
							IDataUtil.put(userDataCur, "teamAdmin", true);
							break;
						}
					}
					if (AuthFilter.isAuthorizedUser("umc", MethodType.PUT)) {
						List<AccessProfile> accessProfileList = accessProfileManager.getAll();
						teams = new ArrayList<Team>();
						TeamUtils.convertToTeams(teams, accessProfileList);
					}

					ObjectMapper objectMapper = new ObjectMapper();
					String json = objectMapper.writeValueAsString(teams);

					IDataUtil.put(userDataCur, "teams", CommonUtils.jsonStringToDocument(json));
					IDataUtil.put(userDataCur, "currentUserTeams", CommonUtils.jsonStringToDocument(objectMapper.writeValueAsString(currentUserTeams)));

				} catch (Exception e) {
					LOG_RES.logger().errorStackTrace(e.getMessage(), e);
				}
			}
			// Groups are attached whenever either flag is set, so processTeam alone also returns
			// group data.
			List<Group> groups = getAssignedGroups(user.getId());

			// An empty array is written rather than leaving the key out, so every enriched entry
			// has a "groups" key.
			if (groups == null || groups.isEmpty()) {
				IData[] groupsIdata = new IData[0];
				IDataUtil.put(userDataCur, STR_GROUPS, groupsIdata);
			} else {
				IData[] groupsIdata = new IData[groups.size()];

				int j = 0;
				for (Group group : groups) {
					groupsIdata[j] = IDataFactory.create();
					IDataCursor cursor = groupsIdata[j].getCursor();
					IDataUtil.put(cursor, "id", group.getId());
					IDataUtil.put(cursor, "name", group.getName());
					j++;
				}

				IDataUtil.put(userDataCur, STR_GROUPS, groupsIdata);
			}
		}

		IDataUtil.put(pipelineCursor, "users", userDataArr);
		pipelineCursor.destroy();
	}

	@Path(value = "/users/{userId}", operations = @ApiOperation(httpMethod = "DELETE", authorizations = @Authorization("Basic"), nickname = "deleteUser", value = "This HTTP request deletes the specified application in API Gateway.", produces = "application/json", params = @Parameter(value = "This parameter specifies the ID of an application that is to be deleted in API Gateway.", name = "userId", required = true, paramType = "path", dataType = "string"), responses = {
			@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to delete the specified user in API Gateway."),
			@ApiResponse(code = 204, response = Void.class, message = "This status code indicates that the specified user has been successfully deleted in API Gateway."),
			@ApiResponse(code = 404, message = "This status code indicates that a user with the given ID could not be found in API Gateway.") }))
	public int handleDeleteRequest(IData pipeline) throws Exception {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String userId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// The user manager is fetched from the container here instead of through the cached
		// getter.
		UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");

		if (userId != null) {
			// Existence is checked before the Administrator guard, so an unknown id gives 404 and
			// an existing "Administrator" gives 400.
			if (userManager.get(userId) == null) {
				String message = "User with ID " + userId + " not exists";
				LOG_RES.logger().error("0005.0041", new Object[] { userId });
				throw new NotFoundException(message);
			}
			// The comparison trims the id while the lookup and delete use it as given, so "
			// Administrator " is also refused if such an id is found.
			if ("Administrator".equals(userId.trim())) {
				throw new BadRequestException("Deletion of system defined user not allowed");
			}
			userManager.delete(userId);
		} else {
			// A DELETE with no id is answered with BadRequest; the log gets the literal
			// "emptyValue" in place of an id.
			String message = "userId not found";
			LOG_RES.logger().error("0005.0041", new Object[] { "emptyValue" });
			throw new BadRequestException(message);
		}
		pipelineCursor.destroy();
		// Returns 204 for the caller to use as the response status after a successful delete.
		return 204;
	}

	/**
	 * Looked up from the container on every call; the get loop calls it once per user.
	 */
	protected Converter getUserConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.USER);
	}

	/**
	 * Membership is read before any change so removals are computed against the old state. For
	 * example, assigned [A,B] with new [Everybody,B] adds to Everybody and B (B already holds the
	 * user, so no write) and then removes from A.
	 */
	private void updateGroups(List<String> newGroupIds, String userId) throws Exception {

		List<String> assignedGroupIds = getAssignedGroupIds(userId);

		List<String> userTobeDeletedInGroups = new ArrayList<String>(assignedGroupIds.size());

		for (String groupId : assignedGroupIds) {
			if (!newGroupIds.contains(groupId)) {
				userTobeDeletedInGroups.add(groupId);
			}
		}

		for (String groupId : newGroupIds) {
			addUser(groupId, userId);
		}

		for (String groupId : userTobeDeletedInGroups) {
			removeUser(groupId, userId);
		}
	}

	/**
	 * Unknown group ids are skipped silently, and a group is written only when the user is not
	 * already listed, so repeated ids cost one update.
	 */
	private void addUser(String groupId, String userId) throws Exception {
		Group group = getGroupManager().get(groupId);
		if (group == null) {
			return;
		}
		List<String> groupUserIds = group.getUserIds();

		if (!groupUserIds.contains(userId)) {
			groupUserIds.add(userId);
			group.setUserIds(groupUserIds);
			getGroupManager().update(group);
		}

	}

	/**
	 * Removal works on a copy of the member list and removes the first occurrence of the id;
	 * groups without the user are not written.
	 */
	private void removeUser(String groupId, String userId) throws Exception {
		Group group = getGroupManager().get(groupId);
		if (group == null) {
			return;
		}
		List<String> groupUserIds = group.getUserIds();
		List<String> processedUserIds = new ArrayList<String>(groupUserIds);
		if (groupUserIds.contains(userId)) {
			processedUserIds.remove(userId);
			group.setUserIds(processedUserIds);
			getGroupManager().update(group);
		}

	}

	/**
	 * Membership is found by scanning every group; a null result from getAll gives an empty list,
	 * and groups with a null member list are skipped.
	 */
	private List<Group> getAssignedGroups(String userId) {
		List<Group> groups = getGroupManager().getAll();
		List<Group> assignedGroups = new ArrayList<Group>(0);
		if (groups != null) {
			assignedGroups = new ArrayList<Group>(groups.size());

			for (Group group : groups) {
				List<String> groupUserIds = group.getUserIds();
				if (groupUserIds != null && groupUserIds.contains(userId)) {
					assignedGroups.add(group);
				}
			}
		}

		return assignedGroups;
	}

	/**
	 * Same scan as getAssignedGroups but collects only group ids, which updateGroups compares
	 * against the requested ids.
	 */
	private List<String> getAssignedGroupIds(String userId) {
		List<Group> groups = getGroupManager().getAll();
		List<String> assignedGroups = new ArrayList<String>(0);
		if (groups != null) {
			assignedGroups = new ArrayList<String>(groups.size());

			for (Group group : groups) {
				List<String> groupUserIds = group.getUserIds();
				if (groupUserIds != null && groupUserIds.contains(userId)) {
					assignedGroups.add(group.getId());
				}
			}
		}

		return assignedGroups;
	}

	/**
	 * Lazy lookup; once set, the static reference is reused for the life of the class.
	 */
	private GroupManager getGroupManager() {
		if (grpManager == null) {
			grpManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
		}
		return grpManager;
	}

	/**
	 * Lazy lookup matching getGroupManager, shared by the create, update and get paths.
	 */
	private UserManager getUserManager() {
		if (usrManager == null) {
			usrManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		}
		return usrManager;
	}

	/**
	 * Checks run in a fixed order (login id, then password, then uniqueness), so the first failing
	 * rule sets the error message; blank values count as empty after trimming.
	 */
	private void validate(User user) throws BadRequestException {
		if (user.getLoginId() == null || user.getLoginId().trim().isEmpty()) {
			throw new BadRequestException("Login ID cannot be empty");
		} else if (user.getPassword() == null || user.getPassword().trim().isEmpty()) {
			throw new BadRequestException("Password cannot be empty");
		} else {
			UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
			List<User> allUsers = userManager.getAll();
			for (User usr : allUsers) {
				// Skips the record with the same id so an update does not clash with itself; for a
				// new user every existing record is compared.
				if (!(usr.getId().equals(user.getId()))) {
					// Login ids are compared case-insensitively, so "Admin" clashes with an
					// existing "admin".
					if (user.getLoginId().toLowerCase().equals(usr.getLoginId().toLowerCase())) {
						throw new BadRequestException("User with same login ID already exist");
					}
				}
			}
		}
	}

}
