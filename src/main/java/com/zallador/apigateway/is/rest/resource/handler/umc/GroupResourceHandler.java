/*
 * Serves the REST group endpoints by reading the request's resource ID from the webMethods
 * pipeline, delegating storage to the GroupManager bean, and turning Group objects to and from
 * pipeline data through the converter for ResourceType.GROUP. POST and PUT both convert the
 * request payload into a Group and run the shared validate step. They then persist the group,
 * clear the pipeline and write the resulting Group back as the response. GET returns one group or
 * all groups as an array under "groups". DELETE first strips the group's ID from each access
 * profile that lists it, then deletes the group; the group with ID "Everybody" is refused by PUT,
 * DELETE and validate.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.GroupManager;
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
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ResourceHandler class for Groups.
 * Provides operations related to CRUD functionality.
 */
public class GroupResourceHandler implements IResourceHandler {

    /**
     * Logger bound to this class under the administration facility and shared by every handler
     * method for error and trace output.
     */
    private static PGLoggingResources LOG_RES = new PGLoggingResources(GroupResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	@Path(
        value = "/groups",
        operations = @ApiOperation(
            httpMethod = "POST",
            authorizations = {@Authorization("Basic")},
            nickname = "createGroup",
            value = "This HTTP request creates a Group in API Gateway.",
            consumes = "application/json",
            produces = "application/json",
            params = {
                @Parameter(
                    value = "This parameter describes the request payload of a group that is to be created in API Gateway.",
                    name = "body",
                    required = true,
                    paramType = "body",
                    dataType = "com.zallador.apigateway.api.model.umc.Group",
                addExamples = true)
            },
            responses = {
            	@ApiResponse(code = 201, message = "This status code indicates that the group has been successfully created in API Gateway.", response = Group.class),
                @ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or Group is already exists"),
                @ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.")
            }
        )
    )
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();

		// "$resourceID" carries the ID from the request path when one was given; POST only creates
		// through the collection path, so any ID here ends the request as method not allowed
		// before the payload is read.
		String groupID = IDataUtil.getString(pipelineCursor, "$resourceID");

        if(groupID != null) {
            throw new MethodNotAllowedException("");
        }
		
		Converter groupConverter = getGroupConverter();

		// converts the IData to Group
		Group group = (Group) groupConverter.convertToObject(pipelineCursor);

		//validate the group request payload
		validate(group);

		// Beans are looked up from BeanConfigUtil on each request rather than held in fields, and
		// the same lookup pattern is repeated by every handler below.
		GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		try {
            // The order matters: the group is stored first, the pipeline is cleared only after
            // that succeeds, and convertToIData then writes the group into the emptied pipeline as
            // the response body.
            groupManager.create(group);
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

			// converts the Group to IData for WEB response
			groupConverter.convertToIData(group, pipelineCursor);
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException raised during creation or conversion is reported as a
            // 400: the pipeline is cleared as on success, the failure is logged with its message,
            // and the exception is wrapped in BadRequestException.
            serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            LOG_RES.logger().error("0005.0038", new Object[]{exception.getMessage()}, exception.getCause());
            throw new BadRequestException(exception);
        } catch (BadRequestException exception) {
            // A BadRequestException thrown inside the try is rethrown as is, so the generic catch
            // below does not wrap it into a plain Exception and lose its bad-request meaning.
            throw exception;
        } catch (Exception exception) {
			// Any other failure is logged the same way as the illegal-argument case and rethrown
			// wrapped in a plain Exception.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
            LOG_RES.logger().error("0005.0038", new Object[]{exception.getMessage()}, exception.getCause());
			throw new Exception(exception);
		}
		pipelineCursor.destroy();
	}
	
	
	@Path(
        value = "/groups/{groupId}",
        operations = @ApiOperation(
            httpMethod = "PUT",
            authorizations = {@Authorization("Basic")},
            nickname = "updateGroup",
            value = "This HTTP request updates the property details of the specified group in API Gateway.",
            consumes = "application/json",
            produces = "application/json",
            params = {
                @Parameter(value = "This parameter describes the request payload of a group that is to be updated in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.Group", addExamples = true),
                @Parameter(value = "This parameter specifies the ID of a Group that is to be updated in API Gateway.", name = "groupId", required = true, paramType = "path", dataType = "string")
            },
            responses = {
                @ApiResponse(code = 200, message = "This status code indicates that the group has been successfully created in API Gateway.", response = Group.class),
                @ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or Group is already exists"),
                @ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.")
            }
        )
    )
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor groupCursor = pipeline.getCursor();
		String groupId = IDataUtil.getString(groupCursor, "$resourceID");
		GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
	
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        Group group = null;
        boolean systemDefined = false;
        String oldName = ""; 
		// With no ID the group stays null and the request ends as not found; for example, a PUT
		// without an ID fails with the message "Group with ID null not exists".
		if (groupId != null) {
			group = groupManager.get(groupId);
        }
        
