// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

import com.wm.util.Values;

public final class IDataFactory {

    private IDataFactory() {
    }

    public static IData create() {
        return new Values();
    }

    public static IData create(int size) {
        return new Values();
    }

    /** Builds an IData from {key, value} rows, in order. */
    public static IData create(Object[][] pairs) {
        return new Values(pairs);
    }
}
