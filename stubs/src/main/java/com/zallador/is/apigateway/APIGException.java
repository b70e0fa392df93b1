// Stand-in for the host server's API Gateway hook (not served by any registry): only the members this project calls.
package com.zallador.is.apigateway;

public class APIGException extends Exception {

    private static final long serialVersionUID = 1L;

    public APIGException(String message) {
        super(message);
    }

    public APIGException(Throwable cause) {
        super(cause);
    }
}
