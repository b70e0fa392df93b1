/*
 * Answers GET requests for the applications registered against an API. Each application gets its
 * consumed APIs attached and is converted to an IData document. Documents for applications the
 * current user may not act on are flagged with restrictViewAsset=true, and the array is written to
 * the pipeline as "applications". Other HTTP methods throw MethodNotAllowedException. This handler
 * has no singleton and is created through its default constructor.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * Resource handler that lists the applications that were registered for a given api.
 */
public class RegisteredApplicationsResourceHandler implements SubResourceHandler{

	
	@Override
	public void handleGetRequest(IData pipeline, String apiId)
			throws Exception {
		
		IDataCursor pipelineCursor = pipeline.getCursor();

		ApplicationManager appManager = (ApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");
		List<Application> apps = appManager.getRegisteredApplications(apiId);

		// If no Applications found return
		if(apps == null){
			// A null result leaves the pipeline untouched, because clearPipeline runs only after
			// this check.
			return;
		}

		// Create an array to hold IData for list of applications
		IData[] appDataArr = new IData[apps.size()];

		// The pipeline is emptied so the response holds only the "applications" array. An empty
		// list yields an empty array.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		int i = 0;
		// Create document for each application
		for(Application app: apps){
			// Consumed APIs are attached before conversion so the converter can include them,
			// which costs one extra manager lookup per application.
			app.setConsumedAPIs(appManager.getConsumedAPIs(app.getApplicationID()));
			appDataArr[i] = IDataFactory.create();
			IDataCursor appDataCur = appDataArr[i++].getCursor();

			// Get a converter to convert application to document
			Converter applicationConverter = getApplicationConverter();
			applicationConverter.convertToIData(app, appDataCur);
			// The permission check runs after conversion and adds the flag to the same document.
			// Permitted applications carry no restrictViewAsset key at all, not false.
			if(!TeamUtils.canCurrentUserPerformActionOnAsset(app.getApplicationID())){
				IDataUtil.put(appDataCur, "restrictViewAsset",true);
			}
		}

		// The cursor was taken before clearPipeline and is reused to write the result into the
		// now-empty pipeline.
		IDataUtil.put(pipelineCursor, "applications", appDataArr);
	}

	@Override
	public void handlePostRequest(IData pipeline, String apiId)
			throws Exception {
		throw new MethodNotAllowedException("Post not allowed");
	}

	@Override
	public void handlePutRequest(IData pipeline, String apiId)
			throws Exception {
		throw new MethodNotAllowedException("Put not allowed");
	}

	@Override
	public void handleDeleteRequest(IData pipeline, String apiId)
			throws Exception {
		throw new MethodNotAllowedException("Delete not allowed");
	}

	private Converter getApplicationConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.APPLICATION);
	}
}
