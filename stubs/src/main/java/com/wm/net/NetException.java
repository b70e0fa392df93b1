// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.io.IOException;

/**
 * A failure of an outbound HTTP call of the host, e.g. the remote server refusing the request.
 */
public class NetException extends IOException {

    private static final long serialVersionUID = 1L;
}
