/*
 * Holds one text per Locale. toString returns only the Locale.ENGLISH entry, so text stored under
 * another key such as en_US, or no entry at all, yields null.
 */
package com.zallador.apigateway.model.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class I18NString {
	Map<Locale, String> localStrings = new HashMap<Locale, String>();

	public Map<Locale, String> getLocalStrings() {
		return localStrings;
	}

	public void setLocalStrings(Map<Locale, String> localStrings) {
		this.localStrings = localStrings;
	}

	@Override
	public String toString() {
		return localStrings.get(Locale.ENGLISH);
	}

}
