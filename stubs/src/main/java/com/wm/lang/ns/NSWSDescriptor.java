// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

/**
 * A web service descriptor node of the namespace.
 */
public class NSWSDescriptor extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    private String outboundCallbackServiceName;

    public NSWSDescriptor(NSName nsName, Object pkg) {
        super(nsName, pkg);
    }

    @Override
    public NSType getNodeTypeObj() {
        return TYPE;
    }

    public String getOutboundCallbackServiceName() {
        return outboundCallbackServiceName;
    }
}
