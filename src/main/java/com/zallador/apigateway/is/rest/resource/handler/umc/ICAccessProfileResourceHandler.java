/*
 * Serves read-only REST access to access profiles. GET returns the profile named by the request
 * path's ID, or all profiles, taken from the ISICAccessProfileManagerImpl singleton rather than
 * from a bean. Each profile is turned into pipeline data by the converter for
 * ResourceType.ACCESS_PROFILE. The results go, after the pipeline is cleared, into an array under
 * "accessProfiles". POST and PUT do nothing, and DELETE returns 0 without deleting anything.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISICAccessProfileManagerImpl;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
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

/**
 * ResourceHandler class for Access Profiles.
 * Provides read access to access profiles.
 */
public class ICAccessProfileResourceHandler implements IResourceHandler {

    /**
     * Logger bound to this class under the administration facility, used for the not-found error
     * and the per-profile trace lines.
     */
    private static PGLoggingResources LOG_RES = new PGLoggingResources(ICAccessProfileResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);



	/**
	 * POST has an empty body, so it changes nothing and leaves the pipeline as it arrived.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
	}
	
	
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
	}

	@Paths({
			@Path(
					value = "/accessProfiles",
					operations = @ApiOperation(
							httpMethod = "GET",
							authorizations = {
									@Authorization("Basic")
							},
							nickname = "getAccessProfilesFromIC",
							value = "This HTTP request retrieves a list of available accessProfiles in API Gateway.",
							produces = "application/json",
							responses = {
									@ApiResponse(code = 200, message = "Retrieves a list of available accessProfiles in API Gateway.", response = AccessProfile.class),
									@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password) or does not have the required  API Gateway Administrator or API Gateway Provider role to retrieve accessProfiles in API Gateway.")
							}
					)
			),
			@Path(
					value = "/accessProfiles/{accessProfileId}",
					operations = @ApiOperation(
							httpMethod = "GET",
							authorizations = {
									@Authorization("Basic")
							},
							nickname = "getAccessProfile",
							value = "This HTTP request retrieves the details of a specified accessProfile in API Gateway",
							produces = "application/json",
							params = {
									@Parameter(value = "This parameter specifies the ID of a accessProfile whose details are to be retrieved in API Gateway.", name = "accessProfileId", required = true, paramType = "path", dataType = "string")
							},
							responses = {
									@ApiResponse(code = 200, message = "Retrieves the details of the specified application in API Gateway.", response = AccessProfile.class),
									@ApiResponse(code = 404, message = "This status code indicates that a accessProfile with the given ID could not be found in API Gateway."),
									@ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials, or the user is not authenticated as an API Gateway Administrator or API Gateway Provider to retrieve the details of the specified application in API Gateway.")
							}
					)
			)
	})
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String accessProfileId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// The profile manager is a singleton from its own getInstance, while the service manager
		// still comes from the bean configuration.
		ISICAccessProfileManagerImpl accessProfileManager = ISICAccessProfileManagerImpl.getInstance();
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		
		Collection<AccessProfile> accessProfiles = new ArrayList<AccessProfile>();
		// With an ID, exactly one profile is returned or the request ends as not found; without
		// one, every profile the manager holds is returned.
		if (accessProfileId != null) {
			AccessProfile accessProfile = accessProfileManager.get(accessProfileId);
			if (accessProfile == null) {
				String message = "AccessProfile with ID " + accessProfileId + " not exists";
				LOG_RES.logger().error("0005.0037", new Object[]{accessProfileId});
				// The cursor is released here before throwing, so the not-found path also frees
				// it.
				pipelineCursor.destroy();
				throw new NotFoundException(message);
			}
			accessProfiles.add(accessProfile);
		} else {
			accessProfiles.addAll(accessProfileManager.getAll());
		}

		// The array is sized from the collection before the loop and i fills it in order; two
		// profiles occupy slots 0 and 1.
		IData[] accessProfileDataArr = new IData[accessProfiles.size()];
		int i = 0;
		// The pipeline is cleared before the response is built, so only the fields written below
		// are returned.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		for (AccessProfile accessProfile : accessProfiles) {
            if (LOG_RES.logger().isTraceEnabled()) {
			    // The trace logs the requested ID, which is null when all profiles are being
			    // listed.
			    LOG_RES.logger().traceString("AccessProfileResourceHandler.handleGetRequest: id: " + accessProfileId);
            }
			accessProfileDataArr[i] = IDataFactory.create();
			IDataCursor accessProfileDataCur = accessProfileDataArr[i++].getCursor();

			Converter accessProfileConverter = getAccessProfileConverter();

			accessProfileConverter.convertToIData(accessProfile, accessProfileDataCur);
		}

		// A single-profile GET still returns an array, of length one, under "accessProfiles".
		IDataUtil.put(pipelineCursor, "accessProfiles", accessProfileDataArr);
		pipelineCursor.destroy();
	}
	
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
        // Returns 0 and removes nothing, unlike the group handler, which returns 204 after a
        // delete.
        return 0;

	}



	/**
	 * Fetches the converter factory bean and returns its ACCESS_PROFILE converter on each call.
	 */
	private Converter getAccessProfileConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.ACCESS_PROFILE);
	}

}
