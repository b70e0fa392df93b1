/*
 * Talks to a remote TMS REST service over HTTP to list available fix and major versions, read the
 * tenant's scheduled fix and contract flag, and create, update or delete an upgrade schedule. Each
 * request gets its URL from the configured base endpoint through constructEndpoint and a Basic
 * Authorization header from the configured token. It runs on a fresh default HTTP client and has
 * its whole body read as text by readResponseFromTMS before the status is checked. A non-2xx
 * status becomes a BadRequestException carrying the body text, except in fetchTenantDetails, which
 * returns null instead; getFixSchedule relies on that null. The only instance state is the Gson
 * object, used both to parse responses and to build request bodies.
 */
package com.zallador.apigateway.cloud.fixmanagement;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zallador.apigateway.cloud.fixmanagement.model.FixManagementMessage;
import com.zallador.apigateway.cloud.fixmanagement.model.FixSchedule;
import com.zallador.apigateway.cloud.fixmanagement.model.FixVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.MajorVersion;
import com.zallador.apigateway.cloud.utils.FixManagementUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.HttpStatus;

/**
 * Fix management backed by the TMS REST endpoints.
 */
public class K8SFixManagement extends FixManagement {

    private static final PGLoggingResources LOGGER = new PGLoggingResources(K8SFixManagement.class, ILoggerProvider.LoggingFacility.CONFIGURATION);

    private static final String BASIC = "Basic ";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Prefix for the debug log line written before each outgoing request.
     */
    public static final String REQUEST = "Request:";
    /**
     * Key in the tenant-details object whose nested object is parsed as a FixSchedule.
     */
    public static final String SCHEDULED_FIX = "scheduledFix";
    /**
     * Key in the contract response whose value getContractInfo returns as a boolean.
     */
    public static final String IS_NEWER_CONTRACT = "isNewerContract";
    /**
     * Path suffix placed after the tenant name to reach the contract resource.
     */
    public static final String CONTRACT = "/contract";
    /**
     * Gson instances are thread-safe, so this one instance serves every call on the object.
     */
    Gson gson = new Gson();


    @Override
    public List<FixVersion> getAvailableFixVersions() throws Exception {
        String tmsEndPoint = FixManagementConstants.GW_TMS_ENDPOINT;
        String headerBasicValue = BASIC + FixManagementConstants.GW_TMS_BASE64_AUTH_TOKEN;
        String endPoint = constructEndpoint(tmsEndPoint, "/tms/v2/release/latest?tenantName=" + FixManagementConstants.SUBDOMAIN);
        HttpGet getEndPoint = new HttpGet(endPoint);
        getEndPoint.addHeader(AUTHORIZATION, headerBasicValue);
        LOGGER.logger().debugString(REQUEST + getEndPoint);

        // Try-with-resources closes the client when the block ends, normally or by exception; a
        // new client per call means no connections are reused between calls.
        try (CloseableHttpClient clientBuilder = HttpClients.createDefault();) {
            CloseableHttpResponse httpResponse = clientBuilder.execute(getEndPoint);
            // The body is read before the status check so that a failure message can include the
            // service's own error text.
            StringBuilder response = readResponseFromTMS(httpResponse);

            String fixVersionsJSON = response.toString();
            // HttpStatus.valueOf throws IllegalArgumentException for a code Spring does not know;
            // that lands in the catch below and is rethrown.
            HttpStatus resStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
            if (!resStatus.is2xxSuccessful()) {
                throw new BadRequestException("An error occurred while getting the latest available version. " +
                    "Error Message: " + fixVersionsJSON);
            }

            // The TypeToken subclass keeps the generic type, so Gson builds FixVersion elements
            // rather than generic maps.
            List<FixVersion> fixVersions = gson.fromJson(fixVersionsJSON, new TypeToken<List<FixVersion>>() {
            }.getType());
            // Sorting runs before the tag conversion below, so the comparator sees version values
            // exactly as the service returned them.
            fixVersions.sort(new FixManagementUtils.FixVersionComparator());
            for (FixVersion fixVersion : fixVersions) {
                // Each entry is changed in place: its version becomes what getLatestVersionFromTag
                // derives from the tag, and its age is computed from its release date.
                fixVersion.setFixVersion(FixManagementUtils.getLatestVersionFromTag(fixVersion.getFixVersion()));
                fixVersion.setAge(FixManagementUtils.findFixAge(fixVersion.getReleaseDate()));
            }
            return fixVersions;

        } catch (Exception ex) {
            // The same exception is rethrown after logging, so callers see the original type,
            // including the BadRequestException raised above.
            LOGGER.logger().error("getLatestVersion failed with: " + ex.getLocalizedMessage(), ex);
            throw ex;
        }
    }

