/*
 * Static helpers shared by the gateway core: building RegexQueryFilter objects from search fields
 * or maps, saving configuration mapper changes, and keeping a local user in step with an OpenID
 * provider alias. It also publishes audit log events, validates ${...} variable expressions and
 * reads JSON values by pointer. Another group maintains the semicolon-separated applicableUsers
 * list in the passwordExpiry configuration. The ConfigurationManager and ISUtilities beans are
 * looked up once and cached in static fields. All JSON writing and reading goes through one shared
 * ObjectMapper.
 */
package com.zallador.apigateway.core.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.zallador.apigateway.api.model.alias.ConfigMapper;
import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.ConfigurationMapper;
import com.zallador.apigateway.core.manager.ConfigurationTemplate;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.pg.common.VariableNames;
import com.zallador.pg.common.VariableUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.apigateway.core.utils.ISUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;

/**
 * Util class for several helper methods
 */
public final class CoreUtils {
    /**
     * The non-greedy group makes "${a.b} and ${c.d}" give two matches, "a.b" and "c.d", rather
     * than one match spanning both.
     */
    private static final String VARIABLE_REGEX = "\\$\\{(.*?)\\}";
    private static final Pattern pattern = Pattern.compile(VARIABLE_REGEX);
    /**
     * This is escaped because String.split takes a regex, where a bare dot would match any
     * character.
     */
    public static final String SEPERATOR = "\\.";
	/** Localization and logging */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(CoreUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final ILogger logger = LOG_RES.logger();
    public static final String NOT_VALID_SYNTAX_MSG_KEY = "0004.0074";
    public static final String NOT_VALID_PARAM_TYPE_MSG_KEY = "0004.0073";
    /**
     * Null fields are left out of the JSON written for audit payloads and for the debug dump of a
     * failed event.
     */
    private static ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * This is filled by the first call to getConfigurationManager, and after that the bean
     * container is not asked again.
     */
    static ConfigurationManager confManager = null;
    private static ConfigurationManager getConfigurationManager(){
        if (confManager == null) {
            confManager = (ConfigurationManager)BeanConfigUtil.getInstance().getBean("configManager");
        }

        return confManager;
    }

    /**
     * Once setISUtilities has stored a non-null value, getIsUtilities returns it without a bean
     * lookup.
     */
    static ISUtilities isUtilities = null;
    private static ISUtilities getIsUtilities(){
        if (isUtilities == null) {
            isUtilities = (ISUtilities)BeanConfigUtil.getInstance().getBean("isUtilities");
        }

        return isUtilities;
    }

    public static void setISUtilities(ISUtilities isUtilities){
        CoreUtils.isUtilities = isUtilities;
    }

    private CoreUtils() {
    }

    /**
     * Any condition other than "and" in any case, null included, gives OR.
     */
    public static RegexQueryFilter getRegexQueryFilter(SearchField[] searchFields, String condition) {
        if (searchFields == null || searchFields.length == 0) return null;
        RegexQueryFilter queryFilter = new RegexQueryFilter();
        queryFilter.setOperator("and".equalsIgnoreCase(condition) ? RegexQueryFilter.Operator.AND : RegexQueryFilter.Operator.OR);
        queryFilter.setKeyValuePair(new HashMap<>());
        // A field with a value maps its key to that value, and a field with only a range maps its
        // key to the range. A field with neither is left out here and reported by getNotExistsKeys
        // instead; a repeated key keeps the later field's entry.
        Arrays.stream(searchFields).forEach(searchField -> {
            String fieldValue = searchField.getFieldValue();
            if(fieldValue != null) queryFilter.getKeyValuePair().put(searchField.getFieldKey(), fieldValue);
            else if(searchField.getRange() != null) queryFilter.getKeyValuePair().put(searchField.getFieldKey(), searchField.getRange());
        });
        return queryFilter;
    }

    /**
     * This is the complement of getRegexQueryFilter: it returns the keys of fields that have
     * neither a value nor a range, and an empty list, never null, for null or empty input.
     */
    public static List<String> getNotExistsKeys(SearchField[] searchFields) {
        List<String> keys = new ArrayList<>();
        if (searchFields == null || searchFields.length == 0) return keys;
        Arrays.stream(searchFields).forEach(searchField -> {
            String fieldValue = searchField.getFieldValue();
            if(fieldValue == null && searchField.getRange() == null) keys.add(searchField.getFieldKey());
        });
        return keys;
    }

    public static RegexQueryFilter getRegexQueryFilter(Map<String, Object> keyValuePair, String condition) {
        // Null or empty input gives a null filter, not an empty one, just as the SearchField
        // overload does.
        if (keyValuePair == null || keyValuePair.isEmpty()) return null;
        RegexQueryFilter queryFilter = new RegexQueryFilter();
        queryFilter.setOperator("and".equalsIgnoreCase(condition) ? RegexQueryFilter.Operator.AND : RegexQueryFilter.Operator.OR);
        queryFilter.setKeyValuePair(keyValuePair);
        return queryFilter;
    }

    public static void createConfigurationMapper(ConfigMapper configMapper) throws Exception {
        ConfigurationMapper mapper = new ConfigurationMapper(new ConfigurationTemplate());
        // The mapper only builds the updated Configuration; nothing is stored until save, and
        // exceptions from either step reach the caller.
        Configuration configuration = mapper.add(configMapper);
        ConfigurationManager configMgr = getConfigurationManager();
        configMgr.save(configuration);
    }

    public static void removeConfigurationMapper(ConfigMapper configMapper) throws Exception {
        ConfigurationMapper mapper = new ConfigurationMapper(new ConfigurationTemplate());
        Configuration configuration = mapper.remove(configMapper);
        ConfigurationManager configMgr = getConfigurationManager();
        configMgr.save(configuration);
    }

    /**
     * The client of an OpenID provider alias gets a local user: its login id is the client id and
     * its password the client secret, which the alias carries Base64 encoded once its secrets are
     * retrieved. The user's id is the alias id, so update and delete find it from the alias.
     */
    public static void createUserForOpenIDProvider(OpenIDProviderAlias openIDProviderAlias) throws Exception {
        UserManager userManager = (UserManager) ConfigProvider.getInstance().getBeanProvider().getBean("userManager");
        userManager.create(new User.Builder().withId(openIDProviderAlias.getId()).withFirstName(openIDProviderAlias.getName())
                .withLoginId(openIDProviderAlias.getClientId()).withPassword(getOpenIDClientSecret(openIDProviderAlias))
                .withActive(true).withCaller(BaseUtils.getCurrentUser()).build());
    }

    /**
     * Sets the user's login id and password to the alias' client id and secret; creates the user
     * when the alias has none yet.
     */
    public static void updateUserForOpenIDProvider(OpenIDProviderAlias openIDProviderAlias) throws Exception {
        UserManager userManager = (UserManager) ConfigProvider.getInstance().getBeanProvider().getBean("userManager");
        User user = userManager.get(openIDProviderAlias.getId());
        if (user == null) {
            createUserForOpenIDProvider(openIDProviderAlias);
            return;
        }
        userManager.update(new User.Builder(user).withLoginId(openIDProviderAlias.getClientId())
                .withPassword(getOpenIDClientSecret(openIDProviderAlias)).withCaller(BaseUtils.getCurrentUser()).build());
    }

    public static void deleteUserForOpenIDProvider(OpenIDProviderAlias openIDProviderAlias) throws Exception {
        UserManager userManager = (UserManager) ConfigProvider.getInstance().getBeanProvider().getBean("userManager");
        userManager.delete(openIDProviderAlias.getId());
    }

    /**
     * The alias holds the secret Base64 encoded, and the gateway charset is used both for the
     * bytes fed to the decoder and for the decoded string. For example, "c2VjcmV0" becomes
     * "secret".
     */
    private static String getOpenIDClientSecret(OpenIDProviderAlias openIDProviderAlias) throws UnsupportedEncodingException {
        String charset = BaseUtils.getAPIGatewayCharsetEncoding();
        return new String(Base64.getDecoder().decode(openIDProviderAlias.getClientSecret().getBytes(charset)), charset);
    }

    public static String base64EncodeToString (String plainText) throws UnsupportedEncodingException {
        // This is the inverse of getOpenIDClientSecret; in an ASCII-compatible charset, "secret"
        // encodes to "c2VjcmV0".
        return Base64.getEncoder().encodeToString(plainText.getBytes(BaseUtils.getAPIGatewayCharsetEncoding()));
    }

    public static boolean createAuditlogEvent(String id, String management, Object requestPayload, String action, AuditlogEventStatus status, String message) {
        // Passing a null user makes the full overload take the current user from BaseUtils.
        return createAuditlogEvent(id, management, requestPayload, action, status, message, null);
    }

    /**
     * The method returns true once the event has been handed to the publisher's asynchronous send.
     * Any exception outside the inner try blocks makes it return false, so callers only learn
     * about failures through this boolean.
     */
    public static boolean createAuditlogEvent(String id, String management, Object requestPayload, String action, AuditlogEventStatus status, String message, String user) {
        AuditlogEvent ae = new AuditlogEvent();
        try {
            logger.traceString(() -> "Create Audit log event called");
            ae.setClientIPAddress(getIsUtilities().getClientIPAddress());
            ae.setSourceMachine(InetAddress.getLocalHost().getCanonicalHostName());
            // valueOf throws IllegalArgumentException when management is not the name of an
            // AuditlogObjectType constant; the outer catch then returns false.
            ae.setObjectType(AuditlogObjectType.valueOf(management));
            ae.setObject(id);
            //Adding the content of the Auditlog object only if the saveAuditlogsWithPayload is set to true in pgmen extended settings
            try {
                // Only "true", in any case, stores the payload. A String is stored as is and
                // anything else as JSON. If the lookup, the cast or the serialization throws, the
                // exception is only logged at debug level and the event is published without a
                // payload.
                String saveAuditlogsWithPayload = (String) getConfigurationManager().getConfiguration(EXTENDED_SETTINGS).getProperties().get(PERSIST_AUDITLOGS_PAYLOAD);
                if(saveAuditlogsWithPayload!=null && !saveAuditlogsWithPayload.trim().isEmpty()) {
                    // retrieving the TRUE strings value from the pgmen extended settings to determine if the Auditlogs payload need to be persisted
                    if (saveAuditlogsWithPayload.equalsIgnoreCase("true")) {
                        if (requestPayload instanceof String) {
                            ae.setPayload((String) requestPayload);
                        } else {
                            ae.setPayload(objectMapper.writeValueAsString(requestPayload));
                        }
                    }
                }
            } catch (Exception e) {
                logger.debugString(() -> "Exception occurred while converting the object in audit logging" + e);
            }
            // set user name
            if(CollectionUtils.neitherNullNorEmpty(user)){
                ae.setUser(user);
            }
            else {
                try {
                    ae.setUser(BaseUtils.getCurrentUser());
                } catch (Exception ex) {
                    String msg = "Not able to get the user for the audit log event - " + action + ", object id - " + ae.getObject() + ", object type  - " + ae.getObjectType() + ". Message - " + ex.getMessage();
                    logger.error("0300.8889", new Object[]{msg});
                    logger.debugStackTrace(() -> msg, ex);
                }
            }
            ae.setCreationDate(new Date());
            ae.setAction(action);
            // The round trip through valueOf yields status.name(); a null status throws here, and
            // the method then returns false.
            ae.setStatus(AuditlogEventStatus.valueOf(status.name()).name());
            ae.setMessage(message);
            logger.traceString(() -> "Publish audit log event");
            //publish the event
            EventPublisher.inst().publishEventAsync(ae);
            logger.traceString(() -> "Successfully published audit log event");
            return true;

        } catch (Exception e) {
            if(logger == null) return false;
            try {
                // The partly filled event is dumped as JSON at debug level to show how far it got
                // before the failure.
                String s = objectMapper.writeValueAsString(ae);
                logger.debugString(() -> "Exception occurred while emitting the audit log event::Audit log object" + s);
                logger.debugString(() -> "Exception::" + e.getMessage());
            } catch (IOException e1) {
                logger.debugString(() -> "Exception::" + e1.getMessage());
            }
            return false;
        }
    }

    /**
     * Each ${...} is checked in turn. Its content is split on dots into at most three parts, so
     * "${s.p.a.b}" gives "s", "p" and "a.b". A given stage must match the stage derived from the
     * first part, the second part must name a VariableNames constant, and a given parameter must
     * equal that constant. Null, empty or placeholder-free input passes without any check,
     * validateRHS included.
     */
    public static void validateWithSpecificParameter(String variable, VariableNames parameter, String errorKey, String stage) throws PolicyValidationException{

        if (variable == null || variable.length() == 0) return;

        Matcher m = pattern.matcher(variable);
        while (m.find()) {
            String[] parts = m.group(1).split(SEPERATOR, 3);

            //Scope is provided and does not match with the current Stage
            if (stage != null && !stage.equalsIgnoreCase(VariableUtils.getStage(parts[0]))) {
                throw new PolicyValidationException(LOG_RES.getLocalizedMessage(NOT_VALID_SYNTAX_MSG_KEY, new Object[]{m.group(1)}));
            }

            if((parts.length < 2) || !EnumUtils.isValidEnum(VariableNames.class, parts[1])){
                throw new PolicyValidationException(LOG_RES.getLocalizedMessage(NOT_VALID_PARAM_TYPE_MSG_KEY, new Object[]{parts[0]}));
            }
            if(parameter != null && parameter != VariableNames.valueOf(parts[1])){
                String localizedMessage = LOG_RES.getLocalizedMessage(errorKey, new Object[]{m.group(1)});
                throw new PolicyValidationException(localizedMessage);
            }
            // This validates the whole string, not just this placeholder, and it runs once per
            // placeholder found.
            validateRHS(variable);
        }
    }

    /**
     * VariableUtils reports problems as runtime exceptions; they are rethrown as the checked
     * PolicyValidationException, keeping the original as the cause.
     */
    public static void validateRHS(String variable) throws PolicyValidationException {
        try {
            VariableUtils.validateRHS(variable);
        } catch (RuntimeException e){
            throw new PolicyValidationException(e);
        }
    }

    public static void validateLHS(String variable) throws PolicyValidationException {
        try {
            VariableUtils.validateLHS(variable);
        } catch (RuntimeException e){
            throw new PolicyValidationException(e);
        }
    }

    /**
     * nodeExpression is a JSON Pointer: for {"a":{"b":1}}, "/a/b" gives the node 1. Unparsable
     * JSON or an invalid pointer gives MissingNode, so callers test isMissingNode instead of
     * catching.
     */
    public static JsonNode getJsonNode(String payload, String nodeExpression) {
        try {
            JsonNode node = objectMapper.readTree(payload);
            return node.at(nodeExpression);

        } catch (Exception ex) {
            return MissingNode.getInstance();
        }
    }

    public static void removeUserFromPwdExpirySetting(String user) {
        try {
            logger.debugString( () -> "removeUserFromPasswordExpirySetting called for user : " + user);
            if (CollectionUtils.isBlank(user)) return;
            // The list is copied because getApplicableUsersFromPwdSetting may return an
            // Arrays.asList view, whose fixed size would make remove throw.
            List<String> users = new ArrayList<>(getApplicableUsersFromPwdSetting());
            if (CollectionUtils.isEmpty(users)) {
                logger.debugString( () -> "applicableUsers list is empty");
                return;
            }

            if (!users.contains(user)){
                logger.debugString( () -> "The user : " + user + " not present in the applicable users list : " + users.toString());
                return;
            }

            // remove(Object) drops only the first occurrence, so a login id listed twice stays
            // once.
            users.remove(user);
            updateApplicableUsersInPwdSetting(users);
            logger.debugString( () -> "The user : " + user + " removed from the applicable users in the password expiry setting");
        } catch (Exception e) {
            // Every failure is logged and swallowed; the caller cannot tell that the setting was
            // left unchanged.
            logger.errorString( () -> "Exception while removing user from the password expiry setting : " + e.getMessage());
            logger.debugStackTrace( () -> e.getMessage(), e);
        }
    }

    public static void sanitizePasswordExpirySetting() {
        try {
            logger.debugString( () -> "Inside sanitizePasswordExpirySetting");
            List<String> oldApplicableUserList = getApplicableUsersFromPwdSetting();
            List<String> newApplicableUserList = new ArrayList<>();

            UserManager userManager = (UserManager)ConfigProvider.getInstance().getBeanProvider().getBean("userManager");

            // Order is kept: only login ids that still resolve to a user survive, in their
            // original sequence.
            for (String item : oldApplicableUserList) {
                User user = userManager.getUserFromLoginId(item);
                if (user != null) newApplicableUserList.add(item);
            }

            // The setting is saved only when at least one entry was dropped, which avoids a
            // configuration write on every call.
            if (oldApplicableUserList.equals(newApplicableUserList)) {
                logger.debugString( () -> "There is no need to sanitize the password expiry setting.");
                return;
            }

            updateApplicableUsersInPwdSetting(newApplicableUserList);

            logger.debugString( () -> "Sanitizing the password expiry setting completed. The new applicable users list : " + newApplicableUserList.toString());

        } catch (Exception e) {
            logger.errorString(() -> "Exception while sanitizing password expiry setting : " + e.getMessage());
            logger.debugStackTrace(() -> e.getMessage(), e);
        }
    }

    /**
     * Never returns null: a missing bean, configuration, properties or applicableUsers entry gives
     * an empty modifiable list. Otherwise "u1;u2" becomes ["u1", "u2"] as a fixed-size
     * Arrays.asList view.
     */
    public static List<String> getApplicableUsersFromPwdSetting() {
        List<String> users = new ArrayList<>();
        IConfigurationManager configurationManager = (IConfigurationManager)ConfigProvider.getInstance().getBeanProvider().getBean("configManager");

        if (configurationManager == null) {
            logger.debugString( () -> "configurationManager is null");
            return users;
        }

        Configuration oldPwdExpiryConfig = configurationManager.getConfiguration("passwordExpiry");
        if (oldPwdExpiryConfig == null || oldPwdExpiryConfig.getProperties() == null || oldPwdExpiryConfig.getProperties().isEmpty()) {
            logger.debugString( () -> "oldPwdExpiryConfig is null or oldPwdExpiryConfig properties is empty");
            return users;
        }

        Map<String,Object> oldPwdExpiryConfigMap = oldPwdExpiryConfig.getProperties();
        Object applicableUsersObject = oldPwdExpiryConfigMap.get("applicableUsers");

        if (applicableUsersObject == null) {
            logger.debugString( () -> "applicableUsersObject is empty");
            return users;
        }

        // A value that is not a String throws ClassCastException here, and that exception reaches
        // the caller.
        String applicableUsers = (String)applicableUsersObject;
        return Arrays.asList(applicableUsers.split(";"));
    }

    /**
     * A null list or a missing passwordExpiry configuration returns without saving anything.
     */
    public static void updateApplicableUsersInPwdSetting(List<String> users) throws Exception {
        if (users == null) return;
        IConfigurationManager configurationManager = (IConfigurationManager)ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        Configuration oldPwdExpiryConfig = configurationManager.getConfiguration("passwordExpiry");
        if (oldPwdExpiryConfig == null) return;
        // Copying all existing properties means only applicableUsers changes. ["u1", "u2"] is
        // joined as "u1;u2", and an empty list is stored as "".
        Map<String, Object> newProperties = new HashMap<>(oldPwdExpiryConfig.getProperties());
        newProperties.put("applicableUsers", String.join(";", users));
        Configuration newPwdExpiryConfig = new Configuration.Builder(oldPwdExpiryConfig)
                .withProperties(newProperties)
                .build();

        configurationManager.save(newPwdExpiryConfig);
    }

    /**
     * Setting
     */
    public static final String EXTENDED_SETTINGS = "extended";
    /**
     * These are the configuration id and the property name that createAuditlogEvent reads to
     * decide whether payloads are stored.
     */
    public static final String PERSIST_AUDITLOGS_PAYLOAD = "saveAuditlogsWithPayload";

}
