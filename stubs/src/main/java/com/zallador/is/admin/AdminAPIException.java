// Stand-in for the host server's admin API exception (not served by any registry): only the members this project calls.
package com.zallador.is.admin;

public class AdminAPIException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminAPIException(String message) {
        super(message);
    }
}
