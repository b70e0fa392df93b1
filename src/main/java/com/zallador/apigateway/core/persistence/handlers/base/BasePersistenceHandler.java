/*
 * Keeps a repository, the gateway cache for one entity type and a list of reverse maps in step for
 * each entity read, save, load and delete. Cache access always goes through CacheAccessor with
 * RETRY_COUNT attempts, and a cache miss falls back to cacheMissReader, which reads the repository
 * and runs the initializer. Saves update the reverse maps against the previously cached value,
 * then index the repository, then write the cache. Deletes unindex first, then remove from the
 * cache, then from the repository. Shell distributed entities are never put into or taken out of
 * the reverse maps.
 */
package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.RecordNotFoundException;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.cache.GatewayCacheManager;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persistence handler for distributed gateway entities
 */
public class BasePersistenceHandler<K,V> implements PersistenceHandler.GatewayPersistenceHandler<K,V> {
	private static PGLogger logger;

	/**
	 * Copy-on-write, so each forEach pass below iterates a stable snapshot even if the list is
	 * changed by another thread.
	 */
	private List<IReverseMap<V>> reverseMaps = new CopyOnWriteArrayList<>();
	private IGatewayRepository<V> repository;
	private GatewayEntityType entityType;
	private PersistenceHandler.EntityInitializer<V> initializer;

	public BasePersistenceHandler(IGatewayRepository<V> repository, GatewayEntityType entityType, Collection<IReverseMap<V>> reverseMaps) {
		// The default initializer does nothing to the entity.
		this(repository, entityType, reverseMaps, v -> {});
	}
	
	public BasePersistenceHandler(IGatewayRepository<V> repository, GatewayEntityType entityType, Collection<IReverseMap<V>> reverseMaps, PersistenceHandler.EntityInitializer<V> initializer) {
		this.repository = repository;
		this.entityType = entityType;
		this.reverseMaps.addAll(reverseMaps);
		this.initializer = initializer;
	}
		
	@Override
	public PersistenceHandler.EntityInitializer<V> getInitializer() {
		return initializer;
	}

	public void setInitializer(PersistenceHandler.EntityInitializer<V> initializer) {
		this.initializer = initializer;
	}

	private void addToReverseMaps(K key, V value) {
		// Reads the value currently cached for the key, going to the repository on a miss, so each
		// reverse map gets both the old and the new value for the key.
		CacheAccessor.CacheOperation<K,V,V> op = cache -> cache.read(key, cacheMissReader);
		V oldValue = op.perform(entityType, CacheAccessor.RETRY_COUNT);
		reverseMaps.stream().forEach(reverseMap -> reverseMap.index(key.toString(), oldValue, value));
	}
	
	private void removeFromReverseMaps(K key, V value) {
		reverseMaps.stream().forEach(reverseMap -> {
			// Uses the same old-then-new call shape as addToReverseMaps, with the entity being
			// removed as the old value and null as the new one.
			reverseMap.index(key.toString(), value, null);
		});
	}
	
	private boolean hasReverseMap(V value) {
		// A null value is not an instance of DistributedEntity, so null falls through to the
		// emptiness check and counts as indexable whenever reverse maps exist.
		if (value instanceof GatewayEntity.DistributedEntity && ((GatewayEntity.DistributedEntity)value).isShell()) {
			return false;
		}
		return !reverseMaps.isEmpty();
	}
	
	@Override
	public V load(K id) {
		// Reads the repository directly rather than through the cache, and the result is written
		// to the cache below even when it is null.
		V value = repository.findOne(id.toString());
		if (hasReverseMap(value)) {
			reverseMaps.stream().forEach(reverseMap -> {
				reverseMap.addToIndex(id.toString(), value);
			});
		}
		CacheAccessor.CacheVoidOperation<K,V> op = cache -> {
			cache.write(id, value);
		};
		op.perform(entityType, CacheAccessor.RETRY_COUNT);
		if (value != null) {
			// The initializer runs only for a found entity, and only after it has been indexed and
			// cached.
			initializer.initialize(value);
		}
		return value;
	}
	
