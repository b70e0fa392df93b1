// Stand-in for the host server's enum (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * The kinds of assets the host's quiesce framework switches between active and quiesced.
 */
public enum AssetType {
    CLUSTER,
    PACKAGE,
    PORT,
    TRIGGER,
    SCHEDULER
}
