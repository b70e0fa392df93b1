package com.zallador.apigateway.api.model.deployment;

/**
 * Request to deploy a virtual service. The key, name, target name and deploy date are inherited.
 */
public class VirtualServiceDeployInput extends AbstractServiceDeploymentInput {

	protected String vsdSchemaVersion;
	protected String serviceDisplayName;
	protected String vsdString;
	protected byte[] wsdlBytes;
	protected boolean isReplacing = false;

	public String getVsdSchemaVersion() {
		return vsdSchemaVersion;
	}

	public void setVsdSchemaVersion(String inVersion) {
		this.vsdSchemaVersion = inVersion;
	}

	public String getVsdString() {
		return vsdString;
	}

	public void setVsdString(String inStr) {
		this.vsdString = inStr;
	}

	public void setWsdlBytes(byte[] inBytes) {
		// Stores a copy, so later changes to the caller's array do not reach this object.
		this.wsdlBytes = this.copyBytes(inBytes);
	}

	/**
	 * Utility method to create a new byte array and fill it with the content of the array parameter.
	 * 
	 * @param inBytes the byte array to be copied.
	 * 
	 * @return a byte[] copy of the parameter.
	 */
	private byte[] copyBytes(byte[] inBytes) {
		byte[] returnBytes = null;
		// Null and zero-length input both yield a new zero-length array, so after setWsdlBytes the
		// field is never null.
		if (inBytes == null || inBytes.length == 0) {
			returnBytes = new byte[0];
		} else {
			returnBytes = new byte[inBytes.length];
			System.arraycopy(inBytes, 0, returnBytes, 0, inBytes.length);
		}
		return returnBytes;
	}

	/**
	 * @return a copy of the wrapped byte array.
	 */
	public byte[] getWsdlBytes() {
		// Returns a clone. The null branch only applies before setWsdlBytes is first called.
		return (this.wsdlBytes == null ? null : this.wsdlBytes.clone());
	}

	/**
	 * @return the isReplacing
	 */
	public boolean isReplacing() {
		return isReplacing;
	}

	/**
	 * @param inFlag the isReplacing to set
	 */
	public void setReplacing(boolean inFlag) {
		this.isReplacing = inFlag;
	}

	/**
	 * @return the serviceDisplayName
	 */
	public String getServiceDisplayName() {
		// The first read with no display name set copies the inherited name in and keeps it. A
		// later name change then does not alter the display name.
		if( this.serviceDisplayName == null )
			this.serviceDisplayName = this.getName();
		return serviceDisplayName;
	}

	/**
	 * @param serviceDisplayName the serviceDisplayName to set
	 */
	public void setServiceDisplayName(String serviceDisplayName) {
		this.serviceDisplayName = serviceDisplayName;
	}



	private static final String NL = System.getProperty("line.separator");

	/**
	 * @return the formatted contents of this object.
	 */
	@Override
	public String inspect() {
		StringBuilder buff = new StringBuilder("VirtualServiceDeployInput:");
		buff.append(NL).append("...serviceKey(").append(this.getKey()).append(")");
		buff.append(NL).append("...serviceName(").append(this.getName()).append(")");
		buff.append(NL).append("...targetName(").append(this.getTargetName()).append(")");
		buff.append(NL).append("...vsdVersion(").append(this.vsdSchemaVersion).append(")");
		buff.append(NL).append("...deployDate(").append(this.getDeployedDate()).append(")");
		buff.append(NL).append("...is replacing(").append(this.isReplacing).append(")");
		buff.append(NL).append("...vsd(").append(this.vsdString).append(")");
		// Only the byte count is printed, not the WSDL content. A null array counts as 0.
		int len = (this.wsdlBytes == null ? 0 : this.wsdlBytes.length);
		buff.append(NL).append("...wsdlByte count(").append(len).append(")");
		return buff.toString();
	}
}
