// Stand-in for the host server's enterprise gateway (not served by any registry): only the members this project calls.
package com.zallador.is.enterprisegateway.processors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** The IP addresses denied by denial-of-service rules, with the time each was denied. */
public final class DoSHandler {

    private static final DoSHandler INSTANCE = new DoSHandler();

    private final Map<String, Long> deniedIPs = new ConcurrentHashMap<>();

    private DoSHandler() {
    }

    public static DoSHandler getInstance() {
        return INSTANCE;
    }

    public void denyIPAddress(String ip) {
        deniedIPs.put(ip, System.currentTimeMillis());
    }

    public void removeDeniedIPAddress(String ip) {
        deniedIPs.remove(ip);
    }

    /** "deniedIPs": one document per address with "ip" and "deniedAt" (epoch milliseconds). */
    public IData getIPDeniedList() {
        IData[] list = deniedIPs.entrySet().stream().map(e -> {
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            IDataUtil.put(c, "ip", e.getKey());
            IDataUtil.put(c, "deniedAt", Long.toString(e.getValue()));
            c.destroy();
            return d;
        }).toArray(IData[]::new);
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "deniedIPs", list);
        c.destroy();
        return out;
    }
}
