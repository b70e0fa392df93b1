/*
 * Reports and resets the service result cache for one API through SRCManager. The API is named
 * either by the path id, read as $resourceID, or by apiName and apiVersion query values, which are
 * resolved to an id. GET writes the number of cached units under "Cache size", and DELETE resets
 * the cache data and always answers 204. POST and PUT leave the pipeline untouched.
 */
package com.zallador.apigateway.is.rest.resource.handler.serviceresultcache;

import com.zallador.apigateway.core.manager.SRCManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;

/**
 * Handler class for the service result cache
 * 
 *
 */
public class SRCResourceHandler implements IResourceHandler {

	public static final String API_ID = "apiId";
	/**
	 * These names serve both as query parameter names in the annotations and as the pipeline keys
	 * read for the name-and-version form.
	 */
	public static final String API_NAME = "apiName";
	public static final String API_VERSION = "apiVersion";

	public static final String API_ID_EXAMPLE = "732c4526-db9a-4ef9-9782-edda1a6aa9bc";
	
	public static final String SRC_URL = "/serviceResultCache";
	public static final String SRC_API_ID_URL = SRC_URL + "/{" + API_ID + "}";
	public static final String SRC_API_NAME_API_VERSION_URL = SRC_URL + "?{" + API_ID + "}";
	
	/**
	 * Operation nicknames for the two GET forms shown in the annotations below.
	 */
	public static final String SRC_CACHE_INFO_BY_API_ID = "getCacheDetailsByapiId";
	public static final String SRC_CACHE_INFO_BY_API_NAME = "getCacheDetailsByapiNameAndVersion";

	/**
	 * Returns without reading or changing the pipeline.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// For now we don't have any POST method implementation
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		// For now we don't have any PUT method implementation
	}

	@Paths({ 
		@Path(value=SRC_API_ID_URL, 
			operations=@ApiOperation( authorizations = {@Authorization("Basic") }, 
									  consumes="application/json",
									  produces="application/json",
									  nickname=SRC_CACHE_INFO_BY_API_ID,
									  responses={
										@ApiResponse(code = 200),
										@ApiResponse(code = 401),
										@ApiResponse(code = 500)
									  },
									  params={
										@Parameter(name=API_ID, required=true, paramType= "path", dataType="string", example=API_ID_EXAMPLE) 
									  }
							)
		), 
		@Path(value=SRC_URL, 
			operations=@ApiOperation( authorizations = {@Authorization("Basic") }, 
									  consumes="application/json",
									  produces="application/json",
									  nickname=SRC_CACHE_INFO_BY_API_NAME,
									  responses={
										@ApiResponse(code = 200),
										@ApiResponse(code = 401),
										@ApiResponse(code = 500)
									  },
									  params={
										@Parameter(name=API_NAME, required=true, paramType= "query", dataType="string", example=API_NAME + "=WIKI-SearchData"),
										@Parameter(name=API_VERSION, required=true, paramType= "query", dataType="string", example=API_VERSION + "=1.0") 
									  }
							)
		)
	})
	
	
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		int cacheSize;
		// A present $resourceID selects the path form. When it is absent, the name and version are
		// used.
		String apiId = IDataUtil.getString(cursor, "$resourceID");
		SRCManager srcManager = (SRCManager) BeanConfigUtil.getInstance().getBean("srcManager");
		
		if (apiId != null) {
			ArrayList<ServiceResultPayloadUnit> cachedValues = srcManager.getCacheDetails(apiId);
			// The pipeline is cleared only after all inputs have been read, so the output holds
			// just the cache size.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// A null or empty result gives 0. For example, 3 cached units gives a size of 3.
			if (!CollectionUtils.isEmpty(cachedValues)) {
				cacheSize = cachedValues.size();
			} else {
				cacheSize = 0;
			}
		} else { // get apiID based on apiName and apiVersion
			String apiname = IDataUtil.getString(cursor, API_NAME);
			String apiVersion = IDataUtil.getString(cursor, API_VERSION);
			Service.doInvoke("pub.flow", "clearPipeline", pipeline); // clear the pipeline before continuing
			// An unknown name and version resolve to null, and this reports a size of 0 rather
			// than an error.
			apiId = srcManager.getAPIId(apiname, apiVersion);

			if (apiId != null) {
				ArrayList<ServiceResultPayloadUnit> cachedValues = srcManager.getCacheDetails(apiId);
				if (!CollectionUtils.isEmpty(cachedValues)) {
					cacheSize = cachedValues.size();
				} else {
					cacheSize = 0;
				}
			} else {
				cacheSize = 0;
			}
		}
		// The key contains a space, and the value is stored as an Integer object.
		IDataUtil.put(cursor, "Cache size", cacheSize);
	}
	

	@Paths({ 
		@Path(value=SRC_API_ID_URL, 
			operations=@ApiOperation( httpMethod = "DELETE",
									  authorizations = {@Authorization("Basic") }, 
									  consumes="application/json",
									  produces="application/json",
									  nickname="deleteCacheDetailsbyAPIId",
									  responses={
										@ApiResponse(code = 204),
										@ApiResponse(code = 401),
										@ApiResponse(code = 500)
									  },
									  params={
										@Parameter(name=API_ID, required=true, paramType= "path", dataType="string", example=API_ID_EXAMPLE) 
									  }
							)
		), 
		@Path(value=SRC_URL, 
			operations=@ApiOperation( httpMethod = "DELETE",
									  authorizations = {@Authorization("Basic") }, 
									  consumes="application/json",
									  produces="application/json",
									  nickname="deleteCacheDetailsByapiNameAndVersion",
									  responses={
										@ApiResponse(code = 204),
										@ApiResponse(code = 401),
										@ApiResponse(code = 500)
									  },
									  params={
										@Parameter(name=API_NAME, required=true, paramType= "query", dataType="string", example=API_NAME + "=WIKI-SearchData"),
										@Parameter(name=API_VERSION, required=true, paramType= "query", dataType="string", example=API_VERSION + "=1.0") 
									  }
							)
		)
	})
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		String apiId;
		apiId = IDataUtil.getString(cursor, "$resourceID");
		SRCManager srcManager = (SRCManager) BeanConfigUtil.getInstance().getBean("srcManager");
		// The path form resets the cache directly by id, without checking the id first.
		if (apiId != null) {
			srcManager.resetCacheData(apiId);
		} else {
			String apiname = IDataUtil.getString(cursor, API_NAME);
			String apiVersion = IDataUtil.getString(cursor, API_VERSION);
			apiId = srcManager.getAPIId(apiname, apiVersion);
			// An unresolved name and version reset nothing, yet the response is still 204.
			if (apiId != null) {
				srcManager.resetCacheData(apiId);
			}

		}

		// Every DELETE that gets this far answers 204 with no body, and the returned 0 carries no
		// status.
		APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(204);
		return 0;
	}

}
