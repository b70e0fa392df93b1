// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

public class AcdlException extends Exception {

    private static final long serialVersionUID = 1L;

    public AcdlException(Throwable cause) {
        super(cause);
    }
}
