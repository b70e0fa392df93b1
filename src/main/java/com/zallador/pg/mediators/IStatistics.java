package com.zallador.pg.mediators;

/**
 * Counts the invocations of a service that are in progress (bean "iStatistics").
 */
public interface IStatistics {

    void addInFlightServiceCount(String svcName);

    void decrementInFlightServiceCount(String svcName);

    long getInFlightServiceCount(String svcName);
}
