package com.zallador.pg.ports;

/**
 * Reads and updates the ids indexed under the keys of one reverse index across the dataspace.
 */
public interface GatewayReverseMapDWPort {

    /**
     * @return the ids of the key, null when the key is unknown
     */
    GatewayReverseMapPayload read(String key);

    /**
     * Adds the ids of the payload to the key.
     */
    GatewayReverseMapPayload write(String key, GatewayReverseMapPayload payload);

    /**
     * Removes the ids of the payload from the key.
     */
    GatewayReverseMapPayload delete(String key, GatewayReverseMapPayload payload);
}
