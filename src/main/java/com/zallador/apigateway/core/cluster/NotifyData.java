/*
 * Carries one cluster notification: its notifier type, the affected object's id, its creation
 * time, the initiating and current cluster ids, a map of flags and extra values, and optional
 * previous versions of the changed object. Flags such as service or package deployment are map
 * entries whose presence alone means true. A single oldObject slot backs the old policy, policy
 * action and package accessors, so setting one replaces the others and each getter casts whatever
 * is there. Being Serializable, it can only be serialized when every stored value is serializable
 * too.
 */
package com.zallador.apigateway.core.cluster;

import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Add for new notifier operation
 *
 */
public class NotifyData implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = -5238458414805725147L;

    private String id;
    private NotifierType type;
    /**
     * Both cluster ids start empty and their setters turn null into empty, so isInitiatingInstance
     * can call isEmpty and equals without a null check.
     */
    private String initiatingClusterId = "";
    private String currentClusterId = "";
    /**
     * Set once in the constructor from the wall clock; no setter changes it.
     */
    private long timestampMs;
    /**
     * setProperty never stores a null key or value, so a null lookup result means the key is
     * absent.
     */
    private HashMap<String, Object> properties = new HashMap<String, Object>();
    private Serializable oldApplication = null;
    /**
     * Shared by setOldObject and the typed old policy, policy action and package setters; only the
     * last value set is kept.
     */
    private Serializable oldObject = null;

    private static final String SERVICE_DEPLOYMENT = "service_deployment";
    private static final String SERVICE_UNDEPLOYMENT = "service_undeployment";
    private static final String PACKAGE_DEPLOYMENT = "package_deployment";
    private static final String PACKAGE_UNDEPLOYMENT = "package_undeployment";
    private static final String EG_MOVE_POLICY = "eg_move_policy";
    private static final String EG_RULE_POLICY = "eg_rule_policy";
    private static final String PACKAGE_UPDATE = "package_update";

    public NotifyData(NotifierType type, String id) {
        this.type = type;
        this.id = id;
        this.timestampMs = System.currentTimeMillis();
    }

    public String getType() {
        // Throws NullPointerException if the type given to the constructor or setter was null.
        return this.type.toString();
    }

    public void setType(NotifierType type) {
        this.type = type;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInitiatingClusterId() {
        return this.initiatingClusterId;
    }

    public void setInititiatingClusterId(String initiatingClusterId) {
        this.initiatingClusterId = (initiatingClusterId == null) ? "" : initiatingClusterId;
    }

    public String getCurrentClusterId() {
        return this.currentClusterId;
    }

    public void setCurrentClusterId(String currentClusterId) {
        this.currentClusterId = (currentClusterId == null) ? "" : currentClusterId;
    }

    public long getTimestampMs() {
        return this.timestampMs;
    }

    public boolean isInitiatingInstance() {
        // For example, initiating "a" with current "" gives true, "a" with "a" gives true, and "a"
        // with "b" gives false.
        return ((this.currentClusterId.isEmpty()) || (this.initiatingClusterId.equals(this.currentClusterId)));
    }

    /**
     * set EG move policy info
     *
     * @param isMove is the operation is move from other EG
     */
    public void setEGMovePolicy(Boolean isMove) {
        // A null isMove stores nothing, because setProperty ignores null values.
        this.setProperty(EG_MOVE_POLICY, isMove);
    }

    /**
     * is move policy from other EG
     *
     * @return is move from other EG
     */
    public Boolean isEGMovePolicy() {
        // Returns null, not false, when the flag was never set.
        return (Boolean) getProperty(EG_MOVE_POLICY);
    }

    /**
     * set service deployment
     */
    public void setServiceDeployment() {
        this.setProperty(SERVICE_DEPLOYMENT, Boolean.TRUE);
    }

    /**
     * is service deployment
     *
     * @return is service deployment
     */
    public boolean isServiceDeployment() {
        // True once the flag is set; the only way to clear it is to remove the key from the live
        // map returned by getProperties.
        return isProperty(SERVICE_DEPLOYMENT);
    }

    /**
     * set service undeployment
     */
    public void setServiceUndeployment() {
        this.setProperty(SERVICE_UNDEPLOYMENT, Boolean.TRUE);
    }

    /**
     * is service undeployment
     *
     * @return is service undeployment
     */
    public boolean isServiceUndeployment() {
        return isProperty(SERVICE_UNDEPLOYMENT);
    }

    /**
     * set package deployment
     */
    public void setPackageDeployment() {
        this.setProperty(PACKAGE_DEPLOYMENT, Boolean.TRUE);
    }

    /**
     * is package deployment
     *
     * @return is package deployment
     */
    public boolean isPackageDeployment() {
        return isProperty(PACKAGE_DEPLOYMENT);
    }

    /**
     * set package undeployment
     */
    public void setPackageUndeployment() {
        this.setProperty(PACKAGE_UNDEPLOYMENT, Boolean.TRUE);
    }

    /**
     * is package undeployment
     *
     * @return is package undeployment
     */
    public boolean isPackageUndeployment() {
        return isProperty(PACKAGE_UNDEPLOYMENT);
    }

    public void setOldApplication(Serializable oldApplication) {
        this.oldApplication = oldApplication;
    }

    public Serializable getOldApplication() {
        return this.oldApplication;
    }

    public void setProperty(String key, Object value) {
        // Null keys or values are dropped silently; an existing key is overwritten.
        if (key != null && value != null) {
            this.properties.put(key, value);
        }
    }

    public Object getProperty(String key) {
        // A null key is looked up as the empty string instead of null.
        return this.properties.get((key == null) ? "" : key);
    }

    public boolean isProperty(String key) {
        // Tests presence only, so a stored Boolean.FALSE still counts as set.
        return getProperty(key) != null;
    }

    @Override
    public String toString() {
        return "type=" + this.type + ", id=" + this.id + ", isInitiatingInstance=" + isInitiatingInstance() + ", properties: " + this.properties;
    }

    public Map<String, Object> getProperties() {
        // Returns the live map, not a copy, so changes made by callers alter this notification;
        // getData returns the same map.
        return this.properties;
    }

    public void setOldObject(Serializable oldObject) {
        this.oldObject = oldObject;
    }

    public Serializable getOldObject() {
        return this.oldObject;
    }

    /**
     * The properties that travel with the notification.
     */
    public Map<String, Object> getData() {
        return this.properties;
    }

    public boolean isEmpty() {
        // Looks only at the properties, so the ids, type and old objects do not count.
        return this.properties.isEmpty();
    }

    public void setEGRulePolicy(boolean isEGRulePolicy) {
        // The value is autoboxed, so false is stored as well; here the stored value, not mere
        // presence, decides the result.
        this.setProperty(EG_RULE_POLICY, isEGRulePolicy);
    }

    public boolean isEGRule() {
        // A missing entry becomes the string "null", which parses to false; only a stored true, in
        // any letter case, gives true.
        return Boolean.parseBoolean(String.valueOf(getProperty(EG_RULE_POLICY)));
    }

    public void setPackageUpdate() {
        this.setProperty(PACKAGE_UPDATE, Boolean.TRUE);
    }

    public boolean isPackageUpdate() {
        return isProperty(PACKAGE_UPDATE);
    }

    public void setOldPolicy(Policy oldPolicy) {
        this.oldObject = oldPolicy;
    }

    public Policy getOldPolicy() {
        // Casts whatever the shared slot holds, so calling this after setOldPackage throws
        // ClassCastException; an empty slot returns null.
        return (Policy) this.oldObject;
    }

    public void setOldPolicyAction(PolicyAction oldPolicyAction) {
        this.oldObject = oldPolicyAction;
    }

    public PolicyAction getOldPolicyAction() {
        // Same shared slot and cast as getOldPolicy.
        return (PolicyAction) this.oldObject;
    }

    public void setOldPackage(Package oldPackage) {
        this.oldObject = oldPackage;
    }

    public Package getOldPackage() {
        // Same shared slot and cast as getOldPolicy.
        return (Package) this.oldObject;
    }
}
