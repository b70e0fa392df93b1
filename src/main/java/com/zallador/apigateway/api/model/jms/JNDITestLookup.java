/*
 * Carries the inputs and outcome of a JNDI lookup test as plain properties: an alias name, a
 * message text, a test value and a list of result strings. It has no persistence annotations and
 * no visitor support.
 */
package com.zallador.apigateway.api.model.jms;

import java.util.ArrayList;
import java.util.List;

public class JNDITestLookup 
{
	private String jndiAliasName;

	private String messages;

	private String test;
	
	/**
	 * Starts as an empty list, so the getter returns a non-null value until null is passed to the
	 * setter. The getter hands out the live list, so callers that add to it change this object.
	 */
	private List<String> jndiLookupData = new ArrayList<String>();

	public String getJndiAliasName() {
		return jndiAliasName;
	}

	public void setJndiAliasName(String jndiAliasName) {
		this.jndiAliasName = jndiAliasName;
	}

	public String getMessages() {
		return messages;
	}

	public void setMessages(String messages) {
		this.messages = messages;
	}

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}

	public List<String> getJndiLookupData() {
		return jndiLookupData;
	}
	
	public void setJndiLookupData(List<String> jndiLookupData) {
		this.jndiLookupData = jndiLookupData;
	}	
}
