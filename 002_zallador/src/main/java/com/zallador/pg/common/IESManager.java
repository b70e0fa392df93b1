package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.es.ESEvent;

/**
 * Implemented by ISESManager.
 */
public interface IESManager {

    void sendToES(ESEvent esEvent, String indexName) throws Exception;

    String getESPassword();
}
