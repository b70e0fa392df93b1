/*
 * Turns Ehcache entry events into create, update and delete calls on one IEventHandler. Put and
 * update events both go through putEvent, which reads the NotifyCacheData value and restores the
 * initiating user on the current thread. It then calls the handler methods that match the action
 * flags. Eviction, expiry, removal and remove-all events are only written to the trace log, so
 * they never reach the handler.
 */
package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EventListener implements CacheEventListener {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(EventListener.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    // the handler the cache events are forwarded to
    private IEventHandler eventHandler;

    public EventListener(IEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Put and update events are handled the same way, so the action flags inside the value pick
     * the handler method, not the kind of cache event.
     */
    @Override
    public void notifyElementPut(Ehcache cache, Element cacheElement) throws CacheException {
        log("notifyElementPut: cacheElement: " + cacheElement);
        putEvent(cacheElement);
    }

    @Override
    public void notifyElementUpdated(Ehcache cache, Element cacheElement) throws CacheException {
        log("notifyElementUpdated: " + cache + ", element: " + cacheElement);
        putEvent(cacheElement);
    }

    /**
     * Values that are not NotifyCacheData are ignored. The three flags are tested in separate ifs,
     * so a value with several flags set runs create, then update, then delete, in that order.
     */
    private void putEvent(Element cacheElement) throws CacheException {
        Object obj = cacheElement.getObjectValue();
        if (obj instanceof NotifyCacheData) {
            NotifyCacheData cacheData = (NotifyCacheData) obj;

            NotifyData notifyData = cacheData.getNotifyData();

            // since currentUser is lost in the cluster, the currentUser stored in the property field
            // is retrieved now so that it can be used during the create, update and delete handling
            // on the receiving node
            String currentUser = (String) notifyData.getProperties().get("is.currentUser");
            // Set before any handler runs, so handlers on this node act as the user stored by the
            // initiating node under is.currentUser. The thread keeps this user after the method
            // returns.
            BaseUtils.setCurrentUser(currentUser);

            // trigger handling event in the APIs
            log("putEvent: " + cacheData.getAction());
            if (cacheData.isCreate()) {
                eventHandler.handleCreateEvent(notifyData);
            }
            if (cacheData.isUpdate()) {
                eventHandler.handleUpdateEvent(notifyData);
            }
            if (cacheData.isDelete()) {
                eventHandler.handleDeleteEvent(notifyData);
            }
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public void notifyElementEvicted(Ehcache cache, Element cacheElement) {
        log("notifyElementEvicted: " + cache + ", element: " + cacheElement);
    }

    @Override
    public void notifyElementExpired(Ehcache cache, Element cacheElement) {
        log("notifyElementExpired: " + cache + ", element: " + cacheElement);
    }

    /**
     * Removals are only logged. The immediate remove after each put in TerracottaCacheManager
     * therefore never triggers a delete.
     */
    @Override
    public void notifyElementRemoved(Ehcache cache, Element cacheElement) throws CacheException {
        log("notifyElementRemoved: " + (cacheElement != null ? cacheElement.getObjectKey() : "null"));
    }

    @Override
    public void notifyRemoveAll(Ehcache cache) {
        log("notifyRemoveAll: " + cache);
    }

    /**
     * The result of super.clone() is discarded. The returned listener is a new instance that
     * shares the same eventHandler.
     */
    @Override
    public EventListener clone() {
        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
            logger.errorStackTrace("", e);
        }
        return new EventListener(eventHandler);
    }

    private void log(String txt) {
        logger.traceString("EventListener." + txt);
    }
}
