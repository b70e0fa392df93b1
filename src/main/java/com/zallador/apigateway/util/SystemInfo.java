/*
 * Asks the server's admin UI package service for information about the gateway package, passing
 * the package name in a pipeline document and returning that document.
 */
package com.zallador.apigateway.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class SystemInfo {

	private static final String STR_PACKAGE = "package";
	private static final String STR_GATEWAY_PACKAGE = "WmAPIGateway";
	private static final String STR_ADMINUI_SVC = "wm.server.packages.adminui";
	private static final String STR_PKG_INFO_SVC = "packageInfo";


	public static IData getGatewayPackageInfo() throws Exception {
		IData iData = IDataFactory.create();
		IDataCursor cursor = iData.getCursor();
		IDataUtil.put(cursor, STR_PACKAGE, STR_GATEWAY_PACKAGE);
		// The cursor is released once the input is written.
		cursor.destroy();
		Service.doInvoke(STR_ADMINUI_SVC, STR_PKG_INFO_SVC, iData);
		return iData;
	}

}
