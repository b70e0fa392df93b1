package com.zallador.pg.config;

import com.zallador.pg.service.Service;

/**
 * Adds and removes the server endpoints (e.g. web socket endpoints) of a deployed service.
 */
public interface IServerEndpointHandler {

    void addServerEndpoint(Service service, String serverEndpoint);

    void removeServerEndpoint(Service service, String serverEndpoint);
}
