package com.zallador.apigateway.api.model.deployment;

/**
 * Holds the key and name shared by deployment inputs; getId derives its value from the key.
 */
abstract public class AbstractBasicDeploymentInput implements IBasicDeploymentInput {

	/**
	 * getId removes only this exact lower-case prefix, and only at the very start of the key.
	 */
	static final String UDDI_PREFIX = "uddi:";

	//=========================================================================
	// Static fields
	//=========================================================================

	protected static final String NL = System.getProperty("line.separator");

	//=========================================================================
	// Fields
	//=========================================================================

	/**
	 * Identifier of the data to deploy.
	 */
	private String key;

	/**
	 * Name of the data.
	 */
	private String name;

	//=========================================================================
	// Getter & Setter methods
	//=========================================================================

	public String getKey() {
		return (key);
	}

	public void setKey(String inKey) {
		key = inKey;
	}

	public String getName() {
		return (name);
	}

	public void setName(String inName) {
		name = inName;
	}

	//=========================================================================
	// Methods
	//=========================================================================

	/**
	 * Convenience method to get the id of the object from the key, removing the 'uddi' prefix if it's present.
	 *
	 * @return the id of this object
	 */
	public String getId() {
		// A null key gives null, and "uddi:abc" gives "abc". A key without the prefix, or with
		// "UDDI:", comes back unchanged. Only one prefix is stripped: "uddi:uddi:x" gives
		// "uddi:x".
		if (key != null) {
			if (key.startsWith(UDDI_PREFIX)) {
				return key.substring(UDDI_PREFIX.length());
			}
		}
		return key;
	}

}
