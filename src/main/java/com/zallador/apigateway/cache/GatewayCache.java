package com.zallador.apigateway.cache;

import java.util.Collection;
import java.util.function.Function;

/**
 * Common contract for gateway caches. getType lets callers tell which kind of cache they hold.
 */
public interface GatewayCache<K, V> {

	enum Type {
		/**
		 * DefaultLargeUnboundedCache reports LARGE_UNBOUNDED.
		 */
		LARGE_UNBOUNDED, SMALL_UNBOUNDED, BOUNDED
	}

	/**
	 * Loader called by read(key, reader) on a miss. Its read declares no checked exception, so a
	 * failed lookup must be signalled with an unchecked one; DefaultLargeUnboundedCache turns
	 * RecordNotFoundException into a null result. It may run inside computeIfAbsent, so it should
	 * not modify this cache.
	 */
	interface Reader<K, V> {
		public V read(K key);
	}

	/**
	 * This method returns the item from the cache.
	 *
	 * @param key the id of item to return from the cache
	 * @return item from the cache or {@code null} if item is not found
	 */
	V read(K key);

	/**
	 * This method returns the item from the cache. If item is not present in the
	 * cache the reader callback is invoked.
	 *
	 * @param key    the id of item to return from the cache
	 * @param reader the fallback callback to read the item if it is not found in
	 *               the cache
	 * @return item from the cache
	 */
	V read(K key, Reader<K, V> reader);
	
	/**
	 * Removes the item associated with key {@code key} from the cache.
	 * 
	 * @param key key with which the specified value is to be associated
	 */
	void remove(K key);

	/**
	 * This method writes the item to the cache.
	 *
	 * @param key   the id of the item
	 * @param value the cached item
	 */
	void write(K key, V value);

	/**
	 * Returns collection of keys cached in the Local Cache
	 *
	 * @return keys in the Local Cache
	 */
	Collection<K> keys();

	/**
	 * Returns collection of values cached in the Local Cache
	 *
	 * @return values in the Local Cache
	 */
	Collection<V> values();

	/**
	 * Returns the name of the cache instance.
	 *
	 * @return the name of the cache
	 */
	String getName();

	/**
	 * Returns the type of the cache. {@code GatewayCache.Type} indicates the
	 * different types of caches used in the gateway.
	 * 
	 * @return type of the cache
	 */
	Type getType();

	/**
	 * Returns the number of elements present in the cache.
	 *
	 * @return number of cached items
	 */
	int getSize();

	/**
	 * Returns the current value associated with the specified key, computing it if
	 * necessary using the specified mapping function and entering the result into
	 * that key unless null. The entire method invocation is performed atomically.
	 *
	 * The mapping function should not modify this cache in any way. If the
	 * mapping function throws an (unchecked) exception, the exception is rethrown
	 * to its caller, and the current mapping is left unchanged.
	 *
	 * @param key             key with which the specified value is to be associated
	 * @param mappingFunction the function to compute a value
	 * @return the current value associated with the specified key, which may be
	 * null, computed if necessary
	 */
	V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction);

	/**
	 * Removes the entry for a key only if currently mapped to a given value.
	 *
	 * @param key   key with which the specified value is to be associated
	 * @param value value expected to be associated with the specified key
	 */
	void removeIf(K key, V value);
}
