package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Implementation for special case One to One Reverse Map. In this case there is a one to one mapping between 
 * a key from the index and the id of the record in the cache and this map caches this link.
 *
 * @param <V> type of the records in the cache
 */
public class OneToOneReverseMap<V> extends ReverseMap<V> {

  /**
   * Maps an index key to the one record id it points to. It is filled lazily by get and by index
   * updates.
   */
  private Map<String, String> entries = new ConcurrentHashMap<>();

  private GatewayCache.Reader<String, V> cacheMissReader;

  private Function<V, String> idOf;

  /**
   * Constructor.
   *
   * @param indexType       type for debugging purposes
   * @param mapper          a mapper to choose the property from the V for the key
   * @param cacheMissReader cache reader to read the record from the cache dynamically when not already 
   *                        loaded in the index map
   * @param idOf            extractor to easily extract the id from v
   */
  public OneToOneReverseMap(ReverseIndexType indexType, Mapper<V> mapper, GatewayCache.Reader<String, V> cacheMissReader,
                            Function<V, String> idOf) {
    super(indexType, mapper);
    this.cacheMissReader = cacheMissReader;
    this.idOf = idOf;
  }

  @Override
  public Collection<String> get(String key) {
    if (key == null) {
      return Collections.emptyList();
    }
    // On a miss, the record is read through the cache by key and its id is remembered. If nothing
    // is found, nothing is stored, so the next lookup asks the reader again.
    if (entries.get(key) == null) {
      V entry = cacheMissReader.read(key);
      if (entry != null) {
        entries.put(key, idOf.apply(entry));
      }
    }
    String cachedId = entries.get(key);
    if (cachedId != null) {
      return Collections.singletonList(cachedId);
    }
    return Collections.emptyList();

  }

  @Override
  public void index(String id, V oldValue, V newValue) {
    if (oldValue == null && newValue == null) {
      return;
    }
    if (oldValue != null && newValue == null) {
      Collection<String> keysForExistingEntry = mapper.index(oldValue);
      if (keysForExistingEntry != null && !keysForExistingEntry.isEmpty()) {
        // Only the first key from the mapper is used, because this map holds at most one key per
        // record.
        entries.remove(keysForExistingEntry.iterator().next());
      }
      return;
    }
    Collection<String> newKeys = mapper.index(newValue);
    if (oldValue != null) {
      Collection<String> oldKeys = mapper.index(oldValue);
      if (!CollectionUtils.eitherNullOrEmpty(oldKeys) && (CollectionUtils.eitherNullOrEmpty(newKeys)
          || !oldKeys.iterator().next().equals(newKeys.iterator().next()))) {
        // The record's key changed, so its link under the old key is dropped.
        entries.remove(oldKeys.iterator().next(), id);
      }
    }
    if (newKeys != null && !newKeys.isEmpty()) {
      // Entries for creates and updates are keyed by the first new key and point to the given id.
      entries.put(newKeys.iterator().next(), id);
    }

  }

  @Override
  public void removeFromIndex(String id, V oldValue) {
    if (oldValue == null) {
      return;
    }
    Collection<String> keys = mapper.index(oldValue);
    if (CollectionUtils.eitherNullOrEmpty(keys)) {
      return;
    }
    entries.remove(keys.iterator().next());
  }

  @Override
  public void addToIndex(String id, V value) {
    if (id == null || value == null) {
      return;
    }
    Collection<String> keys = mapper.index(value);
    if (CollectionUtils.eitherNullOrEmpty(keys)) {
      return;
    }
    entries.put(keys.iterator().next(), id);
  }

  @Override
  public void initialize() {
    // no specific operation at the moment
  }

  /**
   * This map yields no reverse-map entries to persist; its links live only in memory here.
   */
  @Override
  public java.util.Collection<ReverseMapEntry> getReverseMapEntries(String id, V value) {
    return Collections.emptyList();
  }

  @Override
  public Collection<String> keys() {
    // No keys are reported, because the in-memory entries are filled on demand.
    return Collections.emptyList();
  }


}
