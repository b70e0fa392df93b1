/*
 * Writes log messages to standard output or error without adding line breaks; debug goes through
 * info.
 */
package com.zallador.apigateway.tools.docker;

public class ToolsLogger implements IToolsLogger {
    @Override
    public void debugString(String inMessage) {
        infoString(inMessage);
    }

    @Override
    public void infoString(String inMessage) {
        System.out.print(inMessage);
    }

    @Override
    public void errorString(String inMessage) {
        System.err.print(inMessage);
    }
}
