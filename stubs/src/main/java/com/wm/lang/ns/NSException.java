// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

/**
 * A failure while looking up or reading a namespace node.
 */
public class NSException extends Exception {

    private static final long serialVersionUID = 1L;
}
