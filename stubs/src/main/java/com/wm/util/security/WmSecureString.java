// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.security;

/** Holds a secret as characters; toString() gives the secret. */
public class WmSecureString {

    private char[] value;

    public WmSecureString(String value) {
        this.value = value == null ? new char[0] : value.toCharArray();
    }

    @Override
    public String toString() {
        return new String(value);
    }
}
