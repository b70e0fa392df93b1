package com.zallador.apigateway.core.observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes saved to one configuration (e.g. "extended"), sent to the configuration observers.
 */
public class ConfigurationUpdateEvent {

    private final String configId;
    private final List<ConfigurationChange> changes = new ArrayList<>();

    public ConfigurationUpdateEvent(String configId) {
        this.configId = configId;
    }

    public String getConfigId() {
        return configId;
    }

    public void addChange(ConfigurationChange change) {
        changes.add(change);
    }

    /** A read-only view of the changes, in the order they were added. */
    public List<ConfigurationChange> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    /**
     * One changed property: its name, the new and the previous value.
     */
    public static class ConfigurationChange {

        private final String property;
        private final Object newValue;
        private final Object oldValue;

        public ConfigurationChange(String property, Object newValue, Object oldValue) {
            this.property = property;
            this.newValue = newValue;
            this.oldValue = oldValue;
        }

        public String getProperty() {
            return property;
        }

        public Object getNewValue() {
            return newValue;
        }

        public Object getOldValue() {
            return oldValue;
        }
    }
}
