/*
 * Routes gateway entity reads, writes and deletes for one entity type through a data warp shared
 * across data centres, while queries, load and unload go to the handler that the
 * "persistenceHandlerFactory" bean returns for the same type. The constructor builds a gateway
 * warp and a local warp, links them, and keeps a port config that every warp call uses to look up
 * its port. When the warp has no port, getEntity, saveEntity and deleteEntity return null and do
 * nothing else. For MATERIALIZED_TOKEN only, each delete sends a cluster delete notification, and
 * notifyDelete on other nodes unloads that key.
 */
package com.zallador.apigateway.core.persistence.handlers.cluster;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.GatewayDataWarpPort;
import com.zallador.pg.ports.GatewayPortConfig;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.warps.GatewayDataWarp;
import com.zallador.pg.warps.local.LocalDataWarp;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A component that clusters the persistence handlers across the data centres.
 * <p>
 * This is implementation, leverages the underlying persistence handler for the lookups/updates involving data
 * corresponding to this data centre and uses a {@link GatewayDataWarp} for all the lookups that needs to be directed
 * to any of the replicas (backup data centres) when the primary data centre is not available.
 * 
 */
public class ClusterPersistenceHandler<K, V extends GatewayEntity> extends AbstractNotificationSender
        implements PersistenceHandler.GatewayPersistenceHandler<K, V> {

    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ClusterPersistenceHandler.class,
                    ILoggerProvider.LoggingFacility.DATASPACE);
    private final static ILogger LOGGER = LOG_RES.logger();

    /**
     * Fixed for the handler's lifetime; it picks the warp port and decides whether cluster
     * notifications are sent or acted on.
     */
    private final GatewayEntityType entityType;
    /**
     * Shared-warp side, reached through getPort(config) on each read, write and delete.
     */
    private GatewayDataWarp warp;
    /**
     * Local side that wraps the underlying persistence handler under this node's name.
     */
    private LocalDataWarp localWarp;
    private GatewayPortConfig config;

    public ClusterPersistenceHandler(final String nodeName,
            final Function<CacheableType, GatewayCache<String, ?>> cacheSupplier, final DataSpace dataspace,
            final GatewayEntityType entityType, final Class<V> entityClass,
            final PersistenceHandler<String, Object> persistenceHandler) {

        super(NotifierType.CLUSTER_PERSISTENCE_MANAGER);
        this.entityType = entityType;
        // The warp takes its initial lease from the dataspace config; setLease can change it
        // later.
        this.warp = new GatewayDataWarp(cacheSupplier, dataspace, this.entityType,
                dataspace.getConfig().getLeaseTerm(), PassmanStore.unMaskedStore.getWriter());
        this.localWarp = new LocalDataWarp(new LocalPortConfig(entityType, entityClass), nodeName, persistenceHandler,
                dataspace.getConfig().getLeaseTerm());
        // Runs after both warps are built, because it hands the local warp to the gateway warp as
        // a receiver.
        this.warp.registerReceiver(null, this.localWarp);
        // Built once here and passed on every getPort call, so all operations resolve the same
        // port for this type and entity class.
        this.config = new GatewayPortConfig(entityType, entityClass);

        // Subscription needs a notifier that already exists when the handler is built; without
        // one, this handler never receives delete notifications.
        if (ClusterNotifier.getNotifier() != null) {
            // We need to subscribe only for materialized_token as it is shared across all the DCs in the ring
            if (this.entityType == GatewayEntityType.MATERIALIZED_TOKEN) {
                ClusterNotifier.getNotifier().subscribe(NotifierType.CLUSTER_PERSISTENCE_MANAGER.toString(), this);
            }
        }
    }

    /**
     * Set the given lease time for both client and server for this entity type port.
     * 
     * @param lease the lease time to set
     */
    public void setLease(final long lease) {
        LOGGER.traceString(() -> "Setting the client and server lease time as " + lease);
        // Sets the local and gateway warps to the same lease, keeping client and server terms
        // equal for this port.
        this.localWarp.setLease(lease);
        this.warp.setLease(lease);
    }

    public Collection<K> keys() {
        // Keys are not listed through the warp, so callers always get an empty collection.
        return Collections.emptyList();
    }

    @Override
    public V getEntity(final K key) {
        LOGGER.traceString(() -> "Reading gateway entity (" + this.entityType + ") with key " + key + " from cache");
        GatewayDataWarpPort port = this.warp.getPort(this.config);
        // The key must be a String, because the port is read by String key; any other key type
        // fails the cast.
        return port == null ? null : (V) port.read((String) key);
    }

    @Override
    public PersistenceHandler.EntityInitializer<V> getInitializer() {
        return null;
    }

    public void setInitializer(final PersistenceHandler.EntityInitializer<V> initializer) {
    }

    @Override
    public List<V> getAllByQuery(final GatewayQuery.RootQuery<V> rootQuery) {

        // The bean is looked up on every call rather than cached, so queries use whatever handler
        // the bean currently returns for this entity type.
        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
        return factory.getPersistenceHandler(this.entityType).getAllByQuery(rootQuery);
    }

    public void deleteByQuery(final GatewayQuery.RootQuery<Void> rootQuery) {

        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
        // Matches are found through the underlying handler but deleted one at a time through
        // deleteEntity, so they go through the warp and send notifications; for example, three
        // matching tokens give three warp deletes and three notifications.
        final List<V> values = factory.getPersistenceHandler(this.entityType).getAllByQuery(rootQuery);

        // A null or empty result means nothing matched, so no delete is attempted.
        if (values == null || values.isEmpty())
            return;
        for (V value : values) {
            this.deleteEntity((K) value.getEntityId());
        }
    }

    @Override
    public V load(final K key) {

        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
        return (V) factory.getPersistenceHandler(this.entityType).load(key);
    }

    @Override
    public void unload(final K key) {

        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
        factory.getPersistenceHandler(this.entityType).unload(key);
    }

    @Override
    public V saveEntity(final K key, final V entity) {
        LOGGER.traceString(() -> "Persisting gateway entity (" + this.entityType + ") with key " + key
                + " to the cache and all other DCs in the ring.");
        GatewayDataWarpPort port = this.warp.getPort(this.config);
        // Writes through the warp port and returns whatever the port returns for the write, or
        // null when this type has no port.
        return port == null ? null : (V) port.write((String) key, entity);
    }

    @Override
    public V deleteEntity(final K key) {
        LOGGER.traceString(() -> "Deleting gateway entity (" + this.entityType + ") with key " + key
                + " from the cache and all other DCs in the ring.");
        GatewayDataWarpPort port = this.warp.getPort(this.config);
        // With no port, nothing is deleted and no notification is sent.
        if (port == null)
            return null;

        final V v =  (V) port.delete((String) key);

        // Only materialized_token is shared across all the DCs in the ring, so only its deletion is notified
        if (this.entityType != GatewayEntityType.MATERIALIZED_TOKEN) {
            return v;
        }

        // Notify the subscribers when an MT entry is deleted.
        final NotifyData notifyData = new NotifyData(NotifierType.CLUSTER_PERSISTENCE_MANAGER, (String) key);
        // notifyDelete reads the type back from this "EntityType" key, so both places must use the
        // same name.
        notifyData.setProperty("EntityType", this.entityType);
        this.sendDeleteNotification(notifyData);
        return v;
    }

    @Override
    public V deleteEntity(final K key, boolean graceful) {
        // The graceful flag is ignored, so a graceful delete does the same thing as a plain
        // delete.
        return deleteEntity(key);
    }

    @Override
    public Collection<V> values() {
        // Values are not listed through the warp, so this is always empty.
        return Collections.emptyList();
    }


    /* Internal notifier callback methods */

    @Override
    public void notifyCreate(final NotifyData notifyData) {
    }

    @Override
    public void notifyUpdate(final NotifyData notifyData) {
    }

    /**
     * Unloads the materialized token entry named in the delete notification.
     *
     * @param notifyData The notify meta data.
     */
    @Override
    public void notifyDelete(NotifyData notifyData) {
        // Null data and a blank id are both dropped before any lookup.
        if (notifyData == null) {
            return;
        }
        if (CollectionUtils.isBlank(notifyData.getId())) {
            return;
        }

        // A notification without the "EntityType" property is ignored, as is one for any type
        // other than MATERIALIZED_TOKEN.
        final GatewayEntityType entityType = (GatewayEntityType)notifyData.getProperty("EntityType");

        if (entityType != null) {
            if (entityType == GatewayEntityType.MATERIALIZED_TOKEN) {
                // Uses unload rather than deleteEntity, so handling a notification does not make
                // this handler send another delete notification.
                unload((K) notifyData.getId());
            }
        }
    }
}
