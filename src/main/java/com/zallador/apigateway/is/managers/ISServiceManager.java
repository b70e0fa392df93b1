/*
 * Runs named services through a new ISAssetManager for each call, either without a user or bound
 * to a given one, and keeps no state of its own.
 */
package com.zallador.apigateway.is.managers;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;

public class ISServiceManager {
    
    public static final String BEAN_NAME = "serviceManager";

    public IData doInvoke(String ifc, String svc, IData input) throws Exception {
        return new ISAssetManager().doInvoke(ifc, svc, input);
    }

    public IData doInvoke(User user, String ifc, String svc, IData input) throws Exception {
        return new ISAssetManager(user).doInvoke(ifc, svc, input);
    }
}
