// Stand-in for the host's localized message class (not served by any registry): only the members this project calls.
package com.webmethods.sc;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message code with its substitutions. getMessage() takes the text for the code from the resource
 * bundle when one is given and holds the code; otherwise it returns the code followed by the
 * substitutions, e.g. "[0300.0001] a, b".
 */
public class LocalizedMessage {

    private String messageKey;
    private Object[] messageSubstitutions;
    private String bundleName;
    private ClassLoader classLoader;

    public LocalizedMessage() {
    }

    public LocalizedMessage(String messageKey, Object... messageSubstitutions) {
        this.messageKey = messageKey;
        this.messageSubstitutions = messageSubstitutions;
    }

    public LocalizedMessage(String messageKey, String bundleName, ClassLoader classLoader) {
        this(messageKey, null, bundleName, classLoader);
    }

    public LocalizedMessage(String messageKey, Object[] messageSubstitutions, String bundleName,
            ClassLoader classLoader) {
        this.messageKey = messageKey;
        this.messageSubstitutions = messageSubstitutions;
        this.bundleName = bundleName;
        this.classLoader = classLoader;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public Object[] getMessageSubstitutions() {
        return messageSubstitutions;
    }

    public void setMessageSubstitutions(Object[] messageSubstitutions) {
        this.messageSubstitutions = messageSubstitutions;
    }

    public String getMessage() {
        return getMessage(Locale.getDefault());
    }

    public String getMessage(Locale locale) {
        return format(messageKey, messageSubstitutions, bundleName, classLoader, locale);
    }

    @Override
    public String toString() {
        return getMessage();
    }

    static String format(String key, Object[] args, String bundleName, ClassLoader loader, Locale locale) {
        String pattern = lookup(key, bundleName, loader, locale);
        if (pattern != null) {
            return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(key).append(']');
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                sb.append(i == 0 ? " " : ", ").append(args[i]);
            }
        }
        return sb.toString();
    }

    private static String lookup(String key, String bundleName, ClassLoader loader, Locale locale) {
        if (key == null || bundleName == null) {
            return null;
        }
        try {
            ResourceBundle bundle = loader == null ? ResourceBundle.getBundle(bundleName, locale)
                    : ResourceBundle.getBundle(bundleName, locale, loader);
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
