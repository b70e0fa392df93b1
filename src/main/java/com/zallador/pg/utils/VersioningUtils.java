package com.zallador.pg.utils;

import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;

import com.zallador.pg.service.Service;

/**
 * Names of versioned services and slash handling of request paths.
 */
public final class VersioningUtils {

    /**
     * Joins the API name and its version in the name of a versioned service.
     */
    public static final String VERSION_SEPARATOR = "_";

    private VersioningUtils() {
    }

    /**
     * @return "name_version" of the service (the name alone when it has no version), or null
     */
    public static String getServiceNameWithVersion(Service service) {
        if (service == null) {
            return null;
        }
        return getServiceNameWithVersion(service.getApiName(), service.getApiVersion());
    }

    /**
     * @return the versioned name of the service the message is addressed to, or null
     */
    public static String getServiceNameWithVersion(MessageContext msgCtx) {
        return getServiceNameWithVersion(MessageContextUtils.getService(msgCtx));
    }

    /**
     * @return the name the Axis2 service is deployed under (it carries the API version), or null
     */
    public static String getServiceNameWithVersion(AxisService axisService) {
        return axisService == null ? null : axisService.getName();
    }

    public static String getServiceNameWithVersion(String apiName, String apiVersion) {
        if (apiVersion == null || apiVersion.isEmpty()) {
            return apiName;
        }
        return apiName + VERSION_SEPARATOR + apiVersion;
    }

    public static String removeLeadingAndTrailingSlash(String path) {
        return Utils.removeLeadingAndTrailingSlash(path);
    }
}
