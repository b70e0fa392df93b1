/*
 * Lists the URLs on which the server's listeners accept a given transport, on the local host name.
 * Before reading listeners, it makes sure the calling thread carries an invoke state. The
 * no-argument constructor captures the current server thread's state. The User constructor creates
 * a fresh state for that user and makes it current. getGatewayEndpointPorts gathers every
 * listener's properties and calculateEndPoints filters them into URLs, and doInvoke passes service
 * calls straight through.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class ISAssetManager implements IAssetManager {

	private static final String PROTOCOL = "protocol";
	private static final String REV_INVOKE = "revinvoke";
	private static final String REGULAR = "regular";
	private static final String LISTENER_TYPE = "listenerType";
	public static final String BEAN_NAME = "isAssetManager";

	/**
	 * Captured at construction; setInvokeState installs a clone of it on threads that have no
	 * session.
	 */
	private InvokeState state;

	private static LogUtils log = new LogUtils(ISAssetManager.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
	private static PGLogger logger = log.getLogger();

	/**
	 * Must run on a ServerThread, since the current thread is cast to one.
	 */
	public ISAssetManager() {
		this.state = ((ServerThread) Thread.currentThread()).getInvokeState();
	}

	/**
	 * The new state becomes current for the constructing thread, with the given user attached.
	 */
	public ISAssetManager(User user) {
		this.state = new InvokeState();
		InvokeState.create();
		InvokeState.setCurrentState(state);
		InvokeState.setCurrentUser(user);
	}

	@Override
	public List<String> getGatewayEndpointPorts(String transport) throws Exception {
		return getGatewayEndpointPorts(transport, false);
	}

	@Override
	public List<String> getGatewayEndpointPorts(String transport, boolean isOAuthCall) throws Exception {
		setInvokeState();
		// get list of listeners from IS
		ServerListenerIf[] listListeners = ListenerAdmin.listListeners();

		List<IData> listeners = new ArrayList<IData>();
		for (ServerListenerIf listener : listListeners) {
			IData idata = listener.getProperties();
			listeners.add(idata);
		}

		// calculate suitable properties for the listeners
		List<String> endpoints = new ArrayList<String>();
		calculateEndPoints(transport, listeners, endpoints, isOAuthCall);
		return endpoints;
	}

	private void calculateEndPoints(String transport, List<IData> listeners, List<String> endpoints,
			boolean isOAuthCall) {
		String hostname = CommonUtils.getLocalHostName();

		logger.debugString(
				"calculateEndPoints: #listeners: " + listeners.size() + ", hostname: " + hostname + ", transport: " + transport);
		for (IData listener : listeners) {
			IDataCursor listenerCursor = listener.getCursor();
			String listenerType = IDataUtil.getString(listenerCursor, LISTENER_TYPE);
			if (listenerType != null) {
				listenerType = listenerType.toLowerCase();
			}
			// Anything other than exactly "false", including a missing value, counts as enabled.
			String isEnabled = IDataUtil.getString(listenerCursor, "enabled");
			String port = IDataUtil.getString(listenerCursor, "port");
			// The listener protocol is lower-cased but the transport is compared as given, so the
			// transport must be passed in lower case to match.
			String protocol = IDataUtil.getString(listenerCursor, PROTOCOL).toLowerCase();
			logger.debugString(
					"calculateEndPoints: listenerType: " + listenerType + ", isEnabled: " + isEnabled + ", protocol: " + protocol);
			if (!"false".equals(isEnabled) && protocol.equals(transport)) {
				if (isOAuthCall) {
					if (REGULAR.equals(listenerType)) {
						String endpointURL = transport + "://" + hostname + ":" + port + "/";
						endpoints.add(endpointURL);
					}
				} else if (REV_INVOKE.equals(listenerType) || REGULAR.equals(listenerType)
						|| "websocket".equals(transport)) {
					String endpointURL = ((("websocket".equals(transport)) ? "ws" : transport)) + "://" + hostname + ":"
							+ port + "/";
					endpoints.add(endpointURL);
				}
			}
		}

	}

	/**
	 * The captured state is cloned rather than installed, so changes the thread makes do not alter
	 * the stored copy.
	 */
	private void setInvokeState() {
		if (InvokeState.getCurrentSession() == null) {
			InvokeState invokeState = (InvokeState) this.state.clone();
			InvokeState.setCurrentState(invokeState);
		}
	}

	public IData doInvoke(String ifc, String svc, IData input) throws Exception {
		return Service.doInvoke(ifc, svc, input);
	}

}
