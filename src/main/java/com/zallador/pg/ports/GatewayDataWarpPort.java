package com.zallador.pg.ports;

/**
 * Reads, writes and deletes the gateway entities of one type across the dataspace.
 */
public interface GatewayDataWarpPort {

    /**
     * @return the entity of that key, null when there is none
     */
    Object read(String key);

    /**
     * @return the entity written
     */
    Object write(String key, Object entity);

    /**
     * @return the entity deleted, null when there was none
     */
    Object delete(String key);
}
