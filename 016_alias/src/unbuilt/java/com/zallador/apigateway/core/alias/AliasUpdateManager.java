/*
 * Keeps an index from alias names to the objects that refer to them, so a subclass implementing
 * onAliasUpdate can use getAssociatedObjects to reach everything affected by a changed alias.
 * Objects are matched with their equals method. updateAliasAssociations compares an object's
 * current getAliasNames result with the names it is indexed under and adds or removes entries to
 * match. When the remove methods empty a name's list they also drop that name, so
 * isAssociated(String) answers whether any object is still linked to it.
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

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AliasUpdateManager.class,
            ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    /**
     * Maps an alias name to its objects in the order they were associated, with the most recently
     * added last.
     */
    protected Map<String, List<T>> aliasAssociations = new HashMap<>();

    public void addAliasAssociation(String aliasName, T aliasReplaceable){
        LOG_RES.logger().debug("0004.0013", aliasName, aliasReplaceable);
        // The list for a name is created on the first association to it.
        List<T> objects = aliasAssociations.get(aliasName);
        if (objects == null) {
            objects = new ArrayList<>();
            aliasAssociations.put(aliasName, objects);
        }
        //move an already associated object to the end of the list
        if(objects.contains(aliasReplaceable))
        	objects.remove(aliasReplaceable);
        objects.add(aliasReplaceable);
    }

    public void removeAliasAssociation(String aliasName, T aliasReplaceable){
        LOG_RES.logger().debug("0004.0014", aliasName, aliasReplaceable);
        if (aliasAssociations.containsKey(aliasName)) {
            List<T> objects = aliasAssociations.get(aliasName);
            if (objects != null && objects.contains(aliasReplaceable))
                objects.remove(aliasReplaceable);
            //the alias does not have any associated objects --> get rid of it
            if(objects== null || objects.isEmpty())
                aliasAssociations.remove(aliasName);
        }
    }

    public boolean isAssociated(String aliasName){
        return aliasAssociations.containsKey(aliasName);
    }

    /**
     * Scans every list, so the cost grows with the total number of associations.
     */
    public boolean isAssociated(T aliasReplaceable) {
    	for(List<T> entry :aliasAssociations.values()) {
    		if (entry.contains(aliasReplaceable))
    			return true;
    	}
    	return false;
    }

    /**
     * Example: an object indexed under [a, b] whose getAliasNames now returns [b, c] gains c,
     * loses a and keeps b in its place.
     */
    public void updateAliasAssociations(T aliasReplaceable) {
        LOG_RES.logger().debug("0004.0015", aliasReplaceable);
        List<String> oldAliasNames = getExistingAssociatedAliasNames(aliasReplaceable);
        List<String> newAliasNames = aliasReplaceable.getAliasNames();

        //add new associations...
        for(String newAliasName : newAliasNames){
            if(!oldAliasNames.contains(newAliasName))
                addAliasAssociation(newAliasName, aliasReplaceable);
        }
        //... and remove deleted ones
        for(String oldAliasName : oldAliasNames) {
            if (!newAliasNames.contains(oldAliasName))
                removeAliasAssociation(oldAliasName, aliasReplaceable);
        }
    }

    public void removeAliasAssociations(T aliasReplaceable) {
        LOG_RES.logger().debug("0004.0016", aliasReplaceable);
        // The explicit iterator lets entries whose lists become empty be removed during the loop
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<String,List<T>>> itr = aliasAssociations.entrySet().iterator();
        while(itr.hasNext()) {
        	Map.Entry<String, List<T>> entry = itr.next();
            List<T> objects = entry.getValue();
            
            if(objects.contains(aliasReplaceable)) {
            	objects.remove(aliasReplaceable);
            	if (objects.isEmpty())
            		itr.remove();
            }
        }
    }

    /**
     * Returns a copy, so callers can keep iterating while associations change; returns null, not
     * an empty list, for an unknown name.
     */
    public List<T> getAssociatedObjects(String aliasName) {
        List<T> associatedObjects = aliasAssociations.get(aliasName);
        if(associatedObjects == null) 
            return null;
        return new ArrayList<>(associatedObjects);
    }
    
    public abstract void onAliasUpdate(String aliasName) throws Exception;

    /**
     * Reverse lookup: collects every alias name whose list contains the object.
     */
    private List<String> getExistingAssociatedAliasNames(T aliasReplaceable) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<T>> entry : aliasAssociations.entrySet()) {
            String aliasName = entry.getKey();
            List<T>  objects = entry.getValue();
            if (objects.contains(aliasReplaceable))
                result.add(aliasName);
        }
        return result;
    }
}
