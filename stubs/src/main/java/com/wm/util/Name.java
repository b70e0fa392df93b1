// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An interned name: create gives the same object for equal strings. */
public final class Name {

    private static final Map<String, Name> NAMES = new ConcurrentHashMap<>();

    private final String value;

    private Name(String value) {
        this.value = value;
    }

    public static Name create(String value) {
        return NAMES.computeIfAbsent(value, Name::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
