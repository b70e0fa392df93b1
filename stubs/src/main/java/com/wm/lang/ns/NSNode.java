// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

import java.io.Serializable;

/**
 * A node of the server's namespace: a name, a type and the package that holds it.
 */
public abstract class NSNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private NSName nsName;
    private transient Object pkg;

    protected NSNode(NSName nsName, Object pkg) {
        this.nsName = nsName;
        this.pkg = pkg;
    }

    public abstract NSType getNodeTypeObj();

    /** The package that holds the node (the server's package object). */
    public Object getPackage() {
        return pkg;
    }

    @Override
    public String toString() {
        return String.valueOf(nsName);
    }
}
