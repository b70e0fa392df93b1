/*
 * Receives the create, update and delete notifications that EventListener dispatches from cache
 * events.
 */
package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.NotifyData;

public interface IEventHandler {
    void handleCreateEvent(NotifyData notifyData);

    void handleUpdateEvent(NotifyData notifyData);

    void handleDeleteEvent(NotifyData notifyData);

}
