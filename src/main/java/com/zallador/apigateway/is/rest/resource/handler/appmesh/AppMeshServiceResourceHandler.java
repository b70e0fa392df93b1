/*
 * Routes REST verbs on App Mesh services to operations against the first App Mesh configuration.
 * GET lists one service or all of them, POST creates a gateway API for a service, PUT deploys a
 * service and DELETE undeploys it. Each operation reads its inputs from the IData pipeline through
 * a cursor and writes any result back into that same pipeline. One shared instance is handed out
 * by getInstance, and the static JSON mapper and response utility serve every call.
 */
package com.zallador.apigateway.is.rest.resource.handler.appmesh;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.appmesh.Service;
import com.zallador.apigateway.core.appmesh.AppMeshException;
import com.zallador.apigateway.core.appmesh.AppMeshOperations;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.appmesh.client.IAppMeshClient;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class AppMeshServiceResourceHandler extends AppMeshSubResourceHandler {

	/**
	 * Shared by all requests; turns the serialized JSON text into an IData document that can be
	 * merged into the pipeline.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();
	/**
	 * Serializes Service objects to JSON for listServices; it is never reconfigured after
	 * creation, so one instance serves every call.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	/**
	 * Created eagerly; the private constructor stops other code from building further instances.
	 */
	private static AppMeshServiceResourceHandler instance = new AppMeshServiceResourceHandler();
	private static final String API_ID = "apiId";
	private static final String API_NAME = "apiName";

	private AppMeshServiceResourceHandler() {
		// singleton
	}

	public static AppMeshServiceResourceHandler getInstance() {
		return instance;
	}

	@Override
	public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
		listServices(pipeline);
	}

	@Override
	public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
		createAPIs(pipeline);
	}

	@Override
	public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
		deployService(pipeline);
	}

	@Override
	public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
		undeployService(pipeline);
	}

	/**
	 * When the pipeline carries $path, that value is the service name and one service is fetched
	 * by name and namespace; otherwise every service of the configuration is listed. The result is
	 * serialized to JSON, parsed back into an IData document and copied into the pipeline.
	 */
	private void listServices(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		String apiName = IDataUtil.getString(cursor, "$path");
		String namespace = IDataUtil.getString(cursor, "namespace");
		// The cursor is released as soon as the inputs are read, because nothing is written back
		// through it.
		cursor.destroy();
		AppMeshConfiguration appMeshConfiguration = AppMeshUtils.getFirstAppMeshConfiguration();
		// With no App Mesh configuration this returns quietly and leaves the pipeline unchanged,
		// unlike the other operations, which throw.
		if (appMeshConfiguration == null) {
			return;
		}
		String responseString = "";
		String appMeshConfigurationId = appMeshConfiguration.getId();
		IAppMeshClient appMeshClient = AppMeshUtils.getAppMeshClient();
		// Namespace is not validated on this path, so it may be null for the single-service
		// lookup.
		if (apiName != null) {
			Service service = appMeshClient.getService(appMeshConfigurationId, apiName, namespace);
			responseString = mapper.writeValueAsString(service);
		} else {
			Collection<Service> services = appMeshClient.getServices(appMeshConfigurationId);
			responseString = mapper.writeValueAsString(services);
		}
		IData bytesData = responseUtils.jsonStringToDocument(responseString);
		IDataUtil.copy(bytesData, pipeline);
	}

	/**
	 * Looks up the service and, if it has no API yet, creates one with AppMeshOperations.apify on
	 * the configuration's current cluster, then puts the API id into the pipeline under apiId. The
	 * cursor stays open until finally because the id is written through it.
	 */
	public void createAPIs(IData pipeline) {
		IDataCursor cursor = null;
		try {
			cursor = pipeline.getCursor();
			String apiName = IDataUtil.getString(cursor, API_NAME);
			String namespace = IDataUtil.getString(cursor, "namespace");
			AppMeshConfiguration config = AppMeshUtils.getFirstAppMeshConfiguration();
			validateParams(config, apiName, namespace);
			IAppMeshClient iAppMeshClient = AppMeshUtils.getAppMeshClient();
			Service service = iAppMeshClient.getService(config.getId(), apiName, namespace);
			String apiId = service.getApiId();
			// The sentinel ServiceNotFound is treated like an empty id. For example, an apiId of
			// "" or "servicenotfound" in any case leads to apify, while any other value is
			// returned unchanged.
			if (StringUtils.isEmpty(apiId) || "ServiceNotFound".equalsIgnoreCase(apiId)) {
				apiId = AppMeshOperations.apify(service, config.getCurrentCluster());
			}
			// Return the id of the existing or newly created API
			if (apiId != null) {
				IDataUtil.put(cursor, API_ID, apiId);
			}
		} catch (IOException e) {
			logger.error("0300.8889", new Object[] { "error while creating api" + e.getMessage() }, e);
			throw new AppMeshException(AppMeshSubResourceHandler.class, "0300.8889", new Object[] { e, e.getMessage() });
		} finally {
			if (cursor != null) {
				cursor.destroy();
			}
		}
	}

	private void deployService(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String apiName = IDataUtil.getString(cursor, API_NAME);
		String namespace = IDataUtil.getString(cursor, "namespace");
		cursor.destroy();
		AppMeshConfiguration config = AppMeshUtils.getFirstAppMeshConfiguration();
		// Validation runs only after the inputs are read and the cursor is closed, so a failure
		// leaves the pipeline untouched.
		validateParams(config, apiName, namespace);
		// Deploy and undeploy identify the configuration by getEntityId, while the service lookups
		// use getId.
		AppMeshOperations.deploy(config.getEntityId(), apiName, namespace);
	}

	private void undeployService(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String apiName = IDataUtil.getString(cursor, API_NAME);
		String namespace = IDataUtil.getString(cursor, "namespace");
		cursor.destroy();
		AppMeshConfiguration config = AppMeshUtils.getFirstAppMeshConfiguration();
		validateParams(config, apiName, namespace);
		AppMeshOperations.undeploy(config.getEntityId(), apiName, namespace);
	}

	/**
	 * Checks run in the order name, namespace, configuration, so a request missing both name and
	 * namespace reports only the name. StringUtils.isEmpty rejects only null and "", so
	 * whitespace-only values pass.
	 */
	private void validateParams(AppMeshConfiguration config, String apiName, String namespace) {
		if (StringUtils.isEmpty(apiName)) {
			throw new IllegalArgumentException("Name must be provided.");
		}
		if (StringUtils.isEmpty(namespace)) {
			throw new IllegalArgumentException("Namespace must be provided.");
		}
		if (config == null) {
			throw new IllegalArgumentException("No AppMesh configuration defined.");
		}
	}
}
