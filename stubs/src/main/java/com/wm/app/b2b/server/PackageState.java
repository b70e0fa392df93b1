// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The load state of a host package: loaded, loaded with warnings, or not loaded, with the errors
 * and warnings reported against it.
 */
public class PackageState {

    private boolean loaded = true;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /** Marks the package as not loaded because of the failure reported by source. */
    public synchronized void setNotLoaded(String source, Throwable cause) {
        loaded = false;
        errors.add(source + ": " + (cause == null ? "" : cause.getLocalizedMessage()));
    }

    public synchronized void setLoadedWithWarning(String source, String message) {
        warnings.add(source + ": " + message);
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized List<String> getErrors() {
        return Collections.unmodifiableList(new ArrayList<>(errors));
    }
}
