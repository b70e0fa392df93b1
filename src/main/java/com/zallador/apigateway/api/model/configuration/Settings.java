package com.zallador.apigateway.api.model.configuration;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain mutable bean. Getters return the live maps, and fields may be null after the two-argument
 * constructor.
 */
public class Settings {

    @ApiModelProperty("A map containing the Integration Server Watt properties key-value pair.")
    private Map<String, String> wattKeys = new HashMap<>();
    @ApiModelProperty("A map containing the API Gateway Extended Settings key-value pair.")
    private Map<String, String> extendedKeys = new HashMap<>();

    /**
     * Takes HashMap rather than Map, so a caller holding another Map type must wrap it first.
     */
    public void setExtendedKeys(HashMap<String, String> extendedKeys) {
        this.extendedKeys = extendedKeys;
    }

    /**
     * Takes HashMap rather than Map, so a caller holding another Map type must wrap it first.
     */
    public void setWattKeys(HashMap<String, String> wattKeys) {
        this.wattKeys = wattKeys;
    }

    public Map<String, String> getExtendedKeys() {
        return this.extendedKeys;
    }

    public Map<String, String> getWattKeys() {
        return this.wattKeys;
    }

    public Settings(Map<String, String> wattKeys, Map<String, String> extendedKeys) {
        this.wattKeys = wattKeys;
        this.extendedKeys = extendedKeys;
    }

    public Settings() {
    }

    /**
     * Settings Builder.
     * <p>
     * Convenience class for creating new {@link Settings} objects.
     * </p>
     * 
     */
    public static class Builder {

        private Map<String, String> wattKeys = new HashMap<>();
        private Map<String, String> extendedKeys = new HashMap<>();

        /**
         * Instantiates a new builder from existing settings.
         * 
         * @param that
         *            Which contains extendedKeys(extended settings) and wattKeys(watt properties).
         * 
         */
        public Builder(final Settings that) {
            // A null source keeps the builder's empty maps.
            if (that == null) {
                return;
            }
            // The source's maps must be non-null, because new HashMap throws NullPointerException
            // on null.
            this.extendedKeys = new HashMap<>(that.extendedKeys);
            this.wattKeys = new HashMap<>(that.wattKeys);
        }

        /**
         * Sets the {@code wattKeys} and returns a reference to this Builder
         * so that the methods can be chained together.
         * 
         * @param wattKeys
         *            the {@code wattKeys} to set
         * @return a reference to this Builder
         */
        public Builder withWattKeys(final Map<String, String> wattKeys) {
            // Null keeps the current map. A non-null map replaces it whole instead of merging,
            // unlike Configuration.Builder.
            if (wattKeys == null) {
                return this;
            }
            this.wattKeys = new HashMap<>(wattKeys);
            return this;
        }

        /**
         * Sets the {@code extendedKeys} and returns a reference to this Builder
         * so that the methods can be chained together.
         * 
         * @param extendedKeys
         *            the {@code extendedKeys} to set
         * @return a reference to this Builder
         */
        public Builder withExtendedKeys(final Map<String, String> extendedKeys) {

            if (extendedKeys == null) {
                return this;
            }
            this.extendedKeys = new HashMap<>(extendedKeys);
            return this;
        }

        public Builder() {
        }

        /**
         * Returns a {@code Settings} built from the parameters previously set.
         * 
         * @return a {@code Settings} built with parameters of this {@code Settings.Builder}
         */
        public Settings build() {
            // The maps are passed uncopied. Settings built twice without a with* call in between
            // share the same map instances.
            return new Settings(wattKeys, extendedKeys);
        }
    }
}
