// Stand-in for the host server's shutdown service (not served by any registry): records the request, stops nothing.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * wm.server.admin:shutdown: the host would stop (or restart, when bounce is "yes") after the given option and timeout;
 * the stand-in keeps the last request ({@link #lastRequest()}) and answers it back, as the host does before it stops.
 */
public final class ShutdownServices {

    private static IData lastRequest;

    private ShutdownServices() {
    }

    static void register() {
        Service.register("wm.server.admin", "shutdown", ShutdownServices::shutdown);
    }

    /** The input of the last shutdown request, or null. */
    public static synchronized IData lastRequest() {
        return lastRequest;
    }

    private static synchronized IData shutdown(IData pipeline) {
        lastRequest = IDataFactory.create();
        IDataUtil.merge(pipeline, lastRequest);
        IData output = IDataFactory.create();
        IDataUtil.merge(pipeline, output);
        return output;
    }
}
