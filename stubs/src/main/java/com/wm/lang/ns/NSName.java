// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

import java.io.Serializable;

/**
 * The name of a node of the server's namespace: "folder.sub:node" (interface name, colon, node name).
 */
public class NSName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String interfaceName;
    private final String nodeName;

    protected NSName(String interfaceName, String nodeName) {
        this.interfaceName = interfaceName == null ? "" : interfaceName;
        this.nodeName = nodeName == null ? "" : nodeName;
    }

    /** "folder:node"; a name without a colon is a folder name. */
    public static NSName create(String fullName) {
        if (fullName == null) {
            return null;
        }
        int colon = fullName.lastIndexOf(':');
        return colon < 0 ? new NSName(fullName, "") : new NSName(fullName.substring(0, colon), fullName.substring(colon + 1));
    }

    public static NSName create(String interfaceName, String nodeName) {
        return new NSName(interfaceName, nodeName);
    }

    public String getFullName() {
        return nodeName.isEmpty() ? interfaceName : interfaceName + ":" + nodeName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NSName && getFullName().equals(((NSName) other).getFullName());
    }

    @Override
    public int hashCode() {
        return getFullName().hashCode();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
