// Stand-in for the host server's enterprise gateway (not served by any registry): only the members this project calls.
package com.zallador.is.enterprisegateway;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.app.b2b.server.ns.Namespace;

public final class EnterpriseGatewayUtil {

    private EnterpriseGatewayUtil() {
    }

    /** The enterprise gateway feature needs a licence this stand-in never has: always false. */
    public static boolean isEnterpriseGatewayLicensed() {
        return false;
    }

    /**
     * True when the service exists and the specification node exists in the namespace. The
     * host stand-in keeps no service signatures, so input/output fields are not compared.
     */
    public static boolean checkServiceSpec(NSService service, NSName spec) {
        return service != null && spec != null && Namespace.current().getNode(spec) != null;
    }
}
