/*
 * Tracks one active policy at runtime, keyed by a PolicyActionKey built from the policy info and a
 * scope string. Most getters read through that key, so the name, service, API and scope they
 * report are fixed when the action is built. A MAC hash key is created lazily from the key with a
 * starting count of 0, and each bump replaces it. This gives callers a fresh map key while the
 * incoming key stays the same. The tick interval values are plain fields that callers set and
 * read.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.io.Serializable;

public class PolicyAction
    implements Serializable {
  
  private static final long serialVersionUID = 2L;
 protected PolicyActionKey _incKey = null;
private PolicyScope policyScope = null;
  /**
   * Stays -1 until a caller sets an interval.
   */
  protected int _tickIntervalFrequency = -1;
  protected MacMapHashkey _currentMacKey = null;
  protected int _restoredTickInterval = 0;

  public PolicyAction(IPolicyInfo inInfo, String scope) {
    _incKey = new PolicyActionKey(inInfo, scope);
    // Only scoped event policies carry a scope level; for any other policy info the policy scope
    // stays null until setPolicyScope is called.
    if(inInfo instanceof ScopedEventPolicyInfo) {
    	policyScope = ((ScopedEventPolicyInfo)inInfo).getScopeLevel();
    }
  }

  /**
   * The new action shares the source's key and current MAC key objects, so both actions resolve to
   * the same cache keys.
   */
  public PolicyAction(PolicyAction oldPolicy) {
    _incKey = oldPolicy._incKey;
    _currentMacKey = oldPolicy._currentMacKey;
    _tickIntervalFrequency = oldPolicy._tickIntervalFrequency;
  }

  public PolicyType getPolicyType() {
    return _incKey.getType();
  }

  public String getName() {
    return _incKey.getName();
  }

  public String getServiceName() {
    return _incKey.getServiceName();
  }
  
  public String getApiVersion() {
	    return _incKey.getApiVersion();
	  }

  
  public String getServiceDisplayName() {
	    return _incKey.getServiceDisplayName();
	  }

  public String getCollectionKey() {
    return _incKey.getApiId();
  }

  public int getTickIntervalFrequency() {
    return _tickIntervalFrequency;
  }

  public void setTickIntervalFrequency(int interval) {
    _tickIntervalFrequency = interval;
  }

  public int getRestoredTickInterval() {
    return _restoredTickInterval;
  }

  public void setRestoredTickInterval(int _restoredTickInterval) {
    this._restoredTickInterval = _restoredTickInterval;
  }

  public String getScope() {
    return _incKey.getScope();
  }

  /**
   * The MAC cache is keyed by service name alone, unlike the incoming cache, which uses the full
   * key.
   */
  public String getMacCacheKey() {
    return getServiceName();
  }

  public PolicyActionKey getIncCacheKey() {
    return _incKey;
  }

  public MacMapHashkey getMacHashKey() {
    if (_currentMacKey == null) {
      _currentMacKey = new MacMapHashkey(getIncCacheKey(), 0);
    }
    return _currentMacKey;
  }

  /**
   * The first call bumps the lazily created count-0 key. Each later call bumps the key stored by
   * the call before it, so getMacHashKey returns the newest key.
   */
  public MacMapHashkey bumpMACHashkey() {
    MacMapHashkey oldKey = getMacHashKey();
    MacMapHashkey newKey = oldKey.bumpMe();
    _currentMacKey = newKey;
    return newKey;
  }

  @Override
  public String toString() {
    return _incKey.toString();
  }

public PolicyScope getPolicyScope() {
	return policyScope;
}

public void setPolicyScope(PolicyScope policyScope) {
	this.policyScope = policyScope;
}
}
