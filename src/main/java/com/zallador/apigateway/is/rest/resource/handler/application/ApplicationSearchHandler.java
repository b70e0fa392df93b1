/*
 * Answers GET on the application search resource by reading an optional comma-separated "ids"
 * value and an optional numeric "from" value from the pipeline. It then asks the application
 * manager bean for the matching applications. The pipeline is cleared and the result is put back
 * as one "applications" document built from the applications' JSON form. POST, PUT and DELETE each
 * throw MethodNotAllowedException, and a single shared instance is reached through getInstance.
 */
package com.zallador.apigateway.is.rest.resource.handler.application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ApplicationSearchHandler implements SubResourceHandler {
	private ObjectMapper mapper = new ObjectMapper();
	private static ApplicationSearchHandler instance = new ApplicationSearchHandler();

	private ApplicationSearchHandler() {
	}

	public static ApplicationSearchHandler getInstance() {
		return instance;
	}

	@Override
	public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		String applicationIds = IDataUtil.getString(cursor, "ids");
		// The set keeps one copy of each id, so "a,b,a" becomes {a, b}; parts are not trimmed, so
		// "a, b" gives "a" and " b".
		Set<String> idsSet = new HashSet<>();
		if (!CollectionUtils.isEmpty(applicationIds)) {
			idsSet.addAll(Arrays.asList(applicationIds.split(",")));
		}
		String from = IDataUtil.getString(cursor, "from");
		// -1 marks that no "from" value was given; a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		long fromDate = -1;
		if (!CollectionUtils.isEmpty(from)) {
			fromDate = Long.parseLong(from);
		}
		IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance()
				.getBean("applicationManager");
		List<Application> applications = appManager.getApplications(idsSet, fromDate);

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		// The inputs are cleared only after both have been read, so the response holds the result
		// instead of the request fields.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		String jsonPayload = mapper.writeValueAsString(applications);
		// Jackson serializes the list, and the JSON is converted back into a pipeline document.
		IData appDataArr = CommonUtils.jsonStringToDocument(jsonPayload);
		IDataUtil.put(cursor, "applications", appDataArr);
		cursor.destroy();
	}

	@Override
	public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
		throw new MethodNotAllowedException(" POST not allowed for /applications/_search");

	}

	@Override
	public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
		throw new MethodNotAllowedException(" PUT not allowed for /applications/_search");
	}

	@Override
	public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
		throw new MethodNotAllowedException(" DELETE not allowed for /applications/_search");
	}

}
