/*
 * Changes the access mode of a listener port for a package, then refreshes that package's API list
 * on the port through the shared PortManager. Only POST is served; every other verb raises
 * MethodNotAllowedException. The clustering flag, fixed in the constructor, gates the listener
 * lookup and is passed to each PortManager call.
 */
package com.zallador.apigateway.facade.rest.resource.handler.ports;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AccessModeResourceHandler implements IResourceHandler {

	/**
	 * Defaults to true; only an extended configuration that carries portClusteringEnabled can
	 * change it.
	 */
	private boolean clusteringEnabled = true;
	/**
	 * Looked up once when the class loads and shared by all handler instances.
	 */
	private static PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");

	public AccessModeResourceHandler() {
		IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration extendedConfigurations = configuration.getConfiguration("extended");
		if (extendedConfigurations != null) {
			Map<String, Object> properties = extendedConfigurations.getProperties();
			// Boolean.parseBoolean yields true only for "true" in any case, so any other text,
			// such as "yes", turns clustering off.
			String property = (String) properties.get("portClusteringEnabled");
			if (property != null) {
					clusteringEnabled = Boolean.parseBoolean(property);
			}
		}
	}
	
	/**
	 * The cursor is released in finally, so it is destroyed after an exception or the early return
	 * as well.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		String pkg = IDataUtil.getString(pipelineCursor, "pkg");
		String accessMode = IDataUtil.getString(pipelineCursor, "accessMode");
		String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
		String existingAccessMode = "";
		// The listener check runs before the accessMode null check, so an unknown listener is
		// reported first. With clustering off, existingAccessMode stays empty.
		if(clusteringEnabled){
			Configuration portByListenerKey = portManager.getPortByListenerKey(listenerKey);
			if (portByListenerKey == null) {
				throw new NotFoundException("Invalid Listener");
			}
			Map<String, Object> properties = portByListenerKey.getProperties();
			existingAccessMode = (String)properties.get("accessMode");			
		}
		if (accessMode == null) {
			throw new BadRequestException("Accessmode cannot be empty");
		}
		portManager.changeAccessMode(listenerKey, pkg, accessMode, clusteringEnabled);
		String[] services = IDataUtil.getStringArray(pipelineCursor, "services");
		List<String> servicesList = new ArrayList<String>(0);
		// Example: "deny" with no services and existing mode "allow" returns without updateAPIs,
		// while existing "deny" still calls updateAPIs with an empty list. With clustering off, a
		// deny without services always returns here.
		if (services != null && services.length > 0) {
			servicesList = new ArrayList<String>(Arrays.asList(services));			
		} else if("deny".equals(accessMode) && !accessMode.equals(existingAccessMode)){
			return;
		}
		portManager.updateAPIs(listenerKey, pkg, servicesList, Collections.<String>emptyList(), clusteringEnabled);
		} finally {
			pipelineCursor.destroy();
		}
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Unsupported Method");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Unsupported Method");
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Unsupported Method");
	}

	@Override
	public void handlePatchRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Unsupported Method");
	}
}
