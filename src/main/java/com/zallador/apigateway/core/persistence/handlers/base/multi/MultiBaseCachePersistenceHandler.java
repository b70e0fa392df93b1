/*
 * Persists reverse-index entries, each holding a key, an id value and a type, through a
 * repository. It also keeps a per-type cache that maps each key to a concurrent set of ids. Cache
 * work goes through CacheAccessor operations run for indexType with the argument 3. On a cache
 * miss, cacheMissReader queries the repository by type and key and builds the set, or throws
 * RecordNotFoundException when no entry exists. addKeys stores an entry only when the cached set
 * lacks the id and then updates the cache. deleteId unloads from the cache before deleting the
 * stored entries, loadKeys and unloadId touch only the cache, and getKeys reads straight from the
 * repository.
 */
package com.zallador.apigateway.core.persistence.handlers.base.multi;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.cache.RecordNotFoundException;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.persistence.handlers.base.CacheAccessor;
import com.zallador.apigateway.ds.ConcurrentHashSet;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MultiBaseCachePersistenceHandler
		implements PersistenceHandler.MultiGatewayPersistenceHandler<String, ReverseMapEntry> {

	/**
	 * Shared by all instances and created lazily by getLogger.
	 */
	private static PGLogger logger;

	private IGatewayRepository<ReverseMapEntry> repository;

	private ReverseIndexType indexType;

	/**
	 * Reads indexType and repository when the lambda is invoked rather than when the handler is
	 * built, so setRepository affects later cache misses.
	 */
	private GatewayCache.Reader<String, Set<String>> cacheMissReader = k -> {
		getLogger().traceString(() -> "Cache miss for key: " + k + " of type " + indexType);
		Map<String, String> query = new HashMap<>();
		query.put("type", indexType.name());
		query.put("key", k);
		Collection<ReverseMapEntry> entries = repository
				.findRecords(GatewayQueryHelper.buildKeyValueQuery(query));
		if (entries == null || entries.isEmpty()) {
			throw new RecordNotFoundException();
		}
		getLogger().traceString(() -> "Cache updated from ES for key: " + k + " of type " + indexType);
		ConcurrentHashSet<String> newSet = new ConcurrentHashSet<>();
		// Entries with equal values collapse into one element of the set.
		newSet.addAll(entries.stream().map(entry -> entry.getValue()).collect(Collectors.toList()));
		return newSet;
	};

	public MultiBaseCachePersistenceHandler(IGatewayRepository<ReverseMapEntry> repository,
			ReverseIndexType indexType) {
		this.repository = repository;
		this.indexType = indexType;
	}

	@Override
	public void loadKeys(final String id, final Collection<String> keys) {
		keys.stream().forEach(k -> {
			getLogger().traceString(() -> "Adding key:" + k + " id:" + id + " to " + indexType + " cache.");
			addToCache(k, id);
		});
	}

	@Override
	public void unloadId(final String id, final Collection<String> keys) {
		keys.stream().forEach(k -> {
			getLogger().traceString(() -> "Removing key:" + k + " id:" + id + " to " + indexType + " cache.");
			unload(k, id);
		});
	}

	@Override
	public void addKeys(final String id, final Collection<String> keys) {
		addKeys(id, keys, null);
	}

	/**
	 * Each new entry records primaryNode; the two-argument overload passes null.
	 */
	public void addKeys(final String id, final Collection<String> keys,
			final GatewayEntity.DistributedValue.Node primaryNode) {
		keys.stream().forEach(k -> {
			CacheAccessor.CacheOperation<String, Set<String>, Set<String>> op = cache -> cache
					.read(k, cacheMissReader);
			Set<String> ids = op.perform(indexType, 3);
			// Only an id missing from the cached set causes a write, so a repeated call with the
			// same key and id does not save a second entry once the first is cached.
			if (ids == null || !ids.contains(id)) {
				ReverseMapEntry entry = new ReverseMapEntry();
				entry.setKey(k);
				entry.setValue(id);
				entry.setType(indexType);
				// The entry gets its own freshly generated id, distinct from value, which holds
				// the mapped id.
				entry.setId(PGUuidStringGenerator.generate());
				entry.setPrimaryNode(primaryNode);
				repository.index(entry);
				getLogger()
						.traceString(() -> "Saving key:" + k + " id:" + id + " to " + indexType + " ES and added to cache.");
				addToCache(k, entry.getValue());
			}
		});
	}

	@Override
	public void addToIds(final String key, final String id) {
		addToCache(key, id);
	}

	@Override
	public Collection<String> getIds(final String key) {
		CacheAccessor.CacheOperation<String, Set<String>, Set<String>> op = cache -> cache
				.read(key, cacheMissReader);
		Collection<String> returnValue = op.perform(indexType, 3);
		getLogger().traceString(() -> "Returning " + returnValue + " for  key:" + key + " for " + indexType);
		return returnValue;
	}

	@Override
	public Collection<String> getKeys(final String id) {
		Map<String, String> query = new HashMap<>();
		query.put("type", indexType.name());
		query.put("value", id);
		Collection<ReverseMapEntry> entries = repository
				.findRecords(GatewayQueryHelper.buildKeyValueQuery(query));
		if (entries == null || entries.isEmpty()) {
			return Collections.emptyList();
		}
		return entries.stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
	}

	@Override
	public void deleteId(final String id, final Collection<String> keys) {
		keys.stream().forEach(k -> {
			// The cache is cleared for this key before the stored entries are deleted.
			unload(k, id);
			Map<String, String> query = new HashMap<>();
			query.put("type", indexType.name());
			query.put("key", k);
			query.put("value", id);
			getLogger().traceString(
					() -> "Deleting key:" + k + " id:" + id + " to " + indexType + " from ES and cache.");
			// Matching on type, key and value removes only this id's entry under the key and
			// leaves other ids sharing the key intact.
			repository.deleteByQuery(GatewayQueryHelper.buildKeyValueQuery(query), -1,
					true);
		});
	}

	@Override
	public Collection<String> keys() {
		CacheAccessor.CacheOperation<String, Set<String>, Collection<String>> op = cache -> cache.keys();
		return op.perform(indexType, 3);
	}

	@Override
	public ReverseMapEntry getEntity(final String key) {
		// Lookup of a single entity by key is not supported; callers use getIds instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public ReverseMapEntry saveEntity(final String id, final ReverseMapEntry value) {
		// The given id replaces whatever id the entry carried before it is indexed.
		value.setId(id);
		repository.index(value);
		return value;
	}

	@Override
	public ReverseMapEntry deleteEntity(final String id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * computeIfAbsent gives the key's set, creating an empty concurrent set for a new key, and the
	 * id is added to it. The loop repeats when a second read returns a different set instance, for
	 * example when the key was removed and recreated between the two reads, so the id ends up in
	 * the set the cache currently holds.
	 */
	public void addToCache(final String key, final String id) {
		CacheAccessor.CacheOperation<String, Set<String>, Set<String>> op = cache -> cache
				.computeIfAbsent(key, k -> new ConcurrentHashSet<>());
		Collection<String> ids;
		do {
			ids = op.perform(indexType, 3);
			ids.add(id);
		} while (op.perform(indexType, 3) != ids);
	}

	/**
	 * Reads through the miss reader and removes the id from the live cached set. It then calls
	 * removeIf on the key with an empty set as the value argument. A null set means there is
	 * nothing to unload.
	 */
	public void unload(final String key, final String id) {
		CacheAccessor.CacheOperation<String, Set<String>, Set<String>> op = cache -> cache
				.read(key, cacheMissReader);
		Set<String> ids = op.perform(indexType, 3);
		if (ids == null) {
			return;
		}
		ids.remove(id);
		CacheAccessor.CacheVoidOperation<String, Set<String>> removeOp = cache -> cache
				.removeIf(key, Collections.emptySet());
		removeOp.perform(indexType, 3);
	}

	public void setRepository(IGatewayRepository<ReverseMapEntry> repository) {
		this.repository = repository;
	}

	public void setInitializer(PersistenceHandler.EntityInitializer<ReverseMapEntry> initializer) {
		// No need for an initializer in this implmentation.
	}

	@Override
	public List<ReverseMapEntry> getAllByQuery(GatewayQuery.RootQuery<ReverseMapEntry> rootQuery) {
		return repository.findRecords(rootQuery);
	}

	public void deleteByQuery(GatewayQuery.RootQuery<Void> rootQuery) {
		repository.deleteByQuery(rootQuery, -1, false);
	}

	@Override
	public PersistenceHandler.EntityInitializer<ReverseMapEntry> getInitializer() {
		return value -> {
		};// noop
	}

	/**
	 * Builds the logger on the first call and returns the same instance afterwards.
	 */
	public static PGLogger getLogger() {
		if (logger == null) {
			PGLoggingResources LOG_RES = new PGLoggingResources(MultiBaseCachePersistenceHandler.class,
					ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
			logger = LOG_RES.logger();
		}
		return logger;
	}
}
