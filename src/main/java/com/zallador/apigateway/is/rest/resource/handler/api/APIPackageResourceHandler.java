/*
 * Answers GET requests on an API's packages sub-resource. It looks up the packages linked to the
 * given API ID, converts each one into its own IData document and writes them into the pipeline as
 * the "packages" array. POST, PUT and DELETE always throw MethodNotAllowedException. The one
 * shared instance is created eagerly, and the manager and converter beans are fetched from
 * BeanConfigUtil on every call rather than cached.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.packages.Package;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

public class APIPackageResourceHandler implements SubResourceHandler{

	/**
	 * Eagerly built singleton; with the private constructor below, getInstance is the only way to
	 * obtain this handler.
	 */
	private static APIPackageResourceHandler instance = new APIPackageResourceHandler();
	
	private APIPackageResourceHandler(){
		
	}
	
	public static APIPackageResourceHandler getInstance(){
		return instance;
	}
	
	@Override
	public void handleGetRequest(IData pipeline, String apiId)
			throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		// Get a list of packages for given apiID
		PackageManager packageManager = (PackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
		List<Package> packages = packageManager.getAssociatedPackagesForAPI(apiId);
		
		// If no packages found return
		if(packages == null){
			// A null list returns before clearPipeline, so the caller's pipeline is left as it
			// came in and no "packages" key is added.
			return;
		}
		
		// Create an array to hold IData for list of packages
		IData[] packDataArr = new IData[packages.size()];
		
		// The pipeline is emptied only after the lookup succeeds, so the response carries just the
		// "packages" array. An empty list still clears the pipeline and writes an empty array.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		
		int i = 0;
		// Create document for each package
		for(Package apackage: packages){
			
			packDataArr[i] = IDataFactory.create();
			// The post-increment moves the index after each slot is filled, so three packages land
			// in slots 0, 1 and 2 and fill the array exactly.
			IDataCursor packDataCur = packDataArr[i++].getCursor();
			
			// Get a converter to convert package to document
			Converter packageConverter = getPackageConverter();
			packageConverter.convertToIData(apackage, packDataCur);
		}
		
		IDataUtil.put(pipelineCursor, "packages", packDataArr);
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
	
	private Converter getPackageConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.PACKAGE);
	}
}
