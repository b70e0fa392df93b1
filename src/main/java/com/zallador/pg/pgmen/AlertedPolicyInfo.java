package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.AlertConfig;

/**
 * A policy that raises alerts.
 */
public interface AlertedPolicyInfo {

    AlertConfig getAlertConfig();

    void setAlertConfig(AlertConfig config);
}
