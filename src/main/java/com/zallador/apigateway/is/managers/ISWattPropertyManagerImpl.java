/*
 * Reads Integration Server settings and returns only the watt. properties whose names are not on a
 * configurable blacklist; writes go to a shared helper unfiltered.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ISWattPropertyManagerImpl implements ISWattPropertyManager {
    /**
     * Full setting names to hide from reads; matching is by exact key, not by prefix.
     */
    List<String> blackList;

    public void setBlackList(List<String> blackList) {
        this.blackList = blackList;
    }

    public List<String> getBlackList() {
        return blackList;
    }

    @Override
    public HashMap<String, String> getAllWattProperty() throws Exception {
        HashMap<String, String> wattPropertyMap =  new HashMap<>();
        IData output =
                Service.doInvoke("wm.server.query", "getSettings", null);


        IDataMap wattPropertyIDataMap = new IDataMap(output);
        for (Map.Entry entry : wattPropertyIDataMap.entrySet()) {
            String key = entry.getKey().toString();
            // For example, watt.server.port is returned unless listed, and keys without the watt.
            // prefix are always dropped; values come back in string form.
            if (key.startsWith("watt." ) && !blackList.contains(key)){
                wattPropertyMap.put(key,entry.getValue().toString());
            }
        }

        return wattPropertyMap;
    }

    @Override
    public void setWattProperty(Map<String, String> wattProperty) throws Exception {
        CommonUtils.setWattSettings(wattProperty);
    }
}
