/*
 * Posts a gateway runtime event as JSON to an external portal's runtime-events endpoint and
 * returns the HTTP status. The call goes through the Integration Server HTTP client service. A
 * portal access token taken from a Set-Cookie header on a 2xx reply is cached per portal gateway
 * id and sent on later calls. When no token is cached, or the sender asks for a retry with
 * credentials, basic auth is used instead. Access checks are turned off only while the HTTP
 * service runs, and 301/302 replies are followed a limited number of times.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.cache.DefaultSmallUnboundedCache;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.portalgateway.model.ExternalPortal;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.common.IPortalEventManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEvent;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventSender;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class ISPortalEventManager implements IPortalEventManager {

    private static final String EVENTS_RELATIVE_PATH = "abs/apirepository/runtimeevents/";
    private static final String PARAM_TENANT = "tenant";
    private static final String HTTP_CLIENT = "pub.client:http";
    protected static final String CLOUD_PERMISSION_BIT = "APICloudAccessPermissionsSet";
    protected static final String USERNAME = "userName";
    protected static final String FIRSTNAME = "firstName";
    protected static final String LASTNAME = "lastName";
    protected static final String STR_ACLS = "acls";
    protected static final String GATEWAY_ADMIN_USER = "apigatewaysystemuser";
    protected static final String TENANT_ID = "tenantID";
    protected static final String TRUE = "true";
    protected static final String API_PORTAL_ENABLED = "APIPortalEnabled";
    protected static final String ACCESS_TOKEN = "accesstoken";
    protected static final String ROLENAME = "RoleName:";

    private static final PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPortalEventManager.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
    /**
     * Token cache keyed by portal gateway id and shared by every call on this instance; values are
     * the raw token text cut from the access-token cookie.
     */
    private final GatewayCache<String, String> cache = (GatewayCache) new DefaultSmallUnboundedCache();


    @Override
    public int sendEvent(APIPortalEvent event , PortalGateway portalGateway, APIPortalEventSender.SenderThread sender) throws Exception {

        int statusCode = 0;
        InvokeState state = null;
        try {
            ExternalPortal externalPortal = portalGateway.getExternalPortal();

            Map<String, String> headersMap = new HashMap<>();
            IData defaultcreds = null;

            // Credentials are chosen when no token is cached or the sender already wants them;
            // setting the flag on the sender records that this attempt used credentials.
            if (null == cache.read(portalGateway.getId()) || sender.isTryWithCredentials()) {
                sender.setTryWithCredentials(true);
                String userName = externalPortal.getEndpointUsername() == null ? "" : externalPortal.getEndpointUsername();
                String password = passmanStoreReader.readSecret(portalGateway.getPassmanHandle());
                // Basic auth is added only when both user name and secret are non-blank; otherwise
                // the request goes out with no auth entry and no Authorization header.
                if ( ! "".equals(userName.trim()) && ! "".equals(password.trim()) ) {
                    defaultcreds = IDataFactory.create(new Object[][]{
                            {"type", "basic"},
                            {"user", userName},
                            {"pass", password}
                    });
                }

            } else {
                // Reached only when a token is cached and no credential retry is asked for.
                if (null != cache.read(portalGateway.getId())) {
                    headersMap.put("Authorization", "UMC "+cache.read(portalGateway.getId()));
                }
            }
            headersMap.put("Content-Type", "application/json;charset=UTF-8");

            JSONObject eventDataJsonObj = new JSONObject(event.getEventData());

            // The url entry must stay first, because redirect replaces inputs[0][1] with the
            // Location value.
            Object[][] inputs = {
                 {"url", getAPIPortalUrl(externalPortal, event)},
                 {"method", "post"},
                 {"loadAs", "bytes"},
                 {"data", IDataFactory.create(new Object[][]{
                    {"string",eventDataJsonObj.toString()}
                   })},
                 {"auth",defaultcreds},
                  {"headers",IDataFactory.create(CommonUtils.getHeadersArray(headersMap))}
                  
            };

            IData request = IDataFactory.create(inputs);
            // Access checks are turned off for the HTTP client call and turned back on in the
            // finally block, even when the call throws.
            state = setInvokeState();

            IData response = Service.doInvoke(NSName.create(HTTP_CLIENT), request);
            IDataMap responseMap = new IDataMap(response);
            String statusStr = (String) responseMap.getNested("header", "status");
            statusCode = Integer.parseInt(statusStr);

            if (statusCode == 301 || statusCode == 302) {
                // The final status after following redirects replaces the first one, so the 2xx
                // check below sees where the chain ended.
                statusCode = redirect(responseMap, inputs, 0, statusCode);
            }
            if (statusCode >= 200 && statusCode < 300) {

                IData lines = (IData) responseMap.getNested("header", "lines");
                IDataCursor linesCursor = lines.getCursor();

                while (linesCursor.next()) {
                    String curentValue = linesCursor.getValue().toString();
                    if ("Set-Cookie".equals(linesCursor.getKey()) && curentValue.contains(ACCESS_TOKEN)) {
                        // Example: "accesstoken=abc; Path=/" splits on ";" into "accesstoken=abc"
                        // and " Path=/". The first part splits on "=" to cache "abc". Reassigning
                        // values does not disturb the loop, because the enhanced for already holds
                        // the original array. A value with a further "=" keeps only the text
                        // before it.
                        String[] values = curentValue.split(";");
                        for (String value : values) {
                            if (value.contains(ACCESS_TOKEN)) {
                                values = value.split("=");
                                if (values.length > 1) {
                                    cache.write(portalGateway.getId(), values[1]);
                                }
                            }
                        }
                    }

                }
            } else {
                String reason = (String) responseMap.getNested("header", "statusMessage");
                LOG_RES.logger().error("0205.1113", statusCode, reason);
            }
        } catch (Exception t) {
            // Every exception is logged and swallowed, so the caller sees the status from the
            // result instead. That is 0 if the failure came before the status was parsed.
            LOG_RES.logger().error("0205.1108", t.getMessage());
            // A ServiceException whose message contains "401" is reported as 401. This lets the
            // sender tell an authorization failure apart from other errors.
            if (t instanceof ServiceException && t.getLocalizedMessage().contains(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
            }
        } finally {
            if(state != null) {
                state.setCheckAccess(true);
            }
        }
        return statusCode;
    }

    /**
     * Follows Location headers recursively and reuses the original inputs. counter counts hops
     * already made: the first call has counter 0, so at most five requests are made in all before
     * the last status is returned.
     */
    private int redirect(IDataMap responseMap, Object[][] inputs, int counter, int statusCode) throws Exception {
        IData headerLines = (IData) responseMap.getNested("header", "lines");
        String location = headerLines == null ? null : IDataUtil.getString(headerLines.getCursor(), "Location");
        IData response = null;
        if (location != null) {
            inputs[0][1] = location;
            IData request = IDataFactory.create(inputs);
            InvokeState state = setInvokeState();
            try {
                response = Service.doInvoke(NSName.create(HTTP_CLIENT), request);
                String statusStr = (String) new IDataMap(response).getNested("header", "status");
                statusCode = Integer.parseInt(statusStr);
            } finally {
                if(state != null) {
                    state.setCheckAccess(true);
                }
            }
        }
        counter++;
        /* Limit the number of redirections*/
        if (counter < 5 && (statusCode == 301 || statusCode == 302)) {
            statusCode = redirect(new IDataMap(response), inputs, counter, statusCode);
        }
        return statusCode;
    }

    /**
     * Reuses the thread's current InvokeState or creates and installs one, then disables access
     * checks on it; callers must re-enable them.
     */
    private InvokeState setInvokeState() {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null){
            state = InvokeState.create();
            InvokeState.setCurrentState(state);
        }
        state.setCheckAccess(false);
        return state;
    }

    /**
     * Builds endpoint + "/" if missing + the events path + event type name + "?tenant=" + tenant.
     * Example: endpoint ".../portal" and type "x" give
     * ".../portal/abs/apirepository/runtimeevents/x?tenant=" followed by the tenant. The endpoint
     * URL must be non-empty, since its last character is read.
     */
    public synchronized String getAPIPortalUrl(ExternalPortal externalPortal, APIPortalEvent event) {

        StringBuilder builder = new StringBuilder();
        String endpointURL = externalPortal.getEndpointURL();
        builder.append(endpointURL);
        if (endpointURL.charAt(endpointURL.length() - 1) != '/') {
            builder.append("/");
        }
        builder.append(EVENTS_RELATIVE_PATH);
        builder.append(event.getTypeName());
        builder.append("?"+PARAM_TENANT+"="+externalPortal.getEndpointTenant());
        return builder.toString();
    }
}
