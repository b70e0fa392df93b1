// Stand-in for the host's localized exception class (not served by any registry): only the members this project calls.
package com.webmethods.sc;

import java.util.Locale;

/** An unchecked exception whose message is a message code with substitutions (see LocalizedMessage). */
public class LocalizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final LocalizedMessage message;

    public LocalizedException(String messageKey, Object[] args, String bundleName, ClassLoader loader) {
        super(messageKey);
        this.message = new LocalizedMessage(messageKey, args, bundleName, loader);
    }

    public LocalizedException(String messageKey, Object[] args, Throwable cause, String bundleName,
            ClassLoader loader) {
        super(messageKey, cause);
        this.message = new LocalizedMessage(messageKey, args, bundleName, loader);
    }

    public Object[] getMessageSubstitutions() {
        return message == null ? null : message.getMessageSubstitutions();
    }

    public void setMessageSubstitutions(Object[] args) {
        if (message != null) {
            message.setMessageSubstitutions(args);
        }
    }

    @Override
    public String getMessage() {
        if (message == null) {
            return super.getMessage();
        }
        return message.getMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return message == null ? super.getLocalizedMessage() : message.getMessage(Locale.getDefault());
    }
}
