// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * The message bundle of the server's HTTP layer; entries are message codes.
 */
public class HttpMessageBundle extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {{"17", "17"}};
    }
}
