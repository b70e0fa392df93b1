/*
 * Holds the alert settings of a policy: a message, an interval and a frequency. Two configs are
 * equal when all three match.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;
import java.util.Objects;

public class AlertConfig
  implements Serializable {
  
private static final long serialVersionUID = 1L;
protected String _alertMessage = null;
  protected int _interval = 0;
  protected AlertFrequencyType _frequency = null;

  public void setAlertMessage(String message) {
    _alertMessage = message;
  }

  public String getAlertMessage() {
    return _alertMessage;
  }

  public int getInterval() {
    return _interval;
  }

  public void setInterval(int interval) {
    _interval = interval;
  }

  public AlertFrequencyType getFrequency() {
    return _frequency;
  }

  public void setFrequency(AlertFrequencyType frequency) {
    _frequency = frequency;
  }

  @Override
  public boolean equals(Object o) {
    // Frequency is compared by identity, as with enum constants, so two null frequencies also
    // match.
    if (o instanceof AlertConfig) {
      // Either alert message may be null; two null messages match.
      return Objects.equals(((AlertConfig)o).getAlertMessage(), getAlertMessage()) && ((AlertConfig)o).getFrequency() == getFrequency() && ((AlertConfig)o).getInterval() == getInterval();
    }


    return false;
  }

  @Override
  public int hashCode() {
    assert false : "hashCode not designed";

    return 42;
  }
}
