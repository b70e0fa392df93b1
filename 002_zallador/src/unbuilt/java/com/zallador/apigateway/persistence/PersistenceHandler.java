package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collection;
import java.util.List;

/**
 * Maps keys of type K to entities of type V, with an optional hook run on each loaded entity.
 */
public interface PersistenceHandler<K, V> {
    /**
     * Retrieve a collection of entity ids
     */
    Collection<K> keys();

    /**
     * Return a gateway entity
     * @param k
     */
    V getEntity(K k);

    /**
     * Retrieve the entity initializer.
     * This initializer is invoked for every item retrieved from disk before it is returned.
     * This is to allow further injection of transient fields.
     * If there is no need to inject any fields then any implementor can simply return null in the getInitializer method.
     * @return the entity initializer
     */
    EntityInitializer<V> getInitializer();

    /**
     * Assigns an initializer
     * @param initializer
     */
    void setInitializer(EntityInitializer<V> initializer);

    /**
     * Handler for single entities that can be loaded into and unloaded from the cache as well as
     * saved and deleted.
     */
    public interface GatewayPersistenceHandler<K, V> extends PersistenceHandler<K, V> {

        /**
         * Load the entity from disk and add it to the cache
         * @param keys
         */
        V load(K keys);

        /**
         * Unload the specified entity from the cache
         * @param keys
         */
        void unload(K keys);

        /**
         * Save gateway entity to persistence.
         * @param key
         * @param value
         */
        V saveEntity(K key, V value);

        /**
         * Delete gateway entity from persistence.
         * @param key
         */
        void deleteEntity(K key);
        
        /**
         * Returns list of all the entities matching the query
         * @param gatewayquery
         */
        List<V> getAllByQuery(GatewayQuery.RootQuery<V> gatewayquery);
    }

    /**
     * Handler for groups of ids. Group ids are Strings in addKeys, loadKeys and unloadId, but of
     * type K in deleteId.
     */
    public interface MultiGatewayPersistenceHandler<K, V> extends PersistenceHandler<K, V> {

        /**
         * Attribute keys to the specified group id.
         * @param groupId
         * @param keys
         */
        void addKeys(String groupId, Collection<String> keys);

        /**
         * Retrieve ids for the specified key
         * @param key
         */
        Collection<String> getIds(K key);

        /**
         * Delete key with the specified group id
         * @param groupId
         * @param keys
         */
        void deleteId(K groupId, Collection<K> keys);

        /**
         * Load keys for the specified group id.
         * @param groupId
         * @param keys
         */
        void loadKeys(String groupId, Collection<String> keys);

        /**
         * Unload keys for the specified group id.
         * @param groupId
         * @param keys
         */
        void unloadId(String groupId, Collection<String> keys);

        /**
         * Gives the handler the repository holding its ReverseMapEntry records.
         */
        void setRepository(IGatewayRepository<ReverseMapEntry> repository);
    }

    public interface EntityInitializer<V> {
        /**
         * Initialize the entity before it is passed back to the user.
         * @param value
         */
        void initialize(V value);
    }
}
