// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners told of password changes and tells each of them, in the order they were
 * registered.
 */
public final class PasswordChangeProcessor {

    private static final List<IPasswordChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PasswordChangeProcessor() {
    }

    public static void registerPasswordChangeListener(IPasswordChangeListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }
}
