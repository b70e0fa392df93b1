// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.ns;

import java.io.Serializable;

/**
 * The kind of a namespace node (service, folder, web service descriptor...).
 */
public final class NSType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    private NSType(String type) {
        this.type = type;
    }

    public static NSType create(String type) {
        return new NSType(type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NSType && type.equals(((NSType) other).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
