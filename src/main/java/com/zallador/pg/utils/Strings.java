package com.zallador.pg.utils;

/**
 * String checks.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * @return true when the value is null, empty or only blanks
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
