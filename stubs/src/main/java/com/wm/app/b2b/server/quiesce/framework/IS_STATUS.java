// Stand-in for the host server's enum (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.quiesce.framework;

/**
 * The mode the host server goes into: active or quiesced.
 */
public enum IS_STATUS {
    ACTIVE,
    QUIESCE
}
