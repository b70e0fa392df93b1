/*
 * Registers this instance on initialize as the processor that CloudThirdPartyLoginVerifier calls
 * for logins. getUserObject fetches a response for the login URL and credentials through
 * ISICManager and reads its header status. A status from 200 to 300 has its body bytes decoded as
 * UTF-8 JSON into an AssertionModel, and the user info nested in it is returned; any other outcome
 * gives null.
 */
package com.zallador.apigateway.is.init.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallador.apigateway.auth.connection.CloudThirdPartyLoginVerifier;
import com.zallador.apigateway.auth.connection.ThirdPartyLoginProcessor;
import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.apigateway.auth.model.ic.AssertionModel;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.is.managers.ISICManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

public class ICLoginResponseProcessorInitializer  implements Initializer, ThirdPartyLoginProcessor{
	private static final PGLoggingResources logRes = new PGLoggingResources(ICLoginResponseProcessorInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final String HEADER = "header";
	private static final String STATUS = "status";
	private static final String STATUS_MSG = "statusMessage";
	private static final String BODY = "body";
	private static final String BYTES = "bytes";

	/**
	 * Registers this instance as the login response processor.
	 */
	@Override
	public void initialize() throws RuntimeException {
		JournalLogger.logInfo(9999,12,new String[]{"IC is being registered as login response processor"});
		CloudThirdPartyLoginVerifier.registerLoginProcessor(this);

	}

	public UserObject getUserObject(String loginURL, String username, String password) throws Exception {
		ISICManager manager = ISICManager.getInstance();
	    IData user = manager.getFromIC(loginURL,username,password);
	    if (user != null)
	    {
	    	// The response holds a "header" record with a "status" string and a "body" record with
	    	// raw "bytes".
	    	IDataCursor idc = user.getCursor();
	        IDataCursor header = IDataUtil.getIData(idc, HEADER).getCursor();
	        // A status that is missing or not numeric makes parseInt throw, and the exception
	        // leaves the method.
	        int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
	        JournalLogger.logInfo(9999,12,new String[]{"Communication status to retrieve user: "+username+" from cloudThirdPartyLogin is: "+status});
	        // Both bounds are inclusive, so 300 is accepted as well as 204; a status of 401 falls
	        // to the error log and null.
	        if (status >= 200 && status <= 300 ) 
	        {
	        	JournalLogger.logInfo(9999,12,new String[]{"Communication to retrieve user object from cloudThirdPartyLogin is success."});
	        	String responseStrg = new String((byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES), "UTF-8");
	        	Gson gson = new GsonBuilder().create();
	        	AssertionModel template = gson.fromJson(responseStrg, AssertionModel.class);
				// Follows integration, then service data, then user info in the parsed assertion.
				return template.getIntegration().getServiceData().getUserInfo();
	        }
	        else	        	
	        	JournalLogger.logError(9999,12,new String[]{"Exception occurred while cloudThirdPartyLogin communication"});
		}
		// Reached when ISICManager returns no data or the status falls outside the accepted range.
		return null;
	}
}