    @Override
    public FixSchedule getFixSchedule() {

        // Returns null when the tenant lookup failed, when the body is not a JSON object, or when
        // there is no object under scheduledFix.
        JsonElement tenantDetails = fetchTenantDetails();
        if (tenantDetails != null && tenantDetails.isJsonObject()) {
            JsonElement jsonElement = tenantDetails.getAsJsonObject().get(SCHEDULED_FIX);
            if (jsonElement != null && jsonElement.isJsonObject()) {
                return gson.fromJson(jsonElement, FixSchedule.class);
            }
        }
        return null;
    }

    /**
     * Same request-parse-sort-convert flow as getAvailableFixVersions, against the "all releases"
     * path, converting each entry's latest fix version and age.
     */
    @Override
    public List<MajorVersion> getMajorVersions() throws Exception {
        String tmsEndPoint = FixManagementConstants.GW_TMS_ENDPOINT;
        String headerBasicValue = BASIC + FixManagementConstants.GW_TMS_BASE64_AUTH_TOKEN;
        String endPoint = constructEndpoint(tmsEndPoint, "/tms/v2/release/all?tenantName=" + FixManagementConstants.SUBDOMAIN);
        HttpGet getEndPoint = new HttpGet(endPoint);
        getEndPoint.addHeader(AUTHORIZATION, headerBasicValue);
        LOGGER.logger().debugString(REQUEST + getEndPoint);

        try (CloseableHttpClient clientBuilder = HttpClients.createDefault();) {
            CloseableHttpResponse httpResponse = clientBuilder.execute(getEndPoint);
            StringBuilder response = readResponseFromTMS(httpResponse);

            String majorVersionsJSON = response.toString();
            HttpStatus resStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
            if (!resStatus.is2xxSuccessful()) {
                throw new BadRequestException("An error occurred while getting the latest available version. " +
                    "Error Message: " + majorVersionsJSON);
            }

            List<MajorVersion> majorVersions = gson.fromJson(majorVersionsJSON, new TypeToken<List<MajorVersion>>() {
            }.getType());
            majorVersions.sort(new FixManagementUtils.MajorVersionComparator());
            for (MajorVersion fixVersion : majorVersions) {
                fixVersion.setLatestFixVersion(FixManagementUtils.getLatestVersionFromTag(fixVersion.getLatestFixVersion()));
                fixVersion.setAge(FixManagementUtils.findFixAge(fixVersion.getReleaseDate()));
            }

            return majorVersions;
        } catch (Exception ex) {
            LOGGER.logger().error("getLatestVersion failed with: " + ex.getLocalizedMessage(), ex);
            throw ex;
        }
    }

    /**
     * Returns false when the parsed body is null or not a JSON object; otherwise the answer comes
     * from the isNewerContract member.
     */
    @Override
    public boolean getContractInfo() throws Exception {
        String tmsEndPoint = FixManagementConstants.GW_TMS_ENDPOINT;
        String headerBasicValue = BASIC + FixManagementConstants.GW_TMS_BASE64_AUTH_TOKEN;
        String endPoint = constructEndpoint(tmsEndPoint, "/tms/v1/tenants/" + FixManagementConstants.SUBDOMAIN + CONTRACT);
        HttpGet getEndPoint = new HttpGet(endPoint);
        getEndPoint.addHeader(AUTHORIZATION, headerBasicValue);
        LOGGER.logger().debugString(REQUEST + getEndPoint);

        try (CloseableHttpClient clientBuilder = HttpClients.createDefault();) {
            CloseableHttpResponse httpResponse = clientBuilder.execute(getEndPoint);
            StringBuilder response = readResponseFromTMS(httpResponse);

            String contractInfoJSON = response.toString();
            HttpStatus resStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
            if (!resStatus.is2xxSuccessful()) {
                throw new BadRequestException("An error occurred while getting the contract info." +
                    " Error Message: " + contractInfoJSON);
            }

            JsonElement contractInfo = gson.fromJson(contractInfoJSON, JsonElement.class);
            if (contractInfo != null && contractInfo.isJsonObject()) {
                JsonElement jsonElement = contractInfo.getAsJsonObject().get(IS_NEWER_CONTRACT);
                return jsonElement.getAsBoolean();
            }

        } catch (Exception ex) {
            LOGGER.logger().error("getContractInfo failed with: " + ex.getLocalizedMessage(), ex);
            throw ex;
        }
        return false;
    }

