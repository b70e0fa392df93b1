package com.zallador.apigateway.runtime.provider.factory.convertors;

import java.util.Map;

/**
 * OMElementConvertorManager 
 * 
 * This is configurable and is injected with all the OMElementConvertors.
 * 
 */
public class OMElementConvertorManager {
    
    /**
     * Predefined member string for identifying this Factory/Convertor.
     */
    public static final String BEAN_NAME = "omElementConvertorManager";
    
    /**
     * Convertors keyed by policy action ID.
     */
    private Map<String, OMElementConvertor> convertors;
    
    /**
     * Get the convertor associated to the policyActionID.
     * 
     * @param policyActionID the policy action identifier
     * @return the OMElementConvertor associated to the policyActionID
     */
    public OMElementConvertor getOMElementConvertor(final String policyActionID) {
        // Returns null when no convertor is registered under the ID, so callers have to handle a
        // missing convertor.
        return convertors.get(policyActionID);
    }
    

	public Map<String, OMElementConvertor> getConvertors() {
		return convertors;
	}

	/**
	 * The injected map is kept by reference, so later changes to it by the injector are visible
	 * here.
	 */
	public void setConvertors(Map<String, OMElementConvertor> convertors) {
		this.convertors = convertors;
	}
    
}
