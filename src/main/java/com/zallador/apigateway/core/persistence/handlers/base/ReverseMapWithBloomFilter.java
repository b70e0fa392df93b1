/*
 * Wraps a reverse index with a deletable Bloom filter, so a lookup for a key the filter has never
 * seen returns an empty list without querying the parent index. initialize seeds the filter from
 * every stored entry of this index type. The write paths add a value's mapped keys to the filter
 * before calling the parent. They remove a key from the filter only after the parent update, and
 * only when a lookup shows no ids are left under it. The filter is created only by initialize, so
 * initialize has to run before get or any write.
 */
package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.ds.SimpleDeletableBloomFilter;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ReverseMapWithBloomFilter<V> extends ReverseMap<V> {

	/**
	 * Holds every key that may be present in the index; it stays null until initialize assigns it.
	 */
	private SimpleDeletableBloomFilter<String> bloomFilter;

	public ReverseMapWithBloomFilter(ReverseIndexType type, Mapper<V> mapper) {
		super(type, mapper);
	}

	public ReverseMapWithBloomFilter(ReverseIndexType type, Mapper<V> mapper, boolean transitive) {
		super(type, mapper, transitive);
	}

	@Override
	public void initialize() {

		Map<String, String> query = new HashMap<>();
		query.put("type", indexType.name());
		// Loads all persisted entries of this index type so the filter starts out holding every
		// stored key.
		List<ReverseMapEntry> entries = getPersistenceHandlerFactory().getPersistenceHandler(indexType)
				.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
		if (CollectionUtils.eitherNullOrEmpty(entries)) {
			bloomFilter = new SimpleDeletableBloomFilter<>(1024, 0.01);
			return;
		}

		// The first argument is 1024 for fewer than 512 entries and twice the entry count
		// otherwise, so 300 entries give 1024 and 2000 entries give 4000.
		bloomFilter = new SimpleDeletableBloomFilter<>(entries.size() < 512 ? 1024 : entries.size() * 2, 0.01);
		entries.stream().forEach(e -> bloomFilter.add(e.getKey()));

	}

	/**
	 * A false positive only costs one parent lookup, which then finds nothing.
	 */
	@Override
	public Collection<String> get(String key) {
		// Verify first if the key exists in the Bloom Filter and if not
		// return an empty list, otherwise seach for the value in the index.
		return (!bloomFilter.exists(key)) ? Collections.emptyList() : super.get(key);
	}

	@Override
	public void removeFromIndex(final String id, final V oldValue) {
		if (oldValue == null) {
			return;
		}

		Collection<String> keys = mapper.index(oldValue);
		if (CollectionUtils.eitherNullOrEmpty(keys)) {
			return;
		}

		// The parent removal must happen before the emptiness check so that super.get sees the
		// updated ids; a key still held by another id stays in the filter.
		super.removeFromIndex(id, oldValue);
		keys.stream().filter(k -> CollectionUtils.eitherNullOrEmpty(super.get(k))).forEach(bloomFilter::remove);
	}

	@Override
	public void index(final String id, final V oldValue, final V newValue) {
		if (oldValue == null && newValue == null) {
			return;
		}

		if (oldValue == null) {
			Collection<String> keys = mapper.index(newValue);
			if (CollectionUtils.eitherNullOrEmpty(keys)) {
				return;
			}
			// Adding to the filter before the parent write means the filter never lacks a key that
			// the index already holds.
			keys.stream().forEach(bloomFilter::add);
			super.index(id, null, newValue);
			return;
		} else if (newValue == null) {
			Collection<String> keys = mapper.index(oldValue);
			if (CollectionUtils.eitherNullOrEmpty(keys)) {
				return;
			}
			super.index(id, oldValue, null);
			keys.stream().filter(k -> CollectionUtils.eitherNullOrEmpty(super.get(k))).forEach(bloomFilter::remove);
			return;
		}

		Set<String> newKeys = new HashSet<>(mapper.index(newValue));
		Set<String> oldKeys;

		// For transitive maps the old keys come from the persisted entries for this id instead of
		// from mapping oldValue.
		if (transitive) {
			oldKeys = new HashSet<>(getPersistenceHandlerFactory().getPersistenceHandler(indexType).getKeys(id));
		} else {
			oldKeys = new HashSet<>(mapper.index(oldValue));
		}

		// With new keys {a,b} and old keys {b,c}, addedKeys becomes {a} and oldKeys becomes {c},
		// so the shared key b is neither added nor checked for removal.
		Set<String> addedKeys = new HashSet<>(newKeys);
		addedKeys.removeAll(oldKeys);

		oldKeys.removeAll(newKeys);

		addedKeys.stream().filter(Objects::nonNull).forEach(bloomFilter::add);
		super.index(id, oldValue, newValue);
		oldKeys.stream().filter(Objects::nonNull).filter(k -> CollectionUtils.eitherNullOrEmpty(super.get(k)))
				.forEach(bloomFilter::remove);
	}

	@Override
	public void addToIndex(String id, V value) {
		// A null id or value leaves both the filter and the index unchanged.
		if(id==null||value==null) {
			return;
		}
		
		Collection<String> keys = mapper.index(value);
		if (CollectionUtils.eitherNullOrEmpty(keys)) {
			return;
		}
		keys.stream().forEach(bloomFilter::add);
		super.addToIndex(id, value);
	}
}
