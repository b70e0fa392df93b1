/*
 * Reads and changes the access settings of a port identified by package and local port: IP access
 * mode with its host list, and access mode with its API list. Also creates ports, optionally
 * continuing on failure, and looks a port up by alias and port number.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.exceptions.BadRequestException;

public interface ISPortManager {
    String BEAN_NAME = "isPortManager";
    Configuration getIPAccessModeDetails(String wmpackage, String localPort) throws Exception;
    void changeIPAccessMode(Configuration configuration) throws Exception;
    void updateHostsList(Configuration configuration) throws Exception;
    Configuration getAccessModeDetails(String wmpackage, String localPort) throws Exception;
    void changeAccessMode(Configuration configuration) throws Exception;
    void updateAPIs(Configuration configuration) throws Exception;
    void createPort(Configuration configuration, boolean continueOnFailure) throws Exception;
    Configuration getPortFromService(String alias, String portNumber) throws Exception, BadRequestException;
}
