/*
 * Guards a request by the node list of its listener port when the extended property
 * pg.security.honourPortAccessModeSettings is true. A null URL always passes. The third and fourth
 * path segments are checked against the port's node set, and access is refused when that match
 * agrees with the port's default mode.
 */
package com.zallador.pg.http;

import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.PortAccessException;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.util.Name;
import com.wm.util.StringSet;

public class PortAccessCheckUtil {

    private PortAccessCheckUtil() {
    }

    private static String STR_HONOUR_PORT_ACCESS = "pg.security.honourPortAccessModeSettings";
    private static String STR_INCLUDE = "include";
    private static Name P_NODE_SET = Name.create("nodes");

    public static void validatePortAccessCheck(String listenerKey, String requestURL) throws PortAccessException {

        if (!Utils.getPropertyAsBoolean("extended", STR_HONOUR_PORT_ACCESS)) {
            return;
        }

        if (requestURL == null) {
            return;
        }
        // For example "/rest/orders/v1" splits into "", "rest", "orders", "v1", so "orders",
        // "orders/", "orders/v1" and "orders/v1/" are tried in turn. URLs with fewer than three
        // parts count as not listed.
        String[] uriParts = requestURL.split("/");
        StringSet ss = (StringSet) PortManager.getPort(listenerKey).get(P_NODE_SET.toString());
        boolean allowByDefault = STR_INCLUDE.equals(PortManager.getType(listenerKey));
        boolean contains = false;
        //check if contains context
        if (uriParts.length >= 3) {
            String apiName = uriParts[2];
            contains = ss.contains(Name.create(apiName));
            contains = contains || ss.contains(Name.create(apiName + "/"));
            if (!contains && uriParts.length > 3) {
                contains = ss.contains(Name.create(apiName + "/" + uriParts[3]));
                contains = contains || ss.contains(Name.create(apiName + "/" + uriParts[3] + "/"));
            }
        }
        //Deny when listed while allowed by default, or when not listed while denied by default
        if (!(allowByDefault ^ contains)) {
            throw new PortAccessException(PortAccessExceptionBundle.class, PortAccessExceptionBundle.ACCESS_DENY, null);
        }
    }

}
