/*
 * Checks a user's credentials from the pipeline and, if they are accepted, replaces the pipeline
 * contents with the caller's identity and access profiles, plus groups when asked. Only POST does
 * work, by calling the static authenticateUser. PUT and GET do nothing, and DELETE returns 0.
 * Credentials are checked by the requireHTTPAuthenticator bean. User details come from the
 * userManager bean, cached in a static field, and access profiles and groups come from the
 * ISUserManager bean.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.managers.ISUserManagerImpl;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.RequireHTTPAuthenticatorInterface;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.utils.UsernamePassword;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Base64;
import java.util.List;

import org.apache.synapse.MessageContext;

public class AuthenticateResourceHandler implements IResourceHandler {
	private static final String STR_ACCESS_PROFILES = "accessProfiles";
	private static final String STR_GROUPS = "groups";
	/**
	 * Set on the first getUserManager call and reused by every later call.
	 */
	private static UserManager usrManager = null;

	@Path(value = "/authenticate", operations = @ApiOperation(httpMethod = "POST", authorizations = { @Authorization("Basic") }, nickname = "authorize", value = "This HTTP request authenticates an User in API Gateway.", consumes = "application/json", produces = "application/json", params = @Parameter(value = "This parameter describes the request payload of a user that is to be created in API Gateway.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.umc.User", addExamples = true), responses = { @ApiResponse(code = 200, message = "This status code indicates that the user was successfully authenticated.", response = User.class), @ApiResponse(code = 400, message = "This status code indicates that the request payload is not correct or User is already exists"), @ApiResponse(code = 401, message = "This status code indicates that authorization has been refused for this HTTP request. This is possibly because, the user has not specified the required credentials (username and password), or has specified invalid credentials.") }))
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

		AuthenticateResourceHandler.authenticateUser(pipeline);
	}

	public static void authenticateUser(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		String uid = IDataUtil.getString(pipelineCursor, "userid");
		// The password arrives Base64 encoded; input that is not valid Base64 makes decode throw
		// IllegalArgumentException, which the finally block lets through after destroying the
		// cursor.
		String pwd = IDataUtil.getString(pipelineCursor, "password");
		// the password arrives Base64 encoded
		pwd = new String(Base64.getDecoder().decode(pwd), "UTF-8");

		String dom = IDataUtil.getString(pipelineCursor, "domain");
		// Compared further down with Boolean.TRUE.equals, so an absent or null value counts as
		// false.
		Boolean includeGroups = IDataUtil.getBoolean(pipelineCursor, "includeGroups");

		UsernamePassword userAndPassword = new UsernamePassword();
		userAndPassword.setUserName(uid);
		userAndPassword.setPassword(pwd);
		userAndPassword.setDomainName(dom);

		// Stays false when no authenticator bean exists, so a missing bean refuses every request.
		boolean result = false;
		RequireHTTPAuthenticatorInterface authenticator = (RequireHTTPAuthenticatorInterface) ConfigProvider
				.getInstance().getBeanProvider().getBean("requireHTTPAuthenticator");
		if (authenticator != null) {
			// The authenticator gets a new RestMessageContext on each call, not the incoming
			// request's context.
			MessageContext context = new RestMessageContext();
			result = authenticator.isUserAuthenticated(context, uid, pwd, userAndPassword);
		}

		if (!result) {
			throw new AuthorizationException("User not authenticated");
		}

		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");

		// The pipeline is cleared only after authentication succeeds, so a refused attempt leaves
		// the request entries in place.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		IDataUtil.put(pipelineCursor, "status", "Authenticated");
		// Defaults to the submitted userid and an empty type; both are replaced with the stored
		// login ID and type when the user manager knows uid.
		String outputUser = uid;
		String outputType = "";
		UserManager um = getUserManager();
		User user = um.get(uid);

		if (user != null) {
			outputUser = user.getLoginId();
			outputType = user.getType();

		}

		ISUserManagerImpl userManager = (ISUserManagerImpl) BeanConfigUtil.getInstance().getBean("ISUserManager");

		// Access profiles and groups are looked up by the resolved login ID, not the raw userid.
		List<String> accessProfiles = userManager.getAccessProfiles(outputUser);
		IDataUtil.put(pipelineCursor, STR_ACCESS_PROFILES, accessProfiles.toArray());

		if (Boolean.TRUE.equals(includeGroups)) {
			List<String> groups = userManager.getGroups(outputUser);
			IDataUtil.put(pipelineCursor, STR_GROUPS, groups.toArray());
		}

		IDataUtil.put(pipelineCursor, "user", outputUser);
		IDataUtil.put(pipelineCursor, "type", outputType);
		// The expiry is written as a fixed string "60" and is not computed.
		IDataUtil.put(pipelineCursor, "expires", "60");
		} finally {
			// Runs on success and on failure, so the cursor is released even when authentication
			// throws.
			pipelineCursor.destroy();
		}

	}

	private static UserManager getUserManager() {
		if (usrManager == null) {
			usrManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		}
		return usrManager;
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {

	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
