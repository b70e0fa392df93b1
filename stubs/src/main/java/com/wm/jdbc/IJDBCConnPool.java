// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.jdbc;

/**
 * A JDBC connection pool of the server.
 */
public interface IJDBCConnPool {

    /** The database vendor code; 0 when no external database is configured. */
    int getDBVendor();

}
