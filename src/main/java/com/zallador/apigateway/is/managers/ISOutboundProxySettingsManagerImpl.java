/*
 * Manages the server's outbound proxy aliases through the wm.server.proxy services. getAllProxies
 * fetches the alias list, turns the returned document into JSON through the converter bean, and
 * maps each entry to an OutboundProxySettings. Save, delete, enable and disable each build a
 * pipeline keyed by the class constants and run it through invokeWithISState. When the thread has
 * no invoke state, that method installs one with access checks off and a temporary privileged user
 * for the caller, then clears it afterwards.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.core.administration.ISOutboundProxySettingsManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.OutboundProxySettingsConvertor;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ISOutboundProxySettingsManagerImpl implements
		ISOutboundProxySettingsManager {

	/**
	 * Service folder, service names and pipeline keys; the values must match the names the server
	 * services use.
	 */
	public static final String WM_SERVER_PROXY = "wm.server.proxy";
	
	public static final String WM_SERVER_QUERY = "wm.server.query";
	
	public static final String GET_SETTINGS = "getSettings";
	
	public static final String SET_SETTINGS = "setSettings";
	
	public static final String GET_PROXY_SERVER_LIST = "getProxyServerList";
	
	public static final String PROXY_SERVER_LIST = "proxyServerList";
	
	public static final String PROXY_SKIP_LIST = "proxySkipList";
	
	public static final String IS_PROXY_SKIP_LIST = "watt.net.proxySkipList";
	
	public static final String PROXY_ALIAS = "proxyAlias";
	
	public static final String HOST = "host";
	
	public static final String PORT = "port";
	
	public static final String USERNAME = "username";
	
	public static final String PROTOCOL = "protocol";
	
	public static final String PASSWORD = "password";
	
	public static final String IS_DEFAULT = "isDefault";
	
	public static final String STATUS = "status";
	
	public static final String CREATE_PROXY_SERVER_ALIAS = "createProxyServerAlias";
	
	public static final String DELETE_PROXY_SERVER_ALIAS = "deleteProxyServerAlias";
	
	public static final String DISABLE_PROXY_SERVER_ALIAS = "disableProxyServerAlias";
	
	public static final String ENABLE_PROXY_SERVER_ALIAS = "enableProxyServerAlias";
	
	public static final String HANDLE = "handle";
	
	public static final String FTP_TYPE = "ftpType";
	
	public static final String SOCKS_VERSION = "socksVersion";
	/**
	 * Retrieve all the proxies and corresponding settings from IS Server.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<OutboundProxySettings> getAllProxies() throws Exception {
		// wm.server.proxy:getProxyServerList
		IData pipeline = IDataFactory.create();
		List<OutboundProxySettings> opss = new ArrayList<OutboundProxySettings>();
		// The service writes its outputs into the same pipeline, which the cursor below reads.
		Service.doInvoke(WM_SERVER_PROXY, GET_PROXY_SERVER_LIST, pipeline);

		IDataCursor cursor = pipeline.getCursor();
		// The converter is looked up by bean name and cast to the outbound-proxy converter type.
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil
				.getInstance().getBean("converterFactory");
		OutboundProxySettingsConvertor obpsc = 
                (OutboundProxySettingsConvertor)convFactory.getConverter(ResourceType.OUTBOUNDPROXY_SETTINGS);

		IData pxys = IDataUtil.getIData(cursor, PROXY_SERVER_LIST);
		String jsonStr = obpsc.documentToJsonString(pxys);
		ObjectMapper om = new ObjectMapper();
		// Each top-level value of the JSON object is one proxy's field map; Jackson's default map
		// keeps document order, so the list follows the order of the returned document.
		Map<String, Map<String, Object>> mp = om.readValue(jsonStr, Map.class);

		for (Map<String, Object> obpsMap : mp.values()) {
			OutboundProxySettings obps = new OutboundProxySettings();
			// proxyAlias, host, port, protocol, isDefault and status are read with toString
			// directly, so an entry missing any of them ends the call with a NullPointerException.
			obps.setProxyAlias(obpsMap.get(PROXY_ALIAS).toString());
			obps.setHost(obpsMap.get(HOST).toString());
			obps.setPort(obpsMap.get(PORT).toString());

			// Username, password, ftpType and socksVersion are optional and stay unset when
			// absent.
			Object userName = obpsMap.get(USERNAME);
			if (userName != null) {
				obps.setUsername(userName.toString());
			}

			obps.setProtocol(obpsMap.get(PROTOCOL).toString());

			Object password = obpsMap.get(PASSWORD);
			if (password != null) {
				obps.setPassword(password.toString());
			}

			obps.setIsDefault(obpsMap.get(IS_DEFAULT).toString());
			obps.setStatus(obpsMap.get(STATUS).toString());
			
			Object ftpType = obpsMap.get(FTP_TYPE);
			if(ftpType != null) {
				obps.setFtpType(ftpType.toString());
			}
			
			Object sockVersion = obpsMap.get(SOCKS_VERSION);
			if(sockVersion != null) {
				obps.setSocksVersion(sockVersion.toString());
			}
			
			
			opss.add(obps);
		}

		return opss;
	}

	/**
	 * Save an new outbound proxy settings.
	 */
	@Override
	public void saveToIS(OutboundProxySettings obs) throws Exception {
		// wm.server.proxy:createProxyServerAlias
		IData pipeline = IDataFactory.create();
		// Every field is put, including null ones; the caller name only decides which temporary
		// user runs the service when no invoke state exists.
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, PROXY_ALIAS, obs.getProxyAlias());
		IDataUtil.put(cursor, HOST, obs.getHost());
		IDataUtil.put(cursor, PORT, obs.getPort());
		IDataUtil.put(cursor, USERNAME, obs.getUsername());
		IDataUtil.put(cursor, PASSWORD, obs.getPassword());
		IDataUtil.put(cursor, PROTOCOL, obs.getProtocol());
		IDataUtil.put(cursor, IS_DEFAULT, obs.getIsDefault());
		IDataUtil.put(cursor, FTP_TYPE, obs.getFtpType());
		IDataUtil.put(cursor, SOCKS_VERSION, obs.getSocksVersion());
		invokeWithISState(obs.getCaller(), CREATE_PROXY_SERVER_ALIAS, pipeline);
	}

	/**
	 * Delete an outbound proxy alias.
	 */
	public void delete(String proxyAlias, String caller) throws Exception {
		// wm.server.proxy:deleteProxyServerAlias
		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, PROXY_ALIAS, proxyAlias);
		invokeWithISState(caller, DELETE_PROXY_SERVER_ALIAS, pipeline);
	}

	/**
	 * Enable a proxy alias.
	 */
	public void enable(String proxyAlias, String caller) throws Exception {
		// wm.server.proxy:enableProxyServerAlias
		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, PROXY_ALIAS, proxyAlias);
		invokeWithISState(caller, ENABLE_PROXY_SERVER_ALIAS, pipeline);
	}

	/**
	 * Disable a proxy alias.
	 */
	public void disable(String proxyAlias, String caller) throws Exception {
		// wm.server.proxy:disableProxyServerAlias
		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, PROXY_ALIAS, proxyAlias);
		invokeWithISState(caller, DISABLE_PROXY_SERVER_ALIAS, pipeline);
	}

	/**
	 * created records whether the thread had no invoke state before the call. Only in that case is
	 * the state reset to null in finally, even when the service throws, so an invoke state the
	 * caller already had is left untouched.
	 */
	private void invokeWithISState(String caller, String service, IData pipeline) throws Exception {
		boolean created = InvokeState.getCurrentState() == null;
		initISState(caller);
		try {
			Service.doInvoke(WM_SERVER_PROXY, service, pipeline);
		} finally {
			if (created) {
				InvokeState.setCurrentState(null);
			}
		}
	}

	/**
	 * Does nothing when an invoke state exists. Otherwise it creates the caller's user through
	 * UMCUtil and installs a new state with access checks disabled as current.
	 */
	private void initISState(String caller) throws Exception{
		InvokeState is = InvokeState.getCurrentState();
		if( is == null) {
			User user = UMCUtil.createTemporaryPrevilegedUser(caller);
			is = new InvokeState();
			is.setCheckAccess(false);
            InvokeState.create();
            InvokeState.setCurrentState(is);
            InvokeState.setCurrentUser(user);
		}
	}
}
