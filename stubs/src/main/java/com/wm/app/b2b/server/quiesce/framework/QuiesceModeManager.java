// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.quiesce.framework;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * The host's quiesce framework: the registered asset handlers by asset type, and the quiesce port
 * (System properties {@code watt.server.quiesce.port} and {@code watt.server.quiesce.port.package}),
 * the one port that stays open while the server is quiesced.
 */
public class QuiesceModeManager {

    private static final QuiesceModeManager INSTANCE = new QuiesceModeManager();

    private final Map<AssetType, List<QuiesceAssetHandler>> handlers = new EnumMap<>(AssetType.class);
    private volatile IS_STATUS status = IS_STATUS.ACTIVE;

    private QuiesceModeManager() {
        for (AssetType type : AssetType.values()) {
            handlers.put(type, new CopyOnWriteArrayList<>());
        }
    }

    public static QuiesceModeManager getInstance() {
        return INSTANCE;
    }

    public void registerHandler(QuiesceAssetHandler handler) {
        handlers.get(handler.getAssetType()).add(handler);
    }

    /** The live list of handlers of the asset type. */
    public List<QuiesceAssetHandler> getHandler(AssetType type) {
        return handlers.get(type);
    }

    /**
     * Quiesces every asset through its handlers, after the given delay (in minutes); returns their reports.
     */
    public List<QuiesceAssetHandlerReport> goQuiet(int delayMinutes) {
        if (delayMinutes > 0) {
            try {
                Thread.sleep(delayMinutes * 60_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return switchTo(IS_STATUS.QUIESCE);
    }

    private List<QuiesceAssetHandlerReport> switchTo(IS_STATUS newStatus) {
        status = newStatus;
        List<QuiesceAssetHandlerReport> reports = new ArrayList<>();
        for (List<QuiesceAssetHandler> list : handlers.values()) {
            for (QuiesceAssetHandler handler : list) {
                reports.add(handler.quiesceAssets(newStatus));
            }
        }
        return reports;
    }

    public String getQuiescePort() {
        return System.getProperty("watt.server.quiesce.port");
    }

    public String getQuiescePortPackage() {
        return System.getProperty("watt.server.quiesce.port.package", "WmRoot");
    }

    /**
     * True when the port is a port number and its package exists (when checkPackage is set).
     */
    public boolean validateQuiescePort(String port, String portPackage, boolean checkPackage) {
        int number;
        try {
            number = Integer.parseInt(port == null ? "" : port.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (number < 1 || number > 65535) {
            return false;
        }
        return !checkPackage || PackageManager.getPackage(portPackage) != null;
    }
}
