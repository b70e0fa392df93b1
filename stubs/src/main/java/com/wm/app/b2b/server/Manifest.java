// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * The manifest (manifest.v3) of a host package: its name/value settings, among them "version".
 */
public class Manifest {

    private final Values values;

    public Manifest(Values values) {
        this.values = values == null ? new Values() : values;
    }

    public String getVersion() {
        return values.getString("version");
    }
}
