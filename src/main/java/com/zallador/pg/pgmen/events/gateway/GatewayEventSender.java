package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.Event;
import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.IEventPersistenceHandler;
import com.zallador.pg.pgmen.events.IGatewayAuditlogPersistenceHandler;
import com.zallador.pg.pgmen.util.IUuidStringGenerator;
import com.zallador.pg.pgmen.util.JavaUuidStringGenerator;

/**
 * Stores events in the gateway's own event store: audit log events through the audit log
 * handler, every other event through the event handler.
 */
public class GatewayEventSender {

    private IEventPersistenceHandler eventPersistenceHandler;

    private IGatewayAuditlogPersistenceHandler auditlogPersistenceHandler;

    private IUuidStringGenerator idGenerator = new JavaUuidStringGenerator();

    public IEventPersistenceHandler getEventPersistenceHandler() {
        return eventPersistenceHandler;
    }

    public void setEventPersistenceHandler(IEventPersistenceHandler eventPersistenceHandler) {
        this.eventPersistenceHandler = eventPersistenceHandler;
    }

    public IGatewayAuditlogPersistenceHandler getAuditlogPersistenceHandler() {
        return auditlogPersistenceHandler;
    }

    public void setAuditlogPersistenceHandler(IGatewayAuditlogPersistenceHandler auditlogPersistenceHandler) {
        this.auditlogPersistenceHandler = auditlogPersistenceHandler;
    }

    public void setIdGenerator(IUuidStringGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    /**
     * Gives the event an id and a creation time when it has none, then stores it.
     *
     * @throws IllegalStateException when no handler is set for the kind of event
     */
    public void send(Event event) {
        if (event == null) {
            return;
        }
        if (event.getId() == null) {
            event.setId(idGenerator.generate());
        }
        if (event.getCreationDate() <= 0) {
            event.setCreationDate(System.currentTimeMillis());
        }
        if (event instanceof AuditlogEvent && auditlogPersistenceHandler != null) {
            auditlogPersistenceHandler.saveGatewayAuditlogData(event);
        } else if (!(event instanceof AuditlogEvent) && eventPersistenceHandler != null) {
            eventPersistenceHandler.save(event);
        } else {
            throw new IllegalStateException("No persistence handler for events of type " + event.getEventType());
        }
    }
}
