package com.zallador.pg.config;


/**
 * Tells whether the current request came through a reverse-gateway connection, and from which client.
 */
public interface IRGHandler {

    String getClientHost();

    boolean isRGConnection();

    String getRGProtocol();
}
