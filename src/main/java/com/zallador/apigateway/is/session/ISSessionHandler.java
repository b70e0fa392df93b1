/*
 * Returns the ID of the session given by InvokeState.getCurrentSession().
 */
package com.zallador.apigateway.is.session;

import com.zallador.apigateway.session.SessionHandler;
import com.wm.app.b2b.server.InvokeState;

public class ISSessionHandler implements SessionHandler {
    @Override
    public String getCurrentSessionID() {
        return InvokeState.getCurrentSession().getSessionID();
    }
}
