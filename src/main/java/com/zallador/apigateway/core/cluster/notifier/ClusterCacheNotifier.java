package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterSynchronizer;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;
import com.zallador.pg.utils.BaseUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for propagation of the
 * changes occurred for the resources surfaced through REST API services
 * to other node instances (members) of the cluster.
 * The propagation is done using shared cache mechanism.<br>
 * The class instance is registered as a listener sensitive
 * to all cache events (create, update, delete) for the type resources
 * being propagated: once a gateway instance becomes aware of the resource
 * changes occurred in some other Node,
 * it provides a notification 
 * to a module associated with the resource.
 * When updating the resources themselves, the provided by the module implementation 
 * of {@link IClusterListener} is used. <br><br>
 * The manager is bound to {@link CacheManager} cache updating and monitoring (see
 * {@link ClusterNotifier#getPgmenCacheManager()}).
 */
public class ClusterCacheNotifier implements ICluster, IEventHandler {
	/**
	 * Resolved against the IS profile installation root, so the node id stays the same across
	 * restarts of this installation.
	 */
	private static final String CONFIG_CLUSTERUUID_DAT_FILE = "/config/clusteruuid.dat";
	/**
	 * The whole content must match: it starts with a letter or digit, followed by one or more
	 * letters, digits, ':' or '-'. So at least two characters, and a trailing newline in the file
	 * makes it fail.
	 */
	private static final Pattern uuidPattern = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9:-]+");

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusterCacheNotifier.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * specifies form of cache notification, as reported by {@link #isNotifySingle()};
	 * reset to false on construction.
	 */
	private static boolean NOTIFY_SINGLE_PROPERTY = false;
	
	/**
	 * Single thread: cluster events are handed to listeners one at a time, in the order the
	 * handlers submit them.
	 */
	private ExecutorService executor; 
	private ClusterCacheCleanup cacheCleanup = null;
	private IClusterSynchronizer clusterSynchronizer;

	/**
	 * the listeners to notify of the cache events with keys related to the resource.
	 * In order to provide the notification the key must correspond to the resource type
	 * {@link NotifierType}.toString(); the value is the class instance notified of the event
	 */
	private Map<String, IClusterListener> notificationListeners;
	private IClusterNotifierCache clusterNotifierCache = null;
	private String clusterNodeID;
	
	private boolean subscribe;
	
	/**
	 * Subscribes all predefined listeners; events are then dispatched asynchronously without
	 * waiting.
	 */
	public ClusterCacheNotifier() {
		this(true);
	}

	/**
	 * With subscribe false no predefined listeners are registered, and every handler waits for its
	 * listener to finish before returning.
	 */
	public ClusterCacheNotifier(boolean subscribe) {
		notificationListeners = new HashMap<>();
		this.subscribe = subscribe;
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		// Order matters: the cache must be set before cleanup is built from it, and the UUID must
		// be set before it is registered with the synchronizer.
		clusterNotifierCache = ClusterNotifier.getPgmenCacheManager().getClusterNotifierCache();
		setClusterUUID();
		if(subscribe) {
			subscribeAPIs();
		}

		initClusterSynchronizer();
		initCacheCleanup();
		// The flag is static, so each new instance resets it to false for all instances.
		indicateTestMode(false);
		// Cache events are received only once the instance is fully set up.
		setClusterNotifierCache(this);
		
		logger.debugString("ClusterCacheNotifier-init: " + this);
	}

	private void initClusterSynchronizer() {
		clusterSynchronizer = ClusterNotifier.getNotifierSynchronizer();
		this.clusterSynchronizer.addClusterUID(this.clusterNodeID);
	}

	private void initCacheCleanup() {
		cacheCleanup = new ClusterCacheCleanup(this.clusterNotifierCache);
	}
	
	@Override
	public int getNotifyDataCount(NotifierType type) {
		// Empty id gives the type-wide key, e.g. type "X" gives "X:".
		String allKeys = assembleKeyForAll(type.toString());
		return this.clusterNotifierCache.getAllKeys(allKeys).size();
	}
	
	@Override
	public Map<String, IClusterListener> getNotificationListeners() {
		// Returns the internal map itself; changes made through it change which listener receives
		// events.
		return this.notificationListeners;
	}

	/**
	 * associate the predefined implementation of {@link IClusterListener} to the resource
	 */
	private void subscribeAPIs() {
		Collection<IClusterListener> allClusterInstances = ClusterNotifierMembers.getMembers();
		for (IClusterListener clusterListener : allClusterInstances) {
			subscribe(clusterListener);
		}
	}

	/**
	 * associate {@link IClusterListener} to the resource
	 *
	 * @param mgr
	 */
	private void subscribe(IClusterListener mgr) {
		// Keyed by the listener's own type string, so the order of getMembers decides which
		// listener wins for a shared type.
		subscribeListener(mgr.getType().toString(), mgr);
	}

	/**
	 * set the listener corresponding to the resource type
	 *
	 * @param type the resource type corresponding to 
	 * the {@link NotifierType} enumeration
	 * @param listener association listener
	 * @return always true
	 */
	private boolean subscribeListener(String type, IClusterListener listener) {
		// Only one listener per type: a later registration replaces the earlier one, with only a
		// warning.
		if(this.notificationListeners.containsKey(type)) {
			logger.warnString("ClusterCacheNotifier.subscribe(): overwriting exiting notification:");
			logger.warnString(" type: " + type + ", listener: " + this.notificationListeners.get(type) + " replaced by: " + listener);
		}
		
		this.notificationListeners.put(type, listener);
		// The listener gets this notifier only after it is in the map.
		listener.registerClusterNotifier(this);

		logger.debugString("ClusterCacheNotifier.subscribe(): type: " + type + ", listener: " + listener);
		return true;
	}
	
	/**
	 * associate the provided {@link IClusterListener} with
	 * the given notification event type
	 *
	 * @param type     string, corresponding to {@link NotifierType} enumeration
	 * @param listener #see {@link IClusterListener}
	 */
	@Override
	public boolean subscribe(String type, IClusterListener listener) {
		return subscribeListener(type, listener);
	}

	/**
	 * unassociate the provided {@link IClusterListener} with
	 * the given notification event type
	 *
	 * @param type
	 * @return false
	 */
	@Override
	public boolean unsubscribe(String type, IClusterListener listener) {
		// Removes whatever is registered for the type, whichever listener is passed, and always
		// returns false.
		this.notificationListeners.remove(type);
		return false;
	}

	/**
	 * specify the cache event listener, see also
	 * {@link IClusterNotifierCache#addCacheEventListener(IEventHandler)}.
	 * 
	 * @param eventHandler event handler
	 * 
	 */
	private final void setClusterNotifierCache(IEventHandler eventHandler) {
		CacheManager cm = ClusterNotifier.getPgmenCacheManager();
		// Also registers this instance for every cache event.
		clusterNotifierCache = cm.getClusterNotifierCache();
	    clusterNotifierCache.addCacheEventListener(eventHandler);
	}

	/**
	 * initialize the cluster UUID
	 * Read the cluster UUID from the clusteruuid.dat
	 * file in the ISProfile installation root
	 * If this cluser UUID is null or empty
	 * query the cluster UUID from the cluster and 
	 * update the file with those values.
	 */
	protected final void setClusterUUID() {
		CacheManager cm = ClusterNotifier.getPgmenCacheManager();
		String instDir = SystemInfo.getISProfileInstallationRoot();
		Path filePath = Paths.get(instDir + CONFIG_CLUSTERUUID_DAT_FILE);
		String uuid = "";
		if(Files.exists(filePath)) {
			// A read failure keeps the empty string; content that does not match the pattern
			// becomes null. Both lead to fetching the cluster UUID.
			uuid = readUuidFromFile(filePath,uuid);
		}
		if(uuid==null || uuid.isEmpty()) {
			uuid = cm.getClusterUUID();
			// The fetched value is written back so later starts read it from the file; a write
			// failure is only logged.
			writeUuidToFile(filePath, uuid);
		}

		// Falls back to Object's identity string, not the overridden toString, which would itself
		// include clusterNodeID.
		clusterNodeID = uuid.length() > 0 ? uuid : super.toString();
	}

	private void writeUuidToFile(Path filePath, String uuid) {
		try {
			Files.write(filePath, uuid.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.warnString("Unable to write to file "+ CONFIG_CLUSTERUUID_DAT_FILE +" :" + e.getMessage());
		}
	}

	private String readUuidFromFile(Path filePath, String uuid) {
		try {
			// Read as a whole, including any whitespace, which then fails the pattern.
			uuid = new String(Files.readAllBytes(filePath), "UTF-8");
			if(!isAcceptableUuid(uuid)) {
				uuid = null;
			}
		} catch (IOException e) {
			logger.warnString("Unable to read from file "+ CONFIG_CLUSTERUUID_DAT_FILE +" :" + e.getMessage());
		}
		return uuid;
	}

	private static boolean isAcceptableUuid(String uuid) {
		return uuidPattern.matcher(uuid).matches();
	}

	/**
	 * notify the creation of the resources corresponding to the newly 
	 * created data item in the cluster.
	 * Implemented as a cache put of a 'create' action.
	 * 
	 * @param notifyData
	 *            data the item created
	 */
	@Override
	public void notifyCreate(NotifyData notifyData) {
		notify(NotifyCacheData.Action.CREATE, notifyData);
	}

	/**
	 * notify the change of the resources corresponding to the updated 
	 * data item in the cluster.
	 * Implemented as a cache put of an 'update' action.
	 * 
	 * @param notifyData
	 *            data the item updated
	 */
	@Override
	public void notifyUpdate(NotifyData notifyData) {
		notify(NotifyCacheData.Action.UPDATE, notifyData);
	}

	/**
	 * notify the deletion of the resources corresponding to the deleted
	 * data item in the cluster.
	 * Implemented as a cache put of a 'delete' action.
	 * 
	 * @param notifyData
	 *            data the item deleted
	 */
	@Override
	public void notifyDelete(NotifyData notifyData) {
		notify(NotifyCacheData.Action.DELETE, notifyData);
	}

	/**
	 * queries the cache for the keys of the given type, see
	 * {@link #getNotificationListeners()}
	 * 
	 * @param notifierType the type of member
	 */
	@Override
	public void checkAlive(NotifierType notifierType) {
		// The returned keys are discarded; only the cache query itself is performed.
		clusterNotifierCache.getAllKeys(assembleKeyForAll(notifierType.toString()));
	}

	/**
	 * put the data change into the cluster cache. 
	 * 
	 * @param notifyData
	 *            data
	 */
	private void notify(NotifyCacheData.Action action, NotifyData notifyData) {
		String currentUser = BaseUtils.getCurrentUser();
		// The user is recorded only when one is known; an empty or null user leaves the property
		// unset.
		if(StringUtils.isNotEmpty(currentUser)) {
			notifyData.setProperty("is.currentUser",currentUser);
		}
		String type = notifyData.getType();
		// Cleanup is checked on the type-wide key before each new entry is put.
		cacheCleanup.check(assembleKeyForAll(type));
		//indicate the origin of the changes:
		notifyData.setInititiatingClusterId(this.clusterNodeID);
		// E.g. type "X" and id "42" give the key "X:42".
		String key = assembleKey(type, notifyData.getId());
		NotifyCacheData cacheData = new NotifyCacheData(action, notifyData);

		logger.traceString(() -> "ClusterCacheNotifier.notify cache data with key '" + key + "': |"
				+ cacheData + "|");

		// The synchronizer is told before the put, so it precedes any event the put triggers.
		clusterSynchronizer.initiate(cacheData);
		putCacheData(key, cacheData);
	}

	private String assembleKey(String type, String id) {
		return type + ":" + id;
	}

	private String assembleKeyForAll(String type) {
		return assembleKey(type, "");
	}

	protected void putCacheData(String key, NotifyCacheData cacheData) {
		clusterNotifierCache.putNotifyData(key, cacheData);
	}

	/**
	 * retrieve the data for the resource  
	 * 
	 * @param type the resource type as specified in the {@link NotifierType} enumeration
	 * @param id the identifier of the data: specifies the key partial (together with type) for the data retrieval.  
	 * @return the cached data, or null if none
	 */
	@Override
	public NotifyData getNotifyData(NotifierType type, String id) {
		String key = assembleKey(type.toString(), id);
		Object cacheData = clusterNotifierCache.getNotifyData(key);
		// Anything other than NotifyCacheData, including a missing entry, yields null.
		if (cacheData instanceof NotifyCacheData) {
			return ((NotifyCacheData) cacheData).getNotifyData();
		}

		return null;
	}

	/**
	 * receives a {@link NotifyData} from the cache
	 * detailing the item created in the cluster and associated
	 * to the managed resources.
	 * The listener from {@link #getNotificationListeners()} associated with
	 * the type of {@link NotifyData} will be notified asynchronously; 
	 * no error/failure will be thrown out if the notification fails;
	 * also no monitoring for success/failure is done.
	 * The absence of the listener associated with the type of customer data
	 * causes an error thrown.
	 *
	 * @param notifyData
	 */
	public void handleCreateEvent(NotifyData notifyData) {
		// Set before isToNotify reads isInitiatingInstance.
		indicateCurrentClusterId(notifyData);

		IClusterListener listener = this.notificationListeners.get(notifyData.getType());
		boolean toNotify = isToNotify(listener, notifyData);
		logger.traceString(() -> "ClusterCacheNotifier.handleCreateEvent(): notify: " + toNotify
				+ ", data: " + notifyData);

		if(toNotify) {
			Future<?> future = executor.submit(() -> {
				logger.traceString(() -> "ClusterCacheNotifier.starting handleCreateEvent() in separate thread");
				try {
					listener.notifyCreate(notifyData);
				} catch (Exception e1) {
					logger.debugStackTrace("exception during handleCreateEvent() in separate thread", e1);
				}

				// Runs even when the listener throws, so the synchronizer is told of every
				// submitted event.
				clusterSynchronizer.accomplish(notifyData);
				logger.traceString(() -> "ClusterCacheNotifier.completed handleCreateEvent() in separate thread");
			});

			// Exceptions from the task or from waiting are ignored here.
			if(!subscribe) {
				//not subscribed: wait for completion
				try {
					future.get();
				} catch(Exception e) { }
			}
		}
	}

	/**
	 * delegates events from cache
	 * to the {@link #getNotificationListeners()}.
	 *
	 * @param notifyData
	 */
	public void handleUpdateEvent(NotifyData notifyData) {
		indicateCurrentClusterId(notifyData);

		IClusterListener listener = this.notificationListeners.get(notifyData.getType());
		boolean toNotify = isToNotify(listener, notifyData);
		logger.traceString(() -> "ClusterCacheNotifier.handleUpdateEvent(): notify: " + toNotify);

		if(toNotify) {
			Future<?> future = executor.submit(() -> {
				logger.traceString(() -> "ClusterCacheNotifier.starting handleUpdateEvent() in separate thread");

				try {
					listener.notifyUpdate(notifyData);
				} catch (Exception e1) {
					logger.debugStackTrace("exception during handleUpdateEvent() in separate thread", e1);
				}

				clusterSynchronizer.accomplish(notifyData);
				logger.traceString(() -> "ClusterCacheNotifier.completed handleUpdateEvent() in separate thread");
			});

			if(!subscribe) {
				//not subscribed: wait for completion
				try {
					future.get();
				} catch(Exception e) { }
			}
		}
	}

	/**
	 * delegates delete events from cache.
	 *
	 * @param notifyData
	 */
	public void handleDeleteEvent(NotifyData notifyData) {
		indicateCurrentClusterId(notifyData);

		IClusterListener listener = this.notificationListeners.get(notifyData.getType());
		boolean toNotify = isToNotify(listener, notifyData);
		logger.traceString(() -> "ClusterCacheNotifier.handleDeleteEvent(): notify: " + toNotify);

		if(toNotify) {
			Future<?> future = executor.submit(() -> {
				logger.traceString(() -> "ClusterCacheNotifier.starting handleDeleteEvent() in separate thread");
				try {
					listener.notifyDelete(notifyData);
				} catch (Exception e1) {
					logger.debugStackTrace("exception during handleDeleteEvent() in separate thread", e1);
				}

				clusterSynchronizer.accomplish(notifyData);
				logger.traceString(() -> "ClusterCacheNotifier.completed handleDeleteEvent() in separate thread");
			});

			if(!subscribe) {
				//not subscribed: wait for completion
				try {
					future.get();
				} catch(Exception e) { }
			}
		}
	}

	private boolean isToNotify(IClusterListener listener, NotifyData notifyData) {
		logger.traceString(() -> "ClusterCacheNotifier.isToNotify: listener: " + listener + ", NOTIFYDATA: " + notifyData);
		
		if(null == listener) {
			// An event for a type with no registered listener fails here, in the event handler
			// thread, before anything is submitted.
			throw new IllegalArgumentException("No listener specified for " + notifyData.getType());
		}

		// A change that this node initiated is delivered only when the listener asks for it;
		// changes from other nodes are always delivered.
		return (!notifyData.isInitiatingInstance() || listener.isNotifyInitiator());
	}

	private void indicateCurrentClusterId(NotifyData notifyData) {
		notifyData.setCurrentClusterId(this.clusterNodeID);
	}

	/**
	 * sets the test mode flag
	 * @param testMode
	 */
	private static void indicateTestMode(boolean testMode) {
		NOTIFY_SINGLE_PROPERTY = testMode;
	}
	
	/**
	 * returns the flag indicating 
	 * whether the cache 'storing' the data should be done in the single or bulk mode
	 */
	public static boolean isNotifySingle() {
		return NOTIFY_SINGLE_PROPERTY;
	}
   
	@Override
	public final String toString() {
		return "[ClusterCacheNotifier: notifierCache: " + clusterNotifierCache + ", clusterNodeID: " + clusterNodeID + "]" +
				"\n subscribers: " + notificationListeners.keySet();
	}
}
