/*
 * Keeps an index from alias name to the objects that reference that alias, so the objects affected
 * by a change to an alias can be found. Subclasses define the reaction in onAliasUpdate. The
 * removal methods here drop a name once its last object is gone, so a key present in the map means
 * at least one association. updateAliasAssociations rebuilds one object's entries from its current
 * alias names: it first removes the object from every name it was listed under, then adds it back.
 * List membership is decided by equals.
 */
package com.zallador.apigateway.core.alias;

import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AliasUpdateManager<T extends IAliasReplaceable> {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AliasUpdateManager.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
	/**
	 * alias name - aliasreplaceables that reference it.
	 */
	protected Map<String, List<T>> aliasAssociations = new HashMap<String, List<T>>();

	/**
	 * @param aliasName
	 * @param aliasReplaceable
	 */
	public void addAliasAssociation(final String aliasName, final T aliasReplaceable) {
		LOG_RES.logger().debug("0004.0013", new Object[] { aliasName, aliasReplaceable });
		// Removing before adding keeps at most one copy of an object per name and moves a repeated
		// object to the end. Adding an object twice leaves a single entry.
		List<T> objects = this.aliasAssociations.get(aliasName);
		if (objects == null) {
			objects = new ArrayList<T>();
			this.aliasAssociations.put(aliasName, objects);
		}
		if (objects.contains(aliasReplaceable)) {
			objects.remove(aliasReplaceable);
		}
		objects.add(aliasReplaceable);
	}

	/**
	 * 
	 * @param aliasName
	 * @param aliasReplaceable
	 */
	public void removeAliasAssociation(final String aliasName, final T aliasReplaceable) {
		LOG_RES.logger().debug("0004.0014", new Object[] { aliasName, aliasReplaceable });
		if (this.aliasAssociations.containsKey(aliasName)) {
			final List<T> objects = this.aliasAssociations.get(aliasName);
			if (objects != null && objects.contains(aliasReplaceable)) {
				objects.remove(aliasReplaceable);
			}
			// The key is dropped when its list empties, which keeps isAssociated(String) meaning
			// "at least one object".
			if (objects == null || objects.isEmpty()) {
				this.aliasAssociations.remove(aliasName);
			}
		}
	}

	/**
	 * @param aliasName
	 * @return
	 */
	public boolean isAssociated(final String aliasName) {
		return this.aliasAssociations.containsKey(aliasName);
	}

	/**
	 * @param aliasReplaceable
	 * @return
	 */
	public boolean isAssociated(final T aliasReplaceable) {
		// Scans every list, so the cost grows with the total number of associations.
		for (List<T> entry : this.aliasAssociations.values()) {
			if (entry.contains(aliasReplaceable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param aliasReplaceable
	 */
	public void updateAliasAssociations(final T aliasReplaceable) {
		LOG_RES.logger().debug("0004.0015", new Object[] { aliasReplaceable });
		// The old names are collected into a separate list before any removal.
		// removeAliasAssociation can delete map keys, which would disturb a live iteration.
		// Example: old {a, b} and new [b, c] remove the object from a and b, then add it under b
		// and c.
		final List<String> oldAliasNames = this.getExistingAssociatedAliasNames(aliasReplaceable);
		final List<String> newAliasNames = aliasReplaceable.getAliasNames();
		for (final String oldAliasName : oldAliasNames) {
			this.removeAliasAssociation(oldAliasName, aliasReplaceable);
		}
		for (final String newAliasName : newAliasNames) {
			this.addAliasAssociation(newAliasName, aliasReplaceable);
		}
	}

	/**
	 * @param aliasReplaceable
	 */
	public void removeAliasAssociations(final T aliasReplaceable) {
		LOG_RES.logger().debug("0004.0016", new Object[] { aliasReplaceable });
		// The explicit iterator lets emptied entries be removed during the traversal through
		// itr.remove().
		for (Iterator<Map.Entry<String, List<T>>> itr = aliasAssociations.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, List<T>> entry = itr.next();
			final List<T> objects = entry.getValue();
			if (objects.contains(aliasReplaceable)) {
				objects.remove(aliasReplaceable);
				if (objects.isEmpty()) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * @param aliasName
	 * @return
	 */
	public List<T> getAssociatedObjects(final String aliasName) {
		// Returns a copy, so callers can iterate it while associations change. An unknown name
		// gives null, not an empty list.
		final List<T> associatedObjects = this.aliasAssociations.get(aliasName);
		if (associatedObjects == null) {
			return null;
		} else {
			return new ArrayList<T>(associatedObjects);
		}
	}

	/**
	 * @param aliasName
	 * @throws Exception
	 */
	public abstract void onAliasUpdate(String aliasName) throws Exception;

	/**
	 * @param aliasReplaceable
	 * @return
	 */
	private List<String> getExistingAssociatedAliasNames(final T aliasReplaceable) {
		final List<String> result = new ArrayList<String>();
		for (Map.Entry<String, List<T>> entry : this.aliasAssociations.entrySet()) {
			final String aliasName = entry.getKey();
			final List<T> objects = entry.getValue();
			if (objects.contains(aliasReplaceable)) {
				result.add(aliasName);
			}
		}
		return result;
	}
}
