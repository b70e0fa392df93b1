package com.zallador.pg.axis2.transports;

/**
 * The HTTP status a response is sent with.
 */
public interface ResponseCode {

    int getResponseCode();

    String getResponseMessage();
}
