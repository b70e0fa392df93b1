// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.File;

/**
 * A package of the host server: its name, its folder and its load state.
 */
public class Package {

    private final String name;
    private final File packageDir;
    private final PackageState state = new PackageState();

    public Package(String name, File packageDir) {
        this.name = name;
        this.packageDir = packageDir;
    }

    public File getPackageDir() {
        return packageDir;
    }

    public PackageState getState() {
        return state;
    }
}
