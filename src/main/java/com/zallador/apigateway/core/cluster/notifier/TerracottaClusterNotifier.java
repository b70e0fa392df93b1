package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterSynchronizer;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * TerracottaClusterNotifier provides methods, such as handleCreateEvent(), to listen to Cache changes, such as put(), in Terracotta cache.
 * The listener is used to replicate updates and create to the other instances.
 */
public class TerracottaClusterNotifier implements ICluster, IEventHandler {

    private static final String CONFIG_CLUSTERUUID_DAT_FILE = "/config/clusteruuid.dat";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(TerracottaClusterNotifier.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * indicates the single-node test mode
     */
    private static boolean NOTIFY_SINGLE_PROPERTY = false;

    private EventListener eventListener;

    private TerracottaCacheCleanup cacheCleanup = null;

    private IClusterSynchronizer clusterSynchronizer;

    /** listeners by type, notified to process the create, update and delete operations */
    private Map<String, IClusterListener> notificationListeners = new HashMap<String, IClusterListener>();

    private IClusterNotifierCache clusterNotifierCache = null;

    private String clusterNodeID;

    public TerracottaClusterNotifier() {
        this(true);
    }

    /**
     * @param subscribe whether the cluster members are subscribed as listeners
     */
    public TerracottaClusterNotifier(boolean subscribe) {

        // Order matters. clusterNodeID must be set before the synchronizer records it, and the
        // cleanup needs clusterNotifierCache.
        eventListener = new EventListener(this);
        clusterNotifierCache = ClusterNotifier.getPgmenCacheManager().getClusterNotifierCache();
        setClusterUUID();
        // Listeners get registerClusterNotifier(this) before the synchronizer and cleanup exist,
        // so notify() must not be reached from that call.
        if (subscribe) {
            // listen to Terracotta cache events and replicate them in listeners, managers etc.
            subscribeAPIs();
        }
        initClusterSynchronizer();
        initCacheCleanup();
        // Resets the static flag, which is shared by all instances, every time a notifier is
        // built.
        indicateTestMode(false);
        // Cache events are received only once the instance is fully set up.
        setClusterNotifierCache(eventListener);
        logger.debugString("TerracottaClusterNotifier-init: " + this);
    }

    private void initClusterSynchronizer() {
        clusterSynchronizer = ClusterNotifier.getNotifierSynchronizer();
        clusterSynchronizer.addClusterUID(clusterNodeID);
    }

    private void initCacheCleanup() {
        cacheCleanup = new TerracottaCacheCleanup(clusterNotifierCache);
    }

    @Override
    public int getNotifyDataCount(final NotifierType type) {
        // For example, type AS gives the key "AS:".
        String allKeys = assembleKeyForAll(type.toString());
        return clusterNotifierCache.getAllKeys(allKeys).size();
    }

    @Override
    public Map<String, IClusterListener> getNotificationListeners() {
        return notificationListeners;
    }

    /**
     * Subscribes the APIs to receive notifications after the the Terracotta Cache.put()
     */
    private void subscribeAPIs() {
        for (IClusterListener clusterListener : ClusterNotifierMembers.getMembers()) {
            subscribe(clusterListener);
        }
    }

    private void subscribe(IClusterListener mgr) {
        String type = mgr.getType().toString();

        subscribeListener(type, mgr);
    }

    private boolean subscribeListener(String type, IClusterListener listener) {
        // Only one listener per type is kept, and a later subscription replaces the earlier one.
        // The result is always true.
        if (notificationListeners.containsKey(type)) {
            logger.warnString("TerracottaClusterNotifier.subscribe(): overwriting exiting notification:");
            logger.warnString(" type: " + type + ", listener: " + notificationListeners.get(type) + " replaced by: "
                    + listener);
        }
        notificationListeners.put(type, listener);
        listener.registerClusterNotifier(this);

        logger.debugString("TerracottaClusterNotifier.subscribe(): type: " + type + ", listener: " + listener);
        return true;
    }

    @Override
    public boolean subscribe(String type, IClusterListener listener) {
        return subscribeListener(type, listener);
    }

    @Override
    public boolean unsubscribe(String type, IClusterListener listener) {
        // Removes the entry for the type whatever listener is passed. The result is always false.
        notificationListeners.remove(type);
        return false;
    }

    /** registers the event listener at the cluster notifier cache */
    protected final void setClusterNotifierCache(final EventListener eventListener) {
        CacheManager cm = ClusterNotifier.getPgmenCacheManager();
        clusterNotifierCache = cm.getClusterNotifierCache();
        clusterNotifierCache.addCacheEventListener(eventListener);
    }

    /** reads the cluster node id from the uuid file, or obtains it from the cache manager and stores it */
    protected final void setClusterUUID() {
        CacheManager cm = ClusterNotifier.getPgmenCacheManager();
        final String instDir = SystemInfo.getISProfileInstallationRoot();
        final Path filePath = Paths.get(instDir + CONFIG_CLUSTERUUID_DAT_FILE);
        // The file content is used as-is, without trimming. An unreadable file keeps this empty
        // default.
        String uuid = "";

        // check the file
        if (Files.exists(filePath)) {
            uuid = readUuidFromFile(filePath, uuid);
        }

        // The id from the cache manager is written back, so later starts reuse it from the file.
        if (uuid == null || uuid.isEmpty()) {
            uuid = cm.getClusterUUID();
            writeUuidToFile(filePath, uuid);
        }

        // The fallback is Object's identity string. It is not persisted, so it differs on each
        // start.
        clusterNodeID = (uuid.length() > 0) ? uuid : super.toString(); // if no uid has been obtained use the super's string
                                                                       // value
    }

    private void writeUuidToFile(final Path filePath, final String uuid) {
        try {
            // Creates the file or truncates an existing one. A failure is only logged, and the id
            // is still used for this run.
            Files.write(filePath, uuid.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warnString("Unable to write to file " + CONFIG_CLUSTERUUID_DAT_FILE + " :" + e.getMessage());
        }
    }

    private String readUuidFromFile(final Path filePath, String puuid) {
        String uuid = puuid;
        try {
            uuid = new String(Files.readAllBytes(filePath), "UTF-8");
        } catch (IOException e) {
            logger.warnString("Unable to read from file " + CONFIG_CLUSTERUUID_DAT_FILE + " :" + e.getMessage());
        }
        return uuid;
    }

    /**
     * getEventListener() returns the EventListener registered at the cluster notifier cache
     * 
     * @return EventListener that forwards the cache events to this notifier
     */
    protected EventListener getEventListener() {
        return eventListener;
    }

    @Override
    public void notifyCreate(NotifyData notifyData) {
        notify(NotifyCacheData.Action.CREATE, notifyData);
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        notify(NotifyCacheData.Action.UPDATE, notifyData);
    }

    @Override
    public void notifyDelete(NotifyData notifyData) {
        notify(NotifyCacheData.Action.DELETE, notifyData);
    }

    @Override
    public void checkAlive(NotifierType notifierType) {
        clusterNotifierCache.getAllKeys(assembleKeyForAll(notifierType.toString())); // used to activate
    }

    /**
     * Mutates the caller's NotifyData by adding the user property and the initiating id before
     * publishing it.
     */
    private void notify(NotifyCacheData.Action action, NotifyData notifyData) {
        // since currentUser is lost in the cluster, the currentUser is stored in the property field
        String currentUser = BaseUtils.getCurrentUser();

        if (StringUtils.isNotEmpty(currentUser)) {
            // The property is set only for a non-empty user, so an older value already in the
            // properties stays.
            notifyData.getProperties().put("is.currentUser", currentUser);
        }

        String type = notifyData.getType();
        // Stale entries of this type are removed before the new one is added. The cleanup is
        // throttled, so most calls return at once.
        cacheCleanup.check(assembleKeyForAll(type)); // check obsolete entries and remove in the cache
        notifyData.setInititiatingClusterId(clusterNodeID);
        String key = assembleKey(type, notifyData.getId());
        NotifyCacheData cacheData = new NotifyCacheData(action, notifyData);

        log("notify cache data with key \"" + key + "\": |" + cacheData + "|");

        // Runs before the put, because handlers that the put triggers call accomplish() for the
        // same data.
        clusterSynchronizer.initiate(cacheData);

        putCacheData(key, cacheData);
    }

    private String assembleKey(String type, String id) {
        // For example, type AS and id 42 give "AS:42". A ':' inside the type or id is not escaped.
        return type + ":" + id;
    }

    private String assembleKeyForAll(String type) {
        return assembleKey(type, "");
    }

    /**
     * Puts the cacheData into the cluster notifier cache
     * 
     * @param key eg AS:id
     * @param cacheData cacheData
     */
    protected void putCacheData(String key, NotifyCacheData cacheData) {
        clusterNotifierCache.putNotifyData(key, cacheData);
    }

    @Override
    public NotifyData getNotifyData(NotifierType type, final String id) {
        String key = assembleKey(type.toString(), id);
        Object cacheData = clusterNotifierCache.getNotifyData(key);
        // An absent key or a value of another type yields null.
        if (cacheData instanceof NotifyCacheData) {
            return ((NotifyCacheData) cacheData).getNotifyData();
        }
        return null;
    }

    @Override
    public void handleCreateEvent(NotifyData notifyData) {
        // The receiving node's id is recorded on the data before the listener sees it.
        indicateCurrentClusterId(notifyData);

        IClusterListener listener = notificationListeners.get(notifyData.getType());

        // isToNotify runs twice, here and in the check below. For a type with no listener it
        // already throws here.
        log("handleCreateEvent(): notify: " + isToNotify(listener, notifyData) + ", data: " + notifyData);

        if (isToNotify(listener, notifyData)) {
            listener.notifyCreate(notifyData);
            // Reached only after the listener returns normally. If the listener throws, accomplish
            // is skipped.
            clusterSynchronizer.accomplish(notifyData);
        }
    }

    @Override
    public void handleUpdateEvent(NotifyData notifyData) {
        indicateCurrentClusterId(notifyData);

        // access the listener
        IClusterListener listener = notificationListeners.get(notifyData.getType());

        log("handleUpdateEvent(): notify: " + isToNotify(listener, notifyData));

        if (isToNotify(listener, notifyData)) {
            listener.notifyUpdate(notifyData);
            clusterSynchronizer.accomplish(notifyData);
        }
    }

    @Override
    public void handleDeleteEvent(NotifyData notifyData) {
        indicateCurrentClusterId(notifyData);

        // access the listener
        IClusterListener listener = notificationListeners.get(notifyData.getType());

        log("handleDeleteEvent(): notify: " + isToNotify(listener, notifyData));

        if (isToNotify(listener, notifyData)) {
            listener.notifyDelete(notifyData);
            clusterSynchronizer.accomplish(notifyData);
        }
    }

    private boolean isToNotify(IClusterListener listener, NotifyData notifyData) {
        log("isToNotify: listener: " + listener + ", NOTIFYDATA: " + notifyData);
        if (listener == null) {
            throw new IllegalArgumentException("No listener specified for " + notifyData.getType());
        }
        // The initiating instance is skipped unless its listener asks to be notified as initiator.
        // All other nodes are always notified.
        return !notifyData.isInitiatingInstance() || listener.isNotifyInitiator();
    }

    private void indicateCurrentClusterId(NotifyData notifyData) {
        notifyData.setCurrentClusterId(clusterNodeID);
    }

    private void log(String txt) {
        logger.traceString("TerracottaClusterNotifier." + txt);
    }

    /**
     * Static, so the flag applies to every notifier in the JVM.
     */
    private static void indicateTestMode(boolean testMode) {
        NOTIFY_SINGLE_PROPERTY = testMode;
    }

    /**
     * Checks if it is in the single node test mode
     * 
     * @return true if its in the single-node test mode
     */
    public static boolean isNotifySingle() {
        return NOTIFY_SINGLE_PROPERTY;
    }

    @Override
    public final String toString() {
        return "[TerracottaClusterNotifier: notifierCache: " + clusterNotifierCache + ", clusterNodeID: " + clusterNodeID
                + "]\n subscribers: " + notificationListeners.keySet();
    }
}
