/*
 * Converts logger settings between the pipeline and a LoggerSettings object. Input sets a
 * component code and a map from facility id to log4j Level. Output flattens the component fields
 * and writes the facility and settings maps as nested IData documents.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettings;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Level;

public class LoggerSettingsConverter extends AbstractConverter {

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {

        LoggerSettings loggerSettings = new LoggerSettings();
        // When componentCode is absent, "YAI" is used.
        loggerSettings.setComponentCode(Optional.ofNullable(IDataUtil.getString(pipelineCursor, "componentCode")).orElse("YAI"));
        IData loggerSettingsIData = IDataUtil.getIData(pipelineCursor, "loggerSettings");
        Map<String, Level> loggerSettingsMap = new HashMap<>();
        // Two input shapes are accepted: a "loggerSettings" document holding many
        // facility-to-level entries, or a single facilityId and logLevel pair.
        if (loggerSettingsIData != null) {
            IDataCursor cursor = loggerSettingsIData.getCursor();
            while (cursor.next()) {
                // Level.toLevel matches names case-insensitively and falls back to INFO, so
                // "debug" becomes DEBUG and "verbose" or null becomes INFO. A value that is not a
                // String throws ClassCastException.
                loggerSettingsMap.put(cursor.getKey(), Level.toLevel((String) cursor.getValue(), Level.INFO));
            }
            cursor.destroy();
        } else {
            // If facilityId is missing, HashMap stores the level under a null key.
            loggerSettingsMap.put(IDataUtil.getString(pipelineCursor, "facilityId"), Level.toLevel(IDataUtil.getString(pipelineCursor, "logLevel"), Level.INFO));
        }
        loggerSettings.setLoggerSettings(loggerSettingsMap);
        return loggerSettings;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

        // The cast has no null check, so a null object throws before anything is written.
        LoggerSettings loggerSettings = (LoggerSettings) object;
        IDataUtil.put(pipelineCursor, "componentCode", loggerSettings.getComponentCode());
        IDataUtil.put(pipelineCursor, "componentDescription", loggerSettings.getComponentDescription());
        IDataUtil.put(pipelineCursor, "componentLogLevel", loggerSettings.getComponentLogLevel());
        IDataUtil.put(pipelineCursor, "facilities", convertFacilityMapToIData(loggerSettings.getFacilities()));
        IDataUtil.put(pipelineCursor, "loggerSettings", convertMapToIData(loggerSettings.getLoggerSettings()));
    }

    /**
     * Copies every entry into a new IData. A null map yields an empty document rather than null,
     * so the output always has the key.
     */
    private <V> IData convertMapToIData(Map<String, V> map) {

        IData iData = IDataFactory.create();
        IDataCursor cursor = iData.getCursor();
        Optional.ofNullable(map).ifPresent(nonNullMap -> {
            nonNullMap.forEach((k, v) -> {
                IDataUtil.put(cursor, k, v);
            });
        });
        cursor.destroy();
        return iData;
    }

    /**
     * Each facility becomes its own child document holding its description and level, stored under
     * the facility id. A null map gives an empty document.
     */
    private IData convertFacilityMapToIData(Map<String, LoggerSettings.LoggerFacility> map) {
        IData iData = IDataFactory.create();
        IDataCursor cursor = iData.getCursor();
        Optional.ofNullable(map).ifPresent(nonNullMap -> {
            nonNullMap.forEach((k, v) -> {
                IData facilityIData = IDataFactory.create();
                IDataCursor facilityIDataCursor = facilityIData.getCursor();
                IDataUtil.put(facilityIDataCursor, "facilityDescription", v.getFacilityDescription());
                IDataUtil.put(facilityIDataCursor, "facilityLogLevel", v.getLogLevel());
                facilityIDataCursor.destroy();
                IDataUtil.put(cursor, k, facilityIData);
            });
        });
        cursor.destroy();
        return iData;
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

        //Nothing to do
    }
}
