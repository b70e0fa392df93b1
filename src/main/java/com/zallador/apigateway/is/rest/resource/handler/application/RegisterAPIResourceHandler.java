/*
 * Manages which APIs an application is registered to consume, and each verb first checks that the
 * application exists, throwing NotFoundException if it does not. POST registers the "apiIDs"
 * array, and PUT hands that array to the manager together with an optional requestor comment.
 * DELETE unregisters the ids in a comma-separated "apiIDs" string. GET writes the consumed API ids
 * and their API documents, sorted by name and system version. validateApiIds rejects a missing
 * list or any unknown id before the manager is asked to change anything.
 */
package com.zallador.apigateway.is.rest.resource.handler.application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class RegisterAPIResourceHandler implements SubResourceHandler {
	/**
	 * Every error below is logged under message key "0003.0016" with the HTTP method and the
	 * message text.
	 */
	private static PGLoggingResources LOG_RES = new PGLoggingResources(RegisterAPIResourceHandler.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	private static RegisterAPIResourceHandler instance = new RegisterAPIResourceHandler();

	private RegisterAPIResourceHandler() {
	}

	public static RegisterAPIResourceHandler getInstance() {
		return instance;
	}

	public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
		IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		if (appManager.isApplicationExists(applicationID)) {
			IDataCursor pipelineCursor = pipeline.getCursor();
			IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			String[] apiIDs = IDataUtil.getStringArray(pipelineCursor, "apiIDs");
			// Validation runs before the pipeline is cleared and before registering, so a bad id
			// fails with BadRequestException and nothing is registered.
			validateApiIds(apiManager, apiIDs, MethodType.POST);
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			// Cleared directly rather than through clearPipeline, so a failure while clearing
			// propagates as an exception instead of only being logged.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			appManager.registerApplications(applicationID, Arrays.asList(apiIDs));
			pipelineCursor.destroy();
		} else {
			String message = "Application id  - " + applicationID + " doesn't exist";
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.POST, message });
			// POST and PUT clear the pipeline before throwing for an unknown application, while
			// GET and DELETE throw without clearing.
			clearPipeline(pipeline);
			throw new NotFoundException(message);
		}

	}

	public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
		IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		if (appManager.isApplicationExists(applicationID)) {

			IDataCursor pipelineCursor = pipeline.getCursor();
			List<String> consumedAPIs = appManager.getConsumedAPIs(applicationID);
			// With nothing consumed, the method returns with the pipeline untouched, so neither
			// "apiIDs" nor "apis" is set.
			if (CollectionUtils.eitherNullOrEmpty(consumedAPIs)) {
				pipelineCursor.destroy();
				return;
			}
			IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			// check if registered api exists or not
			consumedAPIs = consumedAPIs.stream().filter(apiId -> apiManager.getApi(apiId) != null)
					.collect(Collectors.toList());
			// "apiIDs" keeps the manager's order of the ids that still resolve, while "apis" below
			// is sorted, so the two arrays can differ in order.
			IDataUtil.put(pipelineCursor, "apiIDs", consumedAPIs.toArray(new String[consumedAPIs.size()]));
			// The array is sized to the filtered list, and index i follows the sorted order in the
			// second loop.
			IData[] apiDataArr = new IData[consumedAPIs.size()];
			int i = 0;
			ArrayList<GatewayAPI> gatewayAPICollection = new ArrayList<>();
			for (String apiId : consumedAPIs) {
				gatewayAPICollection.add(apiManager.getApi(apiId));

			}
			// Sorting by API name, then system version, decides the order of the "apis" documents.
			gatewayAPICollection.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);
			for (GatewayAPI gatewayAPI : gatewayAPICollection) {
				ObjectMapper objectMapper = new ObjectMapper();
				apiDataArr[i] = CommonUtils.jsonStringToDocument(objectMapper.writeValueAsString(gatewayAPI));

				// APIs the current user may not act on are still listed, but their document is
				// flagged with restrictViewAsset set to true.
				if (!TeamUtils.canCurrentUserPerformActionOnAsset(gatewayAPI.getId()))
					IDataUtil.put(apiDataArr[i].getCursor(), "restrictViewAsset", true);

				i++;
			}
			IDataUtil.put(pipelineCursor, "apis", apiDataArr);
			pipelineCursor.destroy();
		} else {
			String message = "Application id -  " + applicationID + " doesn't  exist";
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.GET, message });
			throw new NotFoundException(message);
		}

	}

	public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
		IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		if (appManager.isApplicationExists(applicationID)) {
			IDataCursor pipelineCursor = pipeline.getCursor();
			IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			String[] apiIDs = IDataUtil.getStringArray(pipelineCursor, "apiIDs");
			String requestorComment = IDataUtil.getString(pipelineCursor, "requestorComment");
			validateApiIds(apiManager, apiIDs, MethodType.PUT);
			clearPipeline(pipeline);
			// The validated ids and the comment are passed together; the comment is null when the
			// request has none.
			appManager.updateRegisterApplications(applicationID, Arrays.asList(apiIDs), requestorComment);
			pipelineCursor.destroy();
		}

		else {
			String message = "Application id - " + applicationID + " doesn't exist ";
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.PUT, message });
			clearPipeline(pipeline);
			throw new NotFoundException(message);
		}

	}

	public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
		IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		if (appManager.isApplicationExists(applicationID)) {
			IDataCursor pipelineCursor = pipeline.getCursor();
			IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			// Unlike POST and PUT, DELETE reads "apiIDs" as one string, so "a1,a2" becomes ["a1",
			// "a2"]; a missing value leads to BadRequestException.
			String apiIDs = IDataUtil.getString(pipelineCursor, "apiIDs");
			if (apiIDs != null) {
				String[] splitApiIDs = apiIDs.split(",");
				validateApiIds(apiManager, splitApiIDs, MethodType.DELETE);
				ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
						.getBean("serviceManager");
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				// Copied into an ArrayList so the manager receives a resizable list instead of the
				// fixed-size Arrays.asList view.
				List<String> apiIDsList = new ArrayList<String>(Arrays.asList(splitApiIDs));
				appManager.unregisterApplications(applicationID, apiIDsList);
				pipelineCursor.destroy();
			} else {
				String message = "No APIs to unregister";
				LOG_RES.logger().error("0003.0016", new Object[] { MethodType.DELETE, message });
				throw new BadRequestException(message);
			}
		} else {
			String message = "Application id - " + applicationID + " doesn't exist";
			LOG_RES.logger().error("0003.0016", new Object[] { MethodType.DELETE, message });
			throw new NotFoundException(message);
		}
	}

	/**
	 * Throws BadRequestException when the array is null or when any id has no API from getApi. It
	 * stops at the first unknown id, and the message does not name it. An empty array passes.
	 */
	private void validateApiIds(IAPIManager apiManager, String[] apiIDs, MethodType type) throws BadRequestException {
		if (apiIDs == null) {
			String message = "No APIs specified";
			LOG_RES.logger().error("0003.0016", new Object[] { type, message });
			throw new BadRequestException(message);
		}
		for (String apiID : apiIDs) {
			if (apiManager.getApi(apiID) == null) {
				String message = "One (or) more API(s) doesn't exist";
				LOG_RES.logger().error("0003.0016", new Object[] { type, message });
				throw new BadRequestException(message);
			}
		}
	}

	/**
	 * Best-effort clear: any exception is logged under "0003.9999" and swallowed, so callers go on
	 * to throw their own exception.
	 */
	private void clearPipeline(IData pipeline) {
		try {
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		} catch (Exception ex) {
			LOG_RES.logger().error("0003.9999",
					new Object[] { "Error while clearing pipeline - " + ex.getMessage() }, ex);
		}
	}

}
