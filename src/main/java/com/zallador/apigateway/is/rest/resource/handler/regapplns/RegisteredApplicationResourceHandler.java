/*
 * Serves a read-only REST resource for registered applications. Only GET with the "_search"
 * resource ID returns data, and POST, PUT and DELETE each throw MethodNotAllowedException. The GET
 * handler reads comma-separated include and exclude ID lists and an optional last-updated
 * threshold from the pipeline. It then clears the pipeline with the pub.flow clearPipeline service
 * and asks the RegisteredApplicationManager for matching applications. The list is serialized to
 * JSON by the shared mapper, turned into an IData document and stored under
 * "registeredApplications".
 */
package com.zallador.apigateway.is.rest.resource.handler.regapplns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.RegisteredApplicationManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegisteredApplicationResourceHandler implements IResourceHandler {

	/**
	 * A single mapper is kept per handler instance and is used only to serialize the lookup result
	 * to JSON.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Post not allowed");
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Put not allowed");
	}

	@Override
	@Path(value = "/registeredApplications/_search", operations = @ApiOperation(httpMethod = "GET", authorizations = {
			@Authorization("Basic") }, nickname = "getRegisteredApplication", value = "The method retrieves the details of registered applications in API Gateway", produces = "application/json", params = {
					@Parameter(value = "This parameter specifies the IDs of registered applications whose details are to be retrieved in API Gateway.", name = "ids", paramType = "query", dataType = "string"),
					@Parameter(value = "This parameter specifies the IDs of registered applications whose details are to be removed while retrieving other registered applications in API Gateway.", name = "idsToExclude", paramType = "query", dataType = "string"),
					@Parameter(value = "This parameter specifies the last updated date in milliseconds. The registered applications whose last updated date greater than or equal to this are to be retrieved in API Gateway.", name = "from", paramType = "query", dataType = "number") }, responses = {
							@ApiResponse(code = 200, message = "This status code indicates that the details of the specified registered applications are retrieved successfully.", response = Application.class),
							@ApiResponse(code = 404, message = "This status code indicates that an application with the given search parameters could not be found in API Gateway."),
							@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") }))
	public void handleGetRequest(IData pipeline) throws Exception {
		// The same cursor reads the query inputs and later writes the result back into the cleared
		// pipeline.
		IDataCursor cursor = pipeline.getCursor();
		try {
		// The resource ID must equal "_search" exactly; a null, empty or other value falls through
		// to NotFoundException.
		String applicationID = IDataUtil.getString(cursor, "$resourceID");
		if (!CollectionUtils.isEmpty(applicationID) && "_search".equals(applicationID)) {
			String applicationIds = IDataUtil.getString(cursor, "ids");
			Set<String> includeIdsSet = new HashSet<String>();
			if (!(CollectionUtils.isEmpty(applicationIds))) {
				// The value is split on commas without trimming, so "a, b" yields "a" and " b".
				// Repeated IDs collapse in the set, and an absent parameter leaves the set empty.
				includeIdsSet.addAll(Arrays.asList(applicationIds.split(",")));
			}
			String idsToExclude = IDataUtil.getString(cursor, "idsToExclude");
			Set<String> excludeIdsSet = new HashSet<String>();
			if (!(CollectionUtils.isEmpty(idsToExclude))) {
				excludeIdsSet.addAll(Arrays.asList(idsToExclude.split(",")));
			}
			String from = IDataUtil.getString(cursor, "from");
			// The value -1 is passed on when "from" is absent. A non-numeric value makes parseLong
			// throw NumberFormatException before any lookup runs.
			long fromDate = -1;
			if (!(CollectionUtils.isEmpty(from))) {
				fromDate = Long.parseLong(from);
			}

			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			// This call must come after every input has been read, because clearing the pipeline
			// removes those query variables.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

			ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance()
					.getBean("applicationManager");
			RegisteredApplicationManager regAppMgr = appManager.getRegisteredApplicationManager();
			List<RegisteredApplication> regApplications = regAppMgr.getRegisteredApplications(includeIdsSet,
					excludeIdsSet, fromDate);

			// The round trip through a JSON string converts the list into the IData document form
			// that the pipeline carries.
			String jsonPayload = mapper.writeValueAsString(regApplications);
			IData appDataArr = CommonUtils.jsonStringToDocument(jsonPayload);
			IDataUtil.put(cursor, "registeredApplications", appDataArr);
		} else {
			throw new NotFoundException("Invalid Resource");
		}
		} finally {
			// The destroy call sits in finally, so the cursor is released even when parsing or the
			// lookup throws.
			cursor.destroy();
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// Although the method is declared to return an int, it never returns, because every call
		// throws.
		throw new MethodNotAllowedException("Delete not allowed");
	}

}
