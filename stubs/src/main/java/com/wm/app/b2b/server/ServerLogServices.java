// Stand-in for the host server's log settings services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The host's server log settings: its logging components (the gateway's component YAI) with their facilities and the
 * threshold (log level) of each. wm.server.query:getServerLogSettings answers them; wm.server.admin:setSettings with
 * logSettings true sets the thresholds of its facilityList ("COMP.FAC=LEVEL" entries), else it sets the watt.* keys
 * of the pipeline as the host's settings.
 */
final class ServerLogServices {

    /** Thresholds by component code, then facility code. */
    private static final Map<String, Map<String, String>> THRESHOLDS = new TreeMap<>();

    static {
        Map<String, String> gateway = new TreeMap<>();
        for (String facility : new String[] {"0001", "0005", "0101", "0102", "0103", "0104", "0105", "0300"}) {
            gateway.put(facility, "INFO");
        }
        THRESHOLDS.put("YAI", gateway);
    }

    private ServerLogServices() {
    }

    static void register() {
        Service.register("wm.server.query", "getServerLogSettings", ServerLogServices::getServerLogSettings);
        Service.register("wm.server.admin", "setSettings", ServerLogServices::setSettings);
    }

    // wm.server.query:getServerLogSettings - answers Components: CompCode, CompDesc, Threshold and Facs (FacCode,
    // FacDesc, Threshold).
    private static synchronized IData getServerLogSettings(IData pipeline) {
        List<IData> components = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> component : THRESHOLDS.entrySet()) {
            List<IData> facilities = new ArrayList<>();
            for (Map.Entry<String, String> facility : component.getValue().entrySet()) {
                facilities.add(IDataFactory.create(new Object[][] {{"FacCode", facility.getKey()},
                    {"FacDesc", "Facility " + facility.getKey()}, {"Threshold", facility.getValue()}}));
            }
            components.add(IDataFactory.create(new Object[][] {{"CompCode", component.getKey()},
                {"CompDesc", "Component " + component.getKey()}, {"Threshold", "INFO"},
                {"Facs", facilities.toArray(new IData[0])}}));
        }
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "Components", components.toArray(new IData[0]));
        cursor.destroy();
        return pipeline;
    }

    // wm.server.admin:setSettings - logSettings, facilityList; or the watt.* keys (an empty value removes one).
    private static synchronized IData setSettings(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        if (!Boolean.parseBoolean(String.valueOf(IDataUtil.get(cursor, "logSettings")))) {
            cursor.destroy();
            return ServerAdminServices.setSettings(pipeline);
        }
        String[] list = IDataUtil.getStringArray(cursor, "facilityList");
        for (String entry : list == null ? new String[0] : list) {
            int dot = entry.indexOf('.');
            int equals = entry.indexOf('=');
            Map<String, String> component = dot < 0 ? null : THRESHOLDS.get(entry.substring(0, dot));
            if (component == null || equals < dot || !component.containsKey(entry.substring(dot + 1, equals))) {
                throw new ServiceException("Unknown logging facility: " + entry);
            }
            component.put(entry.substring(dot + 1, equals), entry.substring(equals + 1));
        }
        IDataUtil.put(cursor, "message", "Log settings changed");
        cursor.destroy();
        return pipeline;
    }
}
