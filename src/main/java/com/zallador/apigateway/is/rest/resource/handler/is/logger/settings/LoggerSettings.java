/*
 * Holds one component's logger settings: the IS component code, description and level, the
 * facilities read from IS, and a map of facility or group keys to levels used when writing. Map
 * setters copy into a TreeMap and getters return HashMap copies, so callers never hold the
 * internal maps. LoggerFacilityGroup lets a single key stand for several facility ids.
 */
package com.zallador.apigateway.is.rest.resource.handler.is.logger.settings;

import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;

/**
 * {@link LoggerSettings} class.
 */
public class LoggerSettings implements Serializable {

    private String componentCode;
    private String componentDescription;

    /**
     * When set from text this is never null, because unknown or null text becomes INFO.
     */
    private Level componentLogLevel;

    /**
     * Keys are facility codes or LoggerFacilityGroup names and values the level to write;
     * ISLoggerSettingsManager reads this map when saving.
     */
    private Map<String, Level> loggerSettings;

    private Map<String, LoggerFacility> facilities;


    public String getComponentCode() {
        return componentCode;
    }

    public void setComponentCode(String componentCode) {
        this.componentCode = componentCode;
    }

    public String getComponentDescription() {
        return componentDescription;
    }

    public void setComponentDescription(String componentDescription) {
        this.componentDescription = componentDescription;
    }

    public Level getComponentLogLevel() {
        return componentLogLevel;
    }

    public void setComponentLogLevel(Level componentLogLevel) {
        this.componentLogLevel = componentLogLevel;
    }

    /**
     * Level.toLevel returns INFO for null or unrecognised text, so "warn" becomes WARN but "loud"
     * becomes INFO.
     */
    public void setComponentLogLevel(String componentLogLevel) {
        this.componentLogLevel = Level.toLevel(componentLogLevel, Level.INFO);
    }

    public Map<String, LoggerFacility> getFacilities() {
        // A HashMap copy is returned, so the sorted order of the internal TreeMap is not kept and
        // changes to the copy do not reach this object.
        return facilities != null ? new HashMap<>(facilities) : null;
    }

    public void setFacilities(Map<String, LoggerFacility> facilities) {
        // A null argument leaves the current map unchanged rather than clearing it.
        Optional.ofNullable(facilities).ifPresent(f -> this.facilities = new TreeMap<>(f));
    }

    public Map<String, Level> getLoggerSettings() {
        return loggerSettings != null ? new HashMap<>(loggerSettings) : null;
    }

    public void setLoggerSettings(Map<String, Level> loggerSettings) {
        // Same null rule and TreeMap copy as setFacilities.
        Optional.ofNullable(loggerSettings).ifPresent(l -> this.loggerSettings = new TreeMap<>(l));
    }

    @Override
    public String toString() {
        return "LoggerSettings{" +
                "componentCode='" + componentCode + '\'' +
                ", componentDescription='" + componentDescription + '\'' +
                ", componentLogLevel=" + componentLogLevel +
                ", facilities=" + facilities +
                ", loggerSettings=" + loggerSettings +
                '}';
    }

    /**
     * Enum of all the facility groups.
     */
    public enum LoggerFacilityGroup {
        /**
         * The only group; its five ids are the facilities a RUNTIME_FACILITY key expands to.
         */
        RUNTIME_FACILITY("0101", "0102", "0103", "0104", "0105");

        private final Collection<String> facilities;

        LoggerFacilityGroup(String ... facilityIds) {
            facilities = new ArrayList<>();
            if (CollectionUtils.neitherNullNorEmpty(facilityIds)) {
                Arrays.stream(facilityIds).forEach(facilities::add);
            }
        }

        public Collection<String> getFacilities() {
            // Returns a copy, so callers cannot change the group's members.
            return new ArrayList<>(facilities);
        }
    }

    /**
     * Facility class to store the code, description and log level of each facility of the logger.
     */
    public static class LoggerFacility {
        private String facilityCode;
        private String facilityDescription;

        private Level logLevel;

        public String getFacilityCode() {
            return facilityCode;
        }

        public void setFacilityCode(String facilityCode) {
            this.facilityCode = facilityCode;
        }

        public String getFacilityDescription() {
            return facilityDescription;
        }

        public void setFacilityDescription(String facilityDescription) {
            this.facilityDescription = facilityDescription;
        }

        public Level getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(String logLevel) {
            // Unknown or null text also defaults to INFO here.
            this.logLevel = Level.toLevel(logLevel, Level.INFO);
        }

        public void setLogLevel(Level logLevel) {
            this.logLevel = logLevel;
        }
    }

}
