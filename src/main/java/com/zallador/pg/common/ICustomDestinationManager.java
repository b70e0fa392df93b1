/*
 * Declares one operation that passes a custom destination event on for delivery.
 */
package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.custom.CustomDestinationEvent;

/**
 * Implemented by ISCustomDestinationManager.
 */
public interface ICustomDestinationManager {

    void sendToCustomDestination(CustomDestinationEvent customDestinationEvent);
}
