package com.zallador.apigateway.api.model.deployment;

import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Result of registering consumer names on a service. The names are held in a Set, so duplicates
 * collapse and order is not kept.
 */
public class RegisteredConsumerNamesUpdateResponse extends AbstractDeploymentResponse {
	protected String serviceName;
	protected Set<String> consumerNames;

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param inName the serviceName to set
	 */
	public void setServiceName(String inName) {
		this.serviceName = inName;
	}

	/**
	 * @return a copy of the Consumer Names set
	 */
	public Collection<String> getConsumerNames() {
		// The set is created first if needed. The caller gets a detached HashSet.
		ensureConsumerNames();
		HashSet<String> returnSet = new HashSet<>();
		returnSet.addAll(this.consumerNames);
		return returnSet;
	}

	/**
	 * @param inList the consumerNames to set
	 */
	public void setConsumerNames(Collection<String> inList) {
		// Replaces the held names. Null or empty input leaves an empty set.
		this.consumerNames = new HashSet<>();
		if (neitherNullNorEmpty(inList)) {
			this.consumerNames.addAll(inList);
		}
	}

	/**
	 * @param inNames a variable length parameter containing consumer names to add.
	 */
	public void addConsumerNames(String... inNames) {
		ensureConsumerNames();
		// Names rejected by neitherNullNorEmpty are skipped. A null varargs array throws
		// NullPointerException here.
		for (String nextName : inNames) {
			if (neitherNullNorEmpty(nextName)) {
				this.consumerNames.add(nextName);
			}
		}
	}

	/**
	 * @param inName the Consumer Name to remove
	 * 
	 * @return true if the name was removed.
	 */
	public boolean removeConsumerName(String inName) {
		boolean rc = false;
		// Null or empty names return false without touching the set. Otherwise the result is what
		// Set.remove reports.
		if (neitherNullNorEmpty(inName)) {
			ensureConsumerNames();
			rc = this.consumerNames.remove(inName);
		}
		return rc;
	}

	/**
	 * Clears the consumer names.
	 */
	public void clearConsumerNames() {
		// Making sure the set exists first means clearing an unset object cannot throw.
		ensureConsumerNames();
		consumerNames.clear();
	}

	/**
	 * @return the formatted contents of this object.
	 */
	@Override
	public String inspect() {
		StringBuilder buff = new StringBuilder("RegisteredConsumerNamesUpdateResponse:");
		buff.append(NL).append("...serviceName(").append(this.serviceName).append(")");

		// Does not create the set. An unset or empty set prints the "NO consumer names" line.
		if (neitherNullNorEmpty(this.consumerNames)) {
			buff.append(NL).append("...consumer names(").append(this.consumerNames.size()).append("):");
			for (String nextName : this.consumerNames) {
				buff.append(NL).append("......").append(nextName).append(")");
			}
		} else {
			buff.append(NL).append("...NO consumer names!");
		}

		// The inherited status code and message come after the names.
		buff.append(NL).append("...statusCode(").append(this.getStatusCode()).append(")");
		buff.append(NL).append("...statusMsg(").append(this.getStatusMessage()).append(")");
		return buff.toString();
	}

	/**
	 * Utility method to make sure that the consumerNames Set has been initialized.
	 */
	private void ensureConsumerNames() {
		if (this.consumerNames == null) {
			this.consumerNames = new HashSet<>();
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

	/**
	 * Delegates to CollectionUtils.neitherNullNorEmpty.
	 * 
	 * @param inString the string to be tested.
	 * 
	 * @return true if the string is not empty and not null.
	 */
	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}
}
