package com.zallador.apigateway.core.cluster;

import java.io.Serializable;

/**
 * NotifyCacheData is used to communicate the local changes applied to the object
 *
 */
public class NotifyCacheData implements Serializable {

    /**
     * Changing this value stops data serialized with the old value from being read back.
     */
    private static final long serialVersionUID = 4687160146380585491L;

    /**
     * NONE means that no modifications are made to the cache object.
     */
    public enum Action {
        /**
         * NONE maps to an empty string, so toString of such data starts with ": ".
         */
        NONE(""),
        CREATE("CREATE"),
        UPDATE("UPDATE"),
        DELETE("DELETE");

        private final String action;

        Action(final String action) {
            this.action = action;
        }

        /**
         * Returns the Action as String
         *
         * @return actionname
         */
        public String get() {
            return this.action;
        }

        /*
         * returns action as string
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return this.action;
        }

    }

    /* action to be performed */
    private Action action;

    /* contains data to be inserted/updated/deleted for the object */
    private NotifyData notifyData;

    /**
     * constructor to set action and the object
     *
     * @param action to be performed
     * @param updatedObject object after which the action has to be performed
     */
    public NotifyCacheData(Action action, NotifyData updatedObject) {
        // A null action becomes NONE, so the isCreate, isUpdate and isDelete checks never meet a
        // null action.
        if (null == action) {
            action = Action.NONE;
        }
        this.action = action;
        // updatedObject may be null. toString then prints "null" after the action.
        this.notifyData = updatedObject;
    }

    /**
     * Returns action
     *
     * @return action as {@link Action}
     */
    public Action getAction() {
        return this.action;
    }

    /**
     * Returns notifydata
     *
     * @return notifyData as {@link NotifyData}
     */
    public NotifyData getNotifyData() {
        return this.notifyData;
    }

    public void setNotifyData(NotifyData notifyData) {
        this.notifyData = notifyData;
    }

    /**
     * bean method
     *
     * @return true if the action is create
     */
    public boolean isCreate() {
        // compareTo returns zero only for the same constant, so this is an identity check.
        return this.action.compareTo(Action.CREATE) == 0;
    }

    /**
     * bean method
     *
     * @return true if the action is update
     */
    public boolean isUpdate() {
        return this.action.compareTo(Action.UPDATE) == 0;
    }

    /**
     * bean method
     *
     * @return true if the action is delete
     */
    public boolean isDelete() {
        return this.action.compareTo(Action.DELETE) == 0;
    }

    @Override
    public String toString() {
        return this.action + ": " + this.notifyData;
    }
}
