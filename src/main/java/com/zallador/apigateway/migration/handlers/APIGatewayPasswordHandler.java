/*
 * Masks stored secrets in the gateway index of a migration target and rewrites password-store
 * entry ids to match. execute runs five passes in a fixed order over policy actions,
 * configurations, portal gateways, outbound proxy settings and password-store entries. Each pass
 * reads every document of its type with a match-all search, changes it in memory, then deletes it
 * and creates it again in the same index. The configuration and portal gateway passes record the
 * unmasked values in oldDestintionHandles before masking them, and the last pass reads that map to
 * choose new ids, so it has to run after them.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.portalgateway.model.ExternalPortal;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIGatewayPasswordHandler extends Handler {

    /**
     * Elasticsearch type names, used both for each pass's search and for its delete and create
     * calls.
     */
    static String type_policyAction = "policyactions";
    static String type_passmanData = "passmanData";
    static String type_configuration = "configurations";
    static String type_portalGateway = "portalgateways";
    static String type_outboundProxy = "outboundproxysettings";

    /**
     * Config ids that replacePassword compares case-insensitively to find the destination
     * configurations whose passwords it captures and masks.
     */
    private static final String STR_EMAIL_DEST_CONFIG_ID = "emailDestinationConfig";
    private static final String STR_ES_DEST_CONFIG_ID = "elasticsearchDestinationConfig";
    private static final String STR_CENTRASITE_COMM_DEST_CONFIG_ID = "centraSiteDestinationCommunicationConfig";
    private static final String STR_CENTRASITE_SNMP_DEST_CONFIG_ID = "centraSiteDestinationSNMPConfig";

    /**
     * Filled by replacePassword and replacePortalGatewayPassword with the unmasked values, keyed
     * by destination name (for portal gateways followed by ":" and the gateway id), and read by
     * replaceId. A value is null when the source property was absent.
     */
    private Map<String, String> oldDestintionHandles = new HashMap<>();
    /**
     * Exposed only through the accessor pair; execute does not read it.
     */
    private boolean handlerEnabled;

    public boolean isHandlerEnabled() {
        return handlerEnabled;
    }

    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    /**
     * The index name is "gateway_" plus the context's destination index, so "abc" gives
     * "gateway_abc". An exception from any pass stops the remaining passes and records failure
     * with its message. An IOException while writing a single document is printed inside that pass
     * instead, so it leaves the status untouched.
     */
    public void execute(StatusTracker status, MigrationContext context) throws Exception {

        String gatewayESIndex = "gateway_" + context.getDestESIndex();
        try {
            processPolicyActions(context, gatewayESIndex, type_policyAction);
            processConfigurations(context, gatewayESIndex, type_configuration);
            processPortalGateways(context, gatewayESIndex, type_portalGateway);
            processOutboundProxies(context, gatewayESIndex, type_outboundProxy);
            // Runs last because replaceId matches ids against the values captured by the
            // configuration and portal gateway passes; if it ran earlier the map would be empty
            // and no id would change.
            processDestinationPasswords(context, gatewayESIndex, type_passmanData);
        } catch (Exception e) {
            status.setSuccess(false);
            status.setCauseOfFailure("Exception occurred while migrating assets with passwords "+e.getMessage());
            return;
        }
        status.setSuccess(true);
    }

    /**
     * Loads every password-store entry and lets replaceId rewrite its id. It then deletes the
     * document under the entry's entity id as loaded and writes the entry back.
     */
    private void processDestinationPasswords(MigrationContext context, String gatewayESIndex, String type) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        GatewayQuery.RootQuery.RootQueryBuilder<PassmanData> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<PassmanData> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        List<PassmanData> entities = MigrationHandlersUtil.searchESDocuments(context, type_passmanData, rootQuery, PassmanData.class);
        ObjectMapper objectMapper = new ObjectMapper();
        // The entry stored under its original id is deleted before the create, so an entry whose
        // id is rewritten by replaceId is kept under the new id only.
        entities.forEach(passmanDataDoc -> {
            // Read before replaceId runs, so the delete uses the value the entry had when it was
            // loaded.
            String originalEntityId = passmanDataDoc.getEntityId();
            replaceId(passmanDataDoc);
            try {
                esClient.deleteDocument(gatewayESIndex, type, originalEntityId, false);
                esClient.createDocumentAsync(gatewayESIndex, type, passmanDataDoc.getEntityId(), objectMapper.writeValueAsString(passmanDataDoc));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Compares the entry's id with every captured unmasked value. On a match, the key's prefix
     * before ":" picks the new id: destination keys map to fixed handle names, and portal gateway
     * keys append a suffix. For example, if the value stored under "gatewayPasswd:g7" equals the
     * id "p1", the id becomes "p1GATEWAY".
     */
    private void replaceId(PassmanData passmanData) {
        final String GATEWAY_EMAIL_DESTINATION_PASSWORD_HANDLE = "gateway.destination.email.handle";
        final String GATEWAY_ES_DESTINATION_PASSWORD_HANDLE = "gateway.destination.elasticsearch.handle";
        final String GATEWAY_CS_DESTINATION_PASSWORD_HANDLE = "gateway.destination.cs.handle";
        final String GATEWAY_CS_SNMP_DESTINATION_AUTHPASSWORD_HANDLE = "gateway.destination.snmp.authpwd.handle";
        final String GATEWAY_CS_SNMP_DESTINATION_PRIVCACYPASSWORD_HANDLE = "gateway.destination.snmp.privacepwd.handle";

        // Kept in a local so every comparison uses the id as loaded, even after a match has set a
        // new one. If several captured values equal it, the last match in the map's iteration
        // order decides the id.
        String incomingId = passmanData.getId();
        oldDestintionHandles.forEach((key, value) -> {
            // Captured null values never match, since equals is called on the id.
            if(incomingId.equals(value)) {
                switch (key.split(":")[0]) {
                    case "Email":
                        passmanData.setId(GATEWAY_EMAIL_DESTINATION_PASSWORD_HANDLE);
                        break;
                    case "Elasticsearch":
                        passmanData.setId(GATEWAY_ES_DESTINATION_PASSWORD_HANDLE);
                        break;
                    case "CSCommunication":
                        passmanData.setId(GATEWAY_CS_DESTINATION_PASSWORD_HANDLE);
                        break;
                    case "CSSNMPAuth":
                        passmanData.setId(GATEWAY_CS_SNMP_DESTINATION_AUTHPASSWORD_HANDLE);
                        break;
                    case "CSSNMPPrivacy":
                        passmanData.setId(GATEWAY_CS_SNMP_DESTINATION_PRIVCACYPASSWORD_HANDLE);
                        break;
                    case "gatewayPasswd":
                        passmanData.setId(incomingId + "GATEWAY");
                        break;
                    case "portalPasswd":
                        passmanData.setId(incomingId + "APIPORTAL");
                        break;
                    // A key with any other prefix leaves the id unchanged.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Masks the password of every outbound proxy setting and rewrites each document under its
     * entity id. Unlike the configuration and portal gateway passes, it records nothing in
     * oldDestintionHandles.
     */
    private void processOutboundProxies(MigrationContext context, String gatewayESIndex, String type) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        GatewayQuery.RootQuery.RootQueryBuilder<OutboundProxySettings> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<OutboundProxySettings> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        List<OutboundProxySettings> entities = MigrationHandlersUtil.searchESDocuments(context, type_outboundProxy, rootQuery, OutboundProxySettings.class);
        ObjectMapper objectMapper = new ObjectMapper();
        entities.forEach(outboundProxySetting -> {
            replaceOutboundProxyPassword(outboundProxySetting);
            try {
                esClient.deleteDocument(gatewayESIndex, type, outboundProxySetting.getEntityId(), false);
                esClient.createDocumentAsync(gatewayESIndex, type, outboundProxySetting.getEntityId(), objectMapper.writeValueAsString(outboundProxySetting));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void replaceOutboundProxyPassword(OutboundProxySettings outboundProxySetting) {
        // Set unconditionally, so a setting that had no password also receives the mask.
        outboundProxySetting.setPassword("********************************");
    }

    /**
     * Uses the same delete-then-create pattern, keyed by the gateway's id;
     * replacePortalGatewayPassword records both passwords before masking them.
     */
    private void processPortalGateways(MigrationContext context, String gatewayESIndex, String type) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        GatewayQuery.RootQuery.RootQueryBuilder<PortalGateway> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<PortalGateway> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        List<PortalGateway> entities = MigrationHandlersUtil.searchESDocuments(context, type_portalGateway, rootQuery, PortalGateway.class);
        ObjectMapper objectMapper = new ObjectMapper();
        entities.forEach(portalGateway -> {
            replacePortalGatewayPassword(portalGateway);
            try {
                esClient.deleteDocument(gatewayESIndex, type, portalGateway.getId(), false);
                esClient.createDocumentAsync(gatewayESIndex, type, portalGateway.getId(), objectMapper.writeValueAsString(portalGateway));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private void replacePortalGatewayPassword(PortalGateway portalGateway) {
        ExternalPortal externalPortal = portalGateway.getExternalPortal();
        // The key carries the gateway id after ":" so entries from different gateways stay apart,
        // while replaceId uses only the part before it. The external portal has to be non-null
        // here because its getter's result is dereferenced.
        oldDestintionHandles.put("gatewayPasswd:" + portalGateway.getId(), portalGateway.getGatewayPassword());
        oldDestintionHandles.put("portalPasswd:" + portalGateway.getId(), externalPortal.getEndpointPassword());
        portalGateway.setGatewayPassword("********************************");
        externalPortal.setEndpointPassword("********************************");
    }

    /**
     * Each configuration is swapped for the copy that replacePassword returns, and that copy is
     * what gets written back under its config id.
     */
    private void processConfigurations(MigrationContext context, String gatewayESIndex, String type) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        GatewayQuery.RootQuery.RootQueryBuilder<Configuration> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<Configuration> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        List<Configuration> configurations = MigrationHandlersUtil.searchESDocuments(context, type_configuration, rootQuery, Configuration.class);
        ObjectMapper objectMapper = new ObjectMapper();
        configurations.forEach(configuration -> {
            configuration = replacePassword(configuration);
            try {
                esClient.deleteDocument(gatewayESIndex, type, configuration.getConfigId(), false);
                esClient.createDocumentAsync(gatewayESIndex, type, configuration.getConfigId(), objectMapper.writeValueAsString(configuration));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Works on a copy of the properties map, so the loaded configuration's own map is not changed,
     * and builds the result from config with the new properties. Only the four destination config
     * ids change anything; any other configuration comes back with equal properties. A missing
     * property is recorded as null and still receives the mask: an email destination without
     * "password" stores Email with null and gains a masked password.
     */
    private Configuration replacePassword(Configuration config) {
        String configId = config.getConfigId();
        Map<String, Object> properties = new HashMap<>();
        if (config.getProperties() != null) {
            properties.putAll(config.getProperties());
        }
        if (STR_EMAIL_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
            String password = (String) properties.get("password");
            oldDestintionHandles.put("Email", password);
            properties.put("password", "********************************");
        } else if (STR_ES_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
            String password = (String) properties.get("password");
            oldDestintionHandles.put("Elasticsearch", password);
            properties.put("password", "********************************");
        } else if (STR_CENTRASITE_COMM_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
            String password = (String) properties.get("password");
            oldDestintionHandles.put("CSCommunication", password);
            properties.put("password", "********************************");
        } else if (STR_CENTRASITE_SNMP_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
            String authPasswd = (String) properties.get("authorizationPassword");
            String privacyPasswd = (String) properties.get("privacyPassword");
            oldDestintionHandles.put("CSSNMPAuth", authPasswd);
            oldDestintionHandles.put("CSSNMPPrivacy", privacyPasswd);
            properties.put("authorizationPassword", "********************************");
            properties.put("privacyPassword", "********************************");
        }
        return new Configuration.Builder(config).withProperties(properties).build();
    }

    /**
     * Masks secure values in every parameter of each policy action, nested ones included, then
     * rewrites the action under its id. The parameter list is iterated directly, so every action
     * has to carry one.
     */
    private void processPolicyActions(MigrationContext context, String gatewayESIndex, String type) throws Exception {
        ElasticsearchClient esClient = context.getEsClient();
        GatewayQuery.RootQuery.RootQueryBuilder<PolicyAction> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<PolicyAction> rootQuery = rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
        List<PolicyAction> policyActions = MigrationHandlersUtil.searchESDocuments(context, type, rootQuery, PolicyAction.class);
        ObjectMapper objectMapper = new ObjectMapper();
        policyActions.forEach(policyAction -> {
            List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
            for( PolicyActionParameter policyActionParameter : policyActionParameters){
                maskSecureString(policyActionParameter);
            }
            try {
                esClient.deleteDocument(gatewayESIndex, type, policyAction.getId(), false);
                esClient.createDocumentAsync(gatewayESIndex, type, policyAction.getId(), objectMapper.writeValueAsString(policyAction));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * masks secure string to masked value '********************************'
     */
    public void maskSecureString(PolicyActionParameter policyActionParameter) {
        // A secure parameter with at least one value gets its list replaced by a single masked
        // entry, so three values become one. Null or empty lists are kept as they are. Recursion
        // then walks nested parameters whether or not this one matched, so secrets at any depth
        // are masked.
        if (isSecureStringParameter(policyActionParameter)) {
            List<String> values = policyActionParameter.getValues();
            if(!CollectionUtils.eitherNullOrEmpty(values)) {
                List<String> passwordValue = new ArrayList<>();
                passwordValue.add("********************************");
                policyActionParameter.setValues(passwordValue);
            }
        }
        Collection<PolicyActionParameter> nestedParameters = policyActionParameter.getParameters();
        if(nestedParameters != null) {
            for(PolicyActionParameter nestedParameter : nestedParameters) {
                maskSecureString(nestedParameter);
            }
        }
    }


    public boolean isSecureStringParameter(PolicyActionParameter policyActionParameter) {
        String templateKey = policyActionParameter.getTemplateKey();
        // Exact, case-sensitive match on the template key; a null key matches none of the five
        // names.
        List<String> secureStringParameters = Arrays.asList("clientPassword", "jsonWebToken", "oauth2Token", "password", "servicePrincipalPassword");
        if (secureStringParameters.contains(templateKey)) {
            return true;
        }
        return false;
    }

    @Override
    public List<String> getDependentFiles() {
        // Returns null rather than a list; the setter below ignores its argument.
        return null;
    }

    @Override
    public void setDependentFiles(List<String> dependentFiles) {

    }
}
