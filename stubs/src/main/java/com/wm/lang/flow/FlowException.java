// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.flow;

/**
 * A failure raised while running a flow service.
 */
public class FlowException extends Exception {

    private static final long serialVersionUID = 1L;
}
