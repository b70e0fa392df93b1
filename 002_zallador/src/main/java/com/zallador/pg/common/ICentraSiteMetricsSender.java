package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.MetricsInfoWrapper;

/**
 * Implemented by CentraSiteMetricsSender.
 */
public interface ICentraSiteMetricsSender {

    void sendEvent(MetricsInfoWrapper metrics, String serviceKey, String serviceName);

    boolean canSendEventViaRESTAPI();

    String getPassword();
}
