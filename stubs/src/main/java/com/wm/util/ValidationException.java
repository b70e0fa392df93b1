// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

/**
 * Input that the host refuses as invalid.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;
}
