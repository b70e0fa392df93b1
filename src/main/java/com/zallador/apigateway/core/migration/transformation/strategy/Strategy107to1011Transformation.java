package com.zallador.apigateway.core.migration.transformation.strategy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class transforms strategy from 107 to 1011 for a top level strategy
 *  or one nested under 'strategy' in the payload
 */
public class Strategy107to1011Transformation implements TemplateMethodModelEx {
    private static Logger logger = Logger.getLogger(Strategy107to1011Transformation.class);
    ObjectMapper mapper;

    /**
     * method is invoked from FTL
     *
     * @param arguments list whose first element is the asset payload
     * @return Strategy String as per 1011 version
     * @throws TemplateModelException
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        logger.debug("Strategy107to1011Transformation migration started");

        if (CollectionUtils.eitherNullOrEmpty(arguments)) {
            logger.debug("Strategy107to1011Transformation arguments is either null or empty");
            // An empty argument list yields an empty string, not JSON.
            return "";
        }

        try {
            mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // NON_NULL drops null-valued keys from the output, so a field that is null in the
            // input disappears after this transformation.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
            logger.debug("Strategy107to1011Transformation input payload : "
                    + mapper.writeValueAsString(jsonPayload.getWrappedObject()));

            Map strategyMap = getStrategyMap(jsonPayload);
            if (strategyMap == null) {
                logger.debug("Strategy107to1011Transformation not a valid strategy payload");
                // A payload without a strategy type is returned unchanged.
                return mapper.writeValueAsString(jsonPayload.getWrappedObject());
            }

            if (isOAuthOpenIDStrategy(strategyMap)) {
                transformOAuthOpenIDStrategy(strategyMap);
            }

            logger.debug("Strategy107to1011Transformation transformed payload : "
                    + mapper.writeValueAsString(strategyMap));
            // For a nested strategy only the strategy section is returned, so
            // {"strategy":{"type":"OPENID"}} becomes {"type":"OPENID", ...}.
            return mapper.writeValueAsString(strategyMap);
        } catch (Exception e) {
            logger.error("Strategy107to1011Transformation : error " + e.getMessage());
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

        // The prefix match is case sensitive: "OPENID_..." matches, "openid" does not.
        return strategyType.startsWith("OAUTH2") || strategyType.startsWith("OPENID");
    }

    /**
     * handle migration for OAuth2 or OpenId strategy type
     *
     * @param strategyMap strategy section from the asset
     */
    private void transformOAuthOpenIDStrategy(Map strategyMap) {
        Map dcrConfigMap = (Map) strategyMap.get("dcrConfig");
        if (dcrConfigMap != null) {
            // Overwrites any existing pkceType with USE_GLOBAL_SETTING in place. Sections that are
            // absent are not created.
            dcrConfigMap.put("pkceType", "USE_GLOBAL_SETTING");
            logger.debug("Strategy107to1011Transformation added pkceType from dcrConfig");
        }
        Map clientRegistrationMap = (Map) strategyMap.get("clientRegistration");
        if (clientRegistrationMap != null) {
            clientRegistrationMap.put("pkceType", "USE_GLOBAL_SETTING");
            logger.debug("Strategy107to1011Transformation added pkceType from clientRegistration");
        }
    }
}
