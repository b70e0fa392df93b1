package com.zallador.pg.utils;

import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.init.BeanConfigUtil;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportInDescription;

/**
 * Runtime helpers: configuration properties, password handles, host name and path slashes.
 */
public class Utils extends BaseUtils {

    protected Utils() {
    }

    /**
     * @return the key under which the password of a policy action parameter is kept in the password
     *         store
     */
    public static String getPasswordHandle(String policyActionId, String parameterTemplateKey) {
        return policyActionId + "." + parameterTemplateKey;
    }

    /**
     * @return the host name of this gateway instance
     */
    public static String getApiGWHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String removeTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String removeLeadingAndTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        String result = removeTrailingSlash(path);
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    public static String addLeadingSlash(String path) {
        if (path == null) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * @return the values joined with the separator; null gives an empty string
     */
    public static String getArrayAsString(Object[] values, String separator) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String getArrayAsString(Collection<?> values, String separator) {
        return values == null ? "" : getArrayAsString(values.toArray(), separator);
    }

    /**
     * @return the address of the first endpoint reference that the "jms" transport listener gives
     *         for the Axis service of the API, or null when JMS is not available for it
     */
    public static String getJMSEndpointURI(String axisServiceId, String apiName) {
        IConfigurationContextSupplier supplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance()
                .getBean("configurationcontextsupplier");
        ConfigurationContext cCtx = supplier == null ? null : supplier.getConfigurationContext();
        if (cCtx == null || cCtx.getAxisConfiguration() == null) {
            return null;
        }
        TransportInDescription jms = cCtx.getAxisConfiguration().getTransportIn("jms");
        if (jms == null || jms.getReceiver() == null) {
            return null;
        }
        try {
            EndpointReference[] eprs = jms.getReceiver().getEPRsForService(axisServiceId, getApiGWHostName());
            return (eprs != null && eprs.length > 0) ? eprs[0].getAddress() : null;
        } catch (AxisFault e) {
            return null;
        }
    }
}
