/*
 * Fetches access profiles from an IC endpoint through ISICManager and turns each into a gateway
 * AccessProfile. Both get and getAll build the request URL from getICURL and the access profile
 * path, read the numeric status from the response header, and parse the body bytes as UTF-8 JSON
 * into a wrapper class. Only id, name and description are copied from each IC profile. Every
 * exception is caught inside the public methods and logged at trace level, so callers receive null
 * or an empty list and never an exception.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.ic.AccessProfileListWrapper;
import com.zallador.apigateway.api.model.ic.AccessProfileWrapper;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.manager.ConfigurationManager;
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
 * Reads access profiles from the IC endpoint and maps them to gateway AccessProfile objects that
 * are always marked as not system defined.
 */
public class ISICAccessProfileManagerImpl {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISICAccessProfileManagerImpl.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
    /**
     * Created eagerly when the class loads; getInstance returns this same object on every call.
     */
    private static ISICAccessProfileManagerImpl instance = new ISICAccessProfileManagerImpl();
    private static final String HEADER = "header";
    private static final String STATUS = "status";
    private static final String STATUS_MSG = "statusMessage";
    private static final String BODY = "body";
    private static final String BYTES = "bytes";
    private static final String CLOUD_CONF = "cloudConfig";
    private static final String CLOUD_ASSERTION = "cloud_assertion_endpoint";
    private static final String ACCESS_PROFILE_URL = "/integration/rest/internal/accessProfile/";

    public static ISICAccessProfileManagerImpl getInstance() {
        return instance;
    }

    /**
     * Returns null when there is no response, the status is outside the accepted range, no profile
     * is present, or any exception occurs. Errors are logged only at trace level.
     */
    public AccessProfile get(String id) {
        AccessProfile result = null;
        try {
            ISICManager icClient = ISICManager.getInstance();
            // The id is joined to the URL by plain string concatenation, so a null id becomes the
            // text "null" in the path.
            IData accessProfile = icClient.getFromIC(getICURL() + ACCESS_PROFILE_URL + id, null, null);

            if (accessProfile != null) {
                IDataCursor idc = accessProfile.getCursor();
                // The expected response has a header holding status and statusMessage and a body
                // holding UTF-8 JSON bytes. A missing part throws here and ends in the catch.
                IDataCursor header = IDataUtil.getIData(idc, HEADER).getCursor();
                // A missing or non-numeric status makes parseInt throw NumberFormatException,
                // which the catch below turns into a null result.
                int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
                String statusMsg = IDataUtil.getString(header, STATUS_MSG);

                LOG_RES.logger().traceString("Response from IC to get team: " + status + ":" + statusMsg);

                // Accepts statuses from 200 through 300 inclusive.
                if (status >= 200 && status <= 300) {
                    ObjectMapper mapper = new ObjectMapper();
                    // The body is parsed as a JSONObject before Jackson reads it, so a body that
                    // is not a JSON object fails here.
                    JSONObject responseStrg = new JSONObject(new String((byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES), "UTF-8"));
                    AccessProfileWrapper accessProfileWrap = mapper.readValue(responseStrg.toString(), AccessProfileWrapper.class);
                    // If the integration or service data level is absent, this chain throws
                    // NullPointerException and the method returns null. Only an absent access
                    // profile object at the last level is handled by the check below.
                    com.zallador.apigateway.api.model.ic.AccessProfile profiles = accessProfileWrap.getIntegration().getServiceData().getAccessProfiles();

                    if (profiles != null) {
                        result = new AccessProfile();
                        result.setDescription(profiles.getDescription());
                        result.setId(profiles.getId());
                        result.setName(profiles.getName());
                        result.setSystemDefined(false);
                    }
                }

            }
        } catch (Exception e) {
            LOG_RES.logger().traceString("Error occurred while getting team: " + e.getMessage());
        }
        return result;
    }


    /**
     * Never returns null. Any error or an absent or empty profile array gives an empty list.
     */
    public List<AccessProfile> getAll() {

        List<AccessProfile> profileList = new ArrayList<>();
        try {
            ISICManager icClient = ISICManager.getInstance();
            IData accessProfile = icClient.getFromIC(getICURL() + ACCESS_PROFILE_URL, null, null);

            if (accessProfile != null) {
                IDataCursor idc = accessProfile.getCursor();
                IDataCursor header = IDataUtil.getIData(idc, HEADER).getCursor();
                int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
                String statusMsg = IDataUtil.getString(header, STATUS_MSG);

                LOG_RES.logger().traceString("Response from IC to get teams: " + status + ":" + statusMsg);

                if (status >= 200 && status <= 300) {
                    ObjectMapper mapper = new ObjectMapper();
                    JSONObject responseStrg = new JSONObject(new String((byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES), "UTF-8"));
                    AccessProfileListWrapper accessProfileWrap = mapper.readValue(responseStrg.toString(), AccessProfileListWrapper.class);

                    // An absent or zero-length profile array leaves the list empty. If an array
                    // element is null, the loop throws, and the profiles already added are still
                    // returned because the catch does not clear the list.
                    if (accessProfileWrap.getIntegration().getServiceData().getAccessProfiles() != null  && accessProfileWrap.getIntegration().getServiceData().getAccessProfiles().length > 0) {
                        for (com.zallador.apigateway.api.model.ic.AccessProfile profiles : accessProfileWrap.getIntegration().getServiceData().getAccessProfiles()) {
                            AccessProfile tmpProfile = new AccessProfile();
                            tmpProfile.setDescription(profiles.getDescription());
                            tmpProfile.setId(profiles.getId());
                            tmpProfile.setName(profiles.getName());
                            tmpProfile.setSystemDefined(false);
                            profileList.add(tmpProfile);
                        }
                    }
                }

            }
        } catch (Exception e) {
            LOG_RES.logger().traceString("Error occurred while getting teams: " + e.getMessage());
        }
        return profileList;
    }

    /**
     * Returns an empty string when cloudConfig has no cloud_assertion_endpoint entry or its value
     * is not a String, so the request URL is then just the relative path. A null configuration or
     * null properties map throws here, and both callers catch it.
     */
    private String getICURL() throws Exception {
        String URL = "";
        ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration config = configMgr.getConfiguration(CLOUD_CONF);

        if (config.getProperties().containsKey(CLOUD_ASSERTION) && config.getProperties().get(CLOUD_ASSERTION) instanceof String) {
            String tmpURL = (String) config.getProperties().get(CLOUD_ASSERTION);
            String urlParts[] = tmpURL.split("://");
            // keep only scheme and host of the configured endpoint
            if (urlParts.length > 1) {
                String paths[] = urlParts[1].split("/");
                URL = urlParts[0] + "://" + paths[0];
            } else {
                // A value without "://" throws, and get then returns null while getAll returns an
                // empty list.
                throw new Exception("Invalid IC url formation...");
            }

        }
        return URL;
    }
}
