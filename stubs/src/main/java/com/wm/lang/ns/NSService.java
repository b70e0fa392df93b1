// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

/**
 * A service node of the namespace.
 */
public class NSService extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("service");

    public NSService(NSName nsName, Object pkg) {
        super(nsName, pkg);
    }

    @Override
    public NSType getNodeTypeObj() {
        return TYPE;
    }
}
