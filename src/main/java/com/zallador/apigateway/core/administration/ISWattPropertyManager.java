/*
 * Reads all watt properties as a map and writes a map of them back; the default getWattProperty
 * looks up one property and falls back to a caller-supplied default.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public interface ISWattPropertyManager {

    String BEAN_NAME = "ISWattPropertyManager";

    HashMap<String, String> getAllWattProperty() throws Exception;

    void setWattProperty(Map<String, String> param) throws Exception;

    default String getWattProperty(final String property, final String defaultProperty, final PGLogger logger) {
        try {
            final Map<String,String> serverInfoSettings = getAllWattProperty();
            final String value = serverInfoSettings.get(property);

            // A missing key or empty value yields defaultProperty; a null map from
            // getAllWattProperty also ends in the default, through the catch below.
            if(!CollectionUtils.neitherNullNorEmpty(value)){
                return defaultProperty;
            }
            return value;
        } catch (Exception e) {
            logger.debugString(()->"Unable to get the watt property "+property+" : "+e.getMessage());
            return defaultProperty;
        }
    }
}
