package com.zallador.pg.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.synapse.MessageContext;

/**
 * The custom variables of one message: which of them are read-only. The marks are kept with the
 * message, so every view created for it shares them.
 */
public class Variables {

    /**
     * Message property holding the names of the read-only custom variables.
     */
    public static final String READ_ONLY_CUSTOM_VARIABLES = "pg.readOnlyCustomVariables";

    private final MessageContext messageContext;

    public Variables(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    /**
     * Marks the custom variable as read-only for the rest of this message.
     */
    public void markCustomVariableAsReadOnly(String name) {
        if (name != null) {
            readOnlyNames(true).add(name);
        }
    }

    public boolean isCustomVariableReadOnly(String name) {
        return name != null && readOnlyNames(false).contains(name);
    }

    @SuppressWarnings("unchecked")
    private Set<String> readOnlyNames(boolean create) {
        Object names = messageContext == null ? null : messageContext.getProperty(READ_ONLY_CUSTOM_VARIABLES);
        if (names instanceof Set) {
            return (Set<String>) names;
        }
        if (!create || messageContext == null) {
            return create ? new HashSet<>() : Collections.emptySet();
        }
        Set<String> created = Collections.synchronizedSet(new HashSet<>());
        messageContext.setProperty(READ_ONLY_CUSTOM_VARIABLES, created);
        return created;
    }
}