    /**
     * Creating a schedule is a PUT to the upgradeschedule path; see scheduleFixUpgrade.
     */
    @Override
    public boolean scheduleOperation(FixManagementMessage fixManagementMessage) throws Exception {
        return scheduleFixUpgrade(fixManagementMessage, true);
    }

    /**
     * Updating an existing schedule is a PUT to the upgrade/scheduled path, with the same body as
     * creation.
     */
    @Override
    public boolean updateOperation(FixManagementMessage fixManagementMessage) throws Exception {
        return scheduleFixUpgrade(fixManagementMessage, false);
    }

    /**
     * Returns true only on a 2xx status; any other status or I/O failure throws, so this method
     * never returns false.
     */
    public boolean scheduleFixUpgrade(FixManagementMessage fixManagementMessage, boolean isCreate)
        throws IOException {
        String tmsEndPoint = FixManagementConstants.GW_TMS_ENDPOINT;
        String headerBasicValue = BASIC + FixManagementConstants.GW_TMS_BASE64_AUTH_TOKEN;
        String endPoint;
        if (isCreate) {
            endPoint = constructEndpoint(tmsEndPoint, "/tms/v1/release/upgradeschedule");
        } else {
            endPoint = constructEndpoint(tmsEndPoint, "/tms/v1/release/upgrade/scheduled");
        }
        HttpPut httpPut = new HttpPut(endPoint);
        httpPut.addHeader(AUTHORIZATION, headerBasicValue);

        // The tenant name always comes from the configured subdomain, not from the message; the
        // other fields are copied from the message as they are.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("tenantName", FixManagementConstants.SUBDOMAIN);
        jsonObject.addProperty("initiatedBy", fixManagementMessage.getInitiatedBy());
        jsonObject.addProperty("nextVersion", fixManagementMessage.getNextVersion());
        jsonObject.addProperty("notificationEmailIds", fixManagementMessage.getNotificationEmailIds());
        jsonObject.addProperty("scheduledTime", fixManagementMessage.getScheduledTime());
        jsonObject.addProperty("isSystemScheduled", fixManagementMessage.isSystemScheduled());

        // The charset constructor labels the body as text/plain, so the next step relabels it as
        // application/json.
        StringEntity entity = new StringEntity(gson.toJson(jsonObject), StandardCharsets.UTF_8);
        entity.setContentType("application/json");
        httpPut.setEntity(entity);

        LOGGER.logger().debugString(REQUEST + httpPut);
        LOGGER.logger().debugString("Schedule Operation request body " + entity + ", Payload: " + gson.toJson(jsonObject));

        try (CloseableHttpClient clientBuilder = HttpClients.createDefault();) {
            CloseableHttpResponse httpResponse = clientBuilder.execute(httpPut);
            StringBuilder response = readResponseFromTMS(httpResponse);

            HttpStatus resStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
            if (!resStatus.is2xxSuccessful()) {
                throw new BadRequestException("An error occurred while scheduling the fix. " +
                    "Error Message: " + response);
            }
            return true;

        } catch (Exception ex) {
            LOGGER.logger().error("Schedule operation failed with: " + ex.getLocalizedMessage(), ex);
            throw ex;
        }
    }

