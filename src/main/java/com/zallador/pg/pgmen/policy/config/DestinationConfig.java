/*
 * Base for destination settings. It pairs a fixed destination type with rules for when request and
 * response payloads are included. Each include setting reads as NONE until it is set.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

public abstract class DestinationConfig
  implements Serializable {
  
	private static final long serialVersionUID = 1L;
	protected PayloadType _includeRequest = null;
	protected PayloadType _includeResponse = null;
	protected DestinationConfigType _type = null;

  /**
   * Subclasses fix the type here, and no setter changes it.
   */
  protected DestinationConfig(DestinationConfigType inType) {
    _type = inType;
  }

  public DestinationConfigType getConfigType() {
    return _type;
  }

  public PayloadType getIncludeRequest() {
    // The default is stored on first read, so a later equals or hashCode sees NONE rather than
    // null.
    if (_includeRequest == null) {
      _includeRequest = PayloadType.NONE;
    }


    return _includeRequest;
  }

  public void setIncludeRequest(PayloadType includeRequest) {
    _includeRequest = includeRequest;
  }

  public PayloadType getIncludeResponse() {
    if (_includeResponse == null) {
      _includeResponse = PayloadType.NONE;
    }


    return _includeResponse;
  }

  public void setIncludeResponse(PayloadType includeResponse) {
    _includeResponse = includeResponse;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof DestinationConfig) {
      // Uses the getters, so a config whose request setting was never set equals one set to NONE.
      return ((DestinationConfig)o).getConfigType() == getConfigType() && ((DestinationConfig)o).getIncludeRequest() == getIncludeRequest() && ((DestinationConfig)o).getIncludeResponse() == getIncludeResponse();
    }


    return false;
  }

  @Override
  public int hashCode() {
    // Built from the same three values that equals compares, through the same defaulting getters,
    // so equal configs hash alike.
    int result = getIncludeRequest().hashCode();
    result = 31 * result + getIncludeResponse().hashCode();
    result = 31 * result + (_type != null ? _type.hashCode() : 0);
    return result;
  }
}
