/*
 * Declares gateway asset access: listing endpoint ports for a transport, optionally for OAuth
 * calls, and invoking a named service with IData input.
 */
package com.zallador.pg.common;

import com.wm.data.IData;
import java.util.List;

/**
 * Implemented by ISAssetManager.
 */
public interface IAssetManager {

    List<String> getGatewayEndpointPorts(String transport) throws Exception;

    List<String> getGatewayEndpointPorts(String transport, boolean isOAuthCall) throws Exception;

    IData doInvoke(String ifc, String svc, IData input) throws Exception;
}
