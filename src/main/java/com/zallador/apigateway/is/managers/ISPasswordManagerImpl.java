/*
 * Maps flat String-keyed maps to server settings and back, with each method building its own input
 * and holding no state between calls. Password restrictions are written as watt properties through
 * CommonUtils.setWattSettings and read back from the full wm.server.query getSettings response.
 * Password expiry and account locking settings go through wm.server.access update and get
 * services, using an IData pipeline filled through a cursor. Setters replace empty inputs with
 * fixed fallbacks before invoking. Getters turn every returned value into a string under the same
 * short keys the setters read.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.core.umc.ISPasswordManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes server password policy: restrictions as watt.server.password.* settings, expiry
 * and account locking through wm.server.access services.
 */
public class ISPasswordManagerImpl implements ISPasswordManager {

    /**
     * Fallbacks apply only when the incoming value is an empty string; a whitespace-only value is
     * passed on as is.
     */
    private static final String BLOCK_DURATION_DEFAULT_VALUE = "5";
    /**
     * Used only by setAccountExpirySettings for timeInterval, where it pairs with the literal
     * "Minutes" unit fallback.
     */
    private static final String TIME_INTERVAL_DEFAULT_VALUE = "5";
    /**
     * Used only by setAccountExpirySettings when maximumLoginAttempts arrives as an empty string.
     */
    private static final String MAXIMUM_LOGIN_ATTEMPTS_DEFAULT_VALUE = "10";
    /**
     * Used only by setPasswordExpirySettings for expirationInterval; no unit is sent alongside it.
     */
    private static final String EXPIRATION_INTERVAL_DEFAULT_VALUE = "90";

    /**
     * These service names are resolved against WM_SERVER_ACCESS, while getSettings is resolved
     * against WM_SERVER_QUERY.
     */
    private static final String IS_SERVICE_GET_ACCOUNT_LOCKING_SETTINGS = "getAccountLockingSettings";
    private static final String IS_SERVICE_UPDATE_EXPIRY_SETTINGS = "updateExpirySettings";
    private static final String IS_SERVICE_GET_PASSWORD_EXPIRY_SETTINGS = "getPasswordExpirySettings";
    private static final String IS_SERVICE_GET_SETTINGS = "getSettings";

    private static final String IS_SERVICE_UPDATE_ACCOUNT_LOCKING_SETTINGS = "updateAccountLockingSettings";

    /**
     * Passed as the folder argument of Service.doInvoke, with the service name as the second
     * argument.
     */
    private static final String WM_SERVER_QUERY = "wm.server.query";
    private static final String WM_SERVER_ACCESS = "wm.server.access";


    /**
     * Each watt constant is both the key that setPasswordRestrictions writes and the key that
     * getPasswordRestrictions looks up in the getSettings response, so renaming one affects both
     * directions.
     */
    public static final String WATT_ENABLE_PASSWORD_CHANGE = "watt.server.enablePasswordChange";

    public static final String WATT_PASSWORD_MODE = "watt.server.password.mode";

    public static final String WATT_PASSWORD_MIN_LOWER_CHARS = "watt.server.password.minLowerChars";

    public static final String WATT_PASSWORD_MIN_DIGITS = "watt.server.password.minDigits";

    public static final String WATT_PASSWORD_MIN_LENGTH = "watt.server.password.minLength";

    public static final String WATT_PASSWORD_HISTORY_LENGTH = "watt.server.password.historyLength";

    public static final String WATT_PASSWORD_MAX_IDENTICAL_CHARS_IN_ROW = "watt.server.password.maxIdenticalCharsInARow";

    public static final String WATT_PASSWORD_MIN_SPECIAL_CHARS = "watt.server.password.minSpecialChars";

    public static final String WATT_PASSWORD_MIN_UPPER_CHARS = "watt.server.password.minUpperChars";

    public static final String WATT_PASSWORD_MAX_LENGTH = "watt.server.password.maxLength";

