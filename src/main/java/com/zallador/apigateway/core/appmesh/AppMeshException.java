package com.zallador.apigateway.core.appmesh;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedException;

public class AppMeshException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    /**
     * @param source for getting the class.
     * @param msg    message to display
     * @param args   parameter for the message
     */
    public AppMeshException(Class<?> source, String msg, Object... args) {
        // The message key is resolved in the bundle belonging to source.
        super(msg, args, PGLoggingResources.getBundleName(source), source.getClassLoader());
        // This runs after super in both constructors, so the caller's args are already stored as
        // substitutions when the empty parameter is added.
        appendMandatoryParamToArgs();
    }

    public AppMeshException(Class<?> source, Throwable cause, String msg, Object... args) {
        super(msg, args, cause, PGLoggingResources.getBundleName(source), source.getClassLoader());
        appendMandatoryParamToArgs();
    }

    /**
     * Appends the mandatory empty log parameter to the message substitutions.
     */
    private void appendMandatoryParamToArgs() {
        Object[] args = getMessageSubstitutions();
        String mandatoryLogParam = "";
        Object[] argsOut = PGLogger.addParam(mandatoryLogParam, args);
        setMessageSubstitutions(argsOut);
    }
}
