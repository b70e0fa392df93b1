// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Refusal of a request because its port does not give access to the resource; the text comes from
 * the bundle class and key (with its arguments).
 */
public class PortAccessException extends AccessException {

    private static final long serialVersionUID = 1L;

    private final String key;

    public PortAccessException(Class<?> bundle, String key, Object[] args) {
        super(text(bundle, key, args));
        this.key = key;
    }

    private static String text(Class<?> bundle, String key, Object[] args) {
        try {
            String pattern = ResourceBundle.getBundle(bundle.getName()).getString(key);
            return args == null ? pattern : MessageFormat.format(pattern, args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
