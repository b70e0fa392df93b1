package com.zallador.apigateway.core.persistence.handlers.base;

import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Generic Reverse Map.
 *
 * @param <V> the generic type of the value entities
 */
public class ReverseMap<V> implements IReverseMap<V> {

  /**
   * Package-private, so subclasses in this package read the index type directly.
   */
  ReverseIndexType indexType;

  boolean transitive;

  /**
   * select a specific value of the record to index on.
   */
  protected Mapper<V> mapper;

  /**
   * Instantiates a new Reverse Index. This index is not transitive.
   *
   * @param indexType index type
   * @param mapper    a mapper to choose the property from the V for the key
   */
  public ReverseMap(ReverseIndexType indexType, Mapper<V> mapper) {
    this(indexType, mapper, false);
  }

  /**
   * Instantiates a new Reverse Index.
   *
   * @param indexType  index type
   * @param mapper     a mapper to choose the property from the V for the key
   * @param transitive if true use previous keys in index function, if false calculate them from the previous value
   */
  public ReverseMap(ReverseIndexType indexType, Mapper<V> mapper, boolean transitive) {
    this.indexType = indexType;
    this.mapper = mapper;
    this.transitive = transitive;
  }

  /**
   * This method abstracts which persistence handler factory to use based upon whether the index
   * is a cluster or a local one.
   *
   * @return either the cluster or local persistence handler factory.
   */
  protected IPersistenceHandlerFactory getPersistenceHandlerFactory() {
    // The choice is made on every call, so a change in cluster indices takes effect on the next
    // operation.
    if (ActiveRingHeader.getClusterIndices().contains(indexType)) {
      return ClusterPersistenceHandlerFactory.getInstance();
    } else {
      return PersistenceHandlerFactory.getInstance();
    }
  }

  /**
   * Index method to update the keys in the map for a new or existing value.
   * 
   * @param id           id for the value
   * @param previousValue   to include for the value, may be null
   * @param newValue        the value itself
   */
  @Override
  public void index(String id, V previousValue, V newValue) {
    if (previousValue == null && newValue == null) {
      return;
    }
    // Creates go to addKeys and deletes go to deleteId with the keys computed from the record
    // being removed.
    if (previousValue == null) {
      // New entry
      getPersistenceHandlerFactory().getPersistenceHandler(indexType).addKeys(id, mapper.index(newValue));
    } else if (newValue == null) {
      // Delete
      getPersistenceHandlerFactory().getPersistenceHandler(indexType).deleteId(id, mapper.index(previousValue));
    } else {
      // Existing entry, remove old keys if necessary, add new keys where different and populate map
      // There is a special case in which an child entity links to multiple parents all using the same key. This
      // is why we need to be able to calculate previous keys from the id.
      Collection<String> newKeys = new HashSet<>(mapper.index(newValue));
      // Transitive maps take the keys stored for the id from the handler instead of recomputing
      // them from previousValue.
      Collection<String> currentKeys = transitive ?
          getPersistenceHandlerFactory().getPersistenceHandler(indexType).getKeys(id) :
          new HashSet<>(mapper.index(previousValue));
      Collection<String> addedKeys = new HashSet<>(newKeys);
      // The difference is computed both ways. For example, current {a, b} and new {b, c} give
      // added {c} and removed {a}, while b is left untouched.
      addedKeys.removeAll(currentKeys);
      currentKeys.removeAll(newKeys);
      // Null keys are dropped only after the difference, so a mapper yielding null never reaches
      // the handler.
      addedKeys = addedKeys.stream().filter(Objects::nonNull).collect(Collectors.toSet());
      currentKeys = currentKeys.stream().filter(Objects::nonNull).collect(Collectors.toSet());
      // New keys are added before stale ones are deleted.
      getPersistenceHandlerFactory().getPersistenceHandler(indexType).addKeys(id, addedKeys);
      getPersistenceHandlerFactory().getPersistenceHandler(indexType).deleteId(id, currentKeys);
    }
  }

  @Override
  public Collection<String> get(String index) {
    if (index == null) {
      return Collections.emptyList();
    }
    return getPersistenceHandlerFactory().getPersistenceHandler(indexType).getIds(index);
  }

  @Override
  public void removeFromIndex(String id, V entry) {
    if (entry == null) {
      return;
    }
    Collection<String> keys = mapper.index(entry);
    if (CollectionUtils.eitherNullOrEmpty(keys)) {
      return;
    }
    // Unload and load are used here, not the deleteId and addKeys calls that index makes.
    getPersistenceHandlerFactory().getPersistenceHandler(indexType).unloadId(id, keys);
  }

  @Override
  public void addToIndex(String id, V entry) {
    if (id == null || entry == null) {
      return;
    }
    Collection<String> keys = mapper.index(entry);
    if (CollectionUtils.eitherNullOrEmpty(keys)) {
      return;
    }
    getPersistenceHandlerFactory().getPersistenceHandler(indexType).loadKeys(id, keys);

  }

  public void initialize() {
    // this is the default behaviour. Implemntations can decide to implement this specifically.
  }

  public java.util.Collection<ReverseMapEntry> getReverseMapEntries(String id, V value) {

    Collection<String> keys = mapper.index(value);
    if (CollectionUtils.eitherNullOrEmpty(keys)) {
      return Collections.emptyList();
    }
    // One entry is built per key, with a fresh UUID id, the record id as value and this index
    // type. For example, keys {a, b} for id "x" give a→x and b→x.
    return keys.stream().map(key -> {
      ReverseMapEntry reverseMapEntry = new ReverseMapEntry();
      reverseMapEntry.setKey(key);
      reverseMapEntry.setValue(id);
      reverseMapEntry.setType(indexType);
      reverseMapEntry.setId(PGUuidStringGenerator.generate());
      return reverseMapEntry;
    }).collect(java.util.stream.Collectors.toList());

  }

  @Override
  public Collection<String> keys() {
    return getPersistenceHandlerFactory().getPersistenceHandler(indexType).keys();
  }

}
