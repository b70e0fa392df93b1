// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;

/**
 * The host's HTTP URL aliases: an alias maps a URL path prefix to a target path, is owned by a
 * package and may be restricted to some ports.
 */
public class URLAliasAdmin {

    /** One registered alias. */
    public static final class Alias {
        private final String name;
        private final String urlPath;
        private final String packageName;
        private final IData[] portList;

        Alias(String name, String urlPath, String packageName, IData[] portList) {
            this.name = name;
            this.urlPath = urlPath;
            this.packageName = packageName;
            this.portList = portList;
        }
    }

    private static final Map<String, Alias> ALIASES = new ConcurrentHashMap<>();

    /**
     * Adds the alias to the package and registers it (replacing an alias of the same name).
     */
    public static void addToPackageAndRegister(String alias, String urlPath, String packageName, IData[] portList) {
        if (alias == null || alias.trim().isEmpty()) {
            throw new IllegalArgumentException("alias is required");
        }
        ALIASES.put(alias, new Alias(alias, urlPath, packageName, portList));
    }

    public static Alias removeAlias(String alias) {
        return alias == null ? null : ALIASES.remove(alias);
    }
}
