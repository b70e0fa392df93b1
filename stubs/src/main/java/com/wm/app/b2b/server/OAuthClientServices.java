// Stand-in for the host server's OAuth client services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.oauth.ConfigStore;

/**
 * wm.server.oauth:removeClientRegistration removes the client "client_id" from the host's OAuth server.
 */
final class OAuthClientServices {

    private OAuthClientServices() {
    }

    static void register() {
        Service.register("wm.server.oauth", "removeClientRegistration", OAuthClientServices::removeClientRegistration);
    }

    private static IData removeClientRegistration(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        ConfigStore.getInstance().removeClientRegistration(IDataUtil.getString(cursor, "client_id"));
        cursor.destroy();
        return pipeline;
    }
}
