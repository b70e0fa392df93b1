// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.security;

import java.util.Arrays;

/** Holds a secret as characters that can be wiped; toString() gives the secret. */
public class WmSecureString {

    private char[] value;

    public WmSecureString(String value) {
        this.value = value == null ? new char[0] : value.toCharArray();
    }

    public WmSecureString(char[] value) {
        this.value = value == null ? new char[0] : value.clone();
    }

    public char[] toCharArray() {
        return value.clone();
    }

    public int length() {
        return value.length;
    }

    public void clear() {
        Arrays.fill(value, '\0');
        value = new char[0];
    }

    @Override
    public String toString() {
        return new String(value);
    }
}
