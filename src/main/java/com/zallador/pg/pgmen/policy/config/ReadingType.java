package com.zallador.pg.pgmen.policy.config;

/**
 * Metric a policy rule reads. The count readings can be checked per event; the others need the
 * whole interval.
 */
public enum ReadingType {
    REQUESTCOUNT, SUCCESSCOUNT, FAULTCOUNT, AVGRESPONSETIME, MINRESPONSETIME, MAXRESPONSETIME, AVAILABILITY
}
