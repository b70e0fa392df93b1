package com.zallador.pg.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.PolicyObjectProvider;

/**
 * Base helpers shared by the runtime utilities: the gateway charset, configuration properties,
 * the current user, temporary files and message context properties.
 */
public class BaseUtils {

    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    protected BaseUtils() {
    }

    /**
     * @return the charset the gateway encodes and decodes payloads with
     */
    public static String getAPIGatewayCharsetEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    /**
     * @return the property of a gateway configuration (e.g. "extended"), or null when missing
     */
    public static Object getConfigurationPropertyValue(String configId, String propertyName) {
        return BeanConfigUtil.getGlobalErrorProperty(propertyName, configId);
    }

    /**
     * @return true when the configuration property is true (Boolean or "true" in any case)
     */
    public static boolean getPropertyAsBoolean(String configId, String propertyName) {
        Object value = getConfigurationPropertyValue(configId, propertyName);
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * @return the user set for this thread by {@link #setCurrentUser}, else the user of the current
     *         host invocation, else null
     */
    public static String getCurrentUser() {
        String user = CURRENT_USER.get();
        if (user != null) {
            return user;
        }
        User current = InvokeState.getCurrentUser();
        return current == null ? null : current.getName();
    }

    /**
     * Sets the acting user of this thread (e.g. the user a cluster notification was made by); null
     * clears it.
     */
    public static void setCurrentUser(String user) {
        if (user == null) {
            CURRENT_USER.remove();
        } else {
            CURRENT_USER.set(user);
        }
    }

    public static Object getProperty(MessageContext messageContext, String key) {
        return MessageContextUtils.getProperty(messageContext, key);
    }

    public static void setProperty(MessageContext messageContext, String key, Object value) {
        MessageContextUtils.setProperty(messageContext, key, value);
    }

    /**
     * @return the path, ending with the file separator, of a new temporary folder
     */
    public static String createTempFolder() {
        try {
            File folder = Files.createTempDirectory("apigateway").toFile();
            folder.deleteOnExit();
            return folder.getAbsolutePath() + File.separator;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the text (in the gateway charset) to the file, replacing it.
     */
    public static void writeToFile(String filePath, String content) {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(getAPIGatewayCharsetEncoding()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the parameters of a URL-encoded query ("a=1&b=2&a=3"), each with all its values in
     *         order
     */
    public static Map<String, List<String>> getAllURLEncodedParameters(String query) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        Charset charset = Charset.forName(getAPIGatewayCharsetEncoding());
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    /**
     * @return true when the gateway removes the session cookie (ssnid) of the host server from
     *         the responses it returns (extended setting "removeSSNID", off unless set)
     */
    public static boolean isRemoveSSNID() {
        return getPropertyAsBoolean("extended", "removeSSNID");
    }

    /**
     * @return the policy action of that id (from the policy cache, else from the policy store), or
     *         null when there is none
     */
    public static PolicyAction getPolicyAction(String policyActionId) {
        if (policyActionId == null) {
            return null;
        }
        Object provider = BeanConfigUtil.getInstance().getBean("policyObjectProvider");
        if (provider instanceof PolicyObjectProvider) {
            PolicyAction action = ((PolicyObjectProvider) provider).getPolicyActionFromCache(policyActionId);
            if (action != null) {
                return action;
            }
        }
        Object manager = BeanConfigUtil.getInstance().getBean("policyManager");
        return manager instanceof PolicyManager ? ((PolicyManager) manager).getPolicyAction(policyActionId) : null;
    }

    /**
     * @return all custom destinations (policy actions of template "customDestination") in the
     *         policy store
     */
    @SuppressWarnings("unchecked")
    public static List<PolicyAction> getCustomDestinations() {
        PolicyManager manager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        return manager.getCustomDestinations();
    }

    /**
     * @return the id of the custom destination (policy action of template "customDestination")
     *         with that name in any language, or null when there is none
     */
    public static String getCustomDestinationIDFromName(String name) {
        Object manager = BeanConfigUtil.getInstance().getBean("policyManager");
        if (name == null || !(manager instanceof PolicyManager)) {
            return null;
        }
        for (PolicyAction action : ((PolicyManager) manager).getAllPolicyActions()) {
            if (action == null || !"customDestination".equalsIgnoreCase(action.getTemplateKey())
                    || action.getNames() == null) {
                continue;
            }
            for (InternationalizedString actionName : action.getNames()) {
                if (actionName != null && name.equals(actionName.getValue())) {
                    return action.getId();
                }
            }
        }
        return null;
    }
}
