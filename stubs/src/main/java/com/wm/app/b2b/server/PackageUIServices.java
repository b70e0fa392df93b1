// Stand-in for the package's own UI flow service (a flow service of the package, not in its Java sources) that tells the
// host's web UI: only the service this project calls.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ui.SameHostPortRegistry;

/**
 * apigateway.ui:loadWebAppDetails answers where the web UI of this server is served: "protocol" http, "host" localhost,
 * "port" the web app's HTTP port of the install's connector settings (left out when they can't be read) and "context"
 * the UI's context path.
 */
final class PackageUIServices {

    static final String CONTEXT = "apigatewayui";

    private PackageUIServices() {
    }

    static void register() {
        Service.register("apigateway.ui", "loadWebAppDetails", PackageUIServices::loadWebAppDetails);
    }

    private static IData loadWebAppDetails(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "protocol", "http");
        IDataUtil.put(cursor, "host", "localhost");
        try {
            int port = SameHostPortRegistry.getInstance().getWebHttpPort();
            if (port > 0) {
                IDataUtil.put(cursor, "port", String.valueOf(port));
            }
        } catch (InstantiationException e) {
            // no connector settings in this install
        }
        IDataUtil.put(cursor, "context", CONTEXT);
        cursor.destroy();
        return pipeline;
    }
}
