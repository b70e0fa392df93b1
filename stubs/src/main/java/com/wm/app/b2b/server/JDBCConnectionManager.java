// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.jdbc.IJDBCConnPool;

/**
 * The host's JDBC connection pools by functional alias (e.g. "ISInternal"). None is configured.
 */
public class JDBCConnectionManager {

    private static final Map<String, IJDBCConnPool> POOLS = new ConcurrentHashMap<>();

    /** The pool of the function, or null when none is configured. */
    public static IJDBCConnPool getConnPool(String functionName) {
        return functionName == null ? null : POOLS.get(functionName);
    }
}
