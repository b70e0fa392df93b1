/*
 * Implements the gateway's ISUtilities and ISUtils interfaces on top of the server's per-thread
 * invoke state. The access-check methods first make sure the thread has an InvokeState. When none
 * exists, they create one bound to a temporary privileged user with access checks turned off. The
 * transport lookups call pub.flow getTransportInfo on the current pipeline and read the client IP
 * or the Host header from the HTTP request headers, returning null on any failure. The remaining
 * methods delegate to CommonUtils and FreeForeverUtils.
 */
package com.zallador.apigateway.is.util;

import com.zallador.apigateway.core.utils.ISUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.apigateway.core.utils.ISUtilities;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.Properties;

public class ISUtilitiesImpl implements ISUtilities, ISUtils {

	private static final LogUtils log =
			new LogUtils(ISUtilitiesImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
	private static final PGLogger logger = log.getLogger();

	@Override
	public void initISState(String caller) {
		// Called only for its side effect: after it returns, the current thread has an invoke
		// state.
		getInvokeState(caller);
	}

	/**
	 * Private method to get invoke state information; creates one with a temporary privileged user if none exists
	 * @param caller :MUST NOT be NULL
	 * @return InvokeState
	 */
	private InvokeState getInvokeState(String caller) {
		InvokeState is = InvokeState.getCurrentState();

		if (is == null) {
			// The caller name passed in is handed to UMCUtil to build the temporary user that is
			// bound below.
			User user = UMCUtil.createTemporaryPrevilegedUser(caller);
			is = new InvokeState();
			// The created state starts with access checks off, so later needAccessCheck calls on
			// this thread report false until setCheckAccess changes it.
			is.setCheckAccess(false);
			InvokeState.create();
			// The new state is made current and the temporary user is bound to it, so later calls
			// on this thread find a state and skip creation.
			InvokeState.setCurrentState(is);
			InvokeState.setCurrentUser(user);
		}

		return is;
	}

	@Override
	public String getClientIPAddress() {
		IData transportInfo = null;
		try {
			// With no current state, getPipeline throws a NullPointerException, which the catch
			// turns into a null result.
			transportInfo = CommonUtils.invokeISServiceRuntime("pub.flow", "getTransportInfo", InvokeState.getCurrentState().getPipeline());
			Values transport = (Values) IDataUtil.get(transportInfo.getCursor(), "transport");
			Values http = (Values) transport.get("http");
			Values requestHdrs = (Values) http.get("requestHdrs");
			// A missing transport, http or requestHdrs entry fails with an exception here and also
			// ends in null.
			String remoteIp = requestHdrs.getString("remoteIp");
			//Clean up transport
			IDataUtil.remove(transportInfo.getCursor(), "transport");
			return remoteIp;
		} catch (Exception e) {
			//not valid scenario
		}
		return null;
	}

	@Override
	public boolean needAccessCheck() {
		// "Administrator" is used as the caller name only if the state has to be created.
		return getInvokeState("Administrator").needAccessCheck();
	}

	@Override
	public void setCheckAccess(boolean isCheckAccess) {
		InvokeState is = getInvokeState("Administrator");
		// The flag is set on the thread's current state, so it applies to all later invocations
		// that share that state.
		is.setCheckAccess(isCheckAccess);
	}

	@Override
	public String getHost() {
		IData transportInfo = null;
		try {
			transportInfo = CommonUtils.invokeISServiceRuntime("pub.flow", "getTransportInfo", InvokeState.getCurrentState().getPipeline());
			Values transport = (Values) IDataUtil.get(transportInfo.getCursor(), "transport");
			Values http = (Values) transport.get("http");
			Values requestHdrs = (Values) http.get("requestHdrs");
			// The port is removed from the Host header, so "gwhost:5555" becomes "gwhost"; a
			// missing header throws and yields null.
			String host = requestHdrs.getString("Host").split(":")[0];
			//Clean up transport
			IDataUtil.remove(transportInfo.getCursor(), "transport");
			return host;
		} catch (Exception e) {
			//not valid scenario
		}
		return null;
	}

	public boolean isCloudInstance() {
		return CommonUtils.isCloudInstance();
	}


	public String getTypeOfEnvironment() {
		return FreeForeverUtils.apigConfigurations.getTypeOfEnvironment();
	}

	public String getFreeForeverTransactionLimit() {
		return FreeForeverUtils.apigConfigurations.getFreeForeverTransactionLimit();
	}

	public int getRemainingDaysInMonth() {
		return FreeForeverUtils.getRemainingDaysInMonth();
	}

	public String getStartDateOfMonth() {
		return FreeForeverUtils.getStartDateOfMonth();
	}

	public String getEndDateOfMonth() {
		return FreeForeverUtils.getEndDateOfMonth();
	}

	public IData invokeGatewayClient(String url ,String httpMethod ,IData auth ,IData data,String[][] headers, String trustStore,String keystoreName,String keystoreAlias) throws Exception {
		return CommonUtils.invokeGatewayClient(url ,httpMethod ,auth ,data,headers, trustStore,keystoreName,keystoreAlias);
	}
	public Properties getCloudProperties()
	{
		return FreeForeverUtils.apigConfigurations.getAllProperties();
	}

	@Override
	public IData invokeISService(String ifc, String svc, IData input) {
		try {
			// On failure the exception is logged at debug level with its stack trace and null is
			// returned, so callers must handle a null result.
			return CommonUtils.invokeISServiceRuntime(ifc, svc, input);
		} catch (Exception e) {
			logger.infoString((ILogger.LazyDebugString) () -> "Exception occurred when calling IS Service");
			logger.debugStackTrace("Exception details: " + e.getMessage(), e);
		}
		return null;
	}
}
