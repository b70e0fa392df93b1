// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * Class loaders of the host's packages. The stand-in host loads every package with its own class
 * path, so a package's loader is the loader of the host classes, or null for a package that does
 * not exist.
 */
public class ServerClassLoader {

    public static ClassLoader getPackageLoader(String packageName) {
        return PackageManager.getPackage(packageName) == null ? null : ServerClassLoader.class.getClassLoader();
    }
}
