// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

/**
 * A service node of the namespace.
 */
public class NSService extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("service");

    private NSName specification;

    public NSService(NSName nsName, Object pkg) {
        super(nsName, pkg);
    }

    @Override
    public NSType getNodeTypeObj() {
        return TYPE;
    }

    /** The specification the service's signature follows, or null. */
    public NSName getSpecification() {
        return specification;
    }

    public void setSpecification(NSName specification) {
        this.specification = specification;
    }
}
