// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.quiesce.framework;

import com.wm.data.IData;

/**
 * What a quiesce asset handler did, as a document.
 */
public class QuiesceAssetHandlerReport {

    private final IData data;

    public QuiesceAssetHandlerReport(IData data) {
        this.data = data;
    }

    public IData getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
