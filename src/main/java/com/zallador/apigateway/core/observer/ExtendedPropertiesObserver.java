/*
 * Dispatches changes in the "extended" configuration to per-property listeners. Callers register
 * an ExtendedPropertyObserver under its property name. Each change whose property has a registered
 * listener is converted by that listener and handed to it, while properties with no listener are
 * skipped.
 */
package com.zallador.apigateway.core.observer;

import com.zallador.apigateway.api.observer.ExtendedPropertyObserver;
import com.zallador.apigateway.api.observer.IExtendedPropertiesObserver;
import com.zallador.apigateway.core.observer.ConfigurationUpdateEvent.ConfigurationChange;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtendedPropertiesObserver implements ConfigurationObserver, IExtendedPropertiesObserver {

	/**
	 * Keyed by property name, with one listener per name; a second registration for the same name
	 * replaces the first.
	 */
	private Map<String, ExtendedPropertyObserver<?>> observers;
	
	public ExtendedPropertiesObserver() {
		observers = new ConcurrentHashMap<String, ExtendedPropertyObserver<?>>();
	}

	public void registerObserver(ExtendedPropertyObserver<?> observer) {
		// ConcurrentHashMap rejects null keys and values, so observers without a property name are
		// dropped here.
		if (observer != null && observer.getPropertyName() != null) {
			observers.put(observer.getPropertyName(), observer);
		}
	}
	
	public void onUpdate(ConfigurationUpdateEvent configurationEvent) {
		String configName = configurationEvent.getConfigId();
		if (configName != null && configName.equals("extended")) {
			Iterator<ConfigurationChange> keys = configurationEvent.getChanges().iterator();
			while (keys.hasNext()) {
				ConfigurationChange changeObj = keys.next();
				String changedKey = changeObj.getProperty();
				ExtendedPropertyObserver<?> observer = observers.get(changedKey);
				if (observer == null)
					continue;
				fire(observer, changeObj);
			}
		}
	}
	
	/**
	 * The type parameter captures the wildcard so convert's result matches what onChange accepts;
	 * the converted new value is passed first, then the old.
	 */
	private <V> void fire(ExtendedPropertyObserver<V> observer, ConfigurationChange changeObj) {
		observer.onChange(observer.convert(changeObj.getNewValue()), observer.convert(changeObj.getOldValue()));
	}
	
}
