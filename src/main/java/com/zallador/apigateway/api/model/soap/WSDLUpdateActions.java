/*
 * Collects WSDL edit instructions as string values in one map keyed by action name. Multi-valued
 * actions such as removed operations, endpoints or bindings are joined with commas by
 * supplyCommaSeparatedValue and split again by getCommaSeparated. Flag-like actions are stored
 * with an empty value. Setting an action again replaces its earlier value, since the map holds one
 * entry per key.
 */
package com.zallador.apigateway.api.model.soap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Command Object with actions to apply to wsdl.
 *
 */
public class WSDLUpdateActions {

	/**
	 * Each constant's string equals its own name, and get() supplies the map key used by every
	 * setter and getter.
	 */
	public static enum Actions {
		UPDATE_ENDPOINT("UPDATE_ENDPOINT"),
		REMOVE_PORTS("REMOVE_PORTS"),
		UPDATE_WSDLNAME("UPDATE_WSDLNAME"),
		REMOVE_OPERATIONS("REMOVE_OPERATIONS"),
		REMOVE_BINDINGS("REMOVE_BINDINGS"),
		SINGLE_PORT("SINGLE_PORT"),
		APPLY_DESCRIPTION("APPLY_DESCRIPTION");


		private String action;

		Actions(String action) {
			this.action = action;
		}

		public String get() {
			return action;
		}

		@Override
		public String toString() {
			return action;
		}
	}

	public static final String BINDING_TYPE_HTTP = "http";
	public static final String BINDING_TYPE_SOAP11 = "soap11";
	public static final String BINDING_TYPE_SOAP12 = "soap12";

	private Map<String, String> actionMap = new HashMap<String, String>();

	/**
	 * Associates an action with a value.
	 *
	 * @param updateKey the key under which the input value should be stored as the parameters will be set as UPDATE_WSDLNAME etc.
	 * @param value     the value associated with the key; <code>null</code> is stored as an empty string.
	 */
	public void setWSDLUpateAction(Actions updateKey, String value) {
		// A null value becomes "" so that get() can tell an action set with no value ("") from an
		// action never set (null).
		if (value == null)
			value = "";
		actionMap.put(updateKey.get(), value);
	}


	/**
	 * Marks an action such as SINGLE_PORT as present, stored with an empty value.
	 */
	public void setWSDLUpateAction(Actions updateKey) {
		this.setWSDLUpateAction(updateKey, null);
	}

	/**
	 * Returns null when the action was never set.
	 */
	public String get(Actions updateKey) {
		return actionMap.get(updateKey.get());
	}


	public static void supplyRemoveOperationsValue(WSDLUpdateActions actions, Collection<String> operationNames) {
		supplyCommaSeparatedValue(actions, Actions.REMOVE_OPERATIONS, operationNames);
	}

	public static String[] getRemoveOperations(WSDLUpdateActions actions) {
		return getCommaSeparated(actions, Actions.REMOVE_OPERATIONS);
	}

	public static String[] getUpdateEndpoints(WSDLUpdateActions actions) {
		return getCommaSeparated(actions, Actions.UPDATE_ENDPOINT);
	}

	public static String[] getRemoveBindings(WSDLUpdateActions actions) {
		return getCommaSeparated(actions, Actions.REMOVE_BINDINGS);
	}

	public static String getUpdatedWsdlName(WSDLUpdateActions actions) {
		return actions.get(Actions.UPDATE_WSDLNAME);
	}

	public static String getDescription(WSDLUpdateActions actions) {
		return actions.get(Actions.APPLY_DESCRIPTION);
	}

	public static void supplyRemoveBindings(WSDLUpdateActions actions, Collection<String> activeTransport) {
		if (!activeTransport.isEmpty()) {
			Collection<String> bindingTypes = new ArrayList<>();
			bindingTypes.add(BINDING_TYPE_HTTP);
			bindingTypes.add(BINDING_TYPE_SOAP11);
			bindingTypes.add(BINDING_TYPE_SOAP12);

			// every binding type without an active transport is marked for removal
			for (String transport : activeTransport) {

				// The SOAP 1.2 test must come before the plain "soap" test, because "soap12" also
				// contains "soap". For example, transports ["soap12"] remove only soap12, leaving
				// "http,soap11" to be removed. Any transport containing "http", such as "https",
				// keeps the http binding.
				if (transport.indexOf("http") >= 0) {
					bindingTypes.remove(BINDING_TYPE_HTTP);
				} else if (transport.indexOf(BINDING_TYPE_SOAP12) >= 0) {
					bindingTypes.remove(BINDING_TYPE_SOAP12);
				} else if (transport.indexOf("soap") >= 0) {
					bindingTypes.remove(BINDING_TYPE_SOAP11);
				}
			}
			supplyCommaSeparatedValue(actions, Actions.REMOVE_BINDINGS, bindingTypes);
		}
	}


	/**
	 * A comma goes only between names: ["a","b"] gives "a,b", and an empty collection stores "".
	 */
	private static void supplyCommaSeparatedValue(WSDLUpdateActions actions, Actions anAction, Collection<String> names) {
		StringBuilder value = new StringBuilder();
		for (String name : names) {
			if (value.length() > 0)
				value.append(",");
			value.append(name);
		}
		actions.setWSDLUpateAction(anAction, value.toString());
	}

	private static String[] getCommaSeparated(WSDLUpdateActions actions, Actions anAction) {
		String commaSeparatedValue = actions.get(anAction);
		// An action that was set with no value splits into a one-element array holding "".
		if (commaSeparatedValue == null)
			return new String[0];
		return commaSeparatedValue.split(",");
	}

	@Override
	public String toString() {
		return actionMap.toString();
	}
}
