/*
 * Builds a JSON snapshot of the gateway and compares a stored snapshot with a current one for the
 * storage-specific subclasses. getSanityData writes an apis array, with one entry per API holding
 * its id, active flag, portal flag, registered application ids and activated URLs, plus an
 * applicationIDs array. validateSanityReport reads the same SanityManagementConstants keys back,
 * so both must change together. compareAPIs removes matched entries from the target apis array, so
 * the target object passed to validateSanityReport is changed by the call.
 */
package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SanityManagement implements ISanityManagement {

    public JSONObject getSanityData() {

        // Bean lookups happen on every call: the API manager here, an application manager through
        // BeanConfigUtil once per API in getRegisteredApplicationIDs, and a separate one through
        // ConfigProvider for the full application list.
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        Collection<BaseGatewayAPI> baseGatewayAPIs = apiManager.getAllApis();

        JSONObject rootObject = new JSONObject();
        JSONArray apisList = new JSONArray();

        for (BaseGatewayAPI api : baseGatewayAPIs) {
            JSONObject object = new JSONObject();
            String apiID = api.getId();
            object.put(SanityManagementConstants.API_ID, apiID);
            object.put(SanityManagementConstants.IS_ACTIVE, api.getIsActive());
            // An API counts as published when it has at least one portal. Which portals they are
            // is not recorded, so a change of portal alone does not fail validation.
            object.put(SanityManagementConstants.IS_PUBLISHED_TO_PORTAL, !api.getPublishedPortals().isEmpty());
            object.put(SanityManagementConstants.ASSOCIATED_APP_IDS, getRegisteredApplicationIDs(apiID));

            //If the endpoint lookup fails, the activated URLs stay empty
            List<String> activatedURLs = new ArrayList<>();
            try {
                activatedURLs = Arrays.asList(apiManager.getGatewayEndPoints(api));
            } catch (Exception e) {
                e.printStackTrace();
            }
            object.put(SanityManagementConstants.ACTIVATED_URLS, activatedURLs);
            apisList.put(object);
        }

        //getting all the application ids
        IApplicationManager applicationManager = (IApplicationManager) ConfigProvider.getInstance().getBeanProvider().getBean("applicationManager");
        List<Application> applications = applicationManager.getApplications(true);
        List<String> appIDs = new ArrayList<>();
        for (Application application : applications) {
            appIDs.add(application.getApplicationID());
        }

        rootObject.put(SanityManagementConstants.APIS, apisList);
        rootObject.put(SanityManagementConstants.APPLICATION_IDS, appIDs);
        return rootObject;

    }

    private List<String> getRegisteredApplicationIDs(String apiId) {
        ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        List<Application> apps = appManager.getRegisteredApplications(apiId);
        return apps.stream().map(Application::getApplicationID).collect(Collectors.toList());
    }

    public boolean validateSanityReport(JSONObject sourceSanityData, JSONObject targetSanityData) {

        // getJSONArray throws a JSONException when either snapshot lacks the apis or
        // applicationIDs key. A malformed stored report therefore fails with an exception rather
        // than with false.
        JSONArray sourceAPIs = sourceSanityData.getJSONArray(SanityManagementConstants.APIS);
        JSONArray targetAPIs = targetSanityData.getJSONArray(SanityManagementConstants.APIS);

        List<Object> sourceAPPIDs = sourceSanityData.getJSONArray(SanityManagementConstants.APPLICATION_IDS).toList();
        List<Object> targetAPPIDs = targetSanityData.getJSONArray(SanityManagementConstants.APPLICATION_IDS).toList();

        //First compare APIs list; matched entries are removed from the targetAPIs array
        if (compareAPIs(sourceAPIs, targetAPIs)) {
            //Then compare the application ids
            return compareList(sourceAPPIDs, targetAPPIDs);
        } else {
            return false;
        }
    }

    private boolean compareAPIs(JSONArray sourceAPIs, JSONArray targetAPIs) {

        /*If the length is not matching, then no need to move forward. Returning false*/
        if (sourceAPIs.length() != targetAPIs.length()) {
            return false;
        }

        // Each source API needs a target with the same id and equal flags, application ids and
        // URLs. Removing the matched target keeps one target from serving two sources, and with
        // the equal lengths checked above, passing every source means a one-to-one match. Example:
        // source ids [a,b] against target [b,a] match a at index 1, remove it, then match b at
        // index 0.
        for (Object object : sourceAPIs) {
            JSONObject source = (JSONObject) object;

            String sourceAPIID = source.getString(SanityManagementConstants.API_ID);
            List<Object> srcAssociatedAppIDS = source.getJSONArray(SanityManagementConstants.ASSOCIATED_APP_IDS).toList();
            boolean srcIsActive = source.getBoolean(SanityManagementConstants.IS_ACTIVE);
            boolean srcIsPublishedToPortal = source.getBoolean(SanityManagementConstants.IS_PUBLISHED_TO_PORTAL);
            List<Object> srcActivatedURLs = source.getJSONArray(SanityManagementConstants.ACTIVATED_URLS).toList();

            boolean matched = false;
            for (int i = 0; i < targetAPIs.length(); i++) {
                JSONObject target = (JSONObject) targetAPIs.get(i);

                String targetAPIID = target.getString(SanityManagementConstants.API_ID);
                // Only the first target with this id is examined. If its fields differ, the whole
                // comparison fails at once, even if a later entry with the same id would match.
                if (sourceAPIID.equals(targetAPIID)) {
                    List<Object> associatedAppIDS = target.getJSONArray(SanityManagementConstants.ASSOCIATED_APP_IDS).toList();
                    boolean isActive = target.getBoolean(SanityManagementConstants.IS_ACTIVE);
                    boolean isPublishedToPortal = target.getBoolean(SanityManagementConstants.IS_PUBLISHED_TO_PORTAL);
                    List<Object> activatedURLs = target.getJSONArray(SanityManagementConstants.ACTIVATED_URLS).toList();

                    if (srcIsActive == isActive && srcIsPublishedToPortal == isPublishedToPortal // If the api status and portal status are same
                            && compareList(srcAssociatedAppIDS, associatedAppIDS) // And the application ids of the api are same
                            && compareList(srcActivatedURLs, activatedURLs)) { // And the activated URLs are same

                        targetAPIs.remove(i);
                        matched = true;
                        break;
                    } else { // No matter where the difference occurs, return false
                        return false;
                    }
                }
            }
            if (!matched) {
                return false;
            }
        }

        //Return true if at all it satisfies all the above conditions
        return true;
    }

    private boolean compareList(List<Object> source, List<Object> target) {
        if (source.size() != target.size()) {
            return false;
        }

        // Only size and membership are compared, not order or repeat counts. For example, [a,a,b]
        // against [a,b,b] has size 3 on both sides, and removeAll empties the source, so it
        // passes. removeAll changes the source list, which every caller here supplies as a fresh
        // list from JSONArray.toList.
        source.removeAll(target);
        return source.isEmpty() ? true : false;
    }
}
