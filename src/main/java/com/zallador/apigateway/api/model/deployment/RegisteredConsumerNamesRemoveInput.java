package com.zallador.apigateway.api.model.deployment;

import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Names the consumers to remove from one service. The names are held in a Set, so duplicates
 * collapse and order is not kept.
 */
public class RegisteredConsumerNamesRemoveInput {
	protected String serviceName;
	protected Set<String> consumerNames;
	protected XMLGregorianCalendar modified;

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
	 * @return a copy of the Consumer Name set
	 */
	public Collection<String> getConsumerNames() {
		// ensureConsumerNames runs first so the copy never starts from null. The caller gets a new
		// HashSet that is detached from this object.
		ensureConsumerNames();
		HashSet<String> returnSet = new HashSet<>();
		returnSet.addAll(this.consumerNames);
		return returnSet;
	}

	/**
	 * @param inList the consumerNames to set
	 */
	public void setConsumerNames(Collection<String> inList) {
		// Replaces any names already held rather than merging. Null or empty input leaves an empty
		// set.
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
		// Names rejected by neitherNullNorEmpty are skipped without error. A null varargs array
		// throws NullPointerException in this loop.
		for (String nextName : inNames) {
			if (neitherNullNorEmpty(nextName)) {
				this.consumerNames.add(nextName);
			}
		}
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
	 * This class extends nothing, so it declares its own NL from the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * @return the formatted content of this object.
	 */
	public String inspect() {
		StringBuilder buff = new StringBuilder("RegisteredConsumerNamesRemoveInput:");

		buff.append(NL).append("...serviceName(").append(this.serviceName).append(")");
		buff.append(NL).append("...modifiedDate(").append(this.modified).append(")");

		// Reads the field directly without ensureConsumerNames, so dumping never creates the set.
		if (neitherNullNorEmpty(this.consumerNames)) {
			buff.append(NL).append("...consumer names(").append(this.consumerNames.size()).append("):");
			for (String nextName : this.consumerNames) {
				buff.append(NL).append("......").append(nextName).append(")");
			}
		} else {
			buff.append(NL).append("...NO consumer names!");
		}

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
