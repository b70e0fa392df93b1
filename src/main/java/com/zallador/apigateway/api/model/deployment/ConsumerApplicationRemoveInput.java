/*
 * Input naming a consumer application to remove, adding a modified date to the inherited key and
 * name, with inspect giving a text dump.
 */
package com.zallador.apigateway.api.model.deployment;

import javax.xml.datatype.XMLGregorianCalendar;

public class ConsumerApplicationRemoveInput extends AbstractBasicDeploymentInput {

	private XMLGregorianCalendar modified;

	public XMLGregorianCalendar getModified() {
		return modified;
	}

	public void setModified(XMLGregorianCalendar inCal) {
		modified = inCal;
	}

	/**
	 * Private copy of the line separator; it hides the protected NL of the base class, which has
	 * the same value.
	 */
	private static final String NL = System.getProperty("line.separator");

    /**
     * Convenience method that returns contents of input object
     * @return String of input object
     */
	public String inspect() {
		StringBuilder buff = new StringBuilder("ConsumerApplicationRemoveInput:");
		buff.append(NL).append("...consumerKey("+getKey()+")");
		buff.append(NL).append("...consumerName("+getName()+")");
		buff.append(NL).append("...modifiedDate("+modified+")");
		return(buff.toString());
	}
}
