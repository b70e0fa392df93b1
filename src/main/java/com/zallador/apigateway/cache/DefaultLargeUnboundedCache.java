/*
 * Keeps every entry in one ConcurrentHashMap with no size limit and no eviction, so entries leave
 * only through remove or removeIf. Reads can fill the map on demand through a reader or a mapping
 * function. Each operation passes straight to the map, so callers get its thread safety.
 */
package com.zallador.apigateway.cache;

import com.zallador.apigateway.api.model.cache.RecordNotFoundException;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DefaultLargeUnboundedCache<K, V> implements GatewayCache<K, V> {

	ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<>();

	@Override
	public V read(K key, Reader<K, V> reader) {
		try {
			// If the reader throws RecordNotFoundException, nothing is stored and null is
			// returned, so the next read calls the reader again; a null result from the reader is
			// also left unstored.
			return cache.computeIfAbsent(key, (k) -> reader.read(k));
		} catch (RecordNotFoundException ex) {
			return null;
		}
	}

	@Override
	public V read(K key) {
		return cache.get(key);
	}

	@Override
	public void write(K key, V value) {
		cache.put(key, value);
	}

	@Override
	public Collection<K> keys() {
		return cache.keySet();
	}

	@Override
	public Collection<V> values() {
		return cache.values();
	}

	@Override
	public String getName() {
		// The name is always the empty string.
		return "";
	}

	@Override
	public Type getType() {
		return GatewayCache.Type.LARGE_UNBOUNDED;
	}

	@Override
	public int getSize() {
		return cache.size();
	}

	@Override
	public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		return this.cache.computeIfAbsent(key, mappingFunction);
	}

	@Override
	public void removeIf(K key, V value) {
		this.cache.remove(key, value);
	}

	@Override
	public void remove(K key) {
		this.cache.remove(key);
	}
}
