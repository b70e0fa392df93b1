/*
 * Holds the settings shared by every policy kind: name, service, API identity, scope, async flags
 * and per-destination configs. Several getters fall back to another value when their own field is
 * unset. The report name falls back to the policy name. The scope falls back to Service. The API
 * name falls back to the service name. Subclasses decide which event types the policy accepts.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.events.EventType;

import java.util.EnumMap;
import java.util.Map;

public abstract class PolicyInfo implements IPolicyInfo
{
  private static final long serialVersionUID = 1L;
  protected PolicyType	_policyType = null;
  protected String	_name = null;
  protected String	_reportName = null;
  protected String  _serviceName = null;
  protected String	_serviceKey = null;
  protected String	_apiId = null;
  protected PolicyScope _serviceScope = null;
  Schedule _schedule = null;
  /**
   * Both async flags default to true until a caller sets them.
   */
  protected boolean _asyncEvaluationFlag = true;
  protected boolean _asyncReportingFlag = true;
  protected String _serviceDisplayName = null;
  protected Boolean _useSeparateCounter = null;
 
  /**
   * An EnumMap holds at most one destination config per type.
   */
  Map<DestinationConfigType, DestinationConfig> _destinationConfigs = new EnumMap<DestinationConfigType, DestinationConfig>(DestinationConfigType.class);
  
	public PolicyInfo(String name, String serviceName, PolicyType policyType)
	{
		_name = name;
		_serviceName = serviceName;
		_policyType = policyType;
	}
	
	public PolicyType getPolicyType()
	{
		return _policyType;
	}
	
	public void setPolicyType(PolicyType policyType)
	{
		_policyType = policyType;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public String getReportName()
	{
		// A null report name means the policy name is used instead.
		if (_reportName == null)
			return _name;

		return _reportName;
	}
	
	public void setReportName(String name)
	{
		_reportName = name;
	}
	
	public String getServiceKey() 
	{
		return _serviceKey;
	}
	
	public void setServiceKey(String key) 
	{
		_serviceKey = key;
	}
	
	public String getServiceName()
	{
		return _serviceName;
	}
	
	public void setServiceName(String serviceName)
	{
		_serviceName = serviceName;
	}
	
      @Override
      public String getApiId() {
        return _apiId;
      }

      @Override
      public void setApiId(String _apiId) {
        this._apiId = _apiId;
      }


      public PolicyScope getScope()
      {
	// An unset scope reads as Service but stays null in the field.
	return (_serviceScope == null) ? PolicyScope.Service : _serviceScope;
      }

	
	public void setScope(PolicyScope inScope)
	{
		_serviceScope = inScope;
	}
	
	@Override
  public boolean isEvaluationAsynchronous()
	{
		return _asyncEvaluationFlag;
	}
	
  @Override
  public void setEvaluationAsynchronous(boolean flag)
	{
		_asyncEvaluationFlag = flag;
	}
	
  @Override
  public boolean isReportingAsynchronous()
	{
		return _asyncReportingFlag;
	}
	
  @Override
  public void setReportingAsynchronous(boolean flag)
	{
		_asyncReportingFlag = flag;
	}
	
  public Map<DestinationConfigType, DestinationConfig> getDestinationConfigs() {
    // Returns the live map, so changes made by callers change this policy.
    return _destinationConfigs;
  }

  public DestinationConfig setDestinationConfig(DestinationConfig destinationConfig) {
    // Keyed by the config's own type, so a second config of the same type replaces the first. The
    // replaced config is returned, or null if none was stored.
    return _destinationConfigs.put(destinationConfig.getConfigType(), destinationConfig);
  }

  public DestinationConfig getDestinationConfig(DestinationConfigType configType) {
    return _destinationConfigs.get(configType);
  }
	
	@Override
	/**
	 * Whether each consumer of the policy gets its own counter; null when not set.
	 */
	public Boolean getUseSeparateCounter()
	{
		return _useSeparateCounter;
	}

	public void setUseSeparateCounter(Boolean useSeparateCounter)
	{
		_useSeparateCounter = useSeparateCounter;
	}

	public boolean isAggregatePolicy() 
	{
		// The policy type must be set; a null type makes this call throw.
		return _policyType.isAggregatePolicy();
	}
	public abstract boolean isEventTypeSupported(EventType type);

    public void setApiName(String serviceDisplayName) {
        this._serviceDisplayName = serviceDisplayName;
      }


      @Override
      public String getApiName() {
        // Falls back to the service name until a display name is set.
        if (_serviceDisplayName == null)
          return _serviceName;

        return _serviceDisplayName;
      }
}
