/*
 * Bridges a cloud identity-management login into a gateway user record. initialize registers this
 * object with CloudThirdPartyLoginVerifier and then builds the shared authenticator. getUserObject
 * later uses that authenticator to check credentials under the tenant ID read from the cloudConfig
 * configuration. The roles returned for the user decide which of the two access profiles and
 * permission strings are set on the UserInfo. getUserObject reads the field that initialize sets,
 * so initialize has to run first.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.auth.connection.CloudThirdPartyLoginVerifier;
import com.zallador.apigateway.auth.connection.ThirdPartyLoginProcessor;
import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.apigateway.auth.model.idm.UserInfo;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.sci.entities.Product;
import com.zallador.sci.entities.SAGCloudUser;
import com.zallador.sci.entities.SAGPrincipal;
import com.zallador.sci.idm.client.auth.AuthenticationResponse;
import com.zallador.sci.idm.client.auth.SAGCloudIDMAuthenticator;
import com.zallador.sci.idm.client.auth.utils.AuthenticationBuilder;
import com.zallador.sci.idm.client.core.Credentials;
import com.wm.util.JournalLogger;

import java.net.URISyntaxException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class IDMLoginResponseProcessorInitializer implements Initializer, ThirdPartyLoginProcessor {
	private static final PGLoggingResources logRes = new PGLoggingResources( IDMLoginResponseProcessorInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS );

	/**
	 * Role names as they come back from the identity service. getUserObject tests them in this
	 * order, so the tenant administrator role wins when a user holds both.
	 */
	public static final String CLOUD_TENANT_ADMINISTRATOR =  "Cloud-Tenant-Administrator";
	public static final String APIGATEWAY_USER =  "APIGateway-User";
	/**
	 * Access profile names, each set as both the profile id and the profile name on the returned
	 * UserInfo.
	 */
	public static final String API_GATEWAY_ADMINISTRATORS = "API-Gateway-Administrators";
	public static final String API_GATEWAY_PROVIDERS = "API-Gateway-Providers";
	/**
	 * Permission strings copied unchanged into api_cloud_permission for the matching profile. This
	 * class does not read them further.
	 */
	public static final String API_GATEWAY_ADMINISTRATOR_PERMISSION = "1111111111111111111111111111111111111111111111111111111111111111";		
	public static final String API_GATEWAY_PROVIDER_PERMISSION = "1111001011011000000010000000000000000000000000000000000000000001";

	/**
	 * Set once by initialize and shared by every later getUserObject call, so its token store and
	 * refresh settings carry over from one login to the next.
	 */
	private SAGCloudIDMAuthenticator authenticator = null;
	/**
	 * Key of the system property that holds the address the authenticator is built against.
	 */
	private static final String thirdPartyLoginInstance = "watt.cloudthirdpartylogin.url";

	/**
	 * Registers the login processor which handles the successful IDM login.
	 *
	 * @see com.zallador.apigateway.core.init.Initializer#initialize()
	 */
	@Override
	public void initialize() throws RuntimeException {
		JournalLogger.logInfo(9999, 12, new String[] { "IDM is being registered as login response processor" });
				// Registration happens before the authenticator is built, so it stays in place
				// even when the build below throws.
				CloudThirdPartyLoginVerifier.registerLoginProcessor( this );

		try {
			// The builder is given a 200-entry token store, a 20-second early token refresh and a
			// 15-minute cache clear. A malformed address ends in URISyntaxException, which is only
			// logged, so the field keeps its null value.
			authenticator = AuthenticationBuilder.authenticator()
					.ofType( AuthenticationBuilder.AuthType.BasicAuthAndUserProfile )
					.against( System.getProperty(thirdPartyLoginInstance) )
					.withTokenStoreOfSize( 200 )
					.whichRefreshesTokensAheadofTimeBy( 20, TimeUnit.SECONDS )
					.whichClearsCachedTokenEvery( 15, TimeUnit.MINUTES )
					.build();
		}catch (URISyntaxException e) {
			JournalLogger.logInfo(9999, 12, new String[] { "IDM authenticator error: "+ e.getMessage() });
		} 

	}


	public UserObject getUserObject(String loginURL, String userName, String password ) throws Exception {	
		// The credentials carry the tenant ID from cloudConfig, or an empty string when none is
		// set, and the product is fixed to apigateway.
		SAGPrincipal<AuthenticationResponse> response = authenticator.authenticate(new Credentials( getCloudTenantID(), userName, password, Product.apigateway));
		SAGCloudUser user = response.getPrincipal().getUserInfo();
		Set<String> roles = user.getRoles();
		UserInfo userObj = new UserInfo();
		userObj.setFirstName(user.getFirstName());
		userObj.setLastName(user.getLastName());
		userObj.setUsername(user.getUserName());
		// The username doubles as the id, so two logins with the same username produce the same
		// id.
		userObj.setId(user.getUserName());
		userObj.setEmail(user.getEmailId());

		// Example: roles {Cloud-Tenant-Administrator, APIGateway-User} take this branch and get
		// the administrators profile. A user with neither role comes back with no access profile
		// and no permission string set.
		if(roles.contains(CLOUD_TENANT_ADMINISTRATOR)) {
			JournalLogger.logDebug(9999, 12, new String[] { "User: "+ userObj.getUsername() +" is associated to " +API_GATEWAY_ADMINISTRATORS +" group." });			
			userObj.setAccess_profile_id(API_GATEWAY_ADMINISTRATORS);
			userObj.setAccess_profile_name(API_GATEWAY_ADMINISTRATORS);
			userObj.setApi_cloud_permission(API_GATEWAY_ADMINISTRATOR_PERMISSION);
		}else if(roles.contains(APIGATEWAY_USER)) {
			JournalLogger.logDebug(9999, 12, new String[] { "User: "+ userObj.getUsername() +" is associated to " +API_GATEWAY_PROVIDERS +" group." });
			userObj.setAccess_profile_id(API_GATEWAY_PROVIDERS);
			userObj.setAccess_profile_name(API_GATEWAY_PROVIDERS);
			userObj.setApi_cloud_permission(API_GATEWAY_PROVIDER_PERMISSION);
		}
		return userObj;
	}

	private String getCloudTenantID() {
		String tenantID = "";
		  ConfigurationManager configMgr = (ConfigurationManager) (BeanConfigUtil.getInstance().getBean("configManager"));
	      Configuration config = configMgr.getConfiguration("cloudConfig");
	      // Only a String value is taken. A missing key or a value of another type leaves the
	      // tenant ID empty.
	      if(config.getProperties().containsKey("integration_cloud_tenant_id") && (config.getProperties().get("integration_cloud_tenant_id") instanceof String)) {
	        tenantID = (String) config.getProperties().get("integration_cloud_tenant_id");
	      }
		return tenantID;
	}


}