    /**
     * Unlike the other calls, this one throws nothing: failures are logged and turned into null,
     * and so is a non-2xx status.
     */
    public JsonElement fetchTenantDetails() {
        String tmsEndPoint = FixManagementConstants.GW_TMS_ENDPOINT;
        String headerBasicValue = BASIC + FixManagementConstants.GW_TMS_BASE64_AUTH_TOKEN;
        String endPoint = constructEndpoint(tmsEndPoint, "/tms/v1/tenants/" + FixManagementConstants.SUBDOMAIN);
        HttpGet getEndPoint = new HttpGet(endPoint);
        getEndPoint.addHeader(AUTHORIZATION, headerBasicValue);
        LOGGER.logger().debugString(REQUEST + getEndPoint);

        try (CloseableHttpClient clientBuilder = HttpClients.createDefault();) {
            CloseableHttpResponse httpResponse = clientBuilder.execute(getEndPoint);
            StringBuilder response = readResponseFromTMS(httpResponse);

            String tenantDetailsJSON = response.toString();
            HttpStatus resStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
            if (resStatus.is2xxSuccessful()) {
                return gson.fromJson(tenantDetailsJSON, JsonElement.class);
            }

        } catch (Exception ex) {
            LOGGER.logger().error("isUpgradeScheduled failed with: " + ex.getLocalizedMessage(), ex);
        }
        return null;
    }

    @Override
    public boolean removeSchedule() throws Exception {
        String tmsEndPoint = FixManagementConstants.GW_TMS_ENDPOINT;
        String headerBasicValue = BASIC + FixManagementConstants.GW_TMS_BASE64_AUTH_TOKEN;
        // The DELETE path ends with the tenant name, so the schedule removed is always the
        // configured tenant's.
        String endPoint = constructEndpoint(tmsEndPoint, "/tms/v1/release/upgrade/scheduled/" + FixManagementConstants.SUBDOMAIN);
        HttpDelete httpDelete = new HttpDelete(endPoint);
        httpDelete.addHeader(AUTHORIZATION, headerBasicValue);
        LOGGER.logger().debugString(REQUEST + httpDelete);

        try (CloseableHttpClient clientBuilder = HttpClients.createDefault();) {
            CloseableHttpResponse httpResponse = clientBuilder.execute(httpDelete);
            StringBuilder response = readResponseFromTMS(httpResponse);
            HttpStatus resStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
            if (!resStatus.is2xxSuccessful()) {
                throw new BadRequestException("An error occurred while scheduling the fix. " +
                    "Error Message: " + response);
            }
            return true;

        } catch (Exception ex) {
            LOGGER.logger().error("removeSchedule failed with: " + ex.getLocalizedMessage(), ex);
            throw ex;
        }
    }

    private static String constructEndpoint(String endPoint, String urlToBeConcatenated) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(removeTrailingSlashIfPresent(endPoint)).append("/").append(removeLeadingAndTrailingSlashIfPresent(urlToBeConcatenated));
        LOGGER.logger().debugString("Fix management constructed URL: " + stringBuilder);
        return stringBuilder.toString();
    }

    /**
     * Removes a single trailing slash; a null url throws NullPointerException.
     */
    private static String removeTrailingSlashIfPresent(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String removeLeadingSlashIfPresent(String url) {
        return url.startsWith("/") ? url.substring(1) : url;
    }

    /**
     * The trailing slash is removed before the leading one, so "/" alone becomes an empty string.
     */
    private static String removeLeadingAndTrailingSlashIfPresent(String url) {
        return removeLeadingSlashIfPresent(removeTrailingSlashIfPresent(url));
    }

    /**
     * The body is decoded as UTF-8, and a response without an entity gives an empty body.
     * Closing the reader also closes the entity stream.
     */
    private StringBuilder readResponseFromTMS(CloseableHttpResponse httpResponse) throws IOException {

        StringBuilder response = new StringBuilder();
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            InputStream responseStream = entity.getContent();

            try (BufferedReader br =
                     new BufferedReader(
                         new InputStreamReader(responseStream, StandardCharsets.UTF_8))) {
                // lines() drops line terminators, so a multi-line body is joined with no separator
                // between lines.
                br.lines().forEach(response::append);
            }
        }
        // Logs the status and the full body at debug level on every call, whatever the outcome.
        LOGGER.logger().debugString("Fix Management TMS Status Code: " + httpResponse.getStatusLine().getStatusCode());
        LOGGER.logger().debugString("Fix Management TMS Response: " + response);
        return response;
    }

}
