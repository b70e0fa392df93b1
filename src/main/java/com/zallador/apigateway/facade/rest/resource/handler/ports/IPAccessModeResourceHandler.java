/*
 * Sets a listener port's IP access mode and host list through the shared PortManager. The
 * constructor reads the clustering flag once. Each POST takes pkg, ipAccessType, listenerKey and
 * hostsList from the pipeline, changes the access mode, and then passes on the host list. GET,
 * PUT, PATCH and DELETE are refused.
 */
package com.zallador.apigateway.facade.rest.resource.handler.ports;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Only POST is served. Every other method rejects with MethodNotAllowedException.
 */
public class IPAccessModeResourceHandler implements IResourceHandler {

	/**
	 * Decides whether the listener check and the previous-mode lookup run, and is forwarded to
	 * both PortManager calls. It is fixed per instance once the constructor finishes.
	 */
	private boolean clusteringEnabled = true;
	
	/**
	 * Static, so the bean is resolved once when the class initialises and is shared by every
	 * instance.
	 */
	private static PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
	
	/**
	 * Clustering stays on unless the "extended" configuration sets portClusteringEnabled. Any
	 * value other than "true" (case ignored) turns it off.
	 */
	public IPAccessModeResourceHandler(){
		IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration extendedConfigurations = configuration.getConfiguration("extended");
		if(extendedConfigurations != null){
			Map<String, Object> properties = extendedConfigurations.getProperties();
			String property = (String) properties.get("portClusteringEnabled");
			if(property != null){
				clusteringEnabled = Boolean.parseBoolean(property);
			}
		}
	}
	
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String pkg = IDataUtil.getString(pipelineCursor, "pkg");
		String ipAccessType = IDataUtil.getString(pipelineCursor, "ipAccessType");
		String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
		String[] hosts = IDataUtil.getStringArray(pipelineCursor, "hostsList");
		pipelineCursor.destroy();
		String existingAccessMode ="";
		// With clustering on, an unknown listener is rejected before any change is made. The
		// port's "accessMode" property is what ipAccessType is compared against below.
		if(clusteringEnabled){
			Configuration portByListenerKey = portManager.getPortByListenerKey(listenerKey);
			if (portByListenerKey == null) {
				throw new NotFoundException("Invalid Listener");
			}
			Map<String, Object> properties = portByListenerKey.getProperties();
			existingAccessMode = (String)properties.get("accessMode");
		}
		// Runs after existingAccessMode has been read, so the comparison below sees the mode from
		// before this change.
		portManager.changeIPAccessMode(listenerKey, pkg, ipAccessType, clusteringEnabled);
		List<String> hostsList = new ArrayList<String>(0);
		if (hosts != null && hosts.length > 0) {
			hostsList = new ArrayList<String>(Arrays.asList(hosts));
		} else if("global".equals(listenerKey) && "deny".equals(ipAccessType) && !ipAccessType.equals(existingAccessMode)){
			if(!hostsList.contains("localhost")){
				hostsList.add("localhost");
			}
			if(!hostsList.contains("0:0:0:0:0:0:0:1")){
				hostsList.add("0:0:0:0:0:0:0:1");
			}
		}
		// This runs on every path, so an empty hosts list is still passed on.
		portManager.updateHostsList(listenerKey, pkg, hostsList, clusteringEnabled);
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
