package com.zallador.apigateway.core.migration.transformation.strategy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class transforms strategy from 1011 to 107 for a top level strategy
 *  or one nested under 'strategy' in the payload
 */
public class Strategy1011to107Transformation implements TemplateMethodModelEx {
    private static Logger logger = Logger.getLogger(Strategy1011to107Transformation.class);
    ObjectMapper mapper;

    /**
     * method is invoked from FTL
     *
     * @param arguments list whose first element is the asset payload
     * @return Strategy String as per 107 version
     * @throws TemplateModelException
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        logger.debug("Strategy1011to107Transformation migration started");

        if (CollectionUtils.eitherNullOrEmpty(arguments)) {
            logger.debug("arguments is either null or empty");
            // An empty argument list yields an empty JSON object.
            return "{}";
        }

        try {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // ALWAYS keeps null-valued keys, so fields that hold null in the input still appear in
            // the output.
            mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);

            // A first argument that is not a DefaultMapAdapter throws ClassCastException, which is
            // rethrown as TemplateModelException.
            DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
            logger.debug("Strategy1011to107Transformation input payload : "
                    + mapper.writeValueAsString(jsonPayload.getWrappedObject()));

            Map strategyMap = getStrategyMap(jsonPayload);
            if (strategyMap == null) {
                logger.debug("Strategy1011to107Transformation not a valid strategy payload");
                // A payload without a strategy type is returned unchanged.
                return mapper.writeValueAsString(jsonPayload.getWrappedObject());
            }

            if (isOAuthOpenIDStrategy(strategyMap)) {
                transformOAuthOpenIDStrategy(strategyMap);
            }

            logger.debug("Strategy1011to107Transformation transformed payload : "
                    + mapper.writeValueAsString(strategyMap));
            // For a nested strategy only the strategy section is returned, so
            // {"strategy":{"type":"OAUTH2"}} becomes {"type":"OAUTH2"}.
            return mapper.writeValueAsString(strategyMap);
        } catch (Exception e) {
            logger.error("Strategy1011to107Transformation : error " + e.getMessage());
            logger.debug(e.getStackTrace());
            throw new TemplateModelException(e);
        }
    }

    /**
     * get strategy section from the asset
     *
     * @param jsonPayload asset
     * @return strategy section of the asset
     */
    private Map getStrategyMap(DefaultMapAdapter jsonPayload) {
        try {
            Map strategyMap = (Map) jsonPayload.getWrappedObject();

            // The nested strategy wins only if it is a map with a type. Otherwise the top level
            // must carry a type itself.
            if (strategyMap.get("strategy") instanceof Map
                    && ((Map) strategyMap.get("strategy")).get("type") != null) {
                return (Map) strategyMap.get("strategy");
            } else {
                if (strategyMap.get("type") == null) {
                    return null;
                } else {
                    return strategyMap;
                }
            }
        } catch (Exception e) {
            logger.debug(e.getStackTrace());
            logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * check if the strategy map is for OAuth2 or OpenId strategy or not
     *
     * @param strategyMap strategy section from the asset
     * @return true if strategy type starts with OAUTH2 or OPENID, else false
     */
    private boolean isOAuthOpenIDStrategy(Map strategyMap) {
        // type is non-null here because getStrategyMap returns only maps that have one.
        String strategyType = strategyMap.get("type").toString();

        // The prefix match is case sensitive: "OAUTH2_..." matches, "oauth2" does not.
        return strategyType.startsWith("OAUTH2") || strategyType.startsWith("OPENID");
    }

    /**
     * handle migration for OAuth2 or OpenId strategy type
     *
     * @param strategyMap strategy section from the asset
     */
    private void transformOAuthOpenIDStrategy(Map strategyMap) {
        // Edits the maps in place, so the wrapped payload itself loses pkceType. A missing key or
        // section is a no-op, but a non-map section throws ClassCastException.
        Map dcrConfigMap = (Map) strategyMap.get("dcrConfig");
        if (dcrConfigMap != null) {
            dcrConfigMap.remove("pkceType");
            logger.debug("Strategy1011to107Transformation removed pkceType from dcrConfig");
        }
        Map clientRegistrationMap = (Map) strategyMap.get("clientRegistration");
        if (clientRegistrationMap != null) {
            clientRegistrationMap.remove("pkceType");
            logger.debug("Strategy1011to107Transformation removed pkceType from clientRegistration");
        }
    }
}
