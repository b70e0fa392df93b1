// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.util.LinkedHashSet;
import java.util.Set;

/** A set of names, as the host keeps e.g. the nodes a port gives access to. */
public class StringSet {

    private final Set<String> names = new LinkedHashSet<>();

    public void add(String name) {
        names.add(name);
    }

    public boolean contains(Name name) {
        return name != null && names.contains(name.toString());
    }

    public String[] getStrings() {
        return names.toArray(new String[0]);
    }
}