		if (group == null) {
			String message = "Group with ID " + groupId + " not exists";
            LOG_RES.logger().error("0005.0039", new Object[]{groupId});
			throw new NotFoundException(message);
        }
        // The "Everybody" group is refused before the payload is even converted, so no request
        // body is parsed for it.
        if(group.getId().equals("Everybody")){
            throw new BadRequestException("Everybody group cannot be updated.");
        }
        // The stored name and system-defined flag are saved here because the group variable is
        // replaced by the payload on the next steps.
        oldName = group.getName();
        systemDefined = group.isSystemDefined();

        Converter groupConverter = getGroupConverter();

        // converts the IData to Group
        group = (Group) groupConverter.convertToObject(groupCursor);
        group.setId(groupId);
        group.setSystemDefined(systemDefined);
        group.setName(oldName);

        //validate the group request payload
		validate(group);
		
		// update call
		groupManager.update(group);
        // The pipeline is cleared only after the update succeeds, then the updated group is
        // written back into it as the response.
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		// converts the Group to IData for WEB response
		groupConverter.convertToIData(group, groupCursor);

		groupCursor.destroy();
	}

	
	@Paths({
	    	@Path(
	        value = "/groups",
	        operations = @ApiOperation(
	            httpMethod = "GET",
	            authorizations = {
	                @Authorization("Basic")
	            },
	            nickname = "getGroups",
	            value = "This HTTP request retrieves a list of available groups in API Gateway.",
	            produces = "application/json",
	            responses = {
	                @ApiResponse(code = 200, message = "Retrieves a list of available groups in API Gateway.", response = Group.class),
	                @ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password) or does not have the required  API Gateway Administrator or API Gateway Provider role to retrieve groups in API Gateway.")
	            }
	        )
	    ),
		@Path(
            value = "/groups/{groupId}",
            operations = @ApiOperation(
                httpMethod = "GET",
                authorizations = {
                    @Authorization("Basic")
                },
                nickname = "getGroup",
                value = "This HTTP request retrieves the details of a specified group in API Gateway",
                produces = "application/json",
                params = {
                    @Parameter(value = "This parameter specifies the ID of a group whose details are to be retrieved in API Gateway.", name = "groupId", required = true, paramType = "path", dataType = "string")
                },
                responses = {
                    @ApiResponse(code = 200, message = "Retrieves the details of the specified application in API Gateway.", response = Group.class),
                    @ApiResponse(code = 404, message = "This status code indicates that a group with the given ID could not be found in API Gateway."),
                    @ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to retrieve the details of the specified application in API Gateway.")
                }
            )
        )
    })
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String groupId = IDataUtil.getString(pipelineCursor, "$resourceID");
		GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		
		// Holds either the single requested group or every group, so both GET paths share the
		// conversion loop below.
		Collection<Group> groups = new ArrayList<Group>();
		if (groupId != null) {
			Group group = groupManager.get(groupId);
			if (group == null) {
				String message = "Group with ID " + groupId + " not exists";
				LOG_RES.logger().error("0005.0039", new Object[]{groupId});
				throw new NotFoundException(message);
			}
			groups.add(group);
		} else {
			groups.addAll(groupManager.getAll());
        }

		// The array is sized before the loop and i tracks the next free slot; with three groups,
		// slots 0, 1 and 2 are filled in iteration order.
		IData[] groupDataArr = new IData[groups.size()];
		int i = 0;
		// The request fields are removed before the response is built, so the pipeline ends up
		// holding just what is put into it below.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		for (Group group : groups) {
            if (LOG_RES.logger().isTraceEnabled()) {
			    // The trace line logs the requested ID, which is null on every iteration when all
			    // groups are being listed.
			    LOG_RES.logger().traceString("GroupResourceHandler.handleGetRequest: id: " + groupId);
            }
			groupDataArr[i] = IDataFactory.create();
			IDataCursor groupDataCur = groupDataArr[i++].getCursor();

			Converter groupConverter = getGroupConverter();

			groupConverter.convertToIData(group, groupDataCur);
		}

		// Even a single-group GET returns an array, of length one, under "groups".
		IDataUtil.put(pipelineCursor, "groups", groupDataArr);
		pipelineCursor.destroy();
	}

	@Path(
        value = "/groups/{groupId}",
        operations = @ApiOperation(
            httpMethod = "DELETE",
            authorizations = {@Authorization("Basic")},
            nickname = "deleteGroup",
            value = "This HTTP request deletes the specified application in API Gateway.",
            produces = "application/json",
            params = {
                @Parameter(value = "This parameter specifies the ID of an application that is to be deleted in API Gateway.", name = "groupId", required = true, paramType = "path", dataType = "string")
            },
            responses = {
                @ApiResponse(
                    code = 401,
                    message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to delete the specified group in API Gateway."
                ),
                @ApiResponse(
                    code = 204,
                    response = Void.class,
                    message = "This status code indicates that the specified group has been successfully deleted in API Gateway."
                ),
                @ApiResponse(
                    code = 404,
                    message = "This status code indicates that a group with the given ID could not be found in API Gateway."
                )}))
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String groupId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// The "Everybody" check comes before the existence check, so deleting it yields a 400
		// rather than a 404.
		if("Everybody".equals(groupId)){
            throw new BadRequestException("Everybody cannot be updated.");
        }
		GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
		// A missing ID is a 400 with the message "groupId not found", logged with "emptyValue" in
		// place of the ID.
		if (groupId != null) {
			if (groupManager.get(groupId) == null) {
				String message = "Group with ID " + groupId + " not exists";
                LOG_RES.logger().error("0005.0039", new Object[]{groupId});
				throw new NotFoundException(message);
            }
            // Access profiles are cleaned before the group is removed; if the cleanup throws, the
            // delete is never reached and the group remains.
            removeGroupFromAccessProfiles(groupId);
            groupManager.delete(groupId);
        } else {
            String message = "groupId not found";
            LOG_RES.logger().error("0005.0039", new Object[]{"emptyValue"});
            throw new BadRequestException(message);
        }
        pipelineCursor.destroy();
  		// The 204 returned here matches the no-content response documented for this operation.
  		return 204;
	}

    /**
     * Loads every access profile and, for each whose group IDs contain the given ID, saves the
     * profile back with that ID removed; profiles that do not list it are not updated.
     */
    private void removeGroupFromAccessProfiles(String groupId) throws Exception {
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
        List<AccessProfile> allAccessProfiles = accessProfileManager.getAll();
        for (AccessProfile accessProfile : allAccessProfiles) {
            if(accessProfile.getGroupIds().contains(groupId)){
                // The removal works on a new copy rather than on the list getGroupIds returned,
                // and remove(Object) drops only the first matching entry.
                List<String> groupIds = new ArrayList<String>(accessProfile.getGroupIds());
                groupIds.remove(groupId);
                accessProfile.setGroupIds(groupIds);
                accessProfileManager.update(accessProfile);
            }
        }
	}

    /**
     * Fetches the converter factory bean and returns its GROUP converter on each call.
     */
    private Converter getGroupConverter() {
        ConverterFactory convFactory =  (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.GROUP);
    }

    /**
     * Checks run in this order: blank name, "Everybody" ID, reserved name prefix, then a duplicate
     * name among the stored groups; the first failure throws BadRequestException.
     */
    private void validate(Group group) throws BadRequestException {
		GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
        String groupId = group.getId();
        String groupName = group.getName();

        if(groupName == null || groupName.trim().isEmpty()){
            throw new BadRequestException("Group name cannot be empty");
        }
        if(groupId.equals("Everybody")) {
            throw new BadRequestException("Everybody cannot be updated.");
        }
        // The prefix test is case-sensitive: "teamAdminUsersGroup1" is refused while
        // "TeamAdminUsersGroup1" passes this check.
        if(groupName.startsWith("teamAdminUsersGroup")) {
            throw new BadRequestException("Groups cannot start with 'teamAdminUsersGroup' because the name is restricted!");
        }
        // Every stored group is compared against the payload name, and the entry with the same ID
        // is skipped so that an update is not rejected for keeping its own name.
        List<Group> allGroups = groupManager.getAll();
        for (Group grp : allGroups) {
            if(grp.getId().equals(groupId)){
                continue;
            }
            // group names are compared case-insensitively
            if(groupName.toLowerCase().equals(grp.getName().toLowerCase())){
                // For example, creating "ADMINS" is refused when a group named "Admins" already
                // exists under another ID.
                throw new BadRequestException("Group with same name already exist");
            }
        }
	}

	
}
