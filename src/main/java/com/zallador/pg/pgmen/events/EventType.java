package com.zallador.pg.pgmen.events;

import java.io.Serializable;

/**
 * 
 * Enumeration for the Event Types 
 *
 * </br><b>Attributes:</b>
 * -Transactional: Transactional Event
 * -Error: Error Event
 * -PerformanceData: PerformanceData Event
 * -Monitor: Monitor Event
 * -PolicyViolation: PolicyViolation Event
 * -Lifecycle: Lifecycle Event
 * -LicenseData: LicenseData Event
 * -GatewayAuditLogEvent: GatewayAuditLogEvent
 */

public enum EventType implements Serializable
{     
	/**
	 * Each constant carries a short mnemonic. getMne returns that mnemonic, not the constant name,
	 * so lookups keyed on the mnemonic must follow any renaming of it.
	 */
	Transactional("txn"),
	Error("err"),	
    PerformanceData("perf"),
	Lifecycle("life"),
    Monitor("mon"),
    PolicyViolation("pve"),
    LicenseData("license"),
    GatewayAuditLogEvent("gatewayauditlog");
    
    protected String _mne = null;
    
    EventType(String mne)
    { 
    	_mne = mne; 
    }
    
    public String getMne()
    { 
    	return _mne; 
    }
}
