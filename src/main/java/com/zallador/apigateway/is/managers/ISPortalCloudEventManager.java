/*
 * Posts API Portal runtime events as JSON to an external cloud portal through the pub.client:http
 * service and returns the HTTP status, or 0 when the call fails early. Authorization is chosen per
 * call. A token cached per portal gateway id is used first; otherwise the passman credentials
 * become either SAML assertion headers for the gateway system user or basic auth for any other
 * user. A 2xx reply's accesstoken cookie refills the cache, which is the state shared across
 * calls. Redirects with status 301 or 302 are replayed only on the same host, and only for a
 * bounded number of hops.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.auth.util.SAMLAssertionUtil;
import com.zallador.apigateway.cache.DefaultSmallUnboundedCache;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.portalgateway.model.ExternalPortal;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.common.IPortalEventManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEvent;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventSender;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.Utils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Portal event manager that sends runtime events to the cloud API Portal.
 */
public class ISPortalCloudEventManager implements IPortalEventManager {

    /**
     * getAPIPortalUrl places this path after the endpoint URL, then adds the event type name and
     * the tenant query parameter.
     */
    private static final String EVENTS_RELATIVE_PATH = "abs/apirepository/runtimeevents/";
    private static final String PARAM_TENANT = "tenant";
    private static final String PUB_HTTP_CLIENT = "pub.client:http";
    /**
     * Limit on redirect hops, counted from the 0 that sendEvent passes in.
     */
    private static final int MAX_RECURSIONS = 5;
    private static final String CLOUD_CONFIG = "cloudConfig";
    private static final String CLOUD_TENANT_ID = "integration_cloud_tenant_id";
    protected static final String CLOUD_PERMISSION_BIT =  "APICloudAccessPermissionsSet";
    protected static final String USERNAME = "userName";
    protected static final String FIRSTNAME = "firstName";
	protected static final String LASTNAME = "lastName";
	protected static final String STR_ACLS = "acls";
	protected static final String GATEWAY_ADMIN_USER = "apigatewaysystemuser";
	protected static final String TENANT_ID = "tenantID";
	protected static final String TRUE = "true";
	protected static final String API_GATEWAY_ENABLED = "APIGatewayEnabled";
	protected static final String API_PORTAL_ENABLED = "APIPortalEnabled";
    protected static final String ACCESS_TOKEN = "accesstoken";
    protected static final String SUBDOMAIN = "subdomain";
	protected static final String ROLENAME = "RoleName:";
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPortalEventManager.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	/**
	 * Maps a portal gateway id to the access token value taken from a Set-Cookie header of a
	 * successful reply.
	 */
	private final GatewayCache<String, String> cache = (GatewayCache) new DefaultSmallUnboundedCache();
	

