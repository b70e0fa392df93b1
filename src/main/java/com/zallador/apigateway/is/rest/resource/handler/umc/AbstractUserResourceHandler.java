/*
 * Handles user administration requests that arrive as an IData pipeline. Each public handler reads
 * the target ID from the "$resourceID" key, converts between pipeline fields and User objects with
 * the USER converter, and calls UserManager to create, read, update or delete. Group membership is
 * not stored on the user: each Group holds a list of user IDs, and private helpers rewrite those
 * lists through GroupManager one user at a time. GET can add team data from TeamUtils and
 * AccessProfileManager, serialized with Jackson and turned back into pipeline documents. Most
 * paths clear the pipeline with the pub.flow clearPipeline service before writing the response
 * into it.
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
import com.wm.util.Base64;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All request logic sits here as instance methods; getUserConverter is protected, so it is the
 * natural point to change how users map to and from pipeline fields.
 */
public abstract class AbstractUserResourceHandler {
    /**
     * Shared logger; error calls pass a message code such as "0005.0040" with arguments rather
     * than literal text.
     */
    private static PGLoggingResources LOG_RES = new PGLoggingResources(UserResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    /**
     * Key under which GET writes each user's group documents; it is always present when groups are
     * processed, holding an empty array if the user has none.
     */
    private static final String STR_GROUPS = "groups";
    /**
     * Value of "$path" that switches PUT from a profile update to a password change.
     */
    private static final String STR_CHANGE_PASSWORD = "changePassword";
    /**
     * Pipeline key holding the Base64-encoded password for the password-change mode of PUT.
     */
    private static final String STR_NEW_PASSWORD = "newPassword";

    /**
     * Lazily filled by getGroupManager and null until its first call; static, so every instance
     * shares one reference.
     */
    private static GroupManager grpManager = null;
    /**
     * Lazily filled by getUserManager, in the same way as the group manager field.
     */
    private static UserManager usrManager = null;

    /**
     * Flag key in GET user documents; it starts as false and is set to true once an admin match is
     * found among the relevant teams.
     */
    private static final String STR_TEAM_ADMIN = "teamAdmin";
   

    /**
     * Serves POST /users to create a user and POST /users/authenticate to authenticate one. Any
     * other resource ID under /users is rejected with MethodNotAllowedException.
     */
    @Paths({
        @Path(value = "/users",
                operations = @ApiOperation(
                        httpMethod = "POST",
                        authorizations = @Authorization("Basic"),
                        nickname = "createUser",
                        value = "This HTTP request creates an User in API Gateway.",
                        consumes = "application/json",
                        produces = "application/json",
                        params = @Parameter(
                                value = "This parameter describes the request payload of a user that "
                                        + "is to be created in API Gateway.",
                                name = "body",
                                required = true,
                                paramType = "body",
                                dataType = "com.zallador.apigateway.api.model.umc.User",
                                addExamples = true),
                        responses = {
                            @ApiResponse(
                                    code = 201, message = "This status code indicates that the user has been "
                                    + "successfully created in API Gateway.", response = User.class),
                            @ApiResponse(
                                    code = 400, message = "This status code indicates that the request payload"
                                    + " is not correct or User is already exists"),
                            @ApiResponse(
                                    code = 401, message = "This status code indicates that authorization has been "
                                    + "refused for this HTTP request. "
                                    + "This is possibly because, the user has not specified the required "
                                    + "credentials (username and password), or has specified invalid "
                                    + "credentials.")
                        }
                )
        ),
        @Path(value = "/users/authenticate",
                operations = @ApiOperation(
                        httpMethod = "POST",
                        authorizations = @Authorization("Basic"),
                        nickname = "authorizeUser",
                        value = "This HTTP request authenticates an User in API Gateway.",
                        consumes = "application/json",
                        produces = "application/json",
                        params = @Parameter(
                                value = "This parameter describes the request payload of a user that "
                                        + "is to be created in API Gateway.",
                                name = "body",
                                required = true,
                                paramType = "body",
                                dataType = "com.zallador.apigateway.api.model.umc.User",
                                addExamples = true),
                        responses = {
                            @ApiResponse(
                                    code = 200, message = "This status code indicates that the user "
                                    + "was successfully authenticated.", response = User.class),
                            @ApiResponse(
                                    code = 400, message = "This status code indicates that the request payload"
                                    + " is not correct or User is already exists"),
                            @ApiResponse(
                                    code = 401, message = "This status code indicates that authorization has been "
                                    + "refused for this HTTP request. "
                                    + "This is possibly because, the user has not specified the required "
                                    + "credentials (username and password), or has specified invalid "
                                    + "credentials.")
                        }
                )
        )
    })
    public void handlePostRequest(IData pipeline, boolean processGroups) throws Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();
        String userID = IDataUtil.getString(pipelineCursor, "$resourceID");
        // A resource ID means the POST went to /users/{x}. Only x = "authenticate" is accepted,
        // and that case hands the whole pipeline to AuthenticateResourceHandler and returns
        // without touching the cursor.
        if (null != userID) {
            if ("authenticate".equals(userID)) {
                AuthenticateResourceHandler.authenticateUser(pipeline);
                return;
            } else 
                throw new MethodNotAllowedException("");
        }

        // The request body fields still sit on the pipeline at this point, so the converter builds
        // the User from the same cursor.
        Converter userConverter = getUserConverter();
        User user = (User) userConverter.convertToObject(pipelineCursor);
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
	        .getInstance()
	        .getBean("serviceManager");
        
        // The target group set always includes "Everybody" plus any "groupIds" sent. Being a
        // HashSet, it drops repeats: ["dev","dev"] gives {"Everybody","dev"}.
        Set<String> groupIdList = new HashSet<String>();
        groupIdList.add("Everybody");
        String[] groupIds = IDataUtil.getStringArray(pipelineCursor, "groupIds");
        if (groupIds != null) {
			groupIdList.addAll(Arrays.asList(groupIds));
        }
        try {
	        // New users are forced active whatever the payload says, and this happens before
	        // validation and storage.
	        user = new User.Builder(user).withActive(true).build();
	        // Validation must come before create so an empty login ID, empty password or duplicate
	        // login ID never reaches the store.
	        validate(user);
	        getUserManager().create(user);
	        List<String> groupsOfUser = getAssignedGroupIds(userID);
	        // Group memberships are rewritten only when the caller asks for it, or when the lookup
	        // finds no group holding the ID. Otherwise existing memberships stay as they are.
	        if (processGroups || CollectionUtils.eitherNullOrEmpty(groupsOfUser)) {
	        	updateGroups(groupIdList, user.getId());
	        }
	        
	        //clearPipeline
	        serviceManager.doInvoke("pub.flow","clearPipeline", pipeline);	     
	        // The pipeline was just emptied, so the response holds only the stored user's
	        // converted fields.
	        userConverter.convertToIData(user, pipelineCursor);		
        }  catch (IllegalArgumentException exception) {
        	 serviceManager.doInvoke("pub.flow","clearPipeline", pipeline);
        	 LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()},exception.getCause());
        	 throw new BadRequestException(exception);
        }catch (BadRequestException e) {
        	throw e;
        }  catch (Exception exception) {
        	 serviceManager.doInvoke("pub.flow","clearPipeline", pipeline);
        	 LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()},exception.getCause());
        	 throw new Exception(exception);
        }

        // The cursor is released only on the success path; every exception path leaves before this
        // line.
        pipelineCursor.destroy();
    }

    /**
     * Serves PUT /users/{userId} in two modes chosen by "$path". With "changePassword" only the
     * password changes; otherwise the profile is replaced from the body and group memberships may
     * be rewritten.
     */
    @Path(value = "/users/{userId}",
            operations = @ApiOperation(
                    httpMethod = "PUT",
                    authorizations = @Authorization("Basic"),
                    nickname = "updateUser",
                    value = "This HTTP request updates the property details of the specified "
                            + "user in API Gateway.",
                    consumes = "application/json",
                    produces = "application/json",
                    params = {
                        @Parameter(
                                value = "This parameter describes the request payload of a user "
                                        + "that is to be updated in API Gateway.",
                                name = "body",
                                required = true,
                                paramType = "body",
                                dataType = "com.zallador.apigateway.api.model.umc.User",
                                addExamples = true),
                        @Parameter(
                                value = "This parameter specifies the ID of a User that is to "
                                        + "be updated in API Gateway.",
                                name = "userId",
                                required = true,
                                paramType = "path",
                                dataType = "string")
                    },
                    responses = {
                        @ApiResponse(
                                code = 200, message = "This status code indicates that the user has "
                                + "been successfully created in API Gateway.", response = User.class),
                        @ApiResponse(
                                code = 400, message = "This status code indicates that the request "
                                + "payload is not correct or User is already exists"),
                        @ApiResponse(
                                code = 401, message = "This status code indicates that authorization "
                                + "has been refused for this HTTP request. This is possibly because, "
                                + "the user has not specified the required credentials (username and "
                                + "password), or has specified invalid credentials.")
                    }
            )
    )
    //PUT
    public void handlePutRequest(IData pipeline, boolean processGroups) throws Exception {
        IDataCursor userCursor = pipeline.getCursor();
        String userId = IDataUtil.getString(userCursor, "$resourceID");
        String subResource = IDataUtil.getString(userCursor, "$path");
        String newPassword = IDataUtil.getString(userCursor, STR_NEW_PASSWORD);
        // This is built the same way as in POST: "Everybody" plus the requested group IDs, without
        // duplicates.
        Set<String> groupIdList = new HashSet<String>();
        groupIdList.add("Everybody");
        String[] groupIds = IDataUtil.getStringArray(userCursor, "groupIds");
        if (groupIds != null) {
			groupIdList.addAll(Arrays.asList(groupIds));
        }
        
        User user = null;
        // Without a resource ID the user stays null, so the request falls through to the not-found
        // error below.
        if (userId != null) {
            user = getUserManager().get(userId);
        }

        if (user == null) {
        	 String message = "User with ID "+userId +" not exists";
             LOG_RES.logger().error("0005.0041", new Object[] {userId});
        	 throw new NotFoundException(message);
        }

        // In password mode a missing or blank new password is rejected before any state is read or
        // changed; "   " counts as empty.
        if (STR_CHANGE_PASSWORD.equals(subResource) 
        		&& (newPassword == null || newPassword.trim().isEmpty())) {
        	throw new BadRequestException("New Password cannot be empty");
        }

        // These stored values are captured before the variable is replaced by the user built from
        // the payload, so they can be restored onto it afterwards.
        boolean systemDefined = user.isSystemDefined();
        String passwordHandleId = user.getHashedPassword();
        String loginId = user.getLoginId();
        Converter userConverter = getUserConverter();
        ISServiceManager serviceManager = null;

        // This is profile-update mode: any "$path" other than "changePassword", including none,
        // lands here.
        if (!STR_CHANGE_PASSWORD.equals(subResource)) {
        	 user = (User) userConverter.convertToObject(userCursor);

	        // The login ID cannot change. A payload without a login ID also fails here, because
	        // the stored non-null ID never equals null.
	        if (!loginId.equals(user.getLoginId())) {
	        	String message = "Changing LoginId while updating user not allowed";
	        	throw new BadRequestException(message);        	
	        }
        
	        // The path ID overrides any ID in the body. It is set before validate so the
	        // duplicate-login check skips the user's own record.
	        user = new User.Builder(user)
	            .withId(userId)
	            .build();
	        validate(user);
	        // The system-defined flag and stored hashed password are restored after validation.
	        // Validate still demands a non-empty password in the payload, but the stored hash is
	        // what goes to the update.
	        user = new User.Builder(user)
	            .withSystemDefined(systemDefined)
	            .withHashedPassword(passwordHandleId)
	            .build();
	        getUserManager().update(user);
	        List<String> groupsOfUser = getAssignedGroupIds(userId);
	        // Same membership rule as in POST: rewrite when asked, or when the lookup finds the
	        // user in no group.
	        if (processGroups || CollectionUtils.eitherNullOrEmpty(groupsOfUser)) {
		        updateGroups(groupIdList, user.getId());
	        }
	        
	        //clearPipeline
	        serviceManager = (ISServiceManager) BeanConfigUtil
		        .getInstance()
		        .getBean("serviceManager");
	        serviceManager.doInvoke("pub.flow","clearPipeline", pipeline);
	        userConverter.convertToIData(user, userCursor);		
	        userCursor.destroy();
	        return;
        }

        // Password mode: the value arrives Base64-encoded and is decoded as UTF-8 before being set
        // on the user.
        newPassword = Base64.decode(newPassword, "UTF-8");
        // The builder starts from the stored user, so only the password changes; systemDefined is
        // re-applied explicitly.
        user = new User.Builder(user)
            .withSystemDefined(systemDefined)
            .withPassword(newPassword)
            .build();
        // Unlike profile mode, this uses the four-argument update overload, and the group
        // memberships are left untouched.
        getUserManager().update(user, false, true, false);

        userCursor.destroy();
    }

    /**
     * Serves GET /users, which lists all users, and GET /users/{userId}. The result is an array
     * under "users". processGroup and processTeam decide whether group and team data are added to
     * each entry.
     */
    @Paths({
        @Path(value = "/users",
                operations = @ApiOperation(
                        httpMethod = "GET",
                        authorizations = @Authorization("Basic"),
                        nickname = "getUsers",
                        value = "This HTTP request retrieves a list of available users in API Gateway.",
                        produces = "application/json",
                        responses = {
                            @ApiResponse(
                                    code = 200, message = "Retrieves a list of available users in API Gateway.",
                                    response = User.class),
                            @ApiResponse(
                                    code = 401, message = "This status code indicates that authorization "
                                    + "has been refused for this HTTP request. This is possibly because, "
                                    + "the user has not specified the required credentials (username and "
                                    + "password) or does not have the required "
                                    + " API Gateway Administrator or API Gateway Provider role to retrieve "
                                    + "users in API Gateway.")
                        }
                )
        ),
        @Path(value = "/users/{userId}",
                operations = @ApiOperation(
                httpMethod = "GET",
                authorizations = @Authorization("Basic"),
                nickname = "getUser",
                value = "This HTTP request retrieves the details of a specified user in API Gateway",
                produces = "application/json",
                params = @Parameter(
                        value = "This parameter specifies the ID of a user whose details are to be retrieved in API Gateway.",
                        name = "userId",
                        required = true,
                        paramType = "path",
                        dataType = "string"),
                responses = {
                    @ApiResponse(
                            code = 200, message = "Retrieves the details of the specified application in API Gateway.",
                            response = User.class),
                    @ApiResponse(
                            code = 404, message = "This status code indicates that a user with the given ID "
                            + "could not be found in API Gateway."),
                    @ApiResponse(
                            code = 401, message = "This status code indicates that authorization has been "
                            + "refused for this HTTP request. This is possibly because, the user has not "
                            + "specified the required credentials (username and password), or has "
                            + "specified invalid credentials, or the user is not authenticated as an API "
                            + "Gateway Administrator or API Gateway Provider to retrieve the details of "
                            + "the specified application in API Gateway.")
                })
        )
    })
    public void handleGetRequest(IData pipeline, boolean processGroup, boolean processTeam) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The ID must be read before the clear below, which empties the pipeline.
        String userId = IDataUtil.getString(pipelineCursor, "$resourceID");
        ISServiceManager serviceManager =
        	(ISServiceManager) BeanConfigUtil
	        .getInstance()
	        .getBean("serviceManager");
        Collection<User> users = new ArrayList<User>();

        // Every later write goes into the emptied pipeline, so the response holds only the "users"
        // array.
        serviceManager.doInvoke("pub.flow","clearPipeline", pipeline);
		AccessProfileManager accessProfileManager = (AccessProfileManager) 
        		BeanConfigUtil.getInstance().getBean("accessProfileManager");


        // A single-user request that finds no stored user still gets a response when teams are
        // requested. That response is a one-element array carrying only the login ID and team
        // data; otherwise it is a 404.
        if (userId != null) {
        	User userInstance = getUserManager().get(userId);
        	/* 
        	 * Unknown user: when teams are requested, return only the login ID and team information
        	 */
        	if (userInstance == null) {
        		IData[] userDataArr = new IData[1];
	            userDataArr[0] = IDataFactory.create();
	            IDataCursor userDataCur = userDataArr[0].getCursor();
	     
	            if (processTeam) {
					// Teams are found by the requested ID. The copy keeps that user's own teams as
					// currentUserTeams, because the teams variable may be replaced below.
					List<Team> teams = TeamUtils.getTeamsForUserId(userId);
		        	List<Team> currentUserTeams = new ArrayList<Team>(teams);
		        	// teamAdmin here reflects whether the calling user, not the requested ID,
		        	// administers any of those teams. The loop stops at the first match.
		        	IDataUtil.put(userDataCur, STR_TEAM_ADMIN, false);
		        	for (Team team : teams) {
						if (accessProfileManager.isTeamAdmin(
								InvokeState.getCurrentUser().getName(), team.getId())) {
			            	IDataUtil.put(userDataCur, STR_TEAM_ADMIN, true);
							break;
						}
					}
		        	try {
		        		
		    		    ObjectMapper objectMapper = new ObjectMapper();
		    		    // Callers allowed PUT on "umc" get "teams" replaced by the teams built
		    		    // from every access profile. Other callers see only the requested ID's
		    		    // teams. currentUserTeams keeps the requested ID's own teams either way.
		    		    if(AuthFilter.isAuthorizedUser("umc", MethodType.PUT)){
		    				List<AccessProfile> accessProfileList = accessProfileManager.getAll();
		    				teams = new ArrayList<Team>();
		    				TeamUtils.convertToTeams(teams, accessProfileList);
		    			}
						String json = objectMapper.writeValueAsString(teams);
						// No stored user exists, so the requested ID itself becomes the loginId
						// field.
						IDataUtil.put(userDataCur,"loginId", userId);
		        		IDataUtil.put(userDataCur, "teams", CommonUtils.jsonStringToDocument(json));
		        		IDataUtil.put(userDataCur,"currentUserTeams", 
		        				CommonUtils.jsonStringToDocument(objectMapper.writeValueAsString(currentUserTeams)));
		        	} catch (Exception e) {
		        		LOG_RES.logger().errorStackTrace(e.getMessage(), e);
		        	}
		            IDataUtil.put(pipelineCursor, "users", userDataArr);
		            pipelineCursor.destroy();
       		        return;	        	   
	            }	            
	            String message = "User with ID "+userId +" not exists";
	            LOG_RES.logger().error("0005.0041", new Object[] {userId});
	            throw new NotFoundException(message);
        	}
            // With an ID, the list holds just the found user; without one, it holds every stored
            // user.
            users.add(userInstance);
        } else {        
            users.addAll(getUserManager().getAll());
        }
        // The array is sized to the user count, and i fills it in iteration order.
        IData[] userDataArr = new IData[users.size()];
	    int i = 0;
	    for (User usr : users) {
	    	if (LOG_RES.logger().isTraceEnabled())
                LOG_RES.logger().traceString("UserResourceHandler.handleGetRequest: id: " + userId);
	    	userDataArr[i] = IDataFactory.create();
	    	IDataCursor userDataCur = userDataArr[i].getCursor();
	    	i++;
	    	Converter userConverter = getUserConverter();
	    	userConverter.convertToIData(usr, userDataCur);
	    	// With both flags false, each entry carries only the converted user fields, with no
	    	// teams, teamAdmin or groups keys.
	    	if (!processGroup && !processTeam) {
	    		continue;
	    	}
	    	// Teams are looked up by the user's login ID, while the group lookup below uses the
	    	// user's ID.
	    	List<Team> teams = TeamUtils.getTeamsForUserId(usr.getLoginId());
	    	List<Team> currentUserTeams = new ArrayList<Team>(teams);					    	
	    	// Team keys are added only when the user belongs to at least one team. Here teamAdmin
	    	// is judged for the listed user, unlike the unknown-user path above.
	    	if (CollectionUtils.neitherNullNorEmpty(teams)) {
	        	try {
	        		IDataUtil.put(userDataCur, STR_TEAM_ADMIN, false);
	        		for (Team team : teams) {
	        			if (accessProfileManager.isTeamAdmin(
	        					usr.getLoginId(), team.getId())) {
	        				IDataUtil.put(userDataCur, STR_TEAM_ADMIN, true);
	        				break;
	        			}
	        		}
	        		// The same rule as above applies: callers allowed PUT on "umc" see the full
	        		// team list built from every access profile.
	        		if(AuthFilter.isAuthorizedUser("umc", MethodType.PUT)){
	        			List<AccessProfile> accessProfileList = accessProfileManager.getAll();
	        			teams = new ArrayList<Team>();
	        			TeamUtils.convertToTeams(teams, accessProfileList);
	        		}
	        		ObjectMapper objectMapper = new ObjectMapper();
	        		String json = objectMapper.writeValueAsString(teams);
	        		IDataUtil.put(userDataCur, "teams", CommonUtils.jsonStringToDocument(json));
	        		IDataUtil.put(userDataCur, "currentUserTeams", 
	        				CommonUtils.jsonStringToDocument(objectMapper.writeValueAsString(currentUserTeams)));
	        	} catch (Exception e) {
	        		LOG_RES.logger().errorStackTrace(e.getMessage(), e);
	        	}
	    	}
	        // Groups are added whenever either flag is set, so processTeam alone also yields a
	        // groups key.
	        List<Group> groups = getAssignedGroups(usr.getId());	        
	        if (groups != null && ! groups.isEmpty()) {
	        	// Each group is reduced to id, name and description; its member list is not
	        	// exposed.
	        	IData[] groupsIdata = new IData[groups.size()];
	        	int j = 0;
	        	for ( Group grp : groups) {
	        		groupsIdata[j] = IDataFactory.create();
	        		IDataCursor cursor = groupsIdata[j].getCursor();
	        		IDataUtil.put(cursor, "id", grp.getId());
	        		IDataUtil.put(cursor, "name", grp.getName());
	        		IDataUtil.put(cursor, "description", grp.getDescription());
	        		j++;
	        	}
	        	IDataUtil.put(userDataCur, STR_GROUPS, groupsIdata);
	        } else {
	        	IData[] groupsIdata = new IData[0];
	        	IDataUtil.put(userDataCur, STR_GROUPS, groupsIdata);
	        }
        }
	    IDataUtil.put(pipelineCursor, "users", userDataArr);
	    pipelineCursor.destroy();
    }

    /**
     * Serves DELETE /users/{userId} and returns status 204 on success. It throws 404 for an
     * unknown ID, and 400 for a missing ID or the "Administrator" user.
     */
    @Path(value = "/users/{userId}",
            operations = @ApiOperation(
                    httpMethod = "DELETE",
                    authorizations = @Authorization("Basic"),
                    nickname = "deleteUser",
                    value = "This HTTP request deletes the specified application in API Gateway.",
                    produces = "application/json",
                    params = @Parameter(
                            value = "This parameter specifies the ID of an application that is "
                                    + "to be deleted in API Gateway.",
                            name = "userId",
                            required = true,
                            paramType = "path",
                            dataType = "string"),
                    responses = {
                        @ApiResponse(
                                code = 401,
                                message = "This status code indicates that authorization has been "
                                + "refused for this HTTP request. This is possibly because, the user "
                                + "has not specified the required credentials (username and password), "
                                + "or has specified invalid credentials, or the user is not "
                                + "authenticated as an API Gateway Administrator or API Gateway Provider "
                                + "to delete the specified user in API Gateway."),
                        @ApiResponse(
                                code = 204,
                                response = Void.class,
                                message = "This status code indicates that the specified user"
                                + " has been successfully deleted in API Gateway."),
                        @ApiResponse(
                                code = 404,
                                message = "This status code indicates that a user with "
                                + "the given ID could not be found in API Gateway.")
                    }
            )
    )
    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String userId = IDataUtil.getString(pipelineCursor, "$resourceID");
        // The manager is fetched from the bean registry directly rather than through the cached
        // getter.
        UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
        if (userId != null) {
            // The existence check runs first, so an unknown ID yields 404 before the Administrator
            // rule is looked at.
            if (userManager.get(userId) == null) {
                LOG_RES.logger().error("0005.0041", new Object[] {userId});
                throw new NotFoundException("User with ID " + userId + " not exists");
            }
            // The comparison trims the ID, so surrounding whitespace does not get past this rule.
            if ("Administrator".equals(userId.trim())) {
            	throw new BadRequestException("Deletion of system defined user not allowed");
            }

            // Memberships are removed before the user is deleted, so no group is left listing the
            // deleted ID.
            removeUserIdFromGroups(userId);
            userManager.delete(userId);            
            pipelineCursor.destroy();
            return 204;
        } else {
        	String message = "userId not found";
            LOG_RES.logger().error("0005.0041", new Object[] {"emptyValue"});
        	throw new BadRequestException(message);
        }

    }

    /**
     * Scans every group; removeUser updates only the groups that actually contain the ID.
     */
    private void removeUserIdFromGroups(String userId) throws Exception {
        for (Group group : getGroupManager().getAll()) {
            removeUser(group, userId);
        }
    }

    /**
     * Looked up from the bean registry on every call, with no caching, and used both to read users
     * from the pipeline and to write them back.
     */
    protected Converter getUserConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.USER);
    }

    /**
     * Moves a user's memberships to exactly newGroupIds. For current {Everybody,A,B} and new
     * {Everybody,C}, it adds the user to Everybody (no change) and C, then removes the user from A
     * and B. The removal list is computed before any adds.
     */
    private void updateGroups(Set<String> newGroupIds, String userId) throws Exception {
		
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
     * Unknown group IDs are skipped silently. A write happens only when the user is not already a
     * member, so repeated calls cause no duplicates and no extra updates.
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
     * Looks the group up by ID; a missing group reaches the null check of the overload and is
     * ignored.
     */
    private void removeUser(String groupId, String userId) throws Exception {
        removeUser(getGroupManager().get(groupId), userId);
    }

    /**
     * The member list is copied before removing, so the group's own list is not modified until
     * setUserIds. remove(Object) drops only the first match, and nothing is written unless the
     * user was a member.
     */
    private void removeUser(Group group, String userId) throws Exception {
        if (group == null) {
            return;
        }
        List<String> groupUserIds = group.getUserIds();
        ArrayList<String> processedUserIds = new ArrayList<String>(groupUserIds);
        if (groupUserIds.contains(userId)) {
            processedUserIds.remove(userId);

            group.setUserIds(processedUserIds);
            getGroupManager().update(group);
        }
    }

    /**
     * Returns the groups whose member list contains the ID. A null group list gives an empty list,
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
     * Same scan as getAssignedGroups, but it returns only the group IDs; updateGroups uses it to
     * work out which groups to leave.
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
     * The first call fetches the "groupManager" bean and stores it; later calls reuse the stored
     * reference.
     */
    private static GroupManager getGroupManager() {
        if (grpManager == null) {
            grpManager = (GroupManager) BeanConfigUtil
	            .getInstance()
	            .getBean("groupManager");
        }
        return grpManager;
    }

    /**
     * Same lazy lookup as getGroupManager, for the "userManager" bean.
     */
    private static UserManager getUserManager() {
        if (usrManager == null) {
            usrManager = (UserManager) BeanConfigUtil
	            .getInstance()
	            .getBean("userManager");
        }
        return usrManager;
    }

    /**
     * Requires a non-blank login ID and password, and a login ID that no other user holds. The
     * match is exact and case-sensitive, and records with the same ID are skipped, so updating a
     * user does not clash with itself.
     */
    private void validate(User user) throws BadRequestException {
		if (user.getLoginId() == null || user.getLoginId().trim().isEmpty()) {
    		throw new BadRequestException("Login ID cannot be empty");
    	}
    	if (user.getPassword() == null || user.getPassword().trim().isEmpty()) {
    		throw new BadRequestException("Password cannot be empty");
    	}
    	UserManager userManager = (UserManager)
		        BeanConfigUtil
			        .getInstance()
			        .getBean("userManager");
		List<User> allUsers = userManager.getAll();
    	for (User usr : allUsers) {
    		if (usr.getId().equals(user.getId())) {
    			continue;
    		}
    		if (user.getLoginId().equals(usr.getLoginId())) {    			
    			throw new BadRequestException("User with same login ID already exist");
    		}
    	}
	}
	

}
