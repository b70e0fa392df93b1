/*
 * Declares a keyed store for entities of type V under keys of type K, with bulk reads and deletes
 * driven by GatewayQuery.RootQuery and a settable EntityInitializer callback. One sub-interface
 * adds explicit load, unload and a global flag on delete. The other keeps a two-way mapping
 * between string ids and collections of string keys, and takes an IGatewayRepository of
 * ReverseMapEntry through setRepository.
 */
package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collection;
import java.util.List;

public interface PersistenceHandler<K, V> {
  Collection<K> keys();
  V getEntity(K key);
  V saveEntity(K key, V value);
  V deleteEntity(K key);

  EntityInitializer<V> getInitializer();

  void setInitializer(EntityInitializer<V> initializer);

  List<V> getAllByQuery(GatewayQuery.RootQuery<V> query);

  void deleteByQuery(GatewayQuery.RootQuery<Void> query);
  /*
   * Returns 0 unless an implementation overrides it.
   */
  default int count(GatewayQuery.RootQuery<Integer> query) {
    return 0;
  }

  /**
   * Single-method callback that receives an entity; a handler stores it through setInitializer and
   * returns it from getInitializer.
   */
  interface EntityInitializer<V> {
    void initialize(V entity);
  }

  interface GatewayPersistenceHandler<K, V> extends PersistenceHandler<K, V> {
    V load(K key);
    void unload(K key);
    Collection<V> values();

    V deleteEntity(K key, boolean global);
  }

  /**
   * getIds looks up by K key and getKeys by String id, so this mapping can be read from both
   * sides; addKeys has an overload that also takes a DistributedValue.Node.
   */
  interface MultiGatewayPersistenceHandler<K, V> extends PersistenceHandler<K, V> {
    void addKeys(String id, Collection<String> keys);
    void addKeys(String id, Collection<String> keys, GatewayEntity.DistributedValue.Node node);

    void addToIds(String key, String id);
    Collection<String> getIds(K key);
    Collection<String> getKeys(String id);
    void deleteId(K key, Collection<K> idList);

    void loadKeys(String id, Collection<String> keys);
    void unloadId(String id, Collection<String> keys);
    void setRepository(IGatewayRepository<ReverseMapEntry> repository);
  }
}
