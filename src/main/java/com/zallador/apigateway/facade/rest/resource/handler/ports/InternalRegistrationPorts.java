/*
 * Collects internal registration ports, starting with one parsed from a string and optionally more
 * from a map, and resolves each port's listener key and enabled flag through the PortManager bean.
 * getInternalRegistrationPortInfos probes the first port as HTTP, then HTTPS, and sets sslPort.
 * getAddlInternalRegistrationPortsInfos uses sslPort to pick the prefix for every extra port, so
 * it should run after that probe or after setSSLPort.
 */
package com.zallador.apigateway.facade.rest.resource.handler.ports;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternalRegistrationPorts {
	
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(InternalRegistrationPorts.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final ILogger LOGGER = LOG_RES.logger();
	
	private PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
	
	/**
	 * Index 0 always holds the constructor's port; extra ports are appended after it.
	 */
	private List<InternalRegistrationPort> internalRegistrationPortList;
	
	/**
	 * Set by the HTTPS fallback or by setSSLPort, and read when building keys for extra ports.
	 */
	private boolean sslPort;
	
	public InternalRegistrationPorts(String internalRegistrationPortStr) {
		internalRegistrationPortList = new ArrayList<InternalRegistrationPort>();
		sslPort = false;
		InternalRegistrationPort internalRegistrationPort = new InternalRegistrationPort(internalRegistrationPortStr);
		internalRegistrationPortList.add(internalRegistrationPort);		
	}
	
	/**
	 * One port number with its listener key and enabled flag; these stay null and false until the
	 * caller fills them from the port configuration.
	 */
	public static class InternalRegistrationPort {
		
		private boolean portEnabled;
		private int portInt;
		//Ex: HTTPListener@<portint>, HTTPSListener@<portint>
		private String listenerKey;

		public InternalRegistrationPort(String intPort) {
			portEnabled = false;
			// -1 marks a missing or unparsable number; a parse failure is only logged as a
			// warning, so "abc" leaves -1.
			portInt = -1;
			try {
				if (intPort != null) {
					portInt = Integer.parseInt(intPort);
				}				
			} catch (NumberFormatException e) {
				LOGGER.warnString("NumberFormatException while converting internal registration port " + e);
			}
		}

		public int getPortInt() {
			return portInt;
		}

		public boolean isPortEnabled() {
			return portEnabled;
		}

		public void setPortEnabled(boolean portEnabled) {
			this.portEnabled = portEnabled;
		}
		
		public String getListenerKey() {
			return listenerKey;
		}

		public void setListenerKey(String listenerKey) {
			this.listenerKey = listenerKey;
		}
	}
	
	public boolean isPortEnabled(InternalRegistrationPort internalRegistrationPort) {
		return internalRegistrationPort.isPortEnabled();
	}
	
	public void setSSLPort(boolean ssl) {
		this.sslPort = ssl;
	}
	
	boolean isSSLPort() {
		return sslPort;
	}
	
	/**
	 * Checks only the first port, where 0 or -1 count as none; the constructor always adds an
	 * entry, so get(0) finds one.
	 */
	public boolean hasInternalRegistrationPorts() {
		InternalRegistrationPort internalRegistrationPort = internalRegistrationPortList.get(0);
		if (internalRegistrationPort != null) {
			return (internalRegistrationPort.getPortInt() > 0);
		}
		return false;
	}
	
	/**
	 * Returns null when idx is at or past the list size, e.g. idx 1 with only the constructor
	 * port.
	 */
	public InternalRegistrationPort getInternalRegistrationPort(int idx) {
		if (internalRegistrationPortList != null 
				&& internalRegistrationPortList.size() >= idx+1) {
			return internalRegistrationPortList.get(idx);
		}
		return null;
	}
	
	public void getInternalRegistrationPortInfos() {
		LOGGER.traceString("getInternalRegistrationPortInfos()");
		String interalRegistrationListenerKey = null;
		if (!hasInternalRegistrationPorts()) {
			return;
		}
		InternalRegistrationPort internalRegistrationPort = internalRegistrationPortList.get(0);
		int internalRegistrationPortInt = internalRegistrationPort.getPortInt();
		// Example: port 5556 tries HTTPListener@5556, then HTTPSListener@5556; only a hit on the
		// HTTPS key sets sslPort.
		interalRegistrationListenerKey = "HTTPListener@" + internalRegistrationPortInt;
		Configuration internalRegistrationPortConf = portManager.getPortByListenerKey(interalRegistrationListenerKey);
		if (internalRegistrationPortConf == null) {
			interalRegistrationListenerKey = "HTTPSListener@" + internalRegistrationPortInt;
			internalRegistrationPortConf = portManager.getPortByListenerKey(interalRegistrationListenerKey);
			if (internalRegistrationPortConf != null) {
				sslPort = true;
			}
		}
		// If neither listener exists, the HTTPS key is stored anyway and the port stays disabled.
		internalRegistrationPort.setListenerKey(interalRegistrationListenerKey);
		if (internalRegistrationPortConf != null) {
			// Enabled only when the enabled property reads "true" in any case.
			internalRegistrationPort.setPortEnabled(Boolean.parseBoolean((String) internalRegistrationPortConf.getProperties().get("enabled")));
		}
	}
	
	public void getAddlInternalRegistrationPortsInfos(Map<String,String> addInternalRegistrationPorts) {
		LOGGER.traceString("getAddlInternalRegistrationPortsInfos()");
		// Map keys are ignored. Each non-empty value holds the port before its first colon, so
		// "5557:x" gives 5557. The key uses that text, and the port is appended even when no
		// configuration is found, staying disabled.
		for (String addInternalRegistrationPort : addInternalRegistrationPorts.values()) {
			if (!addInternalRegistrationPort.isEmpty()) {
				String internalRegistrationPortStr = addInternalRegistrationPort.substring(0, addInternalRegistrationPort.indexOf(':'));
				InternalRegistrationPort internalRegistrationPort = new InternalRegistrationPort(internalRegistrationPortStr);
				String interalRegistrationListenerKey = null;
				if (sslPort) {
					interalRegistrationListenerKey = "HTTPSListener@" + internalRegistrationPortStr;
				} else {
					interalRegistrationListenerKey = "HTTPListener@" + internalRegistrationPortStr;
				}
				internalRegistrationPort.setListenerKey(interalRegistrationListenerKey);
				Configuration internalRegistrationPortConf = portManager.getPortByListenerKey(interalRegistrationListenerKey);
				if (internalRegistrationPortConf != null) {
					internalRegistrationPort.setPortEnabled(Boolean.parseBoolean((String) internalRegistrationPortConf.getProperties().get("enabled")));
				}
				internalRegistrationPortList.add(internalRegistrationPort);
			}
		}		
		
	}
}
