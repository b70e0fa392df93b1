// Stand-in for the host's resource helper (not served by any registry): only the members this project calls.
package com.webmethods.sc;

/** Names the message bundle of a class: "<package>.resources.Messages". */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static String getBundleName(Class<?> cls) {
        return cls.getPackage().getName() + ".resources.Messages";
    }

    public static ClassLoader getClassLoader(Class<?> cls) {
        ClassLoader loader = cls.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }
}
