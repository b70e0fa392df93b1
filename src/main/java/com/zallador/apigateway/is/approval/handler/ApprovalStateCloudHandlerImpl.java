/*
 * Lists approvers for an access profile by calling a cloud REST endpoint rather than reading local
 * server groups. getApprovers(groupId) takes the scheme and host from the configured assertion
 * endpoint and appends the access profile users path. It fetches that URL through ISICManager and
 * maps each active user in the JSON body to an Approver. In this handler, team-based listing
 * returns an empty list and isRequestorAnApprover returns false. The inherited validity checks
 * still apply.
 */
package com.zallador.apigateway.is.approval.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.ic.User;
import com.zallador.apigateway.api.model.ic.UserWrapper;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.managers.ISICManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;

/**
 * This class is used to fetch all the users of an access profile group from IC
 *
 */
public class ApprovalStateCloudHandlerImpl extends AbstractApprovalStateHandlerImpl {

	
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ApprovalStateCloudHandlerImpl.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	private static final String HEADER = "header";
	private static final String STATUS = "status";
	private static final String STATUS_MSG = "statusMessage";
	private static final String BODY = "body";
	private static final String BYTES = "bytes";
	private static final String CLOUD_CONF  = "cloudConfig";
	private static final String ASSER_URL = "cloud_assertion_endpoint";
	private static final String ACCESS_PROFILE_URL = "/integration/rest/internal/accessProfile/";
	public static final String BEAN_NAME = "approvalStateHandlerImpl";

	@Override
	public List<Approver> getApprovers(String groupId) throws Exception {
		// A null group gives null here, not an empty list.
		if (groupId == null) {
			return null;
		}
		ArrayList<Approver> approvers = new ArrayList<Approver>();
		
		ISICManager icClient = ISICManager.getInstance();
		IData accessProfile = icClient.getFromIC(getICURL() + ACCESS_PROFILE_URL + groupId + "/users", null, null);
		if(accessProfile != null){
			IDataCursor idc = accessProfile.getCursor();
			// The response carries a header with status and statusMessage, and a body whose raw
			// bytes hold the JSON.
			IDataCursor header = IDataUtil.getIData(idc, HEADER).getCursor();
			int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
			String statusMsg = IDataUtil.getString(header, STATUS_MSG);
			LOG_RES.logger().traceString("Response from IC to get users: "+status+":"+statusMsg);
			// Only statuses from 200 through 300 inclusive are parsed; any other status leaves the
			// list empty, noted only in the trace log.
			if(status >= 200 && status <=300){
				ObjectMapper mapper = new ObjectMapper();
		    	// The body is decoded as UTF-8, parsed as JSON, then re-serialized so Jackson can
		    	// map it into UserWrapper.
		    	JSONObject responseStrg = new JSONObject(new String((byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES), "UTF-8"));
					UserWrapper  userWrap = mapper.readValue(responseStrg.toString(), UserWrapper.class);
					// Only active users become approvers; the login serves as both id and name,
					// and no first or last name is set.
					if(userWrap.getIntegration().getServiceData().getActiveUsers() != null && userWrap.getIntegration().getServiceData().getActiveUsers().length > 0){
						for(User usr :userWrap.getIntegration().getServiceData().getActiveUsers()){
							Approver approver = new Approver();
							approver.setEmail(usr.getEmail());
							approver.setId(usr.getLogin());
							approver.setName(usr.getLogin());
							approvers.add(approver);
					}
				}
			}
		}
		return approvers;
	}
	
	/**
	 * Team approvers are not resolved for this setup, so callers get an empty list.
	 */
	@Override
	public List<Approver> getApprovers(List<String> teamIds) {
		return new ArrayList<Approver>();
	}
	
	/**
	 * Keeps only the scheme and authority of the configured endpoint; a value without "://"
	 * throws.
	 */
	private String getICURL() throws Exception{
		String url ="";
		ConfigurationManager configMgr = (ConfigurationManager)BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration(CLOUD_CONF);
		if(config.getProperties().containsKey(ASSER_URL) && config.getProperties().get(ASSER_URL) instanceof String){
			String tmpURL = (String)config.getProperties().get(ASSER_URL);
			String[] urlParts = tmpURL.split("://");
			if(urlParts.length > 1){
				String[] paths = urlParts[1].split("/");
				url = urlParts[0]+"://"+paths[0];
			}else{
				throw new Exception("Invalid IC url formation...");
			}
		}
		return url;
	}

	/**
	 * Requesters are never treated as approvers here, so no request is auto-approved through this
	 * handler.
	 */
	@Override
	public boolean isRequestorAnApprover(ApprovalRequest request) {
		return false;
	}

}
