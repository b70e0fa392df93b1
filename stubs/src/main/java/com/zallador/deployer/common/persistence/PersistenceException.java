// Stand-in for the deployer's persistence class (not served by any registry): only the members this project calls.
package com.zallador.deployer.common.persistence;

public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
