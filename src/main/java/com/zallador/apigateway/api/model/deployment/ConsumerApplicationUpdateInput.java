package com.zallador.apigateway.api.model.deployment;

import com.zallador.pg.utils.CollectionUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Input for updating a consumer application. The key and name are inherited and read through
 * getKey and getName.
 */
public class ConsumerApplicationUpdateInput extends AbstractBasicDeploymentInput {

	protected String description;
	/**
	 * Starts as an empty string rather than null, so inspect shows "()" when it is never set.
	 * setPartnerid can still store null.
	 */
	protected String partnerid = "";
	protected String version;
	protected String owner;

	protected String certificateString;
	protected String certificateName;

	protected XMLGregorianCalendar created;
	protected XMLGregorianCalendar modified;

	protected Collection<String> ipAddresses;
	protected Collection<String> identificationTokens;

	/**
	 * Defaults to false until setReplacing is called.
	 */
	protected boolean isReplacing = false;

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param inDesc the description to set
	 */
	public void setDescription(String inDesc) {
		this.description = inDesc;
	}

	/**
	 * @return the partnerid
	 */
	public String getPartnerid() {
		return partnerid;
	}

	/**
	 * @param partnerid the partnerid to set
	 */
	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param inVersion the version to set
	 */
	public void setVersion(String inVersion) {
		this.version = inVersion;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the created
	 */
	public XMLGregorianCalendar getCreated() {
		return created;
	}

	/**
	 * @param inCal the created to set
	 */
	public void setCreated(XMLGregorianCalendar inCal) {
		this.created = inCal;
	}

	/**
	 * @return the modified
	 */
	public XMLGregorianCalendar getModified() {
		return modified;
	}

	/**
	 * @param inCal the modified to set
	 */
	public void setModified(XMLGregorianCalendar inCal) {
		this.modified = inCal;
	}

	/**
	 * @return the certificateString
	 */
	public String getCertificateString() {
		return certificateString;
	}

	/**
	 * @param inString the certificateString to set
	 */
	public void setCertificateString(String inString) {
		// We need to make sure we are Base64 encoding the string, in the case where we are handed a PEM string.
		String encoded = inString;
		// Only a value starting with the PEM certificate header is encoded. Anything else,
		// including null or a value already in Base64, is stored unchanged.
		if (inString != null && inString.startsWith("-----BEGIN CERTIFICATE-----")) {
			// The whole PEM text, header and footer included, is encoded from its UTF-8 bytes, so
			// the getter returns the encoded form. Example: 64 bytes of PEM text become 88 Base64
			// characters (22 groups of 3 bytes, 4 characters each).
			encoded = Base64.getEncoder().encodeToString(inString.getBytes(StandardCharsets.UTF_8));
		}
		this.certificateString = encoded;
	}

	/**
	 * @return the certificateName
	 */
	public String getCertificateName() {
		return certificateName;
	}

	/**
	 * @param certificateName the certificateName to set
	 */
	public void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}

	/**
	 * @return a copy of the ipAddresses
	 */
	public Collection<String> getIpAddresses() {
		// Builds a new list on each call, so changes by the caller do not reach this object. An
		// unset collection gives an empty list, never null.
		Collection<String> returnList = new ArrayList<>();
		if (this.ipAddresses != null) {
			returnList.addAll(this.ipAddresses);
		}
		return returnList;
	}

	/**
	 * @param inAddress the ipAddress to add
	 */
	public void addIpAddress(String inAddress) {
		// Created on first use, so adding works whether or not setIpAddresses ran first. Null and
		// duplicate addresses are kept as given.
		if (this.ipAddresses == null) {
			this.ipAddresses = new ArrayList<>();
		}
		this.ipAddresses.add(inAddress);
	}

	/**
	 * @param inList the ipAddresses to set
	 */
	public void setIpAddresses(Collection<String> inList) {
		// Always replaces the stored list with a fresh copy, so later changes to inList are not
		// seen here. Null or empty input leaves an empty list, not null.
		this.ipAddresses = new ArrayList<>();
		if (inList != null && !inList.isEmpty()) {
			this.ipAddresses.addAll(inList);
		}
	}

	/**
	 * @return a copy of the identificationTokens
	 */
	public Collection<String> getIdentificationTokens() {
		// Copy semantics match getIpAddresses: a new list each call, and empty rather than null
		// when unset.
		Collection<String> returnList = new ArrayList<>();
		if (this.identificationTokens != null) {
			returnList.addAll(this.identificationTokens);
		}
		return returnList;
	}

	/**
	 * @param inToken the identification token to add
	 */
	public void addIdentificationToken(String inToken) {
		// Created on first use. Null and duplicate tokens are kept.
		if (identificationTokens == null) {
			identificationTokens = new ArrayList<>();
		}
		identificationTokens.add(inToken);
	}

	/**
	 * @param inList the identificationTokens to set
	 */
	public void setIdentificationTokens(Collection<String> inList) {
		// Replaces rather than merges. Null or empty input leaves an empty list.
		this.identificationTokens = new ArrayList<>();
		if (inList != null && !inList.isEmpty()) {
			this.identificationTokens.addAll(inList);
		}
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
	 * @return the formatted contents of this object.
	 */
	public String inspect() {
		// The collections are printed last. Each one is labelled " none" when it is null or empty.
		StringBuilder buff = new StringBuilder("ConsumerApplicationUpdateInput:");
		buff.append(NL).append("...consumerKey(").append(this.getKey()).append(")");
		buff.append(NL).append("...partnerId(").append(this.partnerid).append(")");
		buff.append(NL).append("...consumerName(").append(this.getName()).append(")");
		buff.append(NL).append("...description(").append(this.description).append(")");
		buff.append(NL).append("...version(").append(this.version).append(")");
		buff.append(NL).append("...createdDate(").append(this.created).append(")");
		buff.append(NL).append("...modifiedDate(").append(this.modified).append(")");
		buff.append(NL).append("...is replacing(").append(this.isReplacing).append(")");
		buff.append(NL).append("...certificateString(").append(this.certificateString).append(")");
		buff.append(NL).append("...certificateName(").append(this.certificateName).append(")");
		addStringCollection(buff, "...IP addresses:", ipAddresses);
		addStringCollection(buff, "...ID tokens:", identificationTokens);
		return buff.toString();
	}

	/**
	 * Utility method to format information about a collection.
	 *
	 * @param inBuff the StringBuilder to which the information should be added.
	 * @param inLabel the label to use.
	 * @param inCollection the Collection from which to extract information.
	 */
	protected static void addStringCollection(StringBuilder inBuff, String inLabel, Collection<String> inCollection) {
		// Prints the label once, then one indented line per element in iteration order.
		if (neitherNullNorEmpty(inCollection)) {
			inBuff.append(NL).append(inLabel);
			for (String nextToken : inCollection) {
				inBuff.append(NL).append("......").append(nextToken);
			}
		} else {
			inBuff.append(NL).append(inLabel).append(" none");
		}
	}

	/**
	 * Delegates to CollectionUtils.neitherNullNorEmpty.
	 * 
	 * @param inCollection the collection to be tested.
	 * 
	 * @return true if the collection is not empty and is not null.
	 */
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
}
