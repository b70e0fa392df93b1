// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * The host's "restv2" directive: as "rest", under /restv2.
 */
public class RESTHandlerV2 extends RESTHandler {

    @Override
    protected String getDirective() {
        return "restv2";
    }
}