	@Override
	public void unload(K id) {
		// Reads through the cache, so a key not yet cached is first loaded and initialized from
		// the repository just so it can be unindexed before removal.
		CacheAccessor.CacheOperation<K,V,V> op = cache -> cache.read(id, cacheMissReader);
		V oldValue = op.perform(entityType, CacheAccessor.RETRY_COUNT);
		if (hasReverseMap(oldValue)) {
			reverseMaps.stream().forEach(reverseMap -> {
				reverseMap.removeFromIndex(id.toString(), oldValue);
			});
		}
		CacheAccessor.CacheVoidOperation<K,V> op1 = cache -> cache.remove(id);
		op1.perform(entityType, CacheAccessor.RETRY_COUNT);
	}

	/**
	 * Turns a missing record into RecordNotFoundException instead of a null, and initializes every
	 * entity it returns.
	 */
	private GatewayCache.Reader<K,V> cacheMissReader = k -> {
		V value = repository.findOne(k.toString());
		if (value == null) {
			throw new RecordNotFoundException();
		}
		initializer.initialize(value);
		getLogger().traceString(() -> "Read key: " + k.toString() + " from ES");
		return value;
	};
	
	@Override
	public V getEntity(K key) {
		CacheAccessor.CacheOperation<K, V,V> op = cache -> cache.read(key, cacheMissReader);
		return op.perform(entityType, CacheAccessor.RETRY_COUNT);
	}

	@Override
	public V saveEntity(K key, V entity) {
		// Reverse maps are updated before the repository write, while the cache still holds the
		// old value that addToReverseMaps compares against.
		if (hasReverseMap(entity)) {
			addToReverseMaps(key, entity);
		}
		repository.index(entity);
		CacheAccessor.CacheVoidOperation<K,V> op = cache -> {
			cache.write(key, entity);
		};
		op.perform(entityType, CacheAccessor.RETRY_COUNT);
		return entity;
	}

	@Override
	public V deleteEntity(K key) {
		return deleteEntity(key, false);
	}

	@Override
	public V deleteEntity(K key, boolean graceful) {
		// Reading through getEntity means a key that is not cached is fetched from the repository
		// before it is unindexed. The graceful flag is passed on unchanged to the repository
		// delete.
		V retVal = getEntity(key);
		if (hasReverseMap(retVal)) {
			removeFromReverseMaps(key, retVal);
		}
		CacheAccessor.CacheVoidOperation<K,V> op = cache -> cache.remove(key);
		op.perform(entityType, CacheAccessor.RETRY_COUNT);
		repository.deleteGraceful(key.toString(), graceful);
		getLogger().traceString(() -> "Deleted key: " +key.toString());
		return retVal;
	}
		
	public Collection<K> keys() {
		CacheAccessor.CacheOperation<K,V,Collection<K>> op = cache -> cache.keys();
		return op.perform(entityType, CacheAccessor.RETRY_COUNT);
	}
	
	@Override
	public List<V> getAllByQuery(GatewayQuery.RootQuery<V> rootQuery) {
		return repository.findRecords(rootQuery);
	}

	public void deleteByQuery(GatewayQuery.RootQuery<Void> rootQuery) {
	}

	@Override
	public int count(GatewayQuery.RootQuery<Integer> rootQuery) {
		return repository.count(rootQuery);
	}
	
	@Override
	public Collection<V> values() {
		// The cache is used only when it is configured to hold 100% of the records, since a
		// smaller share would return a subset. A failure while reading the config, or a null from
		// the cache, falls back to repository.findAll.
		boolean readFromCache = false;
		Collection<V> all = null;
		GatewayCacheManager cacheManager = (GatewayCacheManager) BeanConfigUtil.getInstance().getBean("gatewayCacheManager");
		try {
			GatewayCacheConfig config = cacheManager.getConfig(entityType);
			if(config.getCacheSizeInPercent() == 100) {
				readFromCache = true;
				getLogger().debugString("Cache is configured to 100%. Hence loading all entities from cache!");
			}
		}
		catch(Exception e) {
			getLogger().errorString("Error occurred when getting cache percentage from cache manager!");
		}
		if(readFromCache) {
			CacheAccessor.CacheOperation<K,V,Collection<V>> op = cache -> cache.values();
			all = op.perform(entityType, CacheAccessor.RETRY_COUNT);
		}
		if(all == null) {
			all = repository.findAll();
		}
		return all;
	}

	private static PGLogger getLogger() {
		if (logger == null) {
			logger = new PGLoggingResources(BasePersistenceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS).logger();
		}
		return logger;
	}
}
