/*
 * Fetches the tenant's environment list from the IDM service and turns the JSON reply into
 * Environment objects grouped by stage. getEnvironments builds the request URL from the cloud
 * configuration, calls ISIDMManager with the caller's JWT, checks the status in the reply header,
 * decodes the body bytes as UTF-8 and hands the text to constructResponse. constructResponse
 * treats each top-level JSON key as a stage whose value is an array of details, drops details
 * whose external URL starts with the configured home page URL, and keeps only stages with at least
 * one detail left. A null reply, a rejected status or any exception gives null.
 */
package com.zallador.apigateway.is.cloud.managers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.cloud.model.Environment;
import com.zallador.apigateway.cloud.model.EnvironmentDetail;
import com.zallador.apigateway.is.managers.ISIDMManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ISIDMEnvironmentImpl {

    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(ISIDMEnvironmentImpl.class,
            ILoggerProvider.LoggingFacility.MEN_EVENTS);
    /**
     * The configuration manager is looked up from the bean registry when an instance is built,
     * which for the shared instance happens during class initialization.
     */
    IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance()
            .getBean("configManager");
    private static ISIDMEnvironmentImpl instance = new ISIDMEnvironmentImpl();

    // IDATA keys
    private static final String HEADER = "header";
    private static final String STATUS = "status";
    private static final String STATUS_MSG = "statusMessage";
    private static final String BODY = "body";
    private static final String BYTES = "bytes";

    /**
     * Name of the configuration that holds the IDM endpoints and the tenant id read below.
     */
    private static final String CLOUD_CONF = "cloudConfig";
    private static final String TENANT_ID = "integration_cloud_tenant_id";
    /**
     * Configuration key whose resolved URL is the prefix used to drop details in
     * filterUnsubscribedEnvironments.
     */
    private static final String SAGCLOUD_HOME_PAGE = "sagcloud_home_page";
    private static final String CLOUD_ASSERTION = "cloud_assertion_endpoint";

    public static ISIDMEnvironmentImpl getInstance() {
        return instance;
    }

    /**
     * Returns null when the IDM call returns nothing, when the status is rejected or when any
     * exception is thrown; otherwise returns an array that may be empty.
     */
    public Environment[] getEnvironments(String jwttoken) {
        try {
            ISIDMManager idmClient = ISIDMManager.getInstance();
            IData environments = idmClient.getFromIDM(getEnvironmentsURL(), jwttoken);
            if (environments == null)
                return null;

            IDataCursor idc = environments.getCursor();
            IDataCursor header = null;
            try {
                header = IDataUtil.getIData(idc, HEADER).getCursor();
                // The status arrives as a string; a missing or non-numeric value throws here and
                // is caught below, so the method returns null.
                int status = Integer.parseInt(IDataUtil.getString(header, STATUS));
                String statusMsg = IDataUtil.getString(header, STATUS_MSG);
                LOG_RES.logger().traceString("Response from IDM to get environments: " + status + ":" + statusMsg);
                // Only statuses from 200 through 300 inclusive go on: 200 and 204 pass, while 404
                // returns null. The finally block still destroys both cursors on this early
                // return.
                if (status < 200 || status > 300)
                    return null;

                // The body is read as raw bytes stored under "bytes"; a missing body or bytes
                // entry throws and is caught below.
                String responseStr = new String(
                        (byte[]) IDataUtil.get(IDataUtil.getIData(idc, BODY).getCursor(), BYTES),
                        StandardCharsets.UTF_8);
                return constructResponse(responseStr);
            } finally {
                // header stays null if reading the header document threw before the assignment, so
                // only the outer cursor is destroyed then.
                if (header != null)
                    header.destroy();
                idc.destroy();
            }
        } catch (Exception e) {
            LOG_RES.logger().traceString("Error occurred while getting environments list: " + e.getMessage());
        }

        return null;
    }

    /**
     * Example: {"prod":[d1,d2],"dev":[d3]} where d3's external URL starts with the home page
     * prefix yields one Environment with stage "prod" and details d1 and d2. A key whose value is
     * not an array makes getJSONArray throw, and the exception goes to the caller.
     */
    Environment[] constructResponse(String responseStr) throws Exception {
        JSONObject jsonObj = new JSONObject(responseStr);
        Iterator<String> keys = jsonObj.keys();
        List<Environment> environmentList = new ArrayList<>();

        // An empty JSON object skips the loop and produces an empty array, not null.
        if (jsonObj.length() > 0) {
            while (keys.hasNext()) {
                String currentDynamicKey = keys.next();
                JSONArray currentDynamicValue = jsonObj.getJSONArray(currentDynamicKey);
                // convert json to pojo
                ObjectMapper mapper = new ObjectMapper(); 
                // The array is written back to a JSON string so Jackson can map each element to an
                // EnvironmentDetail.
                EnvironmentDetail[] environmentsList = mapper.readValue(currentDynamicValue.toString(), EnvironmentDetail[].class);
                EnvironmentDetail[] filteredEnvironmentsList = filterUnsubscribedEnvironments(environmentsList);
                // Stages with no details left after filtering are omitted from the result.
                if (filteredEnvironmentsList.length > 0) {
                    Environment environment = new Environment();
                    environment.setEnvironmentDetail(filteredEnvironmentsList);
                    environment.setStage(currentDynamicKey);
                    environmentList.add(environment);
                }
            }
        }

        return environmentList.toArray(new Environment[0]);
    }

    /**
     * Keeps, in input order, the details whose external URL does not start with the home page URL
     * from the cloud configuration; the configuration is read once per call.
     */
    private EnvironmentDetail[] filterUnsubscribedEnvironments(EnvironmentDetail[] environmentsList) throws Exception {
        List<EnvironmentDetail> environmentDetailList = new ArrayList<>();
        Configuration config = configMgr.getConfiguration(CLOUD_CONF);
        for (EnvironmentDetail entry : environmentsList) {
            if (!entry.getExternalUrl().startsWith(CommonUtils.getIDMURL(config, SAGCLOUD_HOME_PAGE))) {
                environmentDetailList.add(entry);
            }
        }
        return environmentDetailList.toArray(new EnvironmentDetail[0]);
    }

    private String getEnvironmentsURL() throws Exception {
        Configuration config = configMgr.getConfiguration(CLOUD_CONF);
        String url = CommonUtils.getIDMURL(config, CLOUD_ASSERTION);
        // If the assertion endpoint resolves to E and the tenant id is T, the URL is
        // E/tms/environments/T/account/route?productId=apigateway.
        return url + "/tms/environments/" + config.getProperties().get(TENANT_ID) + "/account/route?productId=apigateway";
    }
}
