/*
 * Keeps per-node queues of pending change notifications in one shared cluster cache entry, so a
 * node that fell behind can replay the missed changes in order. When a change is broadcast,
 * initiate appends it to the queue of every target node. Each receiver drops one entry through
 * accomplish. isInSync and resolveOutOfSync spot a backlog and replay it through the registered
 * listeners, and handleStaleEntries unregisters nodes whose backlog stopped draining. Every access
 * goes through ComponentDataCache, which loads the whole list, lets the caller edit it, and writes
 * it back with flush, usually while holding the cache lock for that key. If the cache manager's
 * notifier cache does not implement IClusterSynchronizationCache, isIgnite is set and most public
 * methods return at once with a neutral value.
 */
package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.api.synchronizer.SynchronzierData;
import com.zallador.apigateway.core.cluster.ClusterSyncSchduler;
import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterSynchronizer;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;
import com.zallador.pg.pgmen.cache.IClusterSynchronizationCache;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClusterNotifierSynchronizer implements IClusterSynchronizer {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusterNotifierSynchronizer.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	private static final String NOTIFY_DATA_TYPE = "type";
	private static final String NOTIFY_DATA_ID = "id";
	private static final String NOTIFY_DATA_ACTION = "action";
	private static final String PN_CREATED = "pn_created";
	/**
	 * Passed to SynchronzierData.isInSync as its threshold when this node checks its own entry.
	 */
	private static final int OUT_OF_BOUND_SEC = 3;

	/**
	 * All nodes' entries live under this single key, so one lock and one stored list cover the
	 * whole cluster.
	 */
	private static final String SYNC_KEY = "SYNC";
	private static final int STALE_LIMIT_DEFAULT = 15 * 60; // in seconds: 15 minutes
	private static final int STALE_LIMIT_LOWER_BOUND = 60; // in seconds: 1 minute

	/**
	 * Filled lazily by getCache. It stays null when the notifier cache is of the other kind, so
	 * getCache repeats the lookup on each call.
	 */
	private IClusterSynchronizationCache clusterSyncCache = null;
	/**
	 * This node's UID, set by addClusterUID. Until then it is empty, and ComponentDataCache looks
	 * for an entry whose UID is empty.
	 */
	private String clusterUID = "";
	private boolean isIgnite = false;

	public ClusterNotifierSynchronizer() {
		// Resolving the cache here settles isIgnite before any other method reads it. A missing
		// cache manager makes construction throw ClusterNotifierException.
		getCache();
	}

	private IClusterSynchronizationCache getCache() {
		if (clusterSyncCache == null) {
			CacheManager cm = ClusterNotifier.getPgmenCacheManager();
			if (cm == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0004.0058");
				throw new ClusterNotifierException(msg.getMessage());
			}

			IClusterNotifierCache clusterNotifierCache = cm.getClusterNotifierCache();
			// in case of ignite implementation -> isIgnite = true and clusterSyncCache is
			// null
			if (clusterNotifierCache instanceof IClusterSynchronizationCache) {
				clusterSyncCache = (IClusterSynchronizationCache) clusterNotifierCache;
			} else {
				isIgnite = true;
			}
		}
		return clusterSyncCache;
	}

	/**
	 * Returns the stale limit in seconds. An empty setting gives 900. A non-numeric one such as
	 * "abc" is logged and also gives 900. A value below 60, such as "30", is raised to 60, while
	 * "120" stays 120.
	 */
	private long getStaleLimit() {
		String clusterSyncStale = ExtendedSettingsUtils.getExtendedConfigurationStringValue("clusterNotifierCacheStaleInterval");
		if (clusterSyncStale.isEmpty()) {
			return STALE_LIMIT_DEFAULT;
		}
		try {
			long limit = Long.parseLong(clusterSyncStale);
			if (limit < STALE_LIMIT_LOWER_BOUND) {
				long limitLong = limit;
				logger.traceString(() -> "ClusterNotifierSynchronizer.getStaleLimit(): "
							+ limitLong + " is less than lower bound: " + STALE_LIMIT_LOWER_BOUND);
				limit = STALE_LIMIT_LOWER_BOUND;
			}
			return limit;
		} catch (NumberFormatException e) {
			logger.debugStackTrace("Exception while reading stale limit", e);
			return STALE_LIMIT_DEFAULT;
		}
	}

	@Override
	public void addClusterUID(final String clusterUID) {
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}

		this.clusterUID = clusterUID;

		logger.traceString(() -> "ClusterNotifierSynchronizer.addClusterUID(): " + clusterUID);
		// A UID that is already registered is only logged as a warning, and registration goes
		// ahead anyway.
		Collection<String> allActiveClusterUIDs = getAllActiveClusterUIDs();
		if (allActiveClusterUIDs.contains(clusterUID)) {
			logger.warn("0001.0175", new Object[]{clusterUID});
		}
		getCache().putClusterUID(clusterUID);

		// Any entry left under the same UID from an earlier session has its queue cleared and its
		// resolve flag reset. A failure there is only logged, so the node stays registered.
		try {
			cleanupPreviousSession();
		} catch (RuntimeException e) {
			logger.warn("0001.0204", e);
		}
	}

	@Override
	public void removeClusterUID() {
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}

		logger.traceString(() -> "ClusterNotifierSynchronizer.removeClusterUID(): " + clusterUID);
		// The UID leaves the registry first, and then its queue is removed from the shared list
		// under the lock.
		getCache().removeClusterUID(clusterUID);

		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		syncDataCache.lock();
		try {
			Collection<SynchronzierData> syncDataList = syncDataCache.getSyncDataList();
			for (SynchronzierData syncData : syncDataList) {
				if (clusterUID.equals(syncData.getClusterUID())) {
					// Only the first matching entry is removed. The method returns right after the
					// removal, so the iterator is never advanced past a removed element.
					syncDataList.remove(syncData);
					logger.traceString(() -> "ClusterNotifierSynchronizer.removing cluster UID from SYNC data");
					syncDataCache.flush();
					return;
				}
			}
		} finally {
			syncDataCache.unlock();
		}
	}


	/**
	 * Wipes the UID registry and every node's queue, not just this node's.
	 */
	public void cleanClusterUIDs() {
		logger.traceString(() -> "ClusterNotifierSynchronizer.cleanClusterUIDs()");
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}
		getCache().cleanClusterUIDs();

		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		syncDataCache.lock();
		try {
			Collection<SynchronzierData> syncDataList = syncDataCache.getSyncDataList();
			syncDataList.clear();
			syncDataCache.flush();
		} finally {
			syncDataCache.unlock();
		}
	}

	@Override
	public Collection<String> getAllActiveClusterUIDs() {
		if (isIgnite) {
			return Collections.emptyList(); // nothing to do for ignite based implementation
		}
		return getCache().getClusterUIDs();
	}

	@Override
	public void initiate(NotifyCacheData cacheData) {
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}

		NotifyData notifyData = cacheData.getNotifyData();
		// These are the target nodes. When there are none, nothing is recorded and the cache is
		// not touched.
		Collection<String> allNotifiedClusterUIDs = getNotifiedClusterUIDs(notifyData);

		logger.traceString(() -> "ClusterNotifierSynchronizer.initiate(): for " + notifyData.getType()
								 + ", clusterUIDs: " + allNotifiedClusterUIDs);
		if (allNotifiedClusterUIDs.isEmpty()) {
			return; // no data to be synced
		}

		// The lock is held across load, edit and flush, so concurrent initiators cannot overwrite
		// each other's additions to the shared list.
		ComponentDataCache syncDataCache = new ComponentDataCache(notifyData);
		syncDataCache.lock();
		try {
			Collection<SynchronzierData> syncDataList = syncDataCache.getSyncDataList();
			boolean modified = false;
			// For each target, the change is appended to every entry with that UID. If no entry
			// exists, a new one is created holding the change. getSynchronizerProperties is called
			// per target, so each queue gets its own map and timestamp.
			for (String clusterUID : allNotifiedClusterUIDs) {
				boolean found = false;
				for (SynchronzierData syncData : syncDataList) {
					if (clusterUID.equals(syncData.getClusterUID())) {
						syncData.addPendingNotification(getSynchronizerProperties(cacheData));
						found = true;
						modified = true;
					}
				}
				if (!found) {
					syncDataList.add(new SynchronzierData(clusterUID, getSynchronizerProperties(cacheData)));
					modified = true;
				}
			}
			if (modified) { // flush the cache data only if needed
				logger.traceString(() -> "ClusterNotifierSynchronizer.initiate(): flush data: " + syncDataList);
				syncDataCache.flush();
			}
		} finally {
			syncDataCache.unlock();
		}
	}

	/**
	 * Builds the queued map from type, id, action and the creation time in whole seconds (for
	 * example, 1234567 ms becomes 1234). The notify data's extra properties are added last, so an
	 * extra property using one of these four key names replaces it.
	 */
	private HashMap<String, Object> getSynchronizerProperties(NotifyCacheData cacheData) {
		HashMap<String, Object> properties = new HashMap<String, Object>();

		properties.put(NOTIFY_DATA_TYPE, cacheData.getNotifyData().getType());
		properties.put(NOTIFY_DATA_ID, cacheData.getNotifyData().getId());
		properties.put(NOTIFY_DATA_ACTION, cacheData.getAction());
		properties.put(PN_CREATED, System.currentTimeMillis() / 1000);

		// put all additional notify data properties
		properties.putAll(cacheData.getNotifyData().getData());

		return properties;
	}

	/**
	 * In single-notify mode, every active UID is targeted, including the initiator. Otherwise the
	 * list is copied and the initiating node's id is removed from the copy, leaving the collection
	 * returned by the cache unchanged.
	 */
	private Collection<String> getNotifiedClusterUIDs(NotifyData notifyData) {
		Collection<String> allActiveClusterUIDs = getAllActiveClusterUIDs();
		if (ClusterCacheNotifier.isNotifySingle()) {
			return allActiveClusterUIDs;
		}

		String myClusterId = notifyData.getInitiatingClusterId();
		allActiveClusterUIDs = new ArrayList<String>(allActiveClusterUIDs);
		allActiveClusterUIDs.remove(myClusterId);
		return allActiveClusterUIDs;
	}

	@Override
	public void accomplish(NotifyData notifyData) {
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}

		// Builds the cache view from the notify data's current cluster id, so the receiving node's
		// own entry is the one consumed. The polled entry is discarded because the live
		// notification has already been handled.
		ComponentDataCache syncDataCache = new ComponentDataCache(notifyData);
		syncDataCache.lock();
		try {
			SynchronzierData syncData = syncDataCache.get();
			logger.traceString(() -> "ClusterNotifierSynchronizer.accomplish(): " + notifyData.getType()
									 + ", syncData: " + syncData);
			if (syncData != null) {
				syncData.pollPendingNotification();
				syncDataCache.flush(); // flush data to cache
			}
		} finally {
			syncDataCache.unlock();
		}
	}

	@Override
	public boolean isInSync() {
		if (isIgnite) {
			return true; // nothing to do for ignite based implementation
		}

		boolean clusterInSync = true;
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		SynchronzierData syncData = syncDataCache.get();

		if (syncData == null) {
			logger.traceString(() -> "ClusterNotifierSynchronizer.isInSync(): no sync data");
			// ensure the list of cluster UIDs contains this cluster UID
			Collection<String> allActiveClusterUIDs = getAllActiveClusterUIDs();
			if (!allActiveClusterUIDs.contains(clusterUID)) {
				logger.warnString("isInSync(): repair list of cluster UIDs");
				getCache().putClusterUID(clusterUID);
			}
		} else {
			clusterInSync = syncData.isInSync(OUT_OF_BOUND_SEC);
			if (!clusterInSync) {
				logger.infoString("isInSync(): clusterUID: " + clusterUID + ": " + syncData.getNotifyCounter()
								  + ", outOfBound = true");
			}
		}
		return clusterInSync;
	}

	@Override
	public void startSyncResolve() {
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}

		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		syncDataCache.lock();
		try {
			SynchronzierData syncData = syncDataCache.get();
			if (syncData != null) {
				syncData.setDuringSyncProcessing(true);
				logger.traceString(() -> "ClusterNotifierSynchronizer.startSyncResolve(): for syncData: " + syncData);
				syncDataCache.flush();
			}
		} finally {
			syncDataCache.unlock();
		}
	}

	@Override
	public Map<String, Object> pollPendingNotification() {
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		Map<String, Object> pendingNotification = null;
		syncDataCache.lock();
		try {
			SynchronzierData syncData = syncDataCache.get();
			if (syncData != null) {
				pendingNotification = syncData.pollPendingNotification();
				logger.traceString(() -> "ClusterNotifierSynchronizer.pollPendingNotification(): for syncData: " + syncData);
				syncDataCache.flush();
			}
		} finally {
			syncDataCache.unlock();
		}
		return pendingNotification;
	}

	/**
	 * Returns 0 when this node has no entry.
	 */
	public long getLastPendingRemoval(){
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		syncDataCache.lock();
		try{
			SynchronzierData syncData = syncDataCache.get();
			if (syncData == null){
				return 0;

			}
			return syncData.getLastPendingRemoval();
		} finally{
			syncDataCache.unlock();
		}
	}

	@Override
	public boolean isDuringSyncResolve() {
		if (isIgnite) {
			return false; // nothing to do for ignite based implementation
		}

		boolean duringSync = false;
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		SynchronzierData syncData = syncDataCache.get();
		if (syncData != null) {
			duringSync = syncData.isDuringSyncProcessing();
		}
		boolean duringSyncFinal = duringSync;
		logger.traceString(() -> "ClusterNotifierSynchronizer.isDuringSyncResolve(): " + duringSyncFinal);
		return duringSync;
	}

	@Override
	public void markResolved() {
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		syncDataCache.lock();
		try {
			SynchronzierData syncData = syncDataCache.get();
			if (syncData != null) {
				syncData.resetPendingNotifications();
				syncData.setDuringSyncProcessing(false);
				logger.traceString(() -> "ClusterNotifierSynchronizer.markResolved(): for syncData: " + syncData);
				syncDataCache.flush();
			}
		} finally {
			syncDataCache.unlock();
		}
	}

	private void cleanupPreviousSession() {
		// The entry is read without the lock, and markResolved takes the lock itself.
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		SynchronzierData syncData = syncDataCache.get();

		if (syncData != null) {
			markResolved();
		}
	}

	@Override
	public int getCounter(NotifyData notifyData) {
		if (isIgnite) {
			return 0; // nothing to do for ignite based implementation
		}

		ComponentDataCache syncDataCache = new ComponentDataCache(notifyData);
		SynchronzierData syncData = syncDataCache.get();

		if (syncData != null) {
			return syncData.getNotifyCounter();
		}
		return 0;
	}

	@Override
	public void resolveOutOfSync() {
		if (!isInSync() && !isDuringSyncResolve()) {
			startSyncResolve();
			try {
				executeNotificationInOrder();
			} finally {
				markResolved();
			}
		}
	}

	/**
	 * Drains this node's queue one entry at a time until a poll returns null. The lock is taken
	 * only inside each poll, not while listeners run.
	 */
	private void executeNotificationInOrder() {
		logger.traceString(() -> "ClusterNotifierSynchronizer.Out of sync occurred. Executing notification in order.");
		ICluster notifier = ClusterNotifier.getNotifier();
		Map<String, IClusterListener> clusterListenerMap = notifier.getNotificationListeners();

		Map<String, Object> notification = pollPendingNotification();

		while (notification != null) {
			String type = notification.get(NOTIFY_DATA_TYPE).toString();
			String id = notification.get(NOTIFY_DATA_ID).toString();
			Map<String, Object> notificationFinal = notification;
			logger.traceString(() -> "ClusterNotifierSynchronizer.Notification - " + notificationFinal);
			// An action string that is not an Action constant makes valueOf throw here, before the
			// try below, which ends the replay.
			NotifyCacheData.Action action = NotifyCacheData.Action.valueOf(notification.get(NOTIFY_DATA_ACTION).toString());
			// The listener is chosen by the stored type. With no listener, the entry is only
			// logged and dropped, since it has already been polled.
			IClusterListener clusterListener = (clusterListenerMap == null) ? null : clusterListenerMap.get(type);
			if (clusterListener != null) {
				logger.traceString(() -> "ClusterNotifierSynchronizer.clusterListener - "
						+ clusterListener.getClass()
						+ " processing notification - [type - "
						+ type
						+ ", id - "
						+ id
						+ ", action -"
						+ action
						+ "]");
				NotifyData notifyData = new NotifyData(NotifierType.fromString(type), id);
				// Every stored key is copied onto the rebuilt NotifyData, including type, id,
				// action and the creation time.
				for (Map.Entry<String, Object> entry : notification.entrySet()) {
					notifyData.setProperty(entry.getKey(), entry.getValue());
				}
				try {
					switch (action) {
					case CREATE:
						clusterListener.notifyCreate(notifyData);
						break;
					case UPDATE:
						clusterListener.notifyUpdate(notifyData);
						break;
					case DELETE:
						clusterListener.notifyDelete(notifyData);
						break;
					default:
						logger.traceString(() -> "ClusterNotifierSynchronizer.Skipping notification [type - "
										+ type
										+ ", id - "
										+ id
										+ ", action -"
										+ action
										+ "]");
						break;
					}
					logger.traceString(() -> "ClusterNotifierSynchronizer.Successfully consumed notification - [type - "
									+ type
									+ ", id - "
									+ id
									+ ", action -"
									+ action
									+ "]");
				} catch (Exception ex) {
					logger.info("0001.9999", new Object[]{"Exception occurred while processing notification - [type - "
							+ type
							+ ", id - "
							+ id
							+ ", action -"
							+ action
							+ "] "}, ex);
				}
			} else {
				logger.traceString(() -> "ClusterNotifierSynchronizer.No Listener available to consume the notification. Hence draining the notification - [type - "
								+ type
								+ ", id - "
								+ id
								+ ", action -"
								+ action
								+ "]");
			}
			notification = pollPendingNotification();
		}

	}

	@Override
	public void handleStaleEntries(){
		if (isIgnite) {
			return; // nothing to do for ignite based implementation
		}

		// remove the cluster UIDs whose sync data has become stale
		ComponentDataCache syncDataCache = new ComponentDataCache(clusterUID);
		Collection<String> staleUids = syncDataCache.handleStaleEntries();
		getCache().removeClusterUIDs(staleUids);
	}

	/**
	 * A view of the shared SYNC list that selects one node's entry by currentClusterUID.
	 * syncDataList holds the list from the most recent load. Changes to entries returned by get or
	 * getSyncDataList reach the cache only through a later flush.
	 */
	public class ComponentDataCache {
		private String currentClusterUID;
		private Collection<SynchronzierData> syncDataList = null;

		public ComponentDataCache(final String currentClusterUID) {
			// A null UID is stored as empty, so the later equals calls never hit null.
			this.currentClusterUID = currentClusterUID==null ? "" : currentClusterUID;
		}

		ComponentDataCache(final NotifyData notifyData) {
			this(notifyData.getCurrentClusterId());
		}

		/**
		 * Reloads the whole list on each call and returns the first entry whose UID matches, or
		 * null.
		 */
		public SynchronzierData get() {
			syncDataList = getSyncDataList();
			for (SynchronzierData syncData : syncDataList) {
				if (currentClusterUID.equals(syncData.getClusterUID())) {
					return syncData;
				}
			}
			return null;
		}

		/**
		 * Gets the data of sync, store it in a local variable
		 * @return sync data
		 */
		public Collection<SynchronzierData> getSyncDataList() {
			// Each call replaces the remembered list, so flush writes back whichever list was
			// loaded last.
			syncDataList = getCache().getComponentSyncData(SYNC_KEY);
			return syncDataList;
		}

		public void flush(){
			// When nothing has been loaded yet, flush writes nothing.
			if (syncDataList != null){
				getCache().putComponentSyncData(SYNC_KEY, syncDataList);
			}
		}

		public void lock() {
			getCache().lockComponentSyncData(SYNC_KEY);
		}

		public void unlock() {
			getCache().unlockComponentSyncData(SYNC_KEY);
		}

		/**
		 * Returns the UIDs of nodes dropped as stale. For example, with a limit of 900 and a
		 * lastPendingRemoval of 1000, another node with a non-zero counter becomes stale once the
		 * current time passes 1900. A node whose timestamp is 0 only gets the timestamp set this
		 * round. Entries with a zero counter are never dropped.
		 */
		public Collection<String> handleStaleEntries() {
			ArrayList<String> staleUids = new ArrayList<String>();
			lock();
			try{
				Collection<SynchronzierData> toBeRemoved = new ArrayList<SynchronzierData>();
				boolean modified = false;
				long limit = getStaleLimit();
				Collection<SynchronzierData> syncDataList_ = getSyncDataList();
				for (SynchronzierData syncData : syncDataList_ ) {
					long lastPendingRemoval = syncData.getLastPendingRemoval();
					// The current time is taken in seconds, matching the creation and removal
					// timestamps.
					long currentTime = System.currentTimeMillis() / 1000;
					if (currentClusterUID.equals(syncData.getClusterUID())) {
						//skip self
						logger.traceString("handleStaleEntries(): skip self");
						if (syncData.getNotifyCounter() == 0) {
							// For self, refresh the removal timestamp before the stale limit is reached,
							// keeping a margin of twice the cluster sync interval.
							if (lastPendingRemoval + limit - 2 * ClusterSyncSchduler.clusterSyncInterval <  currentTime) {
								logger.traceString("handleStaleEntries(): refresh removal timestamp");
								syncData.setRemovalTimestamp();
								modified = true;
							}
						}
						continue;
					}
					if (lastPendingRemoval == 0){
						logger.traceString("handleStaleEntries(): fix removal timestamp for UID: " + syncData.getClusterUID());
						syncData.setRemovalTimestamp();
						modified = true;
					} else if (syncData.getNotifyCounter() > 0 && lastPendingRemoval + limit < currentTime){
						// only entries with pending notifications are treated as stale
						logger.traceString("handleStaleEntries(): detected stale entry for UID: " + syncData.getClusterUID() +", last removal = "+lastPendingRemoval);
						staleUids.add(syncData.getClusterUID());
						toBeRemoved.add(syncData);
					}
				}
				// remove the stale entries from the local list before flushing it
				modified |= syncDataList.removeAll(toBeRemoved);
				if (modified){
					flush();
				}
			} finally {
				unlock();
			}
			return staleUids;
		}
	}

}
