/*
 * Declares an initialize step and a lookup of the user's locale.
 */
package com.zallador.pg.common;

import java.util.Locale;

/**
 * Implemented by UserLocaleFinder.
 */
public interface IUserLocaleFinder {

    void initialize();

    Locale getUserLocale();
}
