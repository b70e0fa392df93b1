/*
 * Turns a port create or update event, or a port delete event, into calls to the server's listener
 * services. Each handler first sets the calling thread's invoke state for the acting user. It then
 * collects the event's property changes into a map, builds a Configuration from it and converts
 * that into an IData pipeline. Finally it invokes listener services on the pipeline and converts
 * the pipeline back. A failing step is logged and the following steps still run.
 */
package com.zallador.apigateway.is.rest.resource.handler.port;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.observer.PortObserver;
import com.zallador.apigateway.core.observer.PortUpdateEvent;
import com.zallador.apigateway.core.serviceRegistry.listener.IServiceRegistryPortListener;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PortConfigurationListener implements PortObserver {

	public static final String BEAN_NAME="portConfigurationListener";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortConfigurationListener.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	@Override
	public void onUpdate(PortUpdateEvent event) {
		IData pipeline=IDataFactory.create();
		IDataCursor pipelineCur=pipeline.getCursor();

		Converter converter = getConverter();

		// Set before any Service.doInvoke below, so the listener services run as this user.
		setInvokeState(event.getUserName());

		Iterator<PortUpdateEvent.PortChange> keys = event.getChanges().iterator();
		// HashMap keyed by property name, so if one property changes twice the later change wins.
		Map<String,Object> propMap = new HashMap<>();

		while(keys.hasNext()) {
			PortUpdateEvent.PortChange changeObj = keys.next();
			String changedKey=changeObj.getProperty();
			propMap.put(changedKey, changeObj.getNewValue());					
		}
		// A non-empty listenerKey means an existing listener is being changed; null or empty means
		// a new listener is added in the else branch.
		String listenerKey = (String)propMap.get("listenerKey");
		Configuration.Builder builder = new Configuration.Builder();
		builder.withProperties(propMap);

		Map<String,String> internalPorts = event.getInternalPorts();
		if(internalPorts!=null && !internalPorts.isEmpty()){				
			builder.withInternalPorts(internalPorts);
		}
		Configuration config = builder.build();
		// A conversion failure is only logged, so the service calls below still run on whatever
		// the pipeline holds.
		try {
			converter.convertToIData(config, pipelineCur);
		}catch (Exception e) {
			LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
		}

		if(listenerKey != null && !listenerKey.isEmpty()) {
			try {
				String listenerType =  (String)propMap.get("listenerType");

				if("revinvoke".equalsIgnoreCase(listenerType)) {
					Service.doInvoke("wm.server.net.listeners", "updateApiGatewayListener", pipeline);
				}else {
					// This branch only marks the listener as primary and does not call
					// updateListener on the other properties.
					if(event.isSetPrimary()){

						IDataUtil.put(pipelineCur, "primaryListener", listenerKey);
						IDataUtil.put(pipelineCur, "requestServiceStatus", "true");

						try {
							converter.convertToObject(pipelineCur);
							Service.doInvoke("wm.server.net.listeners", "setPrimaryListener", pipeline);								
						} catch (Exception e) {
							LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
						}
					}else{

						Service.doInvoke("wm.server.net.listeners", "updateListener", pipeline);	

						IServiceRegistryPortListener listener = (IServiceRegistryPortListener)BeanConfigUtil.getInstance().getBean("serviceRegistryPortListener");

						// String.valueOf turns a missing port into the text "null" rather than
						// throwing.
						String port = String.valueOf(propMap.get("port"));

						// enable is compared case-insensitively: "no" disables the listener and
						// notifies the registry, "yes" only notifies it, and any other value or
						// none does neither.
						if("no".equalsIgnoreCase((String)propMap.get("enable"))) {
							Service.doInvoke("wm.server.net.listeners", "disableListener", pipeline);
							listener.onDisablePort(port);
						}

						if("yes".equalsIgnoreCase((String)propMap.get("enable"))) {
							listener.onEnablePort(port);
						}
					}
				}
			} catch (Exception ex) {
				LOG_RES.logger().error("0009.9999", new Object[]{ex.getMessage()});
			}

		}else{

			try{
				// addListener runs on its own service thread, and getData waits for that call's
				// result.
				ServiceThread serviceThread=Service.doThreadInvoke("wm.server.net.listeners", "addListener", pipeline);
				serviceThread.getData();
			} catch (Exception e) {
				LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
			}

			// Both values are read back from the pipeline after addListener. A missing type or
			// "regularinternal" gets the key now in the pipeline added to the port access list as
			// "include".
			String listenerType=IDataUtil.getString(pipelineCur, "listenerType");
			if(listenerType==null || "regularinternal".equals(listenerType)) {
				listenerKey=IDataUtil.getString(pipelineCur, "listenerKey");
				IDataUtil.put(pipelineCur, "port", listenerKey);
				IDataUtil.put(pipelineCur, "type", "include");

				try {
					converter.convertToObject(pipelineCur);
					Service.doInvoke("wm.server.portAccess", "setType", pipeline);	
				} catch (Exception e) {
					LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
				}
			}			
		}

		// Runs after both branches, so the pipeline is converted back even when an invocation
		// above failed.
		try {
			converter.convertToObject(pipelineCur);
		} catch (Exception e) {
			LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
		}
		pipelineCur.destroy();
	}

	@Override
	public void onDelete(PortUpdateEvent event) {
		IData pipeline=IDataFactory.create();
		IDataCursor pipelineCur=pipeline.getCursor();

		Converter converter = getConverter();

		Iterator<PortUpdateEvent.PortChange> keys = event.getChanges().iterator();
		Map<String,Object> propMap = new HashMap<>();
		String userName = null;
		while(keys.hasNext()) {
			PortUpdateEvent.PortChange changeObj = keys.next();
			String changedKey=changeObj.getProperty();
			// The ISuserID change names the acting user and is kept out of the listener
			// properties. Without it, the invoke state gets a null user name.
			if("ISuserID".equals(changedKey)) {
				userName = (String)changeObj.getNewValue();
			}else{
				propMap.put(changedKey, changeObj.getNewValue());	
			}

		}

		setInvokeState(userName);
		Configuration config = new Configuration.Builder().withProperties(propMap).build();
		try {
			converter.convertToIData(config, pipelineCur);
		}catch (Exception e) {
			LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
		}

		try {
			// If deleteListener throws, the registry listener is not told about the deleted port.
			Service.doInvoke("wm.server.net.listeners", "deleteListener", pipeline);

			IServiceRegistryPortListener listener = (IServiceRegistryPortListener) BeanConfigUtil.getInstance().getBean("serviceRegistryPortListener");

			String port = String.valueOf(propMap.get("port"));

			listener.onDeletePort(port);
		} catch (Exception e) {
			LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
		}

		try {
			converter.convertToObject(pipelineCur);
		} catch (Exception e) {
			LOG_RES.logger().error("0009.9999", new Object[]{e.getMessage()});
		}
		pipelineCur.destroy();
	}

	/**
	 * Set the current invoke state for the user to be able to authenticate for this action
	 */
	private void setInvokeState(String userName){		
		// A fresh InvokeState becomes the current one for this thread, with a User of the given
		// name as its current user.
		InvokeState is = new InvokeState();
		InvokeState.create();
		InvokeState.setCurrentState(is);
		InvokeState.setCurrentUser(new User(userName));

		LOG_RES.logger().debug("0150.0006", new Object[]{userName});
	}	

	/**
	 * The converter for the PORT resource type is looked up from the bean context on each event.
	 */
	private static Converter getConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.PORT);
	}
}
