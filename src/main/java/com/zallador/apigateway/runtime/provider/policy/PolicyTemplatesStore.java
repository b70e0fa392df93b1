/*
 * Loads policy templates from a store directory tree into memory and answers lookups on them. init
 * walks each policy action directory, reads its template.json, resolves the parameter template
 * references it lists (recursively for object parameters kept as directories), and records the
 * action template and a flat map of all its parameters. It then reads the enforcement stages file
 * and builds the migration mapper and its template-key index. Lookups read these fields, so init
 * must run, after any location setters, before getStage, getEnforcementStages or the map getters
 * give useful results.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IPolicyTemplatesStore;
import com.zallador.pg.policy.PolicyMigrationTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation to load the Policy Action and ParameterTemplates.
 */
public class PolicyTemplatesStore implements IPolicyTemplatesStore {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                .getLoggingResources(PolicyTemplatesStore.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();
    private static final String POLICY_MIGRATION_TEMPLATE_MAPPER_FILE = "PolicyMigrationTemplateMapper.json";

    /**
     * Relative root of the store; every other path here is built from it, and setStoreLocation can
     * replace it before init.
     */
    public static final String STORE_DEFAULT_LOCATION = "resources/policy-store";
    /**
     * Manifest name read both from each action directory and from each parameter directory.
     */
    public static final String MANIFEST_FILE = "template.json";

    public static final String STAGES_FILE = "stages.json";

    /**
     * Root prefix of every path handed to the bean provider's getResourceByPath in this class.
     */
    private String storeLocation;
    /**
     * Appended to storeLocation with no separator added, so any slash between the two must be part
     * of this value.
     */
    private String policyActionStoreLocation;
    private String policyActionParameterStoreLocation;

    /**
     * Action templates keyed by the name of the directory they were read from, not by any key
     * inside the template.
     */
    private Map<String, PolicyActionTemplate> policies;
    /**
     * Per action directory name, a read-only map from parameter template key to template, holding
     * nested parameters at every depth, not just the direct ones.
     */
    private Map<String, Map<String, PolicyActionParameterTemplate>> polciesAndParameters;

    /**
     * Enforcement stages in the order the stages file lists them; getStage returns the first
     * match, so that order decides which stage wins when several match.
     */
    private List<PolicyEnforcementStage> stages;
    /**
     * Cache of the migration mapper file; null means it has not been loaded yet.
     */
    private Map<String, PolicyMigrationTemplate> policyTemplateMapperMap = null;
    /**
     * Index from template key to migration templates, derived from policyTemplateMapperMap.
     */
    private Map<String, List<PolicyMigrationTemplate>> templateKeyPolicyTemplateMap = null;

    public PolicyTemplatesStore() {
        storeLocation = STORE_DEFAULT_LOCATION;
        policies = new HashMap<>();
        polciesAndParameters = new HashMap<>();
    }

    /**
     * Fails with FileNotFoundException when listFiles returns null, which the JDK does when the
     * resolved path is not a directory or cannot be read; an existing empty directory passes and
     * loads no actions. Any unreadable manifest or parameter reference aborts the load by
     * propagating its exception.
     */
    public void init() throws Exception {
        File policyTemplatesStoreLocation = getPolicyTemplatesStoreLocation();
        // Only subdirectories count as actions; plain files at this level are ignored.
        File[] allPolicyActionsDirectories = policyTemplatesStoreLocation.listFiles(File::isDirectory);

        if (allPolicyActionsDirectories == null) {
            throw new FileNotFoundException("No Policy Actions found under - "
                        + policyTemplatesStoreLocation.getAbsolutePath());
        }
        ObjectMapper mapper = new ObjectMapper();
        for (File policyActionDirectory : allPolicyActionsDirectories) {
            logger.debugString(() -> "Processing Policy action template at location " + policyActionDirectory.getAbsolutePath());
            File templateFile = new File(policyActionDirectory.getAbsolutePath() + "/" + MANIFEST_FILE);
            PolicyActionTemplate policyActionTemplate = mapper.readValue(templateFile, PolicyActionTemplate.class);
            policies.put(policyActionDirectory.getName(), policyActionTemplate);
            // resolveReferences fills this with every parameter found at any depth; if two
            // parameters share a template key, the one resolved later replaces the earlier.
            Map<String, PolicyActionParameterTemplate> parametersMap = new HashMap<>();
            List<String> parameterTemplatesReference = policyActionTemplate.getParameterTemplatesReference();
            List<PolicyActionParameterTemplate> children = resolveReferences(parameterTemplatesReference, parametersMap);
            policyActionTemplate.setParameterTemplates(children);
            // Once resolved, the reference list is emptied, so the template keeps only the
            // resolved parameter objects.
            policyActionTemplate.getParameterTemplatesReference().clear();
            // Required keys come only from direct children: children a (required) and b (optional)
            // give ["a"]. Required parameters inside object parameters are recorded on their
            // parent through setRequiredChildParameterKeys instead.
            policyActionTemplate.setRequiredParametersKeys(new ArrayList<>());
            for (PolicyActionParameterTemplate child : children) {
                if (child.getIsRequired()) {
                    policyActionTemplate.getRequiredParametersKeys().add(child.getTemplateKey());
                }

            }
            // Wrapped read-only so callers of getParametersMap and getPolciesAndParameters cannot
            // change it.
            polciesAndParameters.put(policyActionDirectory.getName(), Collections.unmodifiableMap(parametersMap));
        }

        TypeFactory typeFactory = mapper.getTypeFactory();
        // The stages file sits directly under storeLocation, not under the action sub-location.
        String resolvedPath = ConfigProvider.getInstance().getBeanProvider().getResourceByPath(storeLocation + "/" + STAGES_FILE);
        File stage = new File(resolvedPath);
        CollectionType collectionType = typeFactory.constructCollectionType(List.class, PolicyEnforcementStage.class);
        stages = mapper.readValue(stage, collectionType);
        logger.debugString(() -> "Stages loaded succesfully");

        /* Loading policy template key to policy template mapping */
        getTemplateKeyPolicyTemplateMap(true);
        logger.debugString(() -> "Policy Migration mapper loaded successfully");
    }

    @Override
    public String getStage(String policyActionTemplateID) {
        // Ignores the sequence; stages is null until init runs, so calling this earlier throws
        // NullPointerException.
        PolicyEnforcementStage matchingStage = stages.stream()
                .filter(stage -> stage.getPolicyActionTemplates().contains(policyActionTemplateID)).findFirst().orElse(null);
        if (matchingStage == null) {
            return null;
        }
        return matchingStage.getStageKey();
    }

    /**
     * A stage with no sequence matches any sequence; otherwise the stage's sequence text is
     * compared case-insensitively, so "outSequence" matches "OUTSEQUENCE". With no matching stage,
     * setMediaType in outSequence falls back to "transport" and every other case returns null.
     */
    public String getStage(String policyActionTemplateID, String sequence) {
        PolicyEnforcementStage matchingEnforcementStage = stages.stream().filter(
                stage -> ((stage.getSequence() == null) || stage.getSequence().toString().equalsIgnoreCase(sequence))
                        && stage.getPolicyActionTemplates().contains(policyActionTemplateID)).findFirst().orElse(null);

        if (matchingEnforcementStage == null) {
            final String TRANSPORT_STAGE = "transport";
            if ("setMediaType".equalsIgnoreCase(policyActionTemplateID) && "outSequence".equalsIgnoreCase(sequence)) {
                return TRANSPORT_STAGE;
            }
            return null;
        }
        return matchingEnforcementStage.getStageKey();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zallador.pg.policy.IPolicyTemplatesStore#getPolicyActionTemplateWithKey(java.lang.
     * String)
     */
    @Override
    public PolicyActionTemplate getPolicyActionTemplateWithKey(String key) {
        // The key is the action directory name; returns null when no such directory was loaded.
        return policies.get(key);
    }

    /**
     * Returns the read-only flat parameter map for an action, or null for an unknown action key.
     */
    public Map<String, PolicyActionParameterTemplate> getParametersMap(String actionKey) {
        return polciesAndParameters.get(actionKey);
    }

    public File getPolicyTemplatesStoreLocation() throws Exception {
        // Plain concatenation; see policyActionStoreLocation for the separator rule.
        String pathToResource = storeLocation + getPolicyActionStoreLocation();
        String resolvedPath = ConfigProvider.getInstance().getBeanProvider().getResourceByPath(pathToResource);
        return new File(resolvedPath);
    }

    public File getPolicyParameterTemplatesStoreLocation() throws Exception {
        String pathToResource = storeLocation + getPolicyActionParameterStoreLocation();
        String resolvedPath = ConfigProvider.getInstance().getBeanProvider().getResourceByPath(pathToResource);
        return new File(resolvedPath);
    }

    /**
     * Both the outer view and each inner map are read-only, but the parameter template objects
     * inside them can still be changed through their setters.
     */
    public Map<String, Map<String, PolicyActionParameterTemplate>> getPolciesAndParameters() {
        return Collections.unmodifiableMap(polciesAndParameters);
    }

    public Map<String, PolicyActionTemplate> getPolicies() {
        return Collections.unmodifiableMap(policies);
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.pg.policy.IPolicyTemplatesStore#getEnforcementStages()
     */
    @Override
    public List<PolicyEnforcementStage> getEnforcementStages() {
        // Returns the loaded list itself, not a copy, so a change a caller makes to it also
        // changes what getStage finds.
        return stages;
    }

    /**
     * Resolves each reference relative to the parameter store location, in list order. A reference
     * naming a file is a leaf parameter; one naming a directory is an object parameter whose
     * template.json is read and whose own references are resolved by a recursive call sharing the
     * same map. A missing path or unreadable file stops resolution: the error is wrapped with a
     * localized message naming the reference, and each recursion level wraps it again, so the
     * outermost message names the top-level reference.
     */
    private List<PolicyActionParameterTemplate> resolveReferences(List<String> parameterTemplatesReferences, Map<String, PolicyActionParameterTemplate> map)
                throws Exception {
        List<PolicyActionParameterTemplate> templates = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (String parameterTemplatesReference : parameterTemplatesReferences) {
            try {
                // The parameter store location is resolved again for every reference.
                File templateFile = new File(getPolicyParameterTemplatesStoreLocation(), parameterTemplatesReference);
                if (!templateFile.exists()) {
                    String msg = LOG_RES.getLocalizedMessage("0300.0018", templateFile.getAbsolutePath());
                    throw new Exception(msg);
                }
                PolicyActionParameterTemplate policyParameter = null;
                // Existence was already checked, so a false isFile here means a directory or other
                // non-regular entry.
                if (templateFile.isFile()) {
                    policyParameter = mapper.readValue(templateFile, PolicyActionParameterTemplate.class);
                    final String logString = "Policy Parameter template " + policyParameter.getTemplateKey() + " loaded succesfully.";
                    logger.debugString(() -> logString);
                    templates.add(policyParameter);
                }
                else {
                    File objectTemplateFile = new File(templateFile.getAbsolutePath() + "/" + MANIFEST_FILE);
                    policyParameter = mapper.readValue(objectTemplateFile, PolicyActionParameterTemplate.class);

                    final String logString = "Policy Parameter template " + policyParameter.getTemplateKey() + " loaded succesfully.";
                    logger.debugString(() -> logString);

                    List<PolicyActionParameterTemplate> childrenParameters = resolveReferences(
                                policyParameter.getParameterTemplatesReference(), map);
                    policyParameter.setPolicyParameterTemplates(childrenParameters);
                    List<String> requiredParameters = new ArrayList<>();
                    // As at the action level, only the direct children's required keys are
                    // recorded.
                    childrenParameters.stream().forEach(childParam -> {
                        if (childParam.getIsRequired()) {
                            requiredParameters.add(childParam.getTemplateKey());
                        }
                    });
                    policyParameter.setRequiredChildParameterKeys(requiredParameters);
                    policyParameter.getParameterTemplatesReference().clear();
                    templates.add(policyParameter);
                }
                // Runs for both branches after any children were resolved, so nested keys enter
                // the map before their parent's key.
                map.put(policyParameter.getTemplateKey(), policyParameter);
            }
            catch (Exception e) {
                String msg = LOG_RES.getLocalizedMessage("0300.0019", parameterTemplatesReference, e.getMessage());
                // Logged only at debug level; the same details travel on in the rethrown
                // exception.
                logger.debug("0300.0019", parameterTemplatesReference, e.getMessage());
                throw new Exception(msg, e);
            }

        }
        return templates;
    }

    public String getStoreLocation() {
        return storeLocation;
    }

    public void setStoreLocation(String storeLocation) {
        this.storeLocation = storeLocation;
    }

    public String getPolicyActionStoreLocation() {
        return policyActionStoreLocation;
    }

    public void setPolicyActionStoreLocation(String policyActionStoreLocation) {
        this.policyActionStoreLocation = policyActionStoreLocation;
    }

    public String getPolicyActionParameterStoreLocation() {
        return policyActionParameterStoreLocation;
    }

    public void setPolicyActionParameterStoreLocation(String policyActionParameterStoreLocation) {
        this.policyActionParameterStoreLocation = policyActionParameterStoreLocation;
    }

    public Map<String, PolicyMigrationTemplate> getPolicyTemplateMapper() throws Exception {
        return getPolicyTemplateMapper(false);
    }

    /**
     * With reload false the cached map is returned once loaded; reload true re-reads the file on
     * every call. The file is one JSON object whose values are migration templates; the index
     * builder names its keys xpath.
     */
    public Map<String, PolicyMigrationTemplate> getPolicyTemplateMapper(boolean reload) throws Exception {
        if (policyTemplateMapperMap == null || reload) {
            logger.debugString(() -> "Loading policy template and xpath mapping");
            ObjectMapper mapper = new ObjectMapper();
            String pathToResource = this.storeLocation + "/" + POLICY_MIGRATION_TEMPLATE_MAPPER_FILE;
            String resolvedPath = ConfigProvider.getInstance().getBeanProvider().getResourceByPath(pathToResource);
            File migrationMapper = new File(resolvedPath);
            policyTemplateMapperMap = mapper.readValue(migrationMapper,
                        new TypeReference<Map<String, PolicyMigrationTemplate>>() {
                        });
        }
        return policyTemplateMapperMap;

    }

    public Map<String, List<PolicyMigrationTemplate>> getTemplateKeyPolicyTemplateMap(boolean reload) throws Exception {
        if (templateKeyPolicyTemplateMap == null || reload) {
            logger.debugString(() -> "Loading Policy template key and template mapping");
            // Rebuilt from scratch each time. It maps each template key to every migration
            // template that lists it, so a template listing a key twice appears twice.
            // The reload flag is passed on, so reloading this index also re-reads the mapper file.
            Map<String, PolicyMigrationTemplate> mapperMap = getPolicyTemplateMapper(reload);
            templateKeyPolicyTemplateMap = new HashMap<>();
            // The mapper map's own keys are unused here; only each template's key list drives the
            // index.
            mapperMap.forEach((xpath, policyMigrationTemplate) -> policyMigrationTemplate.getTemplateKeys()
                        .forEach(templateKey -> addToTemplateKeyMapping(policyMigrationTemplate, templateKey)));
        }
        return templateKeyPolicyTemplateMap;
    }

    public Map<String, List<PolicyMigrationTemplate>> getTemplateKeyPolicyTemplateMap() throws Exception {
        return getTemplateKeyPolicyTemplateMap(false);
    }

    /**
     * computeIfAbsent creates the list on a key's first occurrence. The lists are
     * CopyOnWriteArrayList, so iterating a list returned by getTemplateKeyPolicyTemplateMap never
     * throws ConcurrentModificationException, even if an add happens meanwhile.
     */
    private void addToTemplateKeyMapping(PolicyMigrationTemplate policyMigrationTemplate, String templateKey) {
        templateKeyPolicyTemplateMap.computeIfAbsent(templateKey, k -> new CopyOnWriteArrayList<>());

        templateKeyPolicyTemplateMap.get(templateKey).add(policyMigrationTemplate);

    }

}
