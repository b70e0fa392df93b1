/*
 * Looks up convertors by a "source:destination" key, so "rest" and "jms" give the
 * RestToJMSProtocolConvertor. One instance per direction is created statically and shared by every
 * caller.
 */
package com.zallador.pg.protocol;

import java.util.HashMap;

public class ProtocolConvertorFactory {

	public static final String BEAN_NAME = "protocolConvertorFactory";
	private static HashMap<String, IProtocolConvertor> protocolConvertorMap = new HashMap<>();
	
	static {
		protocolConvertorMap.put("rest:jms", new RestToJMSProtocolConvertor());
		protocolConvertorMap.put("jms:rest", new JMSToRestProtocolConvertor());
	}
	
	public <T extends IProtocolConvertor<S,D>, S,D> T getConvertor (String source, String destination, Class<T> clazz) {
		if (source == null || destination == null) {
			return null;
		}
		// An unknown pair yields null; a convertor that is not of clazz makes cast throw
		// ClassCastException.
		return clazz.cast(protocolConvertorMap.get(source + ":" + destination));
	}
}