    @Override
    public void setPasswordRestrictions(Map<String, Object> configurationMap) throws Exception {

        // Keys absent from the input are stored as null; a non-String value fails the cast with
        // ClassCastException before anything is written.
        Map<String, String> passwordRestrictionsMap = new HashMap<>();

        // Short input names map one-to-one to watt property names; getPasswordRestrictions returns
        // the same short names, so its result can be written back here unchanged.
        passwordRestrictionsMap.put(WATT_ENABLE_PASSWORD_CHANGE, (String) configurationMap.get("enablePasswordChange"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MODE, (String) configurationMap.get("mode"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MIN_LOWER_CHARS, (String) configurationMap.get("minLowerChars"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MIN_DIGITS, (String) configurationMap.get("minDigits"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MIN_LENGTH, (String) configurationMap.get("minLength"));
        passwordRestrictionsMap.put(WATT_PASSWORD_HISTORY_LENGTH, (String) configurationMap.get("historyLength"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MAX_IDENTICAL_CHARS_IN_ROW, (String) configurationMap.get("maxIdenticalCharsInARow"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MIN_SPECIAL_CHARS, (String) configurationMap.get("minSpecialChars"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MIN_UPPER_CHARS, (String) configurationMap.get("minUpperChars"));
        passwordRestrictionsMap.put(WATT_PASSWORD_MAX_LENGTH, (String) configurationMap.get("maxLength"));

        // A single call writes all ten properties together, and any other keys in configurationMap
        // are ignored.
        CommonUtils.setWattSettings(passwordRestrictionsMap);
    }

    /**
     * Builds the whole pipeline first and then makes one updateExpirySettings call; the service's
     * output is discarded.
     */
    @Override
    public void setPasswordExpirySettings(Map<String, Object> configurationMap) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        // Every key read with toString() must be present, or a NullPointerException stops the
        // update before the service call. Boolean.valueOf turns anything but "true", ignoring
        // case, into "false".
        String isEnabled = configurationMap.get("isEnabled").toString();
        // The flag is sent as the string "true" or "false", not as a Boolean object. For example,
        // "TRUE" becomes "true".
        IDataUtil.put(inputCursor, "isEnabled", Boolean.valueOf(isEnabled).toString());

        // Example: "" sends 90, "30" sends 30.
        String expInterval = configurationMap.get("expirationInterval").toString();
        IDataUtil.put(inputCursor,"expirationInterval", expInterval.isEmpty() ?  EXPIRATION_INTERVAL_DEFAULT_VALUE :
                expInterval);

        // These three are passed through untouched, including null.
        IDataUtil.put(inputCursor, "expiryEmailBefore", configurationMap.get("expiryEmailBefore"));
        IDataUtil.put(inputCursor, "emailIds", configurationMap.get("emailIds"));
        IDataUtil.put(inputCursor, "applicableUsers", configurationMap.get("applicableUsers"));

        try {
            // A failing service surfaces as the exception thrown by doInvoke, which propagates to
            // the caller after the finally block runs.
            Service.doInvoke(WM_SERVER_ACCESS, IS_SERVICE_UPDATE_EXPIRY_SETTINGS, input);
        } finally {
            // Releases the cursor whether or not the invoke throws.
            inputCursor.destroy();
        }
    }


    /**
     * Calls the service with a null pipeline and converts every field with getAsString, so a
     * non-string value such as a list comes back in string form.
     */
    @Override
    public Map<String, String> getPasswordExpirySettings() throws Exception{
        // The result map, which is not the same variable as the IDataMap wrapper below, whose name
        // differs only by the case of "Map".
        Map<String, String > passwordExpirySettingsmap = new HashMap<>();
        // Takes no input; remainingUsers appears only in this result and is not accepted by the
        // setter.
        IData passwordExpirySettings = Service.doInvoke(WM_SERVER_ACCESS, IS_SERVICE_GET_PASSWORD_EXPIRY_SETTINGS,
                null);
        IDataMap passwordExpirySettingsMap = new IDataMap(passwordExpirySettings);
        passwordExpirySettingsmap.put("isEnabled", passwordExpirySettingsMap.getAsString("isEnabled"));
        passwordExpirySettingsmap.put("expirationInterval",
                passwordExpirySettingsMap.getAsString("expirationInterval"));
        passwordExpirySettingsmap.put("expiryEmailBefore",
                passwordExpirySettingsMap.getAsString("expiryEmailBefore"));
        passwordExpirySettingsmap.put("emailIds", passwordExpirySettingsMap.getAsString("emailIds"));
        passwordExpirySettingsmap.put("applicableUsers",
                passwordExpirySettingsMap.getAsString("applicableUsers"));
        passwordExpirySettingsmap.put("remainingUsers",
                passwordExpirySettingsMap.getAsString("remainingUsers"));
        return passwordExpirySettingsmap;
    }

    /**
     * Reverses the key mapping of setPasswordRestrictions, turning each watt property name back
     * into its short input name.
     */
    @Override
    public Map<String, String> getPasswordRestrictions() throws Exception {
        Map<String, String> passwordRestrictionConfig = new HashMap<>();

        // The response holds all watt properties; only the ten password keys are copied out.
        IData wattProperties = Service.doInvoke(WM_SERVER_QUERY, IS_SERVICE_GET_SETTINGS, null);
        // Wraps the whole settings response so the ten nested property names can be read by key.
        IDataMap responseWattSettingsMap = new IDataMap(wattProperties);

        passwordRestrictionConfig.put("enablePasswordChange", responseWattSettingsMap.getAsString(
                WATT_ENABLE_PASSWORD_CHANGE));
        passwordRestrictionConfig.put("mode", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MODE));
        passwordRestrictionConfig.put("minLowerChars", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MIN_LOWER_CHARS));
        passwordRestrictionConfig.put("minDigits", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MIN_DIGITS));
        passwordRestrictionConfig.put("minLength", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MIN_LENGTH));
        passwordRestrictionConfig.put("historyLength", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_HISTORY_LENGTH));
        passwordRestrictionConfig.put("maxIdenticalCharsInARow", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MAX_IDENTICAL_CHARS_IN_ROW));
        passwordRestrictionConfig.put("minSpecialChars", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MIN_SPECIAL_CHARS));
        passwordRestrictionConfig.put("minUpperChars", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MIN_UPPER_CHARS));
        passwordRestrictionConfig.put("maxLength", responseWattSettingsMap.getAsString(
                WATT_PASSWORD_MAX_LENGTH));

        // The map always holds all ten short keys, whatever the response contained.
        return passwordRestrictionConfig;
    }

    /**
     * Writes the account locking settings, the same ones getAccountExpirySettings reads back.
     */
    @Override
    public void setAccountExpirySettings(Map<String, Object> configurationMap) throws Exception {
        // Uses the same pattern as setPasswordExpirySettings: fill the pipeline, then one invoke
        // with the cursor destroyed in finally.
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        // The six keys isEnabled, maximumLoginAttempts, timeInterval, timeIntervalUnit,
        // blockDuration and blockDurationUnit must all be non-null, or toString throws before the
        // service is called. Only appliesToUsers may be absent.
        String isEnabled = configurationMap.get("isEnabled").toString();
        IDataUtil.put(inputCursor, "isEnabled", Boolean.valueOf(isEnabled).toString());

        String maxLoginAttemts = configurationMap.get("maximumLoginAttempts").toString();
        // Example: "" sends "10" and "3" sends "3"; the value is not checked to be numeric.
        IDataUtil.put(inputCursor,"maximumLoginAttempts", maxLoginAttemts.isEmpty() ?
                MAXIMUM_LOGIN_ATTEMPTS_DEFAULT_VALUE : maxLoginAttemts);

        String timeInterval = configurationMap.get("timeInterval").toString();
        IDataUtil.put(inputCursor, "timeInterval", timeInterval.isEmpty() ?
                TIME_INTERVAL_DEFAULT_VALUE : timeInterval);

        // An empty interval and unit together give 5 Minutes, and the block duration defaults the
        // same way; an empty attempt count sends 10.
        String timeIntervalUnit = configurationMap.get("timeIntervalUnit").toString();
        IDataUtil.put(inputCursor, "timeIntervalUnit", timeIntervalUnit.isEmpty() ? "Minutes" : timeIntervalUnit);

        String blockDuration = configurationMap.get("blockDuration").toString();
        IDataUtil.put(inputCursor, "blockDuration", blockDuration.isEmpty() ? BLOCK_DURATION_DEFAULT_VALUE :
                blockDuration);

        String blockDurationUnit = configurationMap.get("blockDurationUnit").toString();
        // Both unit fallbacks use the literal "Minutes" instead of a constant, so changing one
        // leaves the other as it is.
        IDataUtil.put(inputCursor, "blockDurationUnit", blockDurationUnit.isEmpty() ? "Minutes" : blockDurationUnit);

        // Passed through untouched, including null.
        IDataUtil.put(inputCursor, "appliesToUsers", configurationMap.get("appliesToUsers"));

        try {
            // The response of updateAccountLockingSettings is ignored, as in the expiry setter.
            Service.doInvoke(WM_SERVER_ACCESS, IS_SERVICE_UPDATE_ACCOUNT_LOCKING_SETTINGS, input);
        } finally {
            // Runs even when doInvoke throws, so the cursor is not left open on a failed update.
            inputCursor.destroy();
        }

    }

    /**
     * Keys mirror those accepted by setAccountExpirySettings, all returned as strings.
     */
    @Override
    public Map<String, String> getAccountExpirySettings() throws Exception {

        Map<String, String > accountExpirySettingsMap = new HashMap<>();
        // Despite its name, this variable holds the account locking response from
        // getAccountLockingSettings, not password expiry data.
        IData passwordExpirySettings = Service.doInvoke(WM_SERVER_ACCESS, IS_SERVICE_GET_ACCOUNT_LOCKING_SETTINGS,
                null);
        IDataMap passwordExpirySettingsMap = new IDataMap(passwordExpirySettings);
        // Each field is read with getAsString, so isEnabled comes back as the string form of
        // whatever type the service returned.
        accountExpirySettingsMap.put("isEnabled", passwordExpirySettingsMap.getAsString("isEnabled"));
        accountExpirySettingsMap.put("maximumLoginAttempts",
                passwordExpirySettingsMap.getAsString("maximumLoginAttempts"));
        accountExpirySettingsMap.put("timeInterval", passwordExpirySettingsMap.getAsString("timeInterval"));
        accountExpirySettingsMap.put("timeIntervalUnit", passwordExpirySettingsMap.getAsString("timeIntervalUnit"));
        accountExpirySettingsMap.put("blockDuration", passwordExpirySettingsMap.getAsString("blockDuration"));
        accountExpirySettingsMap.put("blockDurationUnit", passwordExpirySettingsMap.getAsString("blockDurationUnit"));
        accountExpirySettingsMap.put("appliesToUsers", passwordExpirySettingsMap.getAsString("appliesToUsers"));

        // Returns all seven keys, including appliesToUsers, which the setter passes through
        // unconverted but this method hands back as a string.
        return accountExpirySettingsMap;
    }
}
