/*
 * Answers GET with the server's password policy. It invokes wm.server.query:getPasswordSettings,
 * reads nine watt.* settings from the IData that call returns, and writes them back into the
 * request pipeline under short names such as minLength and mode. The POST and PUT handlers have
 * empty bodies, and the DELETE handler only returns 0.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class PasswordSettingsResourceHandler implements IResourceHandler {
	

	public PasswordSettingsResourceHandler() {
		super();
	}

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		
	}
		
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();

		// Results are read from the returned IData, not from pipeline; a setting missing from that
		// result comes back from IDataUtil.getString as null and is handed on to the put calls
		// below.
		IData responseIData = Service.doInvoke(NSName.create("wm.server.query:getPasswordSettings"), pipeline);
		IDataCursor cursor = responseIData.getCursor();
		String watt_server_enablePasswordChange = IDataUtil.getString( cursor, "watt.server.enablePasswordChange" );
		String watt_server_password_minLength = IDataUtil.getString( cursor, "watt.server.password.minLength" );
		String watt_server_password_minUpperChars = IDataUtil.getString( cursor, "watt.server.password.minUpperChars" );
		String watt_server_password_minSpecialChars = IDataUtil.getString( cursor, "watt.server.password.minSpecialChars" );
		String watt_server_password_minLowerChars = IDataUtil.getString( cursor, "watt.server.password.minLowerChars" );
		String watt_server_password_minDigits = IDataUtil.getString( cursor, "watt.server.password.minDigits" );
		String watt_server_maxLength = IDataUtil.getString( cursor, "watt.server.password.maxLength" );
		String watt_server_password_mode = IDataUtil.getString( cursor, "watt.server.password.mode" );
		String watt_server_password_maxIdenticalCharsInARow = IDataUtil.getString( cursor, "watt.server.password.maxIdenticalCharsInARow" );
		cursor.destroy();

		// Each value is copied as the string it arrived as, with no parsing; only the key changes,
		// e.g. watt.server.enablePasswordChange becomes isEnablePasswordChange and
		// watt.server.password.maxLength becomes maxLength.
		IDataUtil.put(pipelineCursor, "isEnablePasswordChange", watt_server_enablePasswordChange );
		IDataUtil.put(pipelineCursor, "minLength", watt_server_password_minLength );
		IDataUtil.put(pipelineCursor, "minUpperChars", watt_server_password_minUpperChars );
		IDataUtil.put(pipelineCursor, "minSpecialChars", watt_server_password_minSpecialChars );
		IDataUtil.put(pipelineCursor, "minLowerChars", watt_server_password_minLowerChars );
		IDataUtil.put(pipelineCursor, "minDigits", watt_server_password_minDigits );
		IDataUtil.put(pipelineCursor, "maxLength", watt_server_maxLength );
		IDataUtil.put(pipelineCursor, "mode", watt_server_password_mode );
		IDataUtil.put(pipelineCursor, "maxIdenticalCharsInARow", watt_server_password_maxIdenticalCharsInARow );
		pipelineCursor.destroy();
		
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}
}
