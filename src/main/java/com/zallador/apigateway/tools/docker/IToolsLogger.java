package com.zallador.apigateway.tools.docker;

/*
 * Interface for IS-Tools logger. Wrapper of the package's logger e.g. DEBUG - void debugString().
 */
public interface IToolsLogger {

    /**
     * Each call takes one finished message; callers format the text before logging.
     */
    void debugString(String msg);

    void infoString(String msg);

    void errorString(String msg);
}
