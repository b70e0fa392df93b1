// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the host's port access refusals, by key.
 */
public class PortAccessExceptionBundle extends ListResourceBundle {

    public static final String ACCESS_DENY = "ACCESS_DENY";

    @Override
    protected Object[][] getContents() {
        return new Object[][] {{ACCESS_DENY, "Access denied"}};
    }
}
