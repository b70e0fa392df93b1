package com.zallador.apigateway.core.alias;

import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AliasUpdateManager is responsible for the association between replaceable objects and aliases.
 *
 * @param <T> the type of the replaceable objects.
 */
public abstract class AliasUpdateManager<T extends IAliasReplaceable> {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasUpdateManager.class,
            ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    /**
     * Keeps the association between aliases and objects that use the alias
     */
    protected Map<String, List<T>> aliasAssociations = new HashMap<>();

    /**
     * Associates an object with an alias
     *
     * @param aliasName        the name of the alias
     * @param aliasReplaceable the object that uses the alias
     */
    public void addAliasAssociation(String aliasName, T aliasReplaceable) {
        LOG_RES.logger().debug("0004.0013", new Object[]{aliasName, aliasReplaceable});
        // The list for an alias is created on first use.
        List<T> objects = aliasAssociations.get(aliasName);
        if (objects == null) {
            objects = new ArrayList<>();
            aliasAssociations.put(aliasName, objects);
        }
        // Removing before adding keeps at most one equal entry per list and moves the object to
        // the end, so a repeated add creates no duplicate.
        if (objects.contains(aliasReplaceable)) {
            objects.remove(aliasReplaceable);
        }
        objects.add(aliasReplaceable);
    }

    /**
     * Disassociates an object from an alias
     *
     * @param aliasName        the name of the alias
     * @param aliasReplaceable the object that uses the alias
     */
    public void removeAliasAssociation(String aliasName, T aliasReplaceable) {
        LOG_RES.logger().debug("0004.0014", new Object[]{aliasName, aliasReplaceable});
        if (aliasAssociations.containsKey(aliasName)) {
            List<T> objects = aliasAssociations.get(aliasName);
            if (objects != null) {
                if (objects.contains(aliasReplaceable)) {
                    objects.remove(aliasReplaceable);
                }
            }
            // Drops the key once its list is empty. This keeps the rule that every key has at
            // least one object, which isAssociated(String) relies on.
            if (objects == null || objects.isEmpty()) {
                aliasAssociations.remove(aliasName);
            }
        }
    }

    /**
     * Returns whether the given alias is associated with any object
     *
     * @param aliasName the name of the alias
     * @return true if alias with aliasName is associated with objects, false otherwise
     */
    public boolean isAssociated(String aliasName) {
        // Key presence is enough, because empty lists are never left in the map.
        return aliasAssociations.containsKey(aliasName);
    }

    /**
     * Checks whether the given object is associated with any alias
     *
     * @param aliasReplaceable the object to check
     * @return true if the object uses any alias, false otherwise
     */
    public boolean isAssociated(T aliasReplaceable) {
        boolean result = false;
        // Linear scan over every alias list. Cost grows with aliases times objects.
        for (List<T> objects : aliasAssociations.values()) {
            if (objects.contains(aliasReplaceable)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Updates the alias associations for a certain object
     * The update process is relatively expensive as it requires multiple loops over our maps.
     * Otherwise we have to have a second map to store object associations and keep it in sync with aliasAssociations
     *
     * @param aliasReplaceable the object to update
     */
    public void updateAliasAssociations(T aliasReplaceable) {
        // 1. get list of associated aliases
        LOG_RES.logger().debug("0004.0015", new Object[]{aliasReplaceable});
        // Old names are collected before anything changes. The add and remove loops touch disjoint
        // names, so their order does not matter. Example: old [a, b] and new [b, c] add c and
        // remove a.
        List<String> oldAliasNames = getExistingAssociatedAliasNames(aliasReplaceable);

        // 2. iterate over the alias names of the new alias replaceable
        List<String> newAliasNames = aliasReplaceable.getAliasNames();
        // getAliasNames() must not be null here, or the loop throws a NullPointerException.
        for (String newAliasName : newAliasNames) {
            if (!oldAliasNames.contains(newAliasName)) {
                addAliasAssociation(newAliasName, aliasReplaceable);
            }
        }

        // 3. iterate over the old alias names. For those which are not in the new aliases remove association
        for (String oldAliasName : oldAliasNames) {
            if (!newAliasNames.contains(oldAliasName)) {
                removeAliasAssociation(oldAliasName, aliasReplaceable);
            }
        }
    }

    /**
     * removes all alias associations of the given object
     *
     * @param aliasReplaceable the object whose associations will be removed
     */
    public void removeAliasAssociations(T aliasReplaceable) {
        LOG_RES.logger().debug("0004.0016", new Object[]{aliasReplaceable});
        // An explicit iterator lets emptied entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, List<T>>> itr = aliasAssociations.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, List<T>> entry = itr.next();
            List<T> objects = entry.getValue();
            if (objects.contains(aliasReplaceable)) {
                // remove(Object) removes only the first equal element. That is enough, since
                // addAliasAssociation keeps one per list.
                objects.remove(aliasReplaceable);
                if (objects.isEmpty()) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Returns all objects associated with a certain alias
     *
     * @param aliasName the name of the alias
     * @return the list of associated objects
     */
    public List<T> getAssociatedObjects(String aliasName) {
        // Returns null, not an empty list, for an unknown alias, so callers must check for null.
        List<T> associatedObjects = aliasAssociations.get(aliasName);
        if (associatedObjects == null) {
            return null;
        }
        // Returns a copy, so callers can iterate while associations change.
        return new ArrayList<>(associatedObjects);
    }

    /**
     * Called when the value associated with an alias is updated.
     *
     * @param aliasName the name of the alias which value has been updated
     */
    public abstract void onAliasUpdate(String aliasName) throws Exception;

    /**
     * Retrieves the names of all aliases associated with the given object
     *
     * @param aliasReplaceable the object for which to return the associated alias names
     * @return a List<String> which contains all aliases associated with the object
     */
    private List<String> getExistingAssociatedAliasNames(T aliasReplaceable) {
        // Result order follows HashMap iteration and carries no meaning.
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<T>> entry : aliasAssociations.entrySet()) {
            String aliasName = entry.getKey();
            List<T> objects = entry.getValue();
            if (objects.contains(aliasReplaceable)) {
                result.add(aliasName);
            }
        }
        return result;
    }
}
