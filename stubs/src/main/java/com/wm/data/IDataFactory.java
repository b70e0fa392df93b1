// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

import com.wm.util.Values;

/**
 * Creates empty or pre-filled pipeline documents.
 */
public class IDataFactory {

    public static IData create() {
        return new Values();
    }

    public static IData create(int size) {
        return new Values();
    }

    /** Each row is {key, value}. */
    public static IData create(Object[][] pairs) {
        Values data = new Values();
        if (pairs != null) {
            for (Object[] pair : pairs) {
                if (pair == null || pair.length == 0) {
                    continue;
                }
                data.append(String.valueOf(pair[0]), pair.length > 1 ? pair[1] : null);
            }
        }
        return data;
    }
}
