/*
 * Imports users from the identity service into the local user store and reads the tenant's
 * subscribed products, both through bearer-token GET calls made by ISIDMManager. getAll calls
 * getAllUsers, which builds its URL with getUserURL and getUsersURL from the cloudConfig
 * configuration and maps the JSON body to UserInfo records. Each record becomes a User with a
 * fresh id and a random ten-character password. It is passed to createUser, which keeps any
 * existing user with the same login id and creates the rest. getSubscribedProducts uses the same
 * status handling against the store path, and the singleton shares one userManager bean and one
 * SecureRandom.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.auth.model.idm.UserInfo;
import com.zallador.apigateway.cloud.model.ProductDetail;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * ISIDMUsersManagerImpl class fetches the users registered with IDM and creates
 * them in IS.
 */
public class ISIDMUsersManagerImpl {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISIDMUsersManagerImpl.class,
            ILoggerProvider.LoggingFacility.MEN_EVENTS);

    /**
     * Looked up once at class load, so the userManager bean must be registered before this class
     * is first used.
     */
    private static UserManager userMgr = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
    private static ISIDMUsersManagerImpl instance = new ISIDMUsersManagerImpl();
    private static final String HEADER = "header";
    private static final String STATUS = "status";
    private static final String STATUS_MSG = "statusMessage";
    private static final String BODY = "body";
    private static final String BYTES = "bytes";
    private static final String CLOUD_CONF = "cloudConfig";
    private static final String CLOUD_ASSERTION = "cloud_assertion_endpoint";
    private static final String TENANT_ID = "integration_cloud_tenant_id";
    private static SecureRandom random = new SecureRandom();
    /**
     * ALPHA_CAPS, ALPHA and NUMERIC form the 62-character pool that generatePassword draws from.
     */
    private static final String ALPHA_CAPS  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz";
    private static final String NUMERIC = "0123456789";

    private static final String SUBSCRIBED_PRODUCT_URL_FRAGMENT = "/subscribed-products";

    public static ISIDMUsersManagerImpl getInstance() {
        return instance;
    }

    /**
     * Decodes the users when the status is from 200 to 300 inclusive; any other status, a null
     * reply or any exception gives an empty array, never null, so getAll can iterate directly.
     */
    public UserInfo[] getAllUsers(SearchContext searchContext, boolean isSearch, String jwtToken) {
        try {
            ISIDMManager idmClient = ISIDMManager.getInstance();
            IData users = idmClient.getFromIDM(getUserURL(searchContext, isSearch), jwtToken);
            if (users != null) {
                IDataCursor idc = users.getCursor();
                IDataCursor header = IDataUtil.getIData(idc, HEADER).getCursor();
                // A missing or non-numeric status makes parseInt throw, which reaches the catch
                // below and yields the empty array.
                int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
                String statusMsg = IDataUtil.getString(header, STATUS_MSG);

                LOG_RES.logger().traceString("Response from IDM to get users: " + status + ":" + statusMsg);
                if (status >= 200 && status <= 300) {
                    ObjectMapper mapper = new ObjectMapper();
                    // The reply is read from body/bytes and decoded as UTF-8; unlike
                    // getSubscribedProducts this mapper keeps Jackson's default of failing on
                    // unknown properties, so one extra JSON field empties the whole result.
                    String responseStr = new String(
                            (byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES),
                            StandardCharsets.UTF_8);
                    return mapper.readValue(responseStr, UserInfo[].class);
                }
            }

        } catch (Exception e) {
            LOG_RES.logger().traceString("Error occurred while getting users: " + e.getMessage());
        }
        return new UserInfo[0];
    }

    /**
     * Every call generates a new id and password for each record; users whose creation fails are
     * left out of the returned list.
     */
    public List<User> getAll(SearchContext searchContext, boolean isSearch, String jwtToken) {
        List<User> usersList = new ArrayList<>();
        UserInfo[] idmUsersList = getAllUsers(searchContext, isSearch, jwtToken);
        if (idmUsersList != null && idmUsersList.length > 0) {
            for (UserInfo user : idmUsersList) {
                List<String> emailAddresses = new ArrayList<>();
                // Only the record's single email is stored; a missing email is added as a null
                // entry.
                emailAddresses.add(user.getEmail());
                User.Builder userBuilder = new User.Builder()
                        .withId(PGUuidStringGenerator.generate())
                        .withLoginId(user.getUser_name())
                        .withFirstName(user.getFirst_name())
                        .withLastName(user.getLast_name())
                        .withPassword(generatePassword())
                        .withAllowDigestAuth(false)
                        .withCaller(InvokeState.getCurrentUser().getName())
                        .withActive(true)
                        .withLanguage("").withEmailAddresses(emailAddresses);
                User tmpUser = userBuilder.build();
                User newUser = createUser(tmpUser);
                if (newUser != null)
                {
                    usersList.add(newUser);
                }
            }
        }

        return usersList;
    }

    /**
     * Unlike getAllUsers, returns null instead of an empty array when there is no reply, the
     * status is outside 200 to 300, or any exception occurs.
     */
    public ProductDetail[] getSubscribedProducts(String jwttoken)
    {
        try
        {
            ISIDMManager idmClient = ISIDMManager.getInstance();
            IData products = idmClient
                    .getFromIDM(getSubscribedProductURL(), jwttoken);

            if (products == null)
            {
                return null;
            }

            IDataCursor idc = products.getCursor();
            IDataCursor header = IDataUtil.getIData(idc, HEADER).getCursor();
            int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
            String statusMsg = IDataUtil.getString(header, STATUS_MSG);

            LOG_RES.logger()
                    .traceString("Response from IDM to get products: " + status + ":" + statusMsg);
            if (status >= 200 && status <= 300)
            {
                // Unknown JSON properties are ignored, so fields not present in ProductDetail do
                // not stop the mapping.
                ObjectMapper mapper = new ObjectMapper()
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                String responseStrg = new String(
                        (byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES),
                        "UTF-8");
                ProductDetail[] idmProductList = mapper.readValue(responseStrg,
                        ProductDetail[].class);
                return idmProductList;
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            LOG_RES.logger()
                    .traceString("Error occurred while getting subscribed products: " + e.getMessage());
        }
        return null;
    }

    /**
     * Matches by login id against a copy of all local users, loaded on each call, so importing n
     * users reads the store n times. A match is returned as it is and the new record with its
     * generated password is dropped; if creation fails, the error is logged and null is returned.
     */
    private User createUser(User user)
    {
        Collection<User> users = new ArrayList<>(userMgr.getAll());
        Optional<User> existingUser = users.stream()
                .filter(c -> c.getLoginId().equals(user.getLoginId())).findAny();
        if (existingUser.isPresent())
        {
            return existingUser.get();
        }
        else
        {
            try
            {
                userMgr.create(user);
                return user;
            }
            catch (Exception e)
            {
                LOG_RES.logger()
                        .errorString("Error while creating the User: " + user.getLoginId() + "in IS: " + e.getMessage());
                LOG_RES.logger().debugStackTrace(()-> "Exception occured while creating the user", e);
            }

        }
        return null;
    }

	private String getSubscribedProductURL() throws Exception
	{
		// Produces base + "/store/tenants/" + tenant id + "/subscribed-products".
		return getUsersURL(true)
				+ SUBSCRIBED_PRODUCT_URL_FRAGMENT;
	}

	/**
	 * A search uses from and size for paging. The query is the first input's value with every ".*"
	 * removed, for example "jo.*" gives "jo", and it is appended URL-encoded. A non-search
	 * request asks for up to 10000 users.
	 */
	public String getUserURL(SearchContext searchContext, boolean isSearch) throws Exception {
		StringBuilder url = new StringBuilder(getUsersURL(false));
		if (isSearch) {
			String searchText = "";
			// getInput() must not be null; an empty array or a blank first value leaves the query
			// as an empty string.
			if (searchContext.getInput().length > 0 && StringUtils.isNotBlank(searchContext.getInput()[0].getFieldValue())) {
				searchText = searchContext.getInput()[0].getFieldValue().replace(".*", "");
			}
			// Example: from 20, size 10 and input "jo.*" give
			// "/users/search?first=20&max=10&query=jo" followed by the three fixed flags.
			return url.append("/users/search?first=").append(searchContext.getFrom()).append("&max=")
					.append(searchContext.getSize()).append("&query=")
					.append(URLEncoder.encode(searchText, "UTF-8"))
					.append("&includeRoles=false")
					.append("&includeFederationDetails=false")
					.append("&products=apigateway").toString();
		}
		return url.append("/users/search?first=0&max=10000")
                .append("&includeRoles=false")
                .append("&includeFederationDetails=false")
                .append("&products=apigateway").toString();
	}

	/**
	 * The base comes from CommonUtils.getIDMURL with the cloud_assertion_endpoint key; isStore
	 * chooses /store/tenants/ over /idm/tenants/, and the tenant id is appended as it is, so a
	 * missing id becomes the text "null".
	 */
	public String getUsersURL(boolean isStore) throws Exception {
		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration(CLOUD_CONF);
		String url = CommonUtils.getIDMURL(config, CLOUD_ASSERTION);
		if(isStore) {
			url = url + "/store/tenants/" + config.getProperties().get(TENANT_ID);
		} else {
			url = url + "/idm/tenants/" + config.getProperties().get(TENANT_ID);
		}
		return url;
	}

	/**
	 * Builds ten characters, each picked by nextInt(62) from the pool; for example, index 0 gives
	 * 'A' and index 61 gives '9'.
	 */
	private String  generatePassword() {
        String password = "";
        String dic = ALPHA_CAPS + ALPHA + NUMERIC;
        for (int i = 0; i < 10; i++) {
            int index = random.nextInt(dic.length());
            password += dic.charAt(index);
        }
        return password;
    }
}
