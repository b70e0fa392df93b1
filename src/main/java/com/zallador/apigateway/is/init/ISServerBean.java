package com.zallador.apigateway.is.init;

import com.zallador.apigateway.core.init.ServerBean;
import com.wm.app.b2b.server.Server;

/* This is the IS specific interface implementation for Server Bean*/
public class ISServerBean implements ServerBean {
    public boolean isSafeBoot() {
        return (Server.isSafeBoot());
    }

    @Override
    public boolean isRunning() {
        return (Server.isRunning());
    }

    /**
     * Always false here; the other two methods delegate to the running Integration Server.
     */
    @Override
    public boolean isMock() {
        return (false);
    }
}
