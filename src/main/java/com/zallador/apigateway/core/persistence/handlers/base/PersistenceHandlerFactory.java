/*
 * Keeps one persistence handler per cacheable type and fills the matching caches from the
 * repositories; a type is either an entity type or a reverse index type. Creating a handler first
 * builds a cache config with a uniquely suffixed name and a record count taken from the
 * repository. It then has GatewayCacheFactory create that cache, and only after that builds the
 * handler: a MultiBaseCachePersistenceHandler for reverse indexes, or a creator-selected handler
 * for entity types. Entity repositories must be registered through setRepoMap before initialize,
 * because initialize builds entity handlers only for types that have a repository. loadAllEntities
 * then loads reverse index caches before entity caches.
 */
package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.cache.GatewayCacheManager;
import com.zallador.apigateway.cache.GatewayUnboundedCache;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.persistence.handlers.PolicyActionPersistenceHandler;
import com.zallador.apigateway.core.persistence.handlers.PolicyPersistenceHandler;
import com.zallador.apigateway.core.persistence.handlers.base.multi.MultiBaseCachePersistenceHandler;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceHandlerFactory implements IPersistenceHandlerFactory {

  private static PGLoggingResources LOG_RES = new PGLoggingResources(PersistenceHandlerFactory.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

  private static final PGLogger logger = LOG_RES.logger();

  /**
   * Holds handlers for both kinds of key. computeIfAbsent on a ConcurrentHashMap runs the creator
   * at most once per key, so each type gets one handler and one initial cache per factory
   * instance.
   */
  private Map<CacheableType, PersistenceHandler> persistenceHandlers = new ConcurrentHashMap<>();

  private static PersistenceHandlerFactory instance = new PersistenceHandlerFactory();

  /**
   * Filled only by setRepoMap. A type without an entry gets no handler from initialize and a
   * record count of zero from createNewCacheConfig.
   */
  private Map<GatewayEntityType, IGatewayRepository> repoMap = new HashMap<>();

  /**
   * Template for reverse index cache configs; the static block below turns autoscaling on for it.
   */
  private static final GatewayCacheConfig DEFAULT_CONFIG = new GatewayCacheConfig();

  /**
   * Returned as-is for CONFIGURATIONS by getCacheConfig, skipping the cache manager lookup;
   * createNewCacheConfig copies it before changing anything.
   */
  private static final GatewayCacheConfig DEFAULT_CONFIGURATIONS_CONFIG = new GatewayCacheConfig(GatewayEntityType.CONFIGURATIONS);

  static {
    DEFAULT_CONFIG.setAutoScale(true);
  }

  /**
   * Gets an instance of PersistenceHandlerFactory.
   *
   * @return The instance.
   */
  public static PersistenceHandlerFactory getInstance() {
    return instance;
  }

  /**
   * This method initializes this instance of {@link PersistenceHandlerFactory} by creating the persistence
   * handlers through {@link #getPersistenceHandler(GatewayEntityType)} and
   * {@link #getPersistenceHandler(ReverseIndexType)}.
   */
  public void initialize() {
    // Every reverse index type gets a handler, and with it a cache, whether or not any entity type
    // uses it.
    for (ReverseIndexType indexType : ReverseIndexType.values()) {
      PersistenceHandler persistenceHandler = getPersistenceHandler(indexType);
      if (persistenceHandler != null) {
        logger.debugString(() -> "Persistence Handler created for: " + indexType);
      } else {
        logger.errorString("Unable to create Persistence Handler for: " + indexType);
      }
    }
    for (GatewayEntityType entityType : GatewayEntityType.values()) {
      // Entity types with no registered repository are skipped entirely, so they have neither a
      // handler nor a cache.
      if (repoMap.get(entityType) != null) {
        PersistenceHandler persistenceHandler = getPersistenceHandler(entityType);
        if (persistenceHandler != null) {
          logger.debugString(() -> "Persistence Handler created for: " + entityType);
        } else {
          logger.errorString("Unable to create Persistence Handler for: " + entityType);
        }
      }
    }
  }

  public void loadAllEntities() {
    // Load indexes
    for (ReverseIndexType type : ReverseIndexType.values()) {
      loadAllEntities(type);
    }
    // Load the cache
    for (GatewayEntityType type : GatewayEntityType.values()) {
      loadAllEntities(type);
    }
  }

  /**
   * Only POLICIES and POLICY_ACTIONS get their own handler classes; getCreator falls back to
   * BasePersistenceHandler for every other entity type.
   */
  private Map<CacheableType, BasePersistenceHandlerCreator> creators = new ConcurrentHashMap<>();

  /**
   * Instantiates a new persistence handler factory.
   */
  public PersistenceHandlerFactory() {
    creators.put(GatewayEntityType.POLICIES, PolicyPersistenceHandler::new);
    creators.put(GatewayEntityType.POLICY_ACTIONS, PolicyActionPersistenceHandler::new);
  }

  @Override
  public <V extends GatewayEntity> IGatewayRepository<V> getRepository(GatewayEntityType cachableType) {
    if (cachableType == null) {
      return null;
    }
    return repoMap.get(cachableType);
  }

  /**
   * Gets a repository for a reverse map.
   *
   * @param reverseIndexType type determines the use of the reverse map.
   * @return repository for ReverseMapEntry
   */
  public IGatewayRepository<ReverseMapEntry> getRepository(ReverseIndexType reverseIndexType) {
    // The argument is ignored: every index type shares the same reverseMapRepository bean, and
    // callers tell the types apart with a "type" key-value query.
    return (IGatewayRepository<ReverseMapEntry>) BeanConfigUtil.getInstance().getBean("reverseMapRepository");
  }

  /**
   * @param repoMap the repoMap to set
   */
  public void setRepoMap(Map<String, IGatewayRepository> repoMap) {
    if (repoMap == null) {
      return;
    }
    for (Map.Entry<String, IGatewayRepository> entry : repoMap.entrySet()) {
      // Keys must match GatewayEntityType constant names exactly, otherwise valueOf throws
      // IllegalArgumentException. Entries from earlier calls are kept, and a later entry for the
      // same type replaces the earlier one.
      this.repoMap.put(GatewayEntityType.valueOf(entry.getKey()), entry.getValue());
    }
  }

  @Override
  public PersistenceHandler.GatewayPersistenceHandler getPersistenceHandler(GatewayEntityType entityType) {
    if (entityType == null) {
      return null;
    }
    // The cast holds because entity-type keys are only ever filled by
    // newPersistenceHandler(GatewayEntityType), whose creators return GatewayPersistenceHandler.
    return (PersistenceHandler.GatewayPersistenceHandler) persistenceHandlers
        .computeIfAbsent(entityType, cacheableType -> newPersistenceHandler((GatewayEntityType) cacheableType));

  }

  @Override
  public PersistenceHandler.MultiGatewayPersistenceHandler getPersistenceHandler(ReverseIndexType indexType) {
    if (indexType == null) {
      return null;
    }

    return (PersistenceHandler.MultiGatewayPersistenceHandler) persistenceHandlers.computeIfAbsent(indexType, cacheableType -> newPersistenceHandler((ReverseIndexType) cacheableType));
  }

  private PersistenceHandler newPersistenceHandler(ReverseIndexType indexType) {
    logger.debugString(() -> "First time creating new persistence handler for type:" + indexType);
    // The cache is created before the handler, so it already exists when the handler is built; the
    // record count in the config is available to size it.
    GatewayCacheConfig config = createNewCacheConfig(indexType);
    GatewayCacheFactory.getInstance().newCache(config);
    PersistenceHandler handler = new MultiBaseCachePersistenceHandler(getRepository(indexType), indexType);
    return handler;
  }

  @Override
  public void loadAllEntities(CacheableType cachableType) {
    GatewayCache cache = GatewayCacheFactory.getInstance().getCache(cachableType);
    // A missing cache is null and fails instanceof, so it is skipped just like a bounded cache;
    // only unbounded caches are loaded in full.
    if (cache instanceof GatewayUnboundedCache) {
      if (cachableType instanceof ReverseIndexType) {
        loadAllEntities((GatewayUnboundedCache) cache, getPersistenceHandler((ReverseIndexType) cachableType), (ReverseIndexType) cachableType);
      } else {
        loadAllEntities((GatewayUnboundedCache) cache, getPersistenceHandler((GatewayEntityType) cachableType));
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void loadAllEntities(GatewayUnboundedCache cache, PersistenceHandler.MultiGatewayPersistenceHandler persistenceHandler, ReverseIndexType type) {
    Map<String, String> q = new HashMap<>();
    // Filtering on type=name selects just this index's entries from the shared reverse map
    // repository.
    q.put("type", type.name());
    List<ReverseMapEntry> gatewayEntities = persistenceHandler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(q));
    PersistenceHandler.EntityInitializer initializer = persistenceHandler.getInitializer();
    for (ReverseMapEntry entity : gatewayEntities) {
      if (entity.getKey() != null) {
        // Records the link from the entry's key to its value, which is the indexed record's id, as
        // built by ReverseMap.getReverseMapEntries. Entries with a null key are only logged.
        persistenceHandler.addToIds(entity.getKey(), entity.getValue());
        initializer.initialize(entity);
      } else {
        logger.debugString(() -> "loadAllEntities(). Key of entry is null :" + entity.getId());
      }
    }
  }

  private void loadAllEntities(GatewayUnboundedCache cache, PersistenceHandler.GatewayPersistenceHandler persistenceHandler) {
    List<GatewayEntity> gatewayEntities = persistenceHandler.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    PersistenceHandler.EntityInitializer initializer = persistenceHandler.getInitializer();
    for (GatewayEntity entity : gatewayEntities) {
      // Each entity is cached under its entity id before its initializer runs.
      cache.write(entity.getEntityId(), entity);
      initializer.initialize(entity);
    }
  }

  @SuppressWarnings({"rawtypes"})
  private PersistenceHandler newPersistenceHandler(GatewayEntityType entityType) {
    logger.debugString(() -> "First time creating new persistence handler for type:" + entityType);
    GatewayCacheConfig config = createNewCacheConfig(entityType);
    GatewayCacheFactory.getInstance().newCache(config);
    // The handler receives the type's repository and the reverse maps that ReverseMapFactory
    // registers for that entity type.
    return getCreator(entityType).newHandler(getRepository(entityType), entityType, ReverseMapFactory.getInstance().getReverseMaps(entityType));
  }

  @Override
  public GatewayCacheConfig createNewCacheConfig(CacheableType entityType) {
    // get the defaults and add the record count
    if (entityType instanceof GatewayEntityType) {
      // Works on a copy so that setting the name and count never changes a shared default such as
      // DEFAULT_CONFIGURATIONS_CONFIG.
      GatewayCacheConfig cacheConfig = new GatewayCacheConfig(getCacheConfig((GatewayEntityType) entityType));
      // The generated UUID suffix gives each new cache a name distinct from the one it replaces.
      // GatewayCacheFactory.newCache deletes the old cache by name, so the two names must differ.
      String newName = cacheConfig.getCacheableType().getCacheBaseName() + "-" + PGUuidStringGenerator.generate();
      cacheConfig.setCacheName(newName);
      cacheConfig.setRecordCount(repoMap.get(entityType) == null ? 0 : repoMap.get(entityType)
          .count(GatewayQueryHelper.buildGetAllQuery()));
      return cacheConfig;
    } else {
      // Every type that is not a GatewayEntityType is treated as a ReverseIndexType; any other
      // CacheableType would fail the cast below.
      GatewayCacheConfig cacheConfig = new GatewayCacheConfig(DEFAULT_CONFIG);
      cacheConfig.setCacheableType(entityType);
      String newName = cacheConfig.getCacheableType().getCacheBaseName() + "-" + PGUuidStringGenerator.generate();
      cacheConfig.setCacheName(newName);
      Map<String, String> q = new HashMap<>();
      q.put("type", ((ReverseIndexType) entityType).name());
      // Counts with the same type filter that loadAllEntities uses, so the count matches the
      // number of entries that will be loaded.
      cacheConfig.setRecordCount(getRepository((ReverseIndexType) entityType) == null ? 0 : getRepository((ReverseIndexType) entityType)
          .count(GatewayQueryHelper.buildKeyValueQuery(q)));
      return cacheConfig;
    }
  }

  /**
   * This method reloads one or more caches by creating new caches and loading all entities into them.
   *
   * @param entityTypes a list of cacheable types.
   */
  public synchronized void reloadCaches(Collection<CacheableType> entityTypes) {
    logger.infoString("Reloading caches " + entityTypes);
    try {
      GatewayCacheFactory factory = GatewayCacheFactory.getInstance();
      for (CacheableType type : entityTypes) {
        GatewayCacheConfig cacheConfig = PersistenceHandlerFactory.getInstance().createNewCacheConfig(type);
        if (cacheConfig != null) {
          logger.infoString("Reloading cache " + type);
          factory.newCache(cacheConfig);
          loadAllEntities(type);
        }
      }
    } finally {
      logger.infoString("Finished reloading caches");
    }
  }

  /**
   * This method determines which creator to use for which GatewayEntityType.
   *
   * @param entityType the cacheable entity type.
   * @return the create BasePersistenceHandler creator.
   */
  private BasePersistenceHandlerCreator getCreator(GatewayEntityType entityType) {
    // Falls back to the BasePersistenceHandler constructor for any entity type without a
    // registered creator.
    return creators.get(entityType) == null ? BasePersistenceHandler::new : creators.get(entityType);
  }

  private static GatewayCacheConfig getCacheConfig(GatewayEntityType cachableType) {
    GatewayCacheManager gatewayCacheManager = (GatewayCacheManager) BeanConfigUtil.getInstance().getBean("gatewayCacheManager");
    if (GatewayEntityType.CONFIGURATIONS == cachableType) {
      return DEFAULT_CONFIGURATIONS_CONFIG;
    }
    // Any exception from the cache manager yields a fresh default config for the type. The failure
    // is logged only at debug level, so it does not show up at higher log levels.
    try {
      return gatewayCacheManager.getConfig(cachableType);
    } catch (Exception e) {
      logger.debugString(() -> "Unable to get configuration for " + cachableType + " " + e.getMessage());
      return new GatewayCacheConfig(cachableType);
    }
  }

  /**
   * Creator of the persistence handler to use for a particular GatewayEntityType.
   *
   * @param <V> the generic typing
   */
  public interface BasePersistenceHandlerCreator<V extends GatewayEntity> {

    /**
     * Creates the persistence handler based upon the repository, entity type and reverse maps.
     *
     * @param repo        the repository
     * @param entityType  the GatewayEntityType
     * @param reverseMaps a collection of reverse maps
     * @return the persistence handler
     */
    PersistenceHandler.GatewayPersistenceHandler newHandler(IGatewayRepository<V> repo, GatewayEntityType entityType, Collection<IReverseMap<V>> reverseMaps);

  }

}
