/*
 * Looks up listener (port) configurations by invoking the server's getListener service, and
 * persists the internal ports named in a configuration's properties. saveInternalPorts builds
 * listener keys from an HTTP or HTTPS prefix plus each port number. It resolves each key through
 * getPortFromService and hands the result to the port manager bean. getPortFromService converts
 * the service output with the converter from getPortConverter and stamps it with the current
 * user's name. Beans are fetched from BeanConfigUtil on every call, so the class holds no state of
 * its own.
 */
package com.zallador.apigateway.is.rest.resource.handler.port;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class PortResourceHelper {

	public static final String STR_SUCCESS = "success";
	public static final String STR_FAILED = "failed";
	
	public static final String STR_IS_USERID ="ISuserID";
	public static final String PRIMARY ="primary";
	 public static final String STR_STATUS = "status";

	public static final String STR_REV_INVOKE = "revinvoke";



	/**
	 * getListener writes its output into the same pipeline it was given, so the converter reads
	 * the result through the cursor that supplied the inputs. The returned Configuration is
	 * rebuilt through its Builder with the invoking user's name added.
	 */
	public static Configuration getPortFromService(String listenerKey, String pkg) throws Exception, BadRequestException {
		// look up the listener configuration through the IS listener service
		IData pipelineNew = IDataFactory.create();
		IDataCursor newPipelineCursor = pipelineNew.getCursor();
		Configuration portConfig;
		try {
		IDataUtil.put(newPipelineCursor, "listenerKey", listenerKey);
		IDataUtil.put(newPipelineCursor, "pkg", pkg);
	
		Service.doInvoke("wm.server.net.listeners", "getListener", pipelineNew);

		Converter portConverter = getPortConverter();
		portConfig = (Configuration) portConverter.convertToObject(newPipelineCursor);
		} finally {
		// Runs even when the invoke or the conversion throws; the exception then propagates and
		// nothing is returned.
		newPipelineCursor.destroy();
		}

		return new Configuration.Builder(portConfig).withUserName(InvokeState.getCurrentUser().getName()).build();
	}
	
	
	public static void saveInternalPorts(Configuration config, String internalPkg, boolean internalSsl) throws Exception {
		PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");		
		 String listenerPrefix = "HTTPListener@";
		 if (internalSsl){
			 listenerPrefix = "HTTPSListener@";
		 }
		if (config.getProperties().get("internalPort")!=null){
			String internalPort = String.valueOf(config.getProperties().get("internalPort")) ;
			// A value of zero or less returns from the whole method, so addInternalPorts is
			// skipped as well. For example, internalPort 0 with addInternalPorts "9073" saves
			// nothing. A non-numeric value makes parseInt throw NumberFormatException.
			if (Integer.parseInt(internalPort) <= 0){
				return;
			}
			internalPort = listenerPrefix+internalPort;	
			Configuration internalPortConfig= getPortFromService(internalPort, internalPkg);
			
			portManager.savePortToStore(internalPortConfig);
		}
		// The cast means a non-String value under this key throws ClassCastException.
		String addInternalPorts = (String) config.getProperties().get("addInternalPorts");
		if (addInternalPorts != null) {
			// With internalSsl true and "9072,,9073", the keys are HTTPSListener@9072 and
			// HTTPSListener@9073, and the empty middle entry is skipped.
			String[] moreInternalPorts = addInternalPorts.split(",");
			for (String addInternalPort : moreInternalPorts){
				if (addInternalPort.isEmpty()){
					continue;
				}
				 addInternalPort = listenerPrefix+addInternalPort;	
					Configuration internalPortConfig= getPortFromService(addInternalPort, internalPkg);
				
					portManager.savePortToStore(internalPortConfig);
			}
		}
		
	}
	
	

	
    public static Converter getPortConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PORT);
    }


}