    @Override
    public int sendEvent(APIPortalEvent event, PortalGateway portalGateway, APIPortalEventSender.SenderThread sender) throws Exception {
        // If an exception strikes before any status is parsed and it is not a 401
        // ServiceException, this 0 is what the method returns.
        int statusCode = 0;
        InvokeState state = null;

        try {
            ExternalPortal externalPortal = portalGateway.getExternalPortal();
            Map<String, String> headersMap = new HashMap<String, String>();

            IData defaultcreds = null;
            // A cached token is used only while the sender's tryWithCredentials flag is false;
            // otherwise the credentials branch runs.
            if (cache.read(portalGateway.getId()) != null && !sender.isTryWithCredentials()) {
            	if(cache.read(portalGateway.getId()) != null)
                headersMap.put("Authorization", "UMC " + cache.read(portalGateway.getId()));
            } else {
                // Once set, the flag keeps this sender on the credentials branch, even when a
                // token is cached.
                sender.setTryWithCredentials(true);
				// A null username becomes empty, so the blank check below skips authentication and
				// the request goes out with neither auth headers nor credentials.
				String userName = externalPortal.getEndpointUsername() == null ? "" : externalPortal.getEndpointUsername();
				IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
				String password = passman.retrievePassword(portalGateway.getPassmanHandle());
				// Both values must be non-blank; otherwise defaultcreds stays null and no SAML
				// headers are added.
				if (!"".equals(userName.trim()) && !"".equals(password.trim())) {
                    // The gateway system user sends a generated SAML assertion and the tenant
                    // subdomain as headers instead of basic auth.
                    if (GATEWAY_ADMIN_USER.equals(userName)) {
                      String samlAssertion = getSAMLAssertion(userName, password, externalPortal.getEndpointTenant());
                      //add URL encoding
                      samlAssertion = encodeSAMLAssertion(samlAssertion);
                      headersMap.put("SAMLAssertion", samlAssertion);
                      headersMap.put("Tenant-Subdomain", externalPortal.getEndpointTenant());
                    } else {

                        // Any other user is passed to the HTTP client's auth input as basic
                        // credentials.
                        defaultcreds = IDataFactory.create(new Object[][]{
                                {"type", "basic"},
                                {"user", userName},
                                {"pass", password}});
                    }

                }
            }
            headersMap.put("Content-Type", "application/json;charset=UTF-8");
            // Parses the event data and writes it out again, so text that is not a valid JSON
            // object throws here and ends in the catch block.
            JSONObject eventDataJsonObj = new JSONObject(event.getEventData());

            // The url must stay in the first row, because redirect rewrites inputs[0][1] in place
            // for each hop.
            final Object[][] inputs = {
                    {"url", getAPIPortalUrl(externalPortal, event)},
                    {"method", "post"},
                    {"loadAs", "bytes"},
                    {"data", IDataFactory.create(new Object[][]{{"string", eventDataJsonObj.toString()}})},
                    {"auth", defaultcreds},
                    {"headers", IDataFactory.create(getHeadersArray(headersMap))}
            };

            final IData request = IDataFactory.create(inputs);
            // Reuses the thread's invoke state or creates one, then turns off access checks so the
            // HTTP client service can be invoked; the finally block turns them back on.
            state = InvokeState.getCurrentState();
            if (state == null) {
                state = InvokeState.create();
            }
            state.setCheckAccess(false);
            InvokeState.setCurrentState(state);
            IData response = Service.doInvoke(NSName.create(PUB_HTTP_CLIENT), request);

            final IDataMap responseMap = new IDataMap(response);
            String statusStr = (String) responseMap.getNested("header", "status");
            // A missing or non-numeric status throws before the assignment, so statusCode keeps
            // its earlier value.
            statusCode = Integer.parseInt(statusStr);
            // If redirection has occurred, re-try.
            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // The hop counter starts at 0; the result replaces the 301 or 302 status.
                statusCode = redirect(responseMap, inputs, 0, statusCode);
            }
            if (statusCode >= 200 && statusCode < 300) {
                IData lines = (IData) responseMap.getNested("header", "lines");
                IDataCursor linesCursor = lines.getCursor();
                while (linesCursor.next()) {
                    String curentValue = linesCursor.getValue().toString();
                    if ("Set-Cookie".equals(linesCursor.getKey()) && curentValue.contains(ACCESS_TOKEN)) {
                        // For example, "accesstoken=abc; Path=/" splits into "accesstoken=abc" and
                        // " Path=/", and the split on '=' caches "abc". Reassigning values does
                        // not change the array the loop walks.
                        String[] values = curentValue.split(";");
                        for (String value : values) {
                            if (value.contains(ACCESS_TOKEN)) {
                                values = value.split("=");
                                // Text with nothing after '=' is skipped. Only the part between
                                // the first and second '=' is cached.
                                if (values.length > 1)
                                cache.write(portalGateway.getId(), values[1]);
                            }
                        }
                    }
                }
            } else{
                // A status outside 2xx is logged with the reason and still returned to the caller.
                String reason = (String) responseMap.getNested("header", "statusMessage");
                LOG_RES.logger().error("0205.1113", statusCode, reason);
            }
            return statusCode;
        } catch (Exception t) {
            LOG_RES.logger().error("0205.1108", t.getMessage());
            // A ServiceException whose message contains "401" is reported as 401, so the caller
            // can tell an authentication failure from other errors.
            if(t instanceof ServiceException && t.getLocalizedMessage() != null && (t.getLocalizedMessage().contains(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))))			 {
			statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
			}
			                                           
        } finally {
            // state is still null if the failure happened before it was acquired, so nothing needs
            // restoring then.
            if (state != null) {
                state.setCheckAccess(true);
            }
        }

    return statusCode;
    }

	/**
	 * Replays the same request, body, headers and auth included, against the Location header; when
	 * Location is absent no request is made. A Location on another host is not followed.
	 */
	private int redirect(IDataMap responseMap,
			Object[][] inputs, int counter, int statusCode) throws Exception {
		IData headerLines = (IData) responseMap.getNested("header", "lines");
		// A reply without header lines is treated the same as one without a Location.
		String location = headerLines == null ? null : IDataUtil.getString(headerLines.getCursor(), "Location");
		IData response = null;
		// A relative Location is resolved against the current URL and the hosts are compared
		// case-insensitively; a foreign host returns the incoming status unchanged.
		if (location != null && !isSameHost((String) inputs[0][1], location)) {
			return statusCode;
		}
		if (location != null) {
			// Writes the Location into the url row that is shared with the caller and with later
			// hops.
			inputs[0][1] = location;
			final IData request = IDataFactory.create(inputs);
			InvokeState state;
			// The current thread must be a ServerThread, or the cast throws; the exception
			// propagates to sendEvent's catch block.
			state = ((ServerThread)Thread.currentThread()).getInvokeState();
			if(state == null) {
				state = InvokeState.create();
			}
			state.setCheckAccess(false);
	        InvokeState.setCurrentState(state);
			response = Service.doInvoke(NSName.create(PUB_HTTP_CLIENT),
					request);
			String statusStr = (String) new IDataMap(response).getNested("header",
					"status");
			statusCode = Integer.parseInt(statusStr);
		}
		// Traced: sendEvent passes 0, and each call raises the counter before testing counter < 5.
		// Calls with counters 0 to 4 each send one request, so at most five redirected requests
		// follow the original.
		counter++;
		if (counter < MAX_RECURSIONS
				&& (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
			statusCode = redirect(new IDataMap(response), inputs,
					counter, statusCode);
		}
		return statusCode;
	}

    private static boolean isSameHost(String currentUrl, String location) {
        try {
            URL current = new URL(currentUrl);
            // A relative Location such as "/next" resolves onto the current URL's host and so
            // passes the check.
            URL target = new URL(current, location);
            return current.getHost().equalsIgnoreCase(target.getHost());
        } catch (MalformedURLException e) {
            // A URL that cannot be parsed counts as another host, so it is not followed.
            return false;
        }
    }

    /**
     * For an endpoint "…/portal", type "X" and tenant "t", the result is
     * "…/portal/abs/apirepository/runtimeevents/X?tenant=t". A slash is added only when the
     * endpoint lacks one, and the endpoint URL must not be empty, or charAt throws.
     */
    public synchronized String getAPIPortalUrl(ExternalPortal externalPortal, APIPortalEvent event) {
        StringBuilder builder = new StringBuilder();
        String endpointURL = externalPortal.getEndpointURL();
        builder.append(endpointURL);
        if (endpointURL.charAt(endpointURL.length() - 1) != '/')
            builder.append("/");

        builder.append(EVENTS_RELATIVE_PATH);
        builder.append(event.getTypeName());
        builder.append("?" + PARAM_TENANT + "=" + externalPortal.getEndpointTenant());

        return builder.toString();
    }

    private String[][] getHeadersArray(Map<String, String> headersMap) {
        // Turns the map into key/value rows for IDataFactory; row order follows HashMap iteration
        // and is unspecified.
        String[][] data = new String[headersMap.size()][];
        int i = 0;
        for (Map.Entry<String, String> entry : headersMap.entrySet())
            data[i++] = new String[]{entry.getKey(), entry.getValue()};
        return data;
    }
    
	private String getSAMLAssertion(String userName, String password,
			String tenantID) {
		String responseXML = null;
		try {
			Map<String, String> attributeMap = new HashMap<String, String>();
			// The subject, names and group are always those of the gateway system user. The
			// tenantID argument becomes the subdomain attribute, while the tenant ID attribute
			// comes from cloud configuration.
			attributeMap.put(USERNAME, GATEWAY_ADMIN_USER);
			attributeMap.put(FIRSTNAME, GATEWAY_ADMIN_USER);
			attributeMap.put(LASTNAME, GATEWAY_ADMIN_USER);
			attributeMap.put(API_GATEWAY_ENABLED, TRUE);
			attributeMap.put(API_PORTAL_ENABLED, TRUE);
			attributeMap.put(
					CLOUD_PERMISSION_BIT,
					"1111111111111111111111111111111100000000000000000000000000000011");
			attributeMap.put(TENANT_ID, getCloudTenantID());
			attributeMap.put(SUBDOMAIN, tenantID);

			Set<String> groups = new HashSet<String>();
			groups.add("API-Gateway-Administrators");
			responseXML = SAMLAssertionUtil.getInstance().getAssertion(
					GATEWAY_ADMIN_USER, groups, attributeMap);
			// Removes every occurrence of the "RoleName:" prefix from the assertion XML.
			responseXML = responseXML.replace(ROLENAME, "");
		} catch (Exception e) {
			// Any failure yields null, which encodeSAMLAssertion passes through unchanged.
			responseXML = null;
			LOG_RES.logger().error("0205.1108", e.getMessage());
		}
		return responseXML;
	}

	private String encodeSAMLAssertion(String samlAssertion) {
		try {
			// After form encoding, "+" becomes %20 and ! ' ( ) ~ are restored unescaped; for
			// example "a b(c)" → "a+b%28c%29" → "a%20b(c)".
			if (samlAssertion != null)
				samlAssertion = URLEncoder.encode(samlAssertion, "UTF-8")
						.replaceAll("\n", "").replaceAll("\\+", "%20")
						.replaceAll("\\%21", "!").replaceAll("\\%27", "'")
						.replaceAll("\\%28", "(").replaceAll("\\%29", ")")
						.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// Unable to encode SAML assertion.
		}
		// If UTF-8 encoding is unsupported, the assertion is returned unencoded.
		return samlAssertion;
	}

	private String getCloudTenantID() {
		Object cloudTenantID = null;
		String tenantID = "";
		cloudTenantID = com.zallador.pg.utils.Utils.getConfigurationPropertyValue(CLOUD_CONFIG,CLOUD_TENANT_ID);
		// When the cloud configuration property is absent, the tenant ID attribute is an empty
		// string.
		if (cloudTenantID != null){
			tenantID = (String) cloudTenantID;
		}
		return tenantID;
	}
}
