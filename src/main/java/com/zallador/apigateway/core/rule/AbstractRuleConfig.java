/*
 * Turns bean-supplied string maps into reflective lookups for rule evaluation. init resolves each
 * context's class with Class.forName and each attribute's public no-argument method on that class,
 * storing both by key. Processors then find an object's context through an instanceof check and
 * fetch the getter for "context.attribute". The setters must run before init, and init before any
 * lookup, since the instance maps are filled only there; a missing class or method stops init with
 * ExceptionInInitializerError.
 */
package com.zallador.apigateway.core.rule;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Abstract class which represents the Rule Configurations for a RuleType.
 * The derived classes(Rule Config for a RuleType) can be configured via Beans to add Context and Attributes.
 */
public abstract class AbstractRuleConfig implements IRuleConfig {

    /**
     * Context name to class name; the keys are the context prefixes of every attribute key in the
     * other maps.
     */
    private Map<String, String> attributeContextClassMap;
    /**
     * Keys are "context.attribute" (for example "api.name"), values the name of a public
     * no-argument method on that context's class.
     */
    private Map<String, String> attributeMethodMap;
    /**
     * Same "context.attribute" keys mapped to a datastore field name; read only by
     * getDataStoreFieldName and not checked by init.
     */
    private Map<String, String> attributeDataStoreFieldMap;
    private Map<String, List<String>> attributeOperatorMap;


    // These will be set at the end of InitMethod
    private Map<String, Class> attributeContextClassInstanceMap = new HashMap<>();
    private Map<String, Method> attributeMethodInstanceMap = new HashMap<>();

    private static final PGLogger logger = new PGLoggingResources(AbstractRuleConfig.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS).logger();

    //Read the Map configuration of this class to create the class and method instances for the attributes present in the
    //configuration.
    public void init() throws ExceptionInInitializerError {

        //As of now, it cannot be set depending on the context name as some context in attributeContextClassMap
        //might not be present in attributeMethodMap.
        //For any exceptions initializer error is thrown intentionally.
        for (Map.Entry<String, String> entry : this.attributeContextClassMap.entrySet()) {

            String classKey = entry.getKey();
            String className = entry.getValue();

            try {
                Class classInstance = Class.forName(className);
                attributeContextClassInstanceMap.put(classKey, classInstance);
            } catch (Exception e) {
                logger.errorString("Could not get the class instance for " + className);
                logger.errorStackTrace(e.getMessage(), e);
                throw new ExceptionInInitializerError("Can not get the class instance for " + className);
            }
        }

        // Must run after the class loop, because each method is looked up on a class resolved
        // there.
        for (Map.Entry<String, String> entry : this.attributeMethodMap.entrySet()) {

            String attributeKey = entry.getKey();
            String methodName = entry.getValue();

            // For "api.name" this yields "api"; every key is expected to contain a dot separating
            // context and attribute.
            String attributeContextName = attributeKey.substring(0, attributeKey.indexOf("."));

            Class classInstance = attributeContextClassInstanceMap.get(attributeContextName);

            // A method entry whose context has no class entry is a configuration error, so init
            // stops instead of skipping the attribute.
            if (classInstance == null) {
                logger.errorString("Could not get the class instance for " + attributeKey);
                logger.errorString("Add configuration for attributeContextClassMap");
                throw new ExceptionInInitializerError("Can not get the class instance for " + attributeKey);
            }

            try {
                // getMethod with no parameter types finds only public methods without arguments,
                // inherited ones included, matching the no-argument invoke in
                // getAttributeValueFromObject.
                Method attributeMethod = classInstance.getMethod(methodName);
                attributeMethodInstanceMap.put(attributeKey, attributeMethod);
            } catch (Exception e) {
                logger.errorString("Could not get the method instance for method[" + methodName + "] in class[" + classInstance.getName() + "]");
                logger.errorStackTrace(e.getMessage(), e);
                throw new ExceptionInInitializerError("Can not get the method instance for method[" + methodName + "] in class[" + classInstance.getName() + "]");
            }
        }
    }

    @Override
    public Method getAttributeMethod(String attributeContext, String attributeName) {
        // Rebuilds the key used in init; null means the attribute is not configured, and
        // evaluateRule then skips that expression.
        return attributeMethodInstanceMap.get(attributeContext + "." + attributeName);
    }

    @Override
    public String getMatchingAttributeContext(Object evaluatedObject) {

        // Returns the first context whose class the object is an instance of; if several match,
        // such as a class and its superclass, the choice follows HashMap iteration order.
        for (Map.Entry<String, Class> entry : this.attributeContextClassInstanceMap.entrySet()) {

            String attributeContext = entry.getKey();
            Class classInstance = entry.getValue();

            if (classInstance.isInstance(evaluatedObject)) {
                return attributeContext;
            }
        }

        // Null makes isRuleApplicable report the rule as not applicable.
        return null;
    }

    @Override
    public List<String> getAttributeContextNames() {
        return this.attributeContextClassMap
                .keySet()
                .stream()
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getAttributeNames(String attributeContext) {
        // Returns full keys, not bare attribute names: for context "api" and keys "api.name" and
        // "apiX.id", only "api.name" is kept, because the filter includes the dot.
        return this.attributeMethodMap
                .keySet()
                .stream()
                .filter(attributeName -> attributeName.startsWith(attributeContext + "."))
                .collect(Collectors.toList());
    }

    public String getDataStoreFieldName(String attributeContext, String attributeName) {
        return attributeDataStoreFieldMap.get(attributeContext + "." + attributeName);
    }

    public Map<String, String> getAttributeContextClassMap() {
        return attributeContextClassMap;
    }

    public void setAttributeContextClassMap(Map<String, String> attributeContextClassMap) {
        this.attributeContextClassMap = attributeContextClassMap;
    }

    public Map<String, String> getAttributeMethodMap() {
        return attributeMethodMap;
    }

    public void setAttributeMethodMap(Map<String, String> attributeMethodMap) {
        this.attributeMethodMap = attributeMethodMap;
    }

    public Map<String, String> getAttributeDataStoreFieldMap() {
        return attributeDataStoreFieldMap;
    }

    public void setAttributeDataStoreFieldMap(Map<String, String> attributeDataStoreFieldMap) {
        this.attributeDataStoreFieldMap = attributeDataStoreFieldMap;
    }

    public Map<String, List<String>> getAttributeOperatorMap() {
        return attributeOperatorMap;
    }

    public void setAttributeOperatorMap(Map<String, List<String>> attributeOperatorMap) {
        this.attributeOperatorMap = attributeOperatorMap;
    }
}
