/*
 * Serves as a template method that upgrades an alias JSON map by setting enforcePKCE to false in
 * the tokenGeneratorConfig of the auth server alias whose id is "local". The wrapped map is
 * changed in place, and the same map is then serialized as indented JSON, without nulls, and
 * returned. Payloads with no type, and every other alias, come back serialized and otherwise
 * unchanged. Any exception raised along the way is logged and rethrown as a
 * TemplateModelException.
 */
package com.zallador.apigateway.core.migration.transformation.alias;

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

public class Alias107to1011Transformation implements TemplateMethodModelEx {
    private static Logger logger = Logger.getLogger(Alias107to1011Transformation.class);
    /**
     * Reassigned on every exec call, so calls on the same instance share this field.
     */
    ObjectMapper mapper;

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        logger.debug("Alias107to1011Transformation migration started");
        if (CollectionUtils.eitherNullOrEmpty(arguments)) {
            logger.debug("Alias107to1011Transformation arguments is either null or empty");
            return "";
        }

        try {
            mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            // The first argument must be a DefaultMapAdapter; any other type throws a
            // ClassCastException, which is wrapped below.
            DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);

            logger.debug("Alias107to1011Transformation input payload : " + mapper.writeValueAsString(jsonPayload.getWrappedObject()));

            // A payload without a type is passed through as it is.
            if (!isValidAlias(jsonPayload)){
                logger.debug("Alias107to1011Transformation not a valid alias payload");
                return mapper.writeValueAsString(jsonPayload.getWrappedObject());
            }

            if (isLocalAuthServer(jsonPayload)) {
                transformLocalAuthServerAlias(jsonPayload);
            }

            logger.debug("Alias107to1011Transformation transformed payload : " + mapper.writeValueAsString(jsonPayload.getWrappedObject()));

            // The map was changed in place, so serializing the wrapped object yields the
            // transformed payload.
            return mapper.writeValueAsString(jsonPayload.getWrappedObject());
        } catch (Exception e) {
            logger.error("Alias107to1011Transformation : error " + e.getMessage());
            logger.debug(e.getStackTrace());
            throw new TemplateModelException(e);
        }
    }


    /**
     * Returns true when the "type" key has a non-null value; any exception, such as the wrapped
     * object not being a Map, gives false.
     */
    private boolean isValidAlias(DefaultMapAdapter jsonPayload) {
        try {
            Map aliasMap = (Map)jsonPayload.getWrappedObject();
            if (aliasMap.get("type") == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.debug(e.getStackTrace());
            logger.error(e.getMessage());
            return false;
        }
    }


    private boolean isLocalAuthServer(DefaultMapAdapter jsonPayload) throws Exception{
        Map aliasMap = (Map)jsonPayload.getWrappedObject();
        // Matches by value equality, so both values must be the exact strings; for example
        // {"type":"authServerAlias","id":"local"} matches.
        if (aliasMap.get("type") != null && aliasMap.get("type").equals("authServerAlias") && aliasMap.get("id") != null && aliasMap.get("id").equals("local")) {
            return true;
        } else {
            return false;
        }
    }

    private void transformLocalAuthServerAlias(DefaultMapAdapter jsonPayload) throws Exception{
        logger.debug("Alias107to1011Transformation transforming local auth server");
        Map authServerAliasMap = (Map)jsonPayload.getWrappedObject();
        // A missing tokenGeneratorConfig leaves the payload unchanged. When it is present, put
        // overwrites any existing enforcePKCE, so a value of true becomes false.
        Map tokenGeneratorConfigMap = (Map)authServerAliasMap.get("tokenGeneratorConfig");
        if (tokenGeneratorConfigMap != null) {
            tokenGeneratorConfigMap.put("enforcePKCE", false);
            logger.debug("Alias107to1011Transformation added enforcePKCE in tokenGeneratorConfig");
        }
    }
    }
