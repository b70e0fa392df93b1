// Stand-in for the host server's licence services (not served by any registry): only the services this project calls.
// Licence stand-in: it answers that there is no licence key and refuses to set one.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

/**
 * The host's licence query services (wm.server.query) and its licence setting service (wm.server.admin), answered
 * from the licence stand-ins: no key file, no licensed component.
 */
final class LicenseServices {

    private static final String TERRACOTTA_LICENSE_PATH = "watt.server.terracotta.license.path";

    private LicenseServices() {
    }

    static void register() {
        Service.register("wm.server.query", "getLicenseInfo", pipeline -> answer(pipeline, "LicenseInfo",
                IDataFactory.create(new Object[][] {{"LicenseKeyFile", LicUtil.getLicenseKeyFile()}})));
        // One document per licensed component of the key.
        Service.register("wm.server.query", "getLicenseDetails", pipeline -> answer(pipeline, "LicenseDetails",
                KeyInfo.getComponentInfo().stream().map(component -> IDataFactory.create(new Object[][] {
                    {"componentName", component.getComponentName()}})).toArray(IData[]::new)));
        Service.register("wm.server.query", "getTerracottaLicenseInformation", pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "terracottaLicenseFileSet", Config.getProperty(TERRACOTTA_LICENSE_PATH) != null);
            IDataUtil.put(cursor, "isBigMemoryLicensed", false);
            cursor.destroy();
            return pipeline;
        });
        Service.register("wm.server.query", "getLicenseSettings", pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "LicenseKeyFile", LicUtil.getLicenseKeyFile());
            IDataUtil.put(cursor, TERRACOTTA_LICENSE_PATH, Config.getProperty(TERRACOTTA_LICENSE_PATH));
            cursor.destroy();
            return pipeline;
        });
        // No licence key can be put on this server.
        Service.register("wm.server.admin", "setAllLicenseSettings", pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "status", "FAILURE");
            IDataUtil.put(cursor, "message", "The licence key cannot be changed on this server");
            cursor.destroy();
            return pipeline;
        });
    }

    private static IData answer(IData pipeline, String key, Object value) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, key, value);
        cursor.destroy();
        return pipeline;
    }
}
