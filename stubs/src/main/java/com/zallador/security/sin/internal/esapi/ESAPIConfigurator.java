// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.sin.internal.esapi;

public final class ESAPIConfigurator {

    private ESAPIConfigurator() {
    }

    /** The operating system family, from an "os.name" value. */
    public enum SystemType {
        WINDOWS, UNIX;

        public static SystemType getFromString(String osName) {
            return osName != null && osName.toLowerCase(java.util.Locale.ROOT).startsWith("windows") ? WINDOWS : UNIX;
        }
    }
}
