// Stand-in for the host's secure string (not served by any registry): only the members this project calls.
package com.webmethods.sc;

/** Holds a secret as characters; toString() gives the secret. */
public class WmSecureString {

    private char[] value;

    public WmSecureString(String value) {
        this.value = value == null ? new char[0] : value.toCharArray();
    }

    public WmSecureString(char[] value) {
        this.value = value == null ? new char[0] : value.clone();
    }

    @Override
    public String toString() {
        return new String(value);
    }
}
